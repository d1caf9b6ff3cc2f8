package com.adobe.fmdita.profiles;

import com.adobe.fmdita.exception.GuidesException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.jcr.Node;

import org.apache.commons.lang.StringUtils;

/**
 * Gives the profile that publishing runs with. The default profile comes from
 * default-profile.properties; a Java system property of the same name overrides each key.
 */
public final class ProfileService {

    /** The default profile. */
    public static final Profile DEFAULT_PROFILE = loadDefaultProfile();

    private ProfileService() {
    }

    /**
     * Folder profiles hold presets only, so every node publishes with the default profile.
     *
     * @param node a node to publish
     * @return the profile
     */
    public static Profile getProfileByPath(Node node) {
        return DEFAULT_PROFILE;
    }

    private static Profile loadDefaultProfile() {
        Properties settings = new Properties();
        try (InputStream in = ProfileService.class.getResourceAsStream("/default-profile.properties")) {
            settings.load(in);
        } catch (IOException e) {
            // This runs from the static field initializer, so the failure surfaces as an
            // ExceptionInInitializerError and the class stays unusable.
            throw new GuidesException("Cannot read the default profile", e);
        }
        // System properties are merged after the file, so any of them with a profile key wins.
        // Other system properties are merged too but never read.
        settings.putAll(System.getProperties());
        Profile profile = new Profile();
        profile.ditaot = new DitaOtContext();
        // Split drops empty tokens, so "A=1,,B=2" gives two entries. A missing key gives null.
        profile.ditaot.envVars = StringUtils.split(settings.getProperty("ditaot.envVars"), ',');
        profile.ditaot.antScript = settings.getProperty("ditaot.antScript");
        profile.ditaot.buildXML = settings.getProperty("ditaot.buildXML");
        // Relative paths are resolved against the JVM working directory. A missing key makes new
        // File throw NullPointerException during class initialization.
        profile.ditaot.extractPath = absolute(settings.getProperty("ditaot.extractPath"));
        profile.ditaot.tempPath = absolute(settings.getProperty("ditaot.tempPath"));
        profile.ditaot.pdfArgs = settings.getProperty("ditaot.pdfArgs");
        profile.ditaot.siteArgs = settings.getProperty("ditaot.siteArgs");
        // A missing or non-numeric timeout throws NumberFormatException and fails class
        // initialization.
        profile.ditaot.timeout = Long.parseLong(settings.getProperty("ditaot.timeout"));
        profile.ditaot.libs = StringUtils.split(settings.getProperty("ditaot.libs"), ',');
        profile.nodejs = new NodeJsContext(Long.parseLong(settings.getProperty("nodejs.timeout")),
                absolute(settings.getProperty("nodejs.tempPath")), absolute(settings.getProperty("nodejs.nodeExtractPath")),
                settings.getProperty("nodejs.nodeBinaryPath"), absolute(settings.getProperty("nodejs.buildJsPath")));
        return profile;
    }

    private static String absolute(String path) {
        return new File(path).getAbsolutePath();
    }
}
