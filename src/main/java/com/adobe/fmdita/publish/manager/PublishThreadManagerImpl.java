/*
 * OSGi component that owns one fixed-size thread pool for publish work. Plain publish tasks go
 * straight to the pool. FMPS tasks are serialized per file name: the first task for a name runs at
 * once, and later ones wait in that name's FIFO queue. The next queued task starts only when
 * dequeueFMPSTask is called for that name, so callers must dequeue after each task finishes. mutex
 * guards FileMap.
 */
package com.adobe.fmdita.publish.manager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.framework.Constants;

/**
 * Implementation of the Publish Thread Manager.
 */
@Component(metatype = true, immediate = true)
@Service
@Properties({
		@Property(name = Constants.SERVICE_DESCRIPTION, value = "Generation Pool Manager"),
		@Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
		@Property(name = "process.label", value = "Generation Pool Manager") })
public class PublishThreadManagerImpl implements PublishThreadManager {

	private ThreadPoolExecutor threadPoolExecutor;
	private int threadpool_size;
	private final Map<String, Queue<Runnable>> FileMap = new HashMap<>();
	private final Object mutex = new Object();
	
	@Activate
	public void activate(Map<String, Object> properties) {
		// Half the processors, rounded up: 8 gives (8+1)/2 = 4, and 1 gives 1.
		int DEFAULT_SIZE = (Runtime.getRuntime().availableProcessors() + 1) / 2;
		// getConfig turns a missing or empty setting into null so the default applies. A value
		// below 1 also falls back to the default.
		this.threadpool_size = PropertiesUtil.toInteger(getConfig(properties.get(THREAD_POOL_SIZE)), DEFAULT_SIZE);
		if (this.threadpool_size < 1) {
			this.threadpool_size = DEFAULT_SIZE;
		}
		this.threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.threadpool_size);
	}

	@Deactivate
	public final void deactivate() {
		// Running and already queued pool tasks finish, but no new ones are accepted.
		this.threadPoolExecutor.shutdown();
		this.FileMap.clear();
	}

	@Property(label = "Generation Pool Size", description = "Size of the generation pool. (Default is half of the Avalable Processors)", unbounded = PropertyUnbounded.DEFAULT)
	private static final String THREAD_POOL_SIZE = "threadpool.size";

	public void queueFMPSTask(Runnable Task, String FileName) {
		synchronized (mutex) {
			// A second task for a busy file name is only queued here; it runs later from
			// dequeueFMPSTask.
			if (this.FileMap.containsKey(FileName)) {
				this.FileMap.get(FileName).add(Task);
			} else {
				Queue<Runnable> taskQueue = new LinkedList<>();
				taskQueue.add(Task);
				this.FileMap.put(FileName, taskQueue);
				// The running task stays at the head of its queue until dequeueFMPSTask removes
				// it.
				this.threadPoolExecutor.execute(Task);
			}
		}
	}

	public void dequeueFMPSTask(String FileName) {
		synchronized (mutex) {
			if (this.FileMap.containsKey(FileName)) {
				Queue<Runnable> queueTask = this.FileMap.get(FileName);
				if (!queueTask.isEmpty()) {
					// Removes the finished head. element peeks at the next task without removing
					// it, so that task stays at the head while it runs. The name's entry is
					// dropped once its queue is empty. An unknown name does nothing.
					queueTask.remove();
					if (!queueTask.isEmpty()) {
						this.threadPoolExecutor.execute(queueTask.element());
					} else {
						this.FileMap.remove(FileName);
					}
				}

			}
		}
	}
	
	public void queuePublishTask(Runnable task) {
		this.threadPoolExecutor.execute(task);
	}
	
	// Returns null for null or for a value whose string form is empty. Otherwise it returns the
	// value unchanged.
	public Object getConfig(Object cfg) {
		if (cfg == null) {
			return null;
		}

		if (cfg.toString().length() == 0) {
			return null;
		}

		return cfg;
	}
}
