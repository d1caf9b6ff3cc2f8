package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Gives the resource of a reference's target.
 */
public final class ResourceFactory implements ReferenceVisitor {

    private final Session session;

    private ResourceFactory(Session session) {
        this.session = session;
    }

    /**
     * @param session the session
     * @return a factory for that session
     */
    public static ResourceFactory getInstance(Session session) {
        // Each call gives a new factory bound to that session.
        return new ResourceFactory(session);
    }

    /**
     * @param reference the reference
     * @return the target's path, or null when the reference cannot be resolved
     */
    static String resolve(Reference reference) {
        String value = reference.toString();
        // Web URLs and bookmark-only values such as "#t1" have no repository target.
        if (PathUtils.isWebUrl(value) || PathUtils.getURLWithoutBookmark(value).isEmpty()) {
            return null;
        }
        // An absolute value only loses its bookmark. A relative one is resolved against the base
        // document by PathUtils.
        return reference.getBase() == null ? PathUtils.getURLWithoutBookmark(value)
                : PathUtils.getResolvedRelativePath(reference.getBase(), value);
    }

    /**
     * @param reference the reference
     * @return a JcrResource of the target, or null when it does not exist
     */
    @Override
    public Object visit(Reference reference) {
        try {
            String path = resolve(reference);
            // nodeExists is checked first, so a missing path gives null instead of
            // PathNotFoundException.
            return path != null && session.nodeExists(path) ? new JcrResource(session.getNode(path)) : null;
        } catch (RepositoryException e) {
            // Repository failures read as "no target".
            return null;
        }
    }
}
