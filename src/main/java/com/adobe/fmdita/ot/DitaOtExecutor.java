/*
 * Runs the DITA Open Toolkit over a DITA map stored in a JCR repository and returns the path of
 * the generated output. execute resolves the toolkit context from the map's profile and calculates
 * the map's dependencies. It copies the map, its dependencies and its ditaval files into a fresh
 * temporary directory, then calls runDitaOT with arguments chosen per output type. runDitaOT
 * either builds a local process or, when the constructor received an offload context, flattens the
 * command into string pairs for a remote server. Both paths queue a task on the publish thread
 * manager and block the caller until that task sets a shared flag. The inherited fields
 * diskUniqueDirectory, errorfile, logBuffer and processExitValue carry state between these steps,
 * so diskUniqueDirectory and ditaOtContext must be set before runDitaOT is called.
 */
package com.adobe.fmdita.ot;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.exception.DitaException;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;
import com.adobe.fmdita.profiles.DitaOtContext;
import com.adobe.fmdita.profiles.Profile;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.publish.manager.DITAOTOffloadPublishProcess;
import com.adobe.fmdita.publish.manager.ExternalPublishProcess;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.common.Constants;
import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.DitaOtDetailsDto;
import com.adobe.guides.core.service.DitaOtService;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.jackrabbit.util.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * The Class DitaOtExecutor.
 */
public class DitaOtExecutor extends BaseExecutor {

    /**
     * Path segment joined to slingHome to form the local prefix that an offloaded run replaces
     * with the shared file location.
     */
    private static final String PROFILES = "profiles";
    /** The log. */
    private final Logger log = LoggerFactory.getLogger(getClass());
    /** The Dita OT command arguments. */
    private String ditaOtCmdArgs = null;

    /**
     * Toolkit settings such as paths, timeout, extra arguments and environment variables. It is
     * null until initDitaOtContext sets it, and runDitaOT, both launch methods and execute
     * dereference it without a check.
     */
    private DitaOtContext ditaOtContext;

    /**
     * True only when a constructor received a non-empty offload context; runDitaOT uses it to
     * choose between a local and a remote run.
     */
    private Boolean offloadPublishingFlag;
    /**
     * Read from the offload context and null when its key is absent; runDitaOT refuses to offload
     * if this is null or empty.
     */
    private String offloadDitaOtServerUrl;
    /**
     * Directory on the remote host that stands for slingHome/profiles on this instance; it is null
     * when its key is absent from the offload context.
     */
    private String offloadDitaOtSharedFileLocation;

    /**
     * Starts as the shared service instance; the test hook below can replace it.
     */
    private DitaOtService ditaOtService = DitaOtService.getInstance();

    /**
     * Test hook that swaps the service which builds the toolkit process and the command list.
     */
    @VisibleForTesting
    void setDitaOtService(DitaOtService ditaOtService) {
      this.ditaOtService = ditaOtService;
    }

    /**
     * default constructor.
     */
    public DitaOtExecutor() {
    }

    /**
     * Instantiates a new dita ot executor.
     *
     */
    public DitaOtExecutor(String mapPath, String[] ditaValPathList,
                          Boolean generateSplitPDF, PublishThreadManager publishThreadManager,
                          String outputHistoryPath, String customTransName, String ditaOtCmdArgs,
                          Boolean useBaseline, String baselineName,
                          Map<String, Object> propList, Map<String, String> offloadContext, Session session) {
        // The base class stores the map path, filters, thread manager, history path, baseline
        // choice, properties and session.
        super(mapPath, ditaValPathList, generateSplitPDF, publishThreadManager,
                outputHistoryPath, customTransName, useBaseline,
                baselineName, propList, session);
        // The context is resolved lazily by initDitaOtContext, so it starts out null here.
        this.ditaOtContext = null;
        this.job = null;

        this.ditaOtCmdArgs = ditaOtCmdArgs;

        // The job comes from the OSGi service registry when that service is available; otherwise
        // it stays null and is later passed to Job.cancelIfRequired as null.
        OutputJobManager outputJobManager = (OutputJobManager) OSGIServiceUtil.getService(DitaOtExecutor.class, OutputJobManager.class);
        if (outputJobManager != null) {
            job = outputJobManager.getCurrentJob();
        }
          /* Offload Publishing Configuration Data store **/

        this.offloadPublishingFlag = false;

        // Any non-empty map turns offloading on, even if the expected keys are missing. Missing
        // keys leave null fields, which runDitaOT reports as a misconfiguration. slingHome is also
        // overwritten from this map.
        if (offloadContext != null && !offloadContext.isEmpty()) {
            this.offloadPublishingFlag = true;
            this.offloadDitaOtServerUrl = offloadContext.get("publishing.offloaditaotserverurl");
            this.offloadDitaOtSharedFileLocation = offloadContext.get("publishing.offloadditaotmntfileloc");
            this.slingHome = offloadContext.get("slinghome");
        }
    }

