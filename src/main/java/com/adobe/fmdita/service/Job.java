package com.adobe.fmdita.service;

import java.util.concurrent.CancellationException;

/**
 * A running output job that may be asked to stop.
 */
public interface Job {

    /**
     * @return true when the job was asked to cancel
     */
    boolean isCancellationRequested();

    /**
     * Stops the caller when the job asked to cancel.
     *
     * @param job the job, or null
     * @throws CancellationException when a non-null job asked to cancel
     */
    static void cancelIfRequired(Job job) {
        // A null job never cancels, so callers without a job may call this freely.
        if (job != null && job.isCancellationRequested()) {
            throw new CancellationException("Output generation was cancelled");
        }
    }
}
