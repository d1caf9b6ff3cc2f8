/*
 * Runs one DITA-OT publish on a remote offload server, meant to be executed on its own thread. It
 * marks the output history node as Executing and turns the command arguments into a single query
 * string. It then sends one HTTP GET and reads a JSON reply whose "success" and "message" fields
 * decide the outcome. Progress and errors go into a locked log buffer. On every path, the result
 * is published in success and feedbackMsg is set and notified, so a thread waiting on that monitor
 * wakes up.
 */
package com.adobe.fmdita.publish.manager;

import com.adobe.fmdita.common.NodeUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is for offload DITA OT process invocation.
 * 
 * 
 */
public class DITAOTOffloadPublishProcess implements Runnable {
    private final String outputHistoryPath;
    private final Session session;
    private final StringBuilder log;
    private final AtomicBoolean feedbackMsg;
    /**
     * Read by the launching thread once feedbackMsg has been signalled. It is set true only by a
     * successful JSON reply.
     */
    public AtomicBoolean success;
    private final long timeoutMillis;
    private final Map<String, String> reqCmdandArgs;
    private final String offloadDitaOtServerUrl;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public DITAOTOffloadPublishProcess(Map<String, String> reqCmdandArgs, String offloadDitaOtServerUrl,
            long timeoutMillis, AtomicBoolean feedbackMsg, String outputHistoryPath, Session session) {
        this.success = new AtomicBoolean(false);
        this.timeoutMillis = timeoutMillis;
        this.reqCmdandArgs = reqCmdandArgs;
        this.offloadDitaOtServerUrl = offloadDitaOtServerUrl;
        this.log = new StringBuilder("");
        this.feedbackMsg = feedbackMsg;
        this.outputHistoryPath = outputHistoryPath;
        this.session = session;

    }

    @Override
    public void run() {
        CloseableHttpClient client = null;
        try {
            long timeLeft = timeoutMillis;
            long startTime = System.currentTimeMillis();
            boolean bProcessCompleted = false;
            setMetaDataForOutputHistoryNode();

            appendLog(MessageFormat.format("DITA-OT launched at {0}ms", startTime));
            logger.info("DITA-OT launched at {}ms", startTime);
            // timeoutMillis is narrowed to int and used only as the connection timeout. No other
            // timeout is configured on this client.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout((int) timeoutMillis).build();
            client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
            logger.debug("http client request time out : {} | actual value : {}", ((int) timeoutMillis), timeoutMillis);

            //The arguments need to be added in key value pairs and separated by & symbol.
            // Assumed convention is (arg key name)=(arg value) and (arg key name)=(arg value)&..
            String queryStr = "";
            // Joins entries as key=value separated by '&' in the map's iteration order. For
            // example, {a=1, b=2} gives "a=1&b=2". An empty map leaves the string empty.
            Iterator<Map.Entry<String, String>> itr = reqCmdandArgs.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, String> entry = itr.next();
                queryStr = (queryStr + entry.getKey() + "=" + entry.getValue());
                if (itr.hasNext()) {
                    queryStr += "&";
                }
            }

            // The entire joined string is encoded as one value, separators included. So "a=1&b=2"
            // becomes "a%3D1%26b%3D2", and spaces become '+'.
            queryStr = URLEncoder.encode(queryStr, "UTF-8");
            String requestUrl = offloadDitaOtServerUrl + "?" + queryStr;

            HttpGet getRequest = new HttpGet(requestUrl);
            logger.info("Offload request url: {}", requestUrl);
            HttpResponse response = client.execute(getRequest);

            // Check for HTTP response code: 200 = success
            StatusLine statusLine = response.getStatusLine();
            logger.info("Offload request - Response Code : {}", statusLine.getStatusCode());

            // Only a 200 reply is read. Any other status just logs the code, and the run counts as
            // failed.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                StringBuilder result = new StringBuilder();
                String line = "";
                // readLine drops line breaks, so the reply body is joined into one line before
                // JSON parsing.
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }

                //process response and append to log              
                String ditaotprocessingResponse = result.toString();
                logger.info("dita ot offload execution response {}", ditaotprocessingResponse);
                // A body that is not JSON, or lacks the "success" key, throws here. The catch
                // below logs it, and success stays false.
                JSONObject jsonResponseObject = new JSONObject(ditaotprocessingResponse);
                if (jsonResponseObject != null) {
                    // Case-insensitive, so "TRUE" or "True" also count as success. On failure, the
                    // server's "message" is copied into the log.
                    if ("true".equalsIgnoreCase(jsonResponseObject.getString("success"))) {
                        bProcessCompleted = true;
                    } else {
                        bProcessCompleted = false;
                        appendLog(jsonResponseObject.getString("message"));
                    }
                }
            } else {
                appendLog(
                        MessageFormat.format("Offload Service returned unexpected response."
                                + " Response Status code : {0}", statusLine.getStatusCode()));
            }

            // Every non-success outcome, including a non-200 status or "success" false, also
            // appends this timeout line.
            if (!bProcessCompleted) {
                appendLog(MessageFormat.format("DITA-OT timeout. Process did not complete in given time {0}ms", timeoutMillis));
            } else {
                appendLog(MessageFormat.format("DITA-OT process completed in {0}ms", System.currentTimeMillis() - startTime));
            }
            this.success.set(bProcessCompleted);

        } catch (Exception e) {
            appendLog(e);
            logger.error("Exception : {}", e);
        } finally {
            // Closing the client also closes its connections and the response read from them.
            IOUtils.closeQuietly(client);
        }
        // Set before notify while holding the monitor, so a waiter that checks the flag under the
        // same lock cannot miss the signal. notify wakes one waiting thread.
        synchronized (feedbackMsg) {
            feedbackMsg.set(true);
            feedbackMsg.notify();
        }
    }

    /**
     * Stores executionTime and sets outputStatus to Executing, then saves the session. A
     * repository failure is only logged, and the publish still goes ahead.
     */
    private void setMetaDataForOutputHistoryNode() {
        try {
            NodeUtils.setCurrentTimer(outputHistoryPath, session, "executionTime", System.currentTimeMillis());
            session.getNode(outputHistoryPath).setProperty("outputStatus", "Executing");
            session.save();
        } catch (RepositoryException e) {
            appendLog("Unable to set metadata on output history node on ditamap.");
            logger.error("Unable to set metadata on output history node on ditamap.");
        }
    }

    /**
     * Locks on log so that entries written here and read by getLog from another thread are never
     * interleaved.
     */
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
