/*
 * Service contract for reading an OT job file into a JobInfo.
 */
package com.adobe.fmdita.ot.service;

import com.adobe.fmdita.ot.JobInfo;

import java.io.IOException;

public interface JobInfoParser {
	public JobInfo parseJobInfo(String filePath) throws IOException;

}
