package com.adobe.fmdita.output;

import com.adobe.fmdita.service.Job;

/**
 * OSGi service of the host that tracks the running output job.
 */
public interface OutputJobManager {

    /**
     * @return the job of the current thread, or null
     */
    Job getCurrentJob();
}
