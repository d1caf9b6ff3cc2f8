package com.adobe.fmdita.ot;

/**
 * Parsing mode of the JobInfoParseHelper which parses the job information file to collect information about job.
 *
 */
public enum JobInfoParseHelperMode {
	/**
	 * FILE_NODE is never pushed by the helper.
	 */
	NONE, PROPERTY_NODE, FILES_NODE, FILE_NODE
}