    /**
     * Instantiates a new dita ot executor from an output preset.
     *
     * @param mapPath
     */
    public DitaOtExecutor(String mapPath,
            PublishThreadManager publishThreadManager,
            Map<String, Object> propList, Map<String, String> offloadContext,
            Session session, Preset output
    ) {
        // Same setup as the other constructor, except that command arguments and metadata come
        // from the output preset.
        super(mapPath, publishThreadManager, propList, session, output);
        this.ditaOtContext = null;
        this.job = null;


        this.ditaOtCmdArgs = output.ditaOtCmdArgs;

        OutputJobManager outputJobManager = (OutputJobManager) OSGIServiceUtil
                .getService(DitaOtExecutor.class, OutputJobManager.class);
        if (outputJobManager != null) {
            job = outputJobManager.getCurrentJob();
        }
          /* Offload Publishing Configuration Data store **/
        offloadPublishingFlag = false;
        // Offload handling identical to the other constructor: a non-empty map enables it and
        // supplies the URL, the shared location and slingHome.
        if (offloadContext != null && !offloadContext.isEmpty()) {
            offloadPublishingFlag = true;
            offloadDitaOtServerUrl = offloadContext.get("publishing.offloaditaotserverurl");
            offloadDitaOtSharedFileLocation = offloadContext.get("publishing.offloadditaotmntfileloc");
            slingHome = offloadContext.get("slinghome");
        }
        // Metadata to apply to output is taken from the preset.
        metadataList = output.metadataList;

    }

    /**
     * An explicit context always wins. Otherwise the profile attached to the map node is used, but
     * only when no context is set yet and a session exists. A repository error is logged and
     * leaves the context unchanged.
     */
    public void initDitaOtContext(final DitaOtContext _ditaOtCtx) {

        if (_ditaOtCtx != null) {
            this.ditaOtContext = _ditaOtCtx;
        } else if ((this.ditaOtContext == null) && (this.session != null)) {
            Node mapNode;
            try {
                // getNode throws PathNotFoundException, a RepositoryException, for a missing path,
                // so a missing map ends up in the catch block below.
                mapNode = session.getNode(this.ditaMapRepoPath);
                if (mapNode != null) {
                    Profile profile = ProfileService.getProfileByPath(mapNode);
                    // A map with no profile leaves the context as it was, which may still be null.
                    if (profile != null) {
                        this.ditaOtContext = profile.ditaot;
                    }
                }
            } catch (RepositoryException e) {
                log.error(String.format("Error in initializing dita ot context %s", e
                        .getMessage()));
            }

        }

    }

    /**
     * Extract all the dita variables to a single disk directory.
     *
     * @param ditaValPathList the dita val path list
     * @param diskUniqueDirectory the disk unique directory
     * @return the string
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws RepositoryException Exception occurs while traversing through
     * repository
     */
    public String extractDitaVal(String[] ditaValPathList,
                                 String diskUniqueDirectory) throws IOException,
            RepositoryException {
        // Paths of the extracted files are joined with a separator chosen by the host operating
        // system.
        String delimiter = LINUX_SEPERATOR;
        if (SystemUtils.IS_OS_WINDOWS) {
            delimiter = WINDOWS_SEPERATOR;
        }
        StringJoiner finalDiskDitaValPath = new StringJoiner(delimiter);

        if (ditaValPathList != null) {
            for (String ditaValPath: ditaValPathList) {
                // Ditaval paths that are absent from the repository are skipped silently. The
                // result can therefore be an empty string, and it is null only when the list
                // itself is null.
                if (session.nodeExists(ditaValPath)) {
                    try (
                            InputStream is = getInputStreamFromPath(ditaValPath, session);
                    ) {

                        // Only the file name is kept. If two ditaval files share a name,
                        // Files.copy, called without REPLACE_EXISTING, throws
                        // FileAlreadyExistsException for the second one, and that propagates as an
                        // IOException.
                        String diskDitaValPath = FilenameUtils.concat(diskUniqueDirectory,
                                FilenameUtils.getName(ditaValPath));
                        Path path = Paths.get(diskDitaValPath);
                        Files.copy(is, path);
                        finalDiskDitaValPath.add(diskDitaValPath);
                    }
                }
            }
            return finalDiskDitaValPath.toString();
        }
        return null;
    }

