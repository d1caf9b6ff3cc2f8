package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.ReferenceFactory;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Rewrites a reference to its target's GUID file name, keeping the bookmark. Web URLs and
 * targets that do not exist are left unchanged.
 */
public class DefaultConverter {

    /**
     * @param base the referencing document
     * @param value the reference value
     * @return the rewritten value
     */
    public String convert(Node base, String value) {
        try {
            // UuidConverter returns a Reference whose toString is the GUID file name, or null.
            Object target = ReferenceFactory.getInstance().getReference(base, value)
                    .accept(UuidConverter.getinstance(base.getSession()));
            int hash = value.indexOf('#');
            // The bookmark is carried over: "a.dita#t1" becomes "GUID-<id>.dita#t1".
            return target == null ? value : target + (hash == -1 ? "" : value.substring(hash));
        } catch (RepositoryException | RuntimeException e) {
            // Any failure leaves the reference unchanged rather than failing the read.
            return value;
        }
    }
}
