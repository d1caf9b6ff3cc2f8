package com.adobe.fmdita.publish.manager;

/**
 * This interface provides methods which are used in Publishing and thread managment.
 * This provide interface to manage output job queue.
 */
public interface PublishThreadManager {
	/**
	 * Runs the task on the shared pool with no per-file ordering.
	 */
	void queuePublishTask(Runnable task);
	/**
	 * Tasks for one file name run one at a time, in submission order.
	 */
	void queueFMPSTask(Runnable Task, String FileName);
	/**
	 * Must be called when a file's running task ends, or later tasks for that file never start.
	 */
	void dequeueFMPSTask(String FileName);
}
