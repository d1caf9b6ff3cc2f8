package com.adobe.fmdita.common;

import com.adobe.fmdita.exception.GuidesException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;

/**
 * Helpers for repository paths and reference values. Repository paths always use '/'.
 */
public final class PathUtils {

    /**
     * The scheme needs at least two characters, so "mailto:x" matches but a drive path such as
     * "C:/x" does not.
     */
    private static final Pattern URL_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+:.*");

    private PathUtils() {
    }

    /**
     * @param url a reference value
     * @return the part before '#'
     */
    public static String getURLWithoutBookmark(String url) {
        int index = url.indexOf('#');
        // e.g. "a.dita#t1/p1" gives "a.dita" and "#t1" gives "".
        return index == -1 ? url : url.substring(0, index);
    }

    /**
     * @param url a reference value
     * @return true when it starts with a URL scheme such as http: or mailto:
     */
    public static boolean isWebUrl(String url) {
        return url != null && URL_SCHEME.matcher(url).matches();
    }

    /**
     * @param path a path
     * @return true when it starts with '/'
     */
    public static boolean isAbsolutePath(String path) {
        return path != null && path.startsWith("/");
    }

    /**
     * Resolves a relative path against the folder of a document.
     *
     * @param docPath path of the document
     * @param relPath the relative path
     * @return the normalised absolute path, or null when it goes above the root
     */
    public static String getAbsolutePath(String docPath, String relPath) {
        // Normalises with '/' separators; e.g. "/c/m.ditamap" with "../t/a.dita" gives
        // "/t/a.dita", and anything climbing above the root gives null.
        return FilenameUtils.normalize(appendPath(getNodeParentPath(docPath), relPath), true);
    }

    /**
     * Resolves a reference value of a document to a repository path: the bookmark is dropped,
     * escapes are decoded and relative values are resolved against the document's folder.
     *
     * @param doc the document node
     * @param value the reference value
     * @return the absolute path
     */
    public static String getResolvedRelativePath(Node doc, String value) {
        try {
            // Decoding comes before the absolute check, so "%2Fa.dita" counts as absolute;
            // URLDecoder also turns '+' into a space, and a bad escape throws
            // IllegalArgumentException, wrapped below.
            String path = URLDecoder.decode(getURLWithoutBookmark(value), StandardCharsets.UTF_8.name());
            return isAbsolutePath(path) ? path : getAbsolutePath(doc.getPath(), path);
        } catch (RepositoryException | UnsupportedEncodingException | IllegalArgumentException e) {
            throw new GuidesException("Could not resolve " + value, e);
        }
    }

    /**
     * @param path path of an asset
     * @return path of the node holding the original's data
     */
    public static String getDataNodeFromDAMPath(String path) {
        return path + "/jcr:content/renditions/original/jcr:content";
    }

    /**
     * @param path a path
     * @return the parent's path, "" for a child of the root
     */
    public static String getNodeParentPath(String path) {
        int index = path.lastIndexOf('/');
        // Both a child of the root such as "/a" and a name without any '/' give "".
        return index <= 0 ? "" : path.substring(0, index);
    }

    /**
     * @param fromDir the folder to start from
     * @param toPath the target path
     * @return the relative path from the folder to the target, with '/'
     */
    public static String getRelativePath(String fromDir, String toPath) {
        // Paths uses the platform separator, hence the conversion; e.g. "/a/b" to "/a/c/d.dita"
        // gives "../c/d.dita".
        return FilenameUtils.separatorsToUnix(Paths.get(fromDir).relativize(Paths.get(toPath)).toString());
    }

    /**
     * @param first a path
     * @param second a path to append
     * @return both joined by one slash
     */
    public static String appendPath(String first, String second) {
        // Only one trailing slash is removed; e.g. "/a/" with "b" and "/a" with "/b" both give
        // "/a/b".
        if (first.endsWith("/")) {
            first = first.substring(0, first.length() - 1);
        }
        return second.startsWith("/") ? first + second : first + "/" + second;
    }

    /**
     * @param href a reference value
     * @param session a session, or null
     * @return true for a repository path; with a session the node must also exist
     */
    public static boolean checkIfValidAEMURI(String href, Session session) {
        if (!isAbsolutePath(href) || isWebUrl(href)) {
            return false;
        }
        try {
            // Without a session only the form is checked; with one, the bookmark is dropped before
            // the existence check.
            return session == null || session.nodeExists(getURLWithoutBookmark(href));
        } catch (RepositoryException e) {
            return false;
        }
    }
}
