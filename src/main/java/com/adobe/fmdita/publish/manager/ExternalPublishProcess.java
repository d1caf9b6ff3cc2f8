/*
 * Runs a local publish command and watches it until it exits, its time runs out, or the current
 * output job asks for cancellation. run polls the process through getExitValue, which sleeps at
 * most 100ms per check. Between checks it appends whatever stdout and stderr bytes are ready to
 * the log. The exit code decides success. On every path, feedbackMsg is set and notified so a
 * waiting thread can collect the result.
 */
package com.adobe.fmdita.publish.manager;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.exception.GuidesException;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OSGIServiceUtil;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;

/**
 * Runs an external publish process and stops it when it runs longer than the
 * specified time or when the current job is cancelled.
 */
public class ExternalPublishProcess implements Runnable {
	private final String outputHistoryPath;
	private final Session session;
	/**
	 * StringBuffer locks on itself, which is the same monitor used by appendLog and getLog. This
	 * keeps direct appends in run consistent with them.
	 */
	private final StringBuffer log;
	private final AtomicBoolean feedbackMsg;
	public AtomicBoolean success;
	private Job job;
	private final ProcessBuilder processBuilder;
	private final long timeoutMillis;

	public ExternalPublishProcess(ProcessBuilder processBuilder, long timeoutMillis, AtomicBoolean feedbackMsg,
			String outputHistoryPath, Session session) {
		this.success = new AtomicBoolean(false);
		this.processBuilder = processBuilder;
		this.timeoutMillis = timeoutMillis;
		this.log = new StringBuffer("");
		this.feedbackMsg = feedbackMsg;
		this.outputHistoryPath = outputHistoryPath;
		this.session = session;
		this.job = null;
		
		// If no OutputJobManager is available, job stays null, and only the timeout can stop the
		// process early.
		OutputJobManager mgr = (OutputJobManager) OSGIServiceUtil.getService(ExternalPublishProcess.class, OutputJobManager.class);
		if (mgr != null ) {
			job = mgr.getCurrentJob();
		}
	}

	@Override
	public void run() {
		Process proc = null;
		try {
			long timeLeft = timeoutMillis;
			long startTime = System.currentTimeMillis();
			this.setMetaDataForOutputNode();
			this.appendLog(MessageFormat.format("Publish process launched at {0}ms", startTime));
			proc = processBuilder.start();
			int exitVal = -1;
			boolean bProcessCompleted = false;
			// Each pass waits up to 100ms, so a 1000ms timeout gives roughly ten polls. The loop
			// ends on exit, on time running out, or as soon as a cancellation request is seen.
			do {
				Pair<Boolean, Integer> returnValue = getExitValue(proc, timeLeft);
				exitVal = returnValue.getValue();
				bProcessCompleted = returnValue.getKey();
				if(bProcessCompleted){
					break;
				}
				long timeElapsed = System.currentTimeMillis() - startTime;
				timeLeft = timeoutMillis - timeElapsed;
				// Only the output that is ready is read, so the loop never blocks past the timeout.
				// Both streams are drained, so the process never stalls on a full pipe.
				InputStream out = proc.getInputStream();
				this.log.append(new String(IOUtils.toByteArray(out, out.available()), StandardCharsets.UTF_8));
				InputStream err = proc.getErrorStream();
				this.log.append(new String(IOUtils.toByteArray(err, err.available()), StandardCharsets.UTF_8));
 			} while (timeLeft > 0 && (this.job == null || (this.job != null && !job.isCancellationRequested())));
			
			// timeLeft tells the two stop causes apart: below 1 means timeout, otherwise the loop
			// ended because of cancellation.
			if (bProcessCompleted == false) {
				if (timeLeft < 1) {
					this.appendLog(
							MessageFormat.format("Publish process timeout. Process did not complete in given time {0}ms",
									timeoutMillis));
				} else {
					this.appendLog("Output generation was cancelled");
				}
				// Forces success to false even if the process exits before destroy takes effect.
				exitVal = -1;
				proc.destroy();
			} else {
				// Once the process has exited, the rest of both streams is read to the end.
				this.appendLog(IOUtils.toString(proc.getInputStream(), StandardCharsets.UTF_8.toString()));
				this.appendLog(IOUtils.toString(proc.getErrorStream(), StandardCharsets.UTF_8.toString()));
				this.appendLog(MessageFormat.format("Publish process completed in {0}ms",
						System.currentTimeMillis() - startTime));
			}
			// Only exit code 0 counts as success.
			this.success.set(exitVal == 0);
			
		} catch (Exception e) {
			// This also catches the GuidesException raised when the sleep is interrupted. The
			// process is killed so it does not outlive the watcher.
			this.appendLog(e);
			if (proc != null) {
				proc.destroy();
			}
		}
		synchronized (this.feedbackMsg) {
			this.feedbackMsg.set(true);
			// notify also should be synchronized
			this.feedbackMsg.notify();
		}
	}

	/**
	 * Returns (completed, exitCode). exitValue throws while the process is still running, and in
	 * that case the result is (false, -1) after a short sleep. Once timeLeft is 0 or less, it
	 * returns without sleeping.
	 */
	public Pair<Boolean, Integer> getExitValue(Process proc, long timeLeft) throws GuidesException{
	
		int exitVal = -1;
		boolean bProcessCompleted = false;
		try {
			exitVal = proc.exitValue();
			bProcessCompleted = true;
		} catch (IllegalThreadStateException ex) {
			// process is still running
			if(timeLeft > 0){
				sleepThread(timeLeft);
			}
		} 
		return new Pair<Boolean, Integer>(bProcessCompleted, exitVal);
	}
	
	/**
	 * Sleeps min(timeLeft, 100)ms. An interrupt restores the flag and is rethrown as
	 * GuidesException, which ends the run through its catch.
	 */
	public void sleepThread(long timeLeft) throws GuidesException{
		try {
			Thread.sleep(Math.min(timeLeft, 100));
		} catch (InterruptedException e) {
			  // Restore interrupted state...
            Thread.currentThread().interrupt();
            throw new GuidesException("external publish process interrupted", e);
		} catch ( Exception e){
			throw new GuidesException("Error in external publish process ", e);
		}
	}
	/**
	 * A repository failure only adds a log line, and the process still starts.
	 */
	private void setMetaDataForOutputNode() {
		try {
			NodeUtils.setCurrentTimer(this.outputHistoryPath, this.session, "executionTime", System.currentTimeMillis());
			this.session.getNode(this.outputHistoryPath).setProperty("outputStatus", "Executing");
			this.session.save();
		} catch (RepositoryException e) {
			this.appendLog("Ignoring outputStatus for review and approval.");
		}
	}

	private void appendLog(Throwable th) {
		synchronized (this.log) {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			th.printStackTrace(printWriter);
			log.append(writer.toString());
			log.append(System.lineSeparator());
		}
	}

	private void appendLog(String logMessage) {
		synchronized (this.log) {
			log.append(logMessage);
			log.append(System.lineSeparator());
		}
	}

	public String getLog() {
		synchronized (this.log) {
			return log.toString();
		}
	}
}