    /**
     * Run DITA OT.
     *
     * @param diskDitaOTDirectory the disk dita OT directory
     * @param diskDitaMapPath the disk dita map path
     * @param diskDitaValPath the disk dita val path
     * @param outputDir the output dir
     * @param outputTypeStr the output type string
     * @param ditaotargs the ditaotargs
     */
    public void runDitaOT(String diskDitaOTDirectory, String diskDitaMapPath,
                          String diskDitaValPath, String outputDir, String outputTypeStr,
                          String ditaotargs) {

        // Get the DITA-OT system path and build a command line for the publishing thread
        diskDitaOTDirectory = FilenameUtils.concat(diskDitaOTDirectory, Constants.DITA_OT_DIR_NAME.label());



        // Picks the repository folder that holds the OS-specific antcmd template, using a Windows
        // name prefix test on the operating system property.
        String configPath;
        if (System.getProperty(Constants.OS_NAME_SYSTEM_PROP.label()).startsWith(Constants.WINDOWS.label())) {
            configPath = FilenameUtils.concat("/libs/fmdita/output/dita-ot-config", "win");
        } else {
            // default path will be unix one
            configPath = FilenameUtils.concat("/libs/fmdita/output/dita-ot-config", "unix");
        }

        // Reads the pipe-separated command template from the repository, or falls back to the
        // built-in default.
        String osCmdArgs = getOsCmdArgs(FilenameUtils.concat(configPath, "antcmd"));
        // errorfile must be assigned before launching, because both launch methods read this file
        // after the run to append the toolkit's log.
        errorfile = this.diskUniqueDirectory.concat(File.separator + "error.txt");

        // Copies the context's environment variables, ant script, build file and libraries into
        // the transfer object used by the service.
        DitaContextDto contextDto = new DitaContextDto();
        contextDto.setEnvVars(this.ditaOtContext.envVars).setAntScript(this.ditaOtContext.antScript).setBuildXML(this.ditaOtContext.buildXML).setLibs(this.ditaOtContext.getLibs());

        // The transfer object carries every input of the run. Its "|" item separator matches the
        // pipe-separated command template.
        DitaOtDetailsDto dto = new DitaOtDetailsDto();
        dto.ditaOtContext(contextDto)
                .diskDitaOTDirectory(diskDitaOTDirectory).diskDitaMapPath(diskDitaMapPath)
                .diskDitaValPath(diskDitaValPath).outputDir(outputDir).outputTypeStr(outputTypeStr)
                .ditaotargs(ditaotargs).osCmdArgs(osCmdArgs).errorFile(errorfile)
                .diskUniqueDirectory(diskUniqueDirectory).outputPathFile(OUTPUTPATHFILE).itemSeparator("|");

        // Boolean.FALSE.equals is false for null, so a null flag, as left by the no-argument
        // constructor, takes the offload branch.
        if (Boolean.FALSE.equals(this.offloadPublishingFlag)) {
            launchDitaOtThread(ditaOtService.getDitaOtProcess(dto));
        } else {
            log.info("Offload Server URL: {}", offloadDitaOtServerUrl);

            // Each part is followed by "|", so ["ant","-f","build.xml"] becomes
            // "ant|-f|build.xml|".
            String cmdAndArgsStr = "";
            List<String> cmdAndArgs = ditaOtService.getCommandAndArgs(dto);
            for(String part : cmdAndArgs) {
                cmdAndArgsStr += part + "|";
            }

            // Both settings must be non-null and non-empty. Otherwise nothing is launched,
            // processExitValue is left as it was, and only logBuffer records the problem. The
            // per-setting messages below appear only for empty strings, not for null.
            if ((null == offloadDitaOtSharedFileLocation || "".equals(offloadDitaOtSharedFileLocation))
                    || (null == offloadDitaOtServerUrl || "".equals(offloadDitaOtServerUrl))) {
                log.error("DITA-OT Offloading mis-configuration, DITA-OT offloading is set to true but disk location or offload server url not defined");
                logBuffer.append("Failed to run dita-ot, offloading configurations incorrect");
                logBuffer.append(System.lineSeparator());
                if ("".equals(offloadDitaOtSharedFileLocation)) {
                    logBuffer.append("Shared File location on Offloaded instance not defined in configuration");
                    logBuffer.append(System.lineSeparator());
                }
                if ("".equals(offloadDitaOtServerUrl)) {
                    logBuffer.append("Offload Server URL not defined in configuration");
                    logBuffer.append(System.lineSeparator());
                }

            } else {
                // Paths under slingHome/profiles on this instance are rewritten to the shared
                // location so the remote host can see the same files. For example, with slingHome
                // "/srv/sling" and a shared location "/mnt/share",
                // "/srv/sling/profiles/p1/dita-ot" becomes "/mnt/share/p1/dita-ot".
                log.info("offloadDitaOtSharedFileLocation : {}     slingHome :{}", offloadDitaOtSharedFileLocation,slingHome);
                //replace the prefix of dita map with the dispatching instance equivalent value
                cmdAndArgsStr=cmdAndArgsStr.replace(FilenameUtils.concat(slingHome,PROFILES),offloadDitaOtSharedFileLocation);
                /* Pass the configured environment variables as key|value pairs separated by , */
                Map<String, String> cmdAndArgsMap = new HashMap<>();
                cmdAndArgsMap.put("cmdAndArgs", cmdAndArgsStr);
                cmdAndArgsMap.put("diskditaotdir", diskDitaOTDirectory.replace(FilenameUtils.concat(slingHome,PROFILES), offloadDitaOtSharedFileLocation));
                cmdAndArgsMap.put("diskuniquedir", diskUniqueDirectory.replace(FilenameUtils.concat(slingHome,PROFILES), offloadDitaOtSharedFileLocation));

                // The timeout is configured in seconds and sent in milliseconds; for example, 600
                // becomes "600000".
                cmdAndArgsMap.put("timeoutmillis", Long.toString(TimeUnit.SECONDS.toMillis(this.ditaOtContext.timeout)));
                final String[] envVars = this.ditaOtContext.envVars;
                String otherEnvVars = "";
                if (null != envVars && envVars.length > 0) {
                    for (String envVar : envVars) {
                        // Each variable is split at its first '=', so "OPTS=a=b" gives the key
                        // "OPTS" and the value "a=b".
                        int indexDelimiter = envVar.indexOf('=');
                        String key = envVar.substring(0, indexDelimiter);
                        String value = envVar.substring(indexDelimiter+1);
                        // Pairs are written as "key|value," with a trailing comma; "A=1" and "B=2"
                        // give "A|1,B|2,".
                        otherEnvVars += key + "|" + value + ",";
                    }
                }
                cmdAndArgsMap.put("otherEnvVars", otherEnvVars.replace(FilenameUtils.concat(slingHome,PROFILES), offloadDitaOtSharedFileLocation));
                // Blocks until the remote task reports completion, then collects its log.
                launchDitaOtOffloadedThread(cmdAndArgsMap, offloadDitaOtServerUrl);
            }
        }
    }


