package com.adobe.fmdita.ot;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds all the information which are related to ditamap file for which ot job is running.
 *
 */
public class JobInfo {
	
	// List of dita files which are referenced in ditamap
	private List<String> ditaFileList;
	
	// ditamap file path
	private String mapFile;
	
	// Difference between ot assembled ditamap file location and user interface provided ditamap file location
	private String otPathDiff;
	
	// Absolute path of the directory which contains the parsed job file.
	private String postProcessDir;
	
	// If it is necessary to walk from postProcessDir to outputdir for output assets then this variable actually hold that "uplevels" value.
	private int upLevels;
	
	
	/**
	 * Every field starts non-null: an empty mutable list, empty strings and zero up-levels, so
	 * callers can read any getter before parsing sets it.
	 */
	public JobInfo() {
		ditaFileList = new ArrayList<>();
		mapFile = "";
		otPathDiff = "";
		postProcessDir = "";
		upLevels = 0;
	}


	/**
	 * Returns the live list; the parser appends dita paths to it directly.
	 */
	public List<String> getDitaFileList() {
		return ditaFileList;
	}


	/**
	 * Stores the caller's list itself, so later additions by the parser go into that list.
	 */
	public void setDitaFileList(List<String> ditaFileList) {
		this.ditaFileList = ditaFileList;
	}


	public String getMapFile() {
		return mapFile;
	}


	public void setMapFile(String mapFile) {
		this.mapFile = mapFile;
	}


	public String getOtPathDiff() {
		return otPathDiff;
	}


	public void setOtPathDiff(String otPathDiff) {
		this.otPathDiff = otPathDiff;
	}


	public String getPostProcessDir() {
		return postProcessDir;
	}


	public void setPostProcessDir(String postProcessDir) {
		this.postProcessDir = postProcessDir;
	}


	public int getUpLevels() {
		return upLevels;
	}


	/**
	 * Set from the count of path separators in the job file's uplevels property.
	 */
	public void setUpLevels(int upLevels) {
		this.upLevels = upLevels;
	}

	
}
