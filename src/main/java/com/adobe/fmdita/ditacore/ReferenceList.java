package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.common.PathUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.apache.commons.lang.StringUtils;

/**
 * The href and conref targets met while collecting dependencies, as absolute paths.
 */
public class ReferenceList {

    /**
     * Insertion-ordered sets: a target met twice is kept once, at its first place, and the lists
     * come out in meeting order.
     */
    private final Set<String> hrefTargets = new LinkedHashSet<>();
    private final Set<String> conrefTargets = new LinkedHashSet<>();

    /**
     * @param targets absolute targets of key definitions
     */
    public void populateKeyDefTargets(List<String> targets) {
        // Added as given, with no resolving or bookmark cutting, so the targets must already be
        // absolute.
        hrefTargets.addAll(targets);
    }

    /**
     * Adds the href and conref targets of a document's references.
     *
     * @param references the references
     * @param doc the document
     */
    public void populateTargetLists(List<Reference> references, Node doc) {
        for (Reference reference : references) {
            String value = reference.getValue();
            // Web URLs are skipped, as are values that are blank once the bookmark is cut.
            if (PathUtils.isWebUrl(value) || StringUtils.isBlank(PathUtils.getURLWithoutBookmark(value))) {
                continue;
            }
            // Key-based and DATA references fall through both branches and are dropped.
            if (reference.getType() == Reference.ReferenceType.HREF) {
                hrefTargets.add(PathUtils.getResolvedRelativePath(doc, value));
            } else if (reference.getType() == Reference.ReferenceType.CONREF) {
                conrefTargets.add(PathUtils.getResolvedRelativePath(doc, value));
            }
        }
    }

    /**
     * @return the conref targets
     */
    public List<String> getConrefTargets() {
        // A copy, so callers cannot change the set.
        return new ArrayList<>(conrefTargets);
    }

    /**
     * @return the href targets
     */
    public List<String> getHrefTargets() {
        return new ArrayList<>(hrefTargets);
    }
}