    /**
     * This support method is used to get the OS command line arguments to be
     * sent to ANT in order to run DITA-OT
     *
     * @param antCmdFile
     * @return
     */
    public String getOsCmdArgs(String antCmdFile) {

        // Reads the jcr:data property of the template file's jcr:content child; the expanded name
        // used below is the same node name as jcr:content.
        String osCmdArgs;
        try {
            // On Windows, FilenameUtils.concat produces backslashes, but JCR paths need '/', so
            // the separators are converted first.
            antCmdFile = FilenameUtils.separatorsToUnix(antCmdFile);
            Node node = session.getNode(antCmdFile + "/" + "{http://www.jcp.org/jcr/1.0}content");
            osCmdArgs = node.getProperty("jcr:data").getString();
        } catch (RepositoryException e) {
            log.warn("Error in geting arguments from node. Will use the default arguments");
            // Fallback template whose %s slots are left unfilled here; it is passed on unchanged
            // inside the transfer object.
            String defaultArgs = "%s|-f|%s|-Dargs.input=%s|-Dtranstype=%s|-Ddita.dir=%s|-Dbasedir=%s|-Doutput.dir=%s|-Dclean.temp=\"no\"|-Dargs.debug=\"yes\"|-logfile|%s|-DoutputLocation=%s";
            osCmdArgs = defaultArgs;
        }
        return osCmdArgs;
    }

