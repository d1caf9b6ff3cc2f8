package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;

/**
 * Gives the file-name reference "GUID-&lt;node identifier&gt;.&lt;extension&gt;" of a reference's target.
 */
public final class UuidConverter implements ReferenceVisitor {

    private final Session session;

    private UuidConverter(Session session) {
        this.session = session;
    }

    /**
     * @param session the session
     * @return a converter for that session
     */
    public static UuidConverter getinstance(Session session) {
        return new UuidConverter(session);
    }

    /**
     * @param reference the reference
     * @return the file-name reference, or null when the target does not exist
     */
    @Override
    public Object visit(Reference reference) {
        try {
            // This uses the same resolution rules as ResourceFactory, so both agree on which
            // references have targets.
            String path = ResourceFactory.resolve(reference);
            if (path == null || !session.nodeExists(path)) {
                return null;
            }
            Node node = session.getNode(path);
            // For a target "x/a.dita" this gives "GUID-<identifier>.dita". A target without an
            // extension ends in "GUID-<identifier>.".
            return ReferenceFactory.getInstance().getReference(null,
                    "GUID-" + node.getIdentifier() + "." + FilenameUtils.getExtension(path));
        } catch (RepositoryException e) {
            return null;
        }
    }
}
