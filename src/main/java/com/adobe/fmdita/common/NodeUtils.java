package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for reading and writing repository nodes.
 */
public final class NodeUtils {

    private static final Logger LOG = LoggerFactory.getLogger(NodeUtils.class);

    private NodeUtils() {
    }

    /**
     * Sets a time property on a node and saves. A failure is logged and not thrown.
     *
     * @param nodePath path of the node
     * @param session the session
     * @param property name of the property
     * @param millis the time in milliseconds
     */
    public static void setCurrentTimer(String nodePath, Session session, String property, long millis) {
        try {
            // session.save() stores every pending change of the session, not only this property.
            session.getNode(nodePath).setProperty(property, millis);
            session.save();
        } catch (Exception e) {
            LOG.warn("Could not set {} on {}: {}", property, nodePath, e.getMessage());
        }
    }

    /**
     * @param node the node
     * @param relPath relative path of the property
     * @return the property, or null when it is not there
     * @throws RepositoryException on a repository failure
     */
    public static Property getPropertyIfExists(Node node, String relPath) throws RepositoryException {
        // Checking first returns null where getProperty would throw PathNotFoundException.
        return node.hasProperty(relPath) ? node.getProperty(relPath) : null;
    }

    /**
     * @param node the node
     * @param relPath relative path of the property
     * @param defaultValue value returned when the property is not there
     * @return the property's string value, or the default
     * @throws RepositoryException on a repository failure
     */
    public static String getStringProperty(Node node, String relPath, String defaultValue) throws RepositoryException {
        Property property = getPropertyIfExists(node, relPath);
        // The default is returned as given, null included.
        return property == null ? defaultValue : property.getString();
    }
}