    /**
     * Launch DITA OT offloaded thread
     *
     * @param reqCmdandArgs
     */
    public void launchDitaOtOffloadedThread(Map<String, String> reqCmdandArgs, String offloadDitaOtServerUrl) {

        // The loop below waits on this object until it reads true, so the queued task must set it
        // and notify on this same object.
        final AtomicBoolean taskFeedback = new AtomicBoolean(false);
        long timeoutMillis = TimeUnit.SECONDS.toMillis(this.ditaOtContext.timeout);
        DITAOTOffloadPublishProcess process = new DITAOTOffloadPublishProcess(
                reqCmdandArgs, offloadDitaOtServerUrl,timeoutMillis,taskFeedback, this.outputHistoryPath, this.session);

        // The queue time is recorded on the output history node before the task is queued.
        NodeUtils.setCurrentTimer(outputHistoryPath, session, "queueTime", System.currentTimeMillis());

        publishThreadManager.queuePublishTask(process);

        // Keep logging out some message until thread finishes
        boolean interrupted = false;
        synchronized (taskFeedback) {
            // The loop re-checks the flag after every wake-up, which guards against spurious
            // wake-ups. An interrupt is logged, waiting continues until the task reports
            // completion, and the interrupt status is restored after that.
            while (!taskFeedback.get()) {
                try {
                    log.info("waiting to complete offload processing for DITA-OT");
                    taskFeedback.wait();
                } catch (InterruptedException e) {
                    log.error(MessageFormat.format("Error running Offloaded DITA-OT processing: {0}", e));
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // The task's success is reduced to 0 or -1 in the exit value that callers read.
        if (process.success.get()) {
            processExitValue = 0;
        } else {
            processExitValue = -1;
        }

        // The task's own log comes first, then the toolkit log file written to errorfile.
        logBuffer.append(process.getLog());
        logBuffer.append("Reading dita-ot logs.");
        logBuffer.append(System.lineSeparator());

        // Read the log file and append it into process builder output
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(errorfile),
                StandardCharsets.UTF_8))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                logBuffer.append(line);
                logBuffer.append(System.lineSeparator());
            }
        } catch (IOException ex) {

            // A missing or unreadable log file does not change the exit value; its stack trace is
            // appended to the log instead.
            logBuffer.append("Failed to read dita-ot log file from disk.");
            logBuffer.append(System.lineSeparator());
            StringWriter exc = new StringWriter();
            ex.printStackTrace(new PrintWriter(exc));
            logBuffer.append(exc.toString());

        }
    }

    /**
     * launch DITA OT Thread.
     *
     * @param processBuilder the process builder
     */
    public void launchDitaOtThread(ProcessBuilder processBuilder) {

        // Same flow as the offloaded launcher, but it runs a local process and calls
        // Job.cancelIfRequired once the wait ends.
        final AtomicBoolean taskFeedback = new AtomicBoolean(false);

        long timeoutMillis = TimeUnit.SECONDS.toMillis(this.ditaOtContext.timeout);
        ExternalPublishProcess process = new ExternalPublishProcess(
                processBuilder, timeoutMillis, taskFeedback, this.outputHistoryPath, this.session);

        NodeUtils.setCurrentTimer(outputHistoryPath, session, "queueTime", System.currentTimeMillis());

        publishThreadManager.queuePublishTask(process);

        // Wait until the publish task signals completion
        boolean interrupted = false;
        // The flag is re-checked after each wake-up. An interrupt is logged and waiting continues;
        // the interrupt status is restored only after the task finishes.
        synchronized (taskFeedback) {
            while (!taskFeedback.get()) {
                try {
                    taskFeedback.wait();
                } catch (InterruptedException e) {
                    log.error(MessageFormat.format("Error running DITA-OT processing: {0}", e));
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }


        if (process.success.get()) {
            processExitValue = 0;
        } else {
            processExitValue = -1;
        }

        // Runs before the logs are collected, so a cancellation here stops the local path before
        // the log file is read.
        Job.cancelIfRequired(this.job);
        logBuffer.append(process.getLog());
        logBuffer.append("Reading dita-ot logs.");
        logBuffer.append(System.lineSeparator());

        // Read the log file and append it into process builder output
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(errorfile),
                StandardCharsets.UTF_8))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                logBuffer.append(line);
                logBuffer.append(System.lineSeparator());
            }
        } catch (IOException ex) {

            logBuffer.append("Failed to read dita-ot log file from disk.");
            logBuffer.append(System.lineSeparator());
            StringWriter exc = new StringWriter();
            ex.printStackTrace(new PrintWriter(exc));
            logBuffer.append(exc.toString());

        }
    }

    /**
     * Execute.
     *
     * @param outputType the output type
     * @return the string
     */
    public String execute(OutputType outputType) {
        // Maps each output type to its preset, which supplies the transtype and the file
        // extension.
        Map<OutputType, PresetProperties> presetsMap = outputpresets.getPresetsMap();
        // Must run before extractPath and tempPath are read below.
        this.initDitaOtContext(null);
        String diskDitaOTDirectory = this.ditaOtContext.extractPath;
        String tempDirectory = this.ditaOtContext.tempPath;
        File tempObj = new File(tempDirectory);

        if (!tempObj.exists()) {
            new File(tempDirectory).mkdirs();
        }

        // Output types without a preset fall back to the "xhtml" transtype.
        String outputTypeStr = presetsMap.containsKey(outputType)
                ? presetsMap.get(outputType).ditaotTransType : "xhtml";
        // For a map at "/content/dita/guide.ditamap", the build directory is named "build-guide".
        String buildDirectory = "build-" + FilenameUtils.getBaseName(ditaMapRepoPath);
        try {
            // Each run gets its own "ditamap"-prefixed directory under the temp path. All
            // extraction and output go there, and cleanUp deletes it.
            this.diskUniqueDirectory = Files.createTempDirectory(Paths.get(tempDirectory), "ditamap").toString();
            // Fills depMap and commonAncestor, which the following lines rely on, so it must run
            // first.
            Set<String> imageList = calculateAllReferences(outputType);
            //Clearing cache as it would be of no use once dependency map has been calculated
            this.cache = null;
            ResourceFactory rf = ResourceFactory.getInstance(session);
            //update dependency file metadata
            updateMetadate();
            // With commonAncestor "/content/dita" and a map at "/content/dita/a/b/guide.ditamap",
            // the relative path is "/a/b/guide.ditamap" and upLevels is 3.
            String ditaMapRepoRelPath = ditaMapRepoPath.replace(this.commonAncestor, "");
            int upLevels = StringUtils.countMatches(ditaMapRepoRelPath, "/");
            String diskDitaValPath = extractDitaVal(ditaValRepoPath, diskUniqueDirectory);
            String diskDitaMapPath = extractFileToDisk(this.ditaMapRepoPath, diskUniqueDirectory, this.ditaMapRepoPath, false, outputType.toString(), rf);

            // A custom name "mytype" gives " -Dtranstype=mytype", and an empty name gives nothing.
            String customTranstypeArg = this.customTransName.isEmpty() ? (""): (" -Dtranstype=" + this.customTransName);
            extractFilesToDisk(outputType, imageList, rf);
            String otPathDiff;
            List<String> topics;
            switch (outputType) {
                case HTML5:
                    // Outside UUID mode, when the map folder differs from the common ancestor,
                    // "-Dgenerate.copy.outer=3" is appended to the field itself. It therefore
                    // stays in place for later calls on this instance.
                    if ((!Environment.isUUID()) && isContentOutOfScope()) {
                        this.ditaOtCmdArgs += " -Dgenerate.copy.outer=3 ";
                    }
                    this.runDitaOT(diskDitaOTDirectory, diskDitaMapPath, diskDitaValPath, buildDirectory, outputTypeStr,
                            this.ditaOtCmdArgs + customTranstypeArg + this.propArgs);
                    // A "dir" entry read from the unique directory overrides the default build
                    // directory as the output location.
                    Map<String, String> outputLocation = this.getoutputLocation(diskUniqueDirectory);

                    String tempOutputDir = !outputLocation.isEmpty() && outputLocation.containsKey("dir")  ? outputLocation.get("dir") :  FilenameUtils.concat(diskUniqueDirectory,
                            buildDirectory);
                    Path responsivePath = Paths.get(tempOutputDir);

                    // Returns an empty string when the output folder was not produced.
                    return Files.exists(responsivePath) ? responsivePath.toString() : "";
                case PDF:
                    // The context's PDF arguments come before the general ones. The returned path
                    // is not checked for existence, unlike in the HTML5 case.
                    this.runDitaOT(diskDitaOTDirectory, diskDitaMapPath, diskDitaValPath, buildDirectory, outputTypeStr,
                            this.ditaOtContext.pdfArgs + " " + this.ditaOtCmdArgs + customTranstypeArg + this.propArgs);
                    Map<String, String> pdfOutputLocation = this.getoutputLocation(diskUniqueDirectory);
                    tempOutputDir = !pdfOutputLocation.isEmpty() && pdfOutputLocation.containsKey("dir")  ? pdfOutputLocation.get("dir") :  FilenameUtils.concat(diskUniqueDirectory,
                            buildDirectory);


                    // Without a "file" entry, the name is the map's base name plus the preset
                    // extension, such as "guide" and ".pdf".
                    Path pdfPath = !pdfOutputLocation.isEmpty() && pdfOutputLocation.containsKey("file") ? Paths
                            .get(tempOutputDir, pdfOutputLocation.get("file")) : Paths
                            .get(tempOutputDir, FilenameUtils.getBaseName(diskDitaMapPath)
                                    + presetsMap.get(outputType).extension);

                    return pdfPath.toString();
                case AEMSITE:
                    // An empty common ancestor skips the toolkit run completely and goes straight
                    // to getOutputFile.
                    if (this.commonAncestor.length() > 0) {
                        this.runDitaOT(diskDitaOTDirectory, diskDitaMapPath, diskDitaValPath, buildDirectory, outputTypeStr,
                                this.ditaOtContext.siteArgs);
                        // Uses the first subfolder of "temp" that contains ".job.xml". If none
                        // does, jobXmlPath keeps the last candidate tried, or stays null when no
                        // subfolder exists.
                        tempOutputDir = FilenameUtils.concat(diskUniqueDirectory, "temp");
                        File file = new File(tempOutputDir);
                        String[] children = file.list();
                        String jobXmlPath = null;
                        for (String child : children) {
                            String parentDir = FilenameUtils.concat(tempOutputDir, child);
                            if (new File(parentDir).isDirectory()) {
                                jobXmlPath = FilenameUtils.concat(parentDir, ".job.xml");
                                if (Files.exists(Paths.get(jobXmlPath), LinkOption.NOFOLLOW_LINKS)) {
                                    break;
                                }
                            }
                        }
                        //Constructing the JobInfoParserImpl object
                        JobInfoParserImpl jobInfoParser = new JobInfoParserImpl();
                        this.executorJobInfo = jobInfoParser.parseJobInfo(jobXmlPath);
                        //compute the upLevels difference between the actual ditamap path and from the ot job info
                        int upLevelsDiff = this.executorJobInfo.getUpLevels() - upLevels;
                        if (upLevelsDiff > 0) {
                            otPathDiff = Paths.get(this.executorJobInfo.getMapFile()).subpath(0, upLevelsDiff).toString();
                            topics = new ArrayList<>();
                            for (String topicPath :this.executorJobInfo.getDitaFileList()) {
                                // A plain string prefix test; topics that do not start with the
                                // prefix are dropped from the list.
                                if (topicPath.startsWith(otPathDiff)) {
                                    Path topicPathObj = Paths.get(topicPath);
                                    topics.add(topicPathObj.subpath(upLevelsDiff, topicPathObj.getNameCount()).toString());
                                }
                            }
                            this.executorJobInfo.setDitaFileList(topics);
                            this.executorJobInfo.setOtPathDiff(otPathDiff);
                        }

                        // Runs a second toolkit pass with the "pdfx" transtype to produce one PDF
                        // per topic.
                        if (this.generateSplitPDF) {

                            String splitArgs = this.ditaOtContext.siteArgs;
                            String[] invalidParams = {
                                    "build-init",
                                    "preprocess"
                            };

                            for (String invalidParam : invalidParams) {
                                // The "\b" word boundaries remove the whole target names
                                // "build-init" and "preprocess" from the site arguments, not parts
                                // of longer words.
                                splitArgs = splitArgs.replaceAll("\\b" + invalidParam + "\\b", "");
                            }
                            splitArgs += " \"-Dsplitpdf=yes\"";
                            this.runDitaOT(diskDitaOTDirectory, diskDitaMapPath, diskDitaValPath, buildDirectory,
                                    "pdfx", splitArgs + this.propArgs);
                            this.topicPDFMap = new HashMap<>();
                            String baseDir = FilenameUtils.concat(diskUniqueDirectory, buildDirectory);

                            // A topic "a/t.dita" maps to baseDir/a/t.pdf, and only topics whose
                            // PDF exists are recorded.
                            this.executorJobInfo.getDitaFileList().forEach(topic -> {
                                Path topicPdfPath = Paths.get(baseDir, FilenameUtils.removeExtension(topic) + ".pdf");
                                if (Files.exists(topicPdfPath)) {
                                    this.topicPDFMap.put(topic, topicPdfPath.toString());
                                }
                            });
                        }
                    }
                    return this.getOutputFile();

                // Same as PDF, but without the PDF-specific arguments and using the EPUB preset
                // extension.
                case EPUB:
                    this.runDitaOT(diskDitaOTDirectory, diskDitaMapPath, diskDitaValPath, buildDirectory, outputTypeStr,
                            this.ditaOtCmdArgs + customTranstypeArg + this.propArgs);
                    Map<String, String> epubOutputLocation = this.getoutputLocation(diskUniqueDirectory);
                    tempOutputDir = !epubOutputLocation.isEmpty() && epubOutputLocation.containsKey("dir")  ? epubOutputLocation.get("dir") :  FilenameUtils.concat(diskUniqueDirectory,
                            buildDirectory);
                    Path epubPath = !epubOutputLocation.isEmpty() && epubOutputLocation.containsKey("file") ? Paths
                            .get(tempOutputDir, epubOutputLocation.get("file")) : Paths
                            .get(tempOutputDir, FilenameUtils.getBaseName(diskDitaMapPath)
                                    + presetsMap.get(outputType).extension);

                    return epubPath.toString();
                // The custom name becomes the transtype, and customTranstypeArg also passes it as
                // -Dtranstype.
                case CUSTOM:
                case JSON:
                    outputTypeStr = this.customTransName;
                    this.runDitaOT(diskDitaOTDirectory, diskDitaMapPath, diskDitaValPath, buildDirectory, outputTypeStr,
                            this.ditaOtCmdArgs + customTranstypeArg + this.propArgs);
                    Map<String, String> customOutputLocation = this.getoutputLocation(diskUniqueDirectory);
                    tempOutputDir = !customOutputLocation.isEmpty() && customOutputLocation.containsKey("dir")  ? customOutputLocation.get("dir") :  FilenameUtils.concat(diskUniqueDirectory,
                            buildDirectory);
                    Path outputPath = Paths.get(tempOutputDir);
                    return Files.exists(outputPath) ? outputPath.toString() : "";
                default:
                    return "";
            }
        } catch (IOException | RepositoryException | ParserConfigurationException | SAXException | DitaException e) {
            log.debug("exception ocurred", e);
            log.error(e.getMessage());
            return "";
        }

    }

    @VisibleForTesting
    boolean isContentOutOfScope() {
        // getFullPath keeps the trailing slash ("/content/dita/guide.ditamap" gives
        // "/content/dita/"), and the result is compared to commonAncestor as an exact string.
        String mapPath = FilenameUtils.getFullPath(ditaMapRepoPath);
        return !Objects.equals(commonAncestor, mapPath);
    }

    private void extractFilesToDisk(OutputType outputType, Set<String> imageList, ResourceFactory rf) {

        // Job.cancelIfRequired is called before each dependency, so cancellation takes effect
        // between files. Images are flagged by checking membership in imageList.
        depMap.keySet().forEach(nodePath -> {
            Job.cancelIfRequired(this.job);
            this.extractFileToDisk(nodePath, diskUniqueDirectory, depMap.get(nodePath), imageList.contains(nodePath),
                    outputType.toString(), rf);
        });
    }

    public Set<String> calculateAllReferences(OutputType outputType) throws RepositoryException,
            ParserConfigurationException, SAXException,
            IOException, DitaException {

        // In baseline mode, depMap maps each node path to a baseline path, which is later opened
        // as the version node. The other modes map each path to itself.
        boolean isBaselinePublishing = true;
        depMap = new HashMap<>();
        referrerMap = new HashMap<>();
        Set<String> imageList = new HashSet<>();
        List<Node> fullDepList;

        //Get full dependency map
        if (this.useBaseline) {
            depMap = getFullDependenciesUsingBaseline(this.baselineName);

            fullDepList = new ArrayList<>();
            for (String dep: depMap.keySet()) {
                fullDepList.add(session.getNode(dep));
            }
        } else {
            isBaselinePublishing = false;
            fullDepList = new ArrayList<>();
            // When a partial dependency list exists, the map node is added to it. Otherwise a full
            // traversal also fills imageList.
            List<Node> partialDepList = getPartialDependencies();
            if (partialDepList != null) {
                fullDepList = new ArrayList<>(partialDepList);
                fullDepList.add(session.getNode(this.ditaMapRepoPath));
                depMap.clear();
                for (Node dep: fullDepList) {
                    depMap.put(dep.getPath(), dep.getPath());
                }
            } else {
                getFullDependencies(this.ditaMapRepoPath, fullDepList, imageList);
                for (Node dep: fullDepList) {
                    depMap.put(dep.getPath(), dep.getPath());
                }
            }
        }
        // In UUID mode with HTML5 output, the map's parent folder is used as the common ancestor
        // instead of the deepest shared folder of all dependencies.
        if (Environment.isUUID() && outputType == OutputType.HTML5) {
            commonAncestor = Text.getRelativeParent(ditaMapRepoPath, 1);
        } else {
            commonAncestor = findDeepestCommonAncestor(fullDepList);
        }
        //Add images referenced from the baseline dependencies to the dependency map
        if (isBaselinePublishing) {
            // Baseline mode only: images referenced by the baseline versions are resolved, and
            // their paths are added to depMap mapped to themselves.
            Set<String> imageConrefs = new HashSet<>();
            for (Node dep: fullDepList) {
                Node versionNode = session.getNode(this.depMap.get(dep.getPath()));
                DitaDoc ditaDoc;
                try {
                    // A dependency that cannot be parsed as a DitaDoc is skipped without logging.
                    ditaDoc = new DitaDoc(versionNode, dep);
                } catch (Exception e) {
                    continue;
                }
                List<Reference> imageElements;
                // Selects elements whose class attribute contains "topic/image", which also
                // matches specialised image elements.
                imageElements = ditaDoc.getReferences(element -> element.getAttribute("class").contains("topic/image"), false);

                Set<String> imageConref = resolveImageRefs(dep, imageElements, imageList);
                imageConrefs.addAll(imageConref);
            }
            for (String imageConref: imageConrefs) {
                depMap.put(imageConref, imageConref);
            }
        }
        return imageList;
    }

    /**
     * Deletes the unique directory only when asked to; an IOException is logged, not thrown.
     */
    public void cleanUp(boolean removeTemp) {
        try {
            if (removeTemp) {
                File folder = new File(diskUniqueDirectory);
                if (folder.exists()) {
                    FileUtils.deleteDirectory(folder);
                }
            }
        } catch (IOException e) {
            log.error("Failed to cleanup in DitaOTExecutor {}",e.getMessage());
        }
    }

    /**
     * Needs the context to have been set, for example by execute or initDitaOtContext.
     */
    public String getDitaOtLocalExtractPath() {
        return this.ditaOtContext.extractPath;
    }

    public DitaOtContext getDitaOtContext() {
        return this.ditaOtContext;
    }

}
