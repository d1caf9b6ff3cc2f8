package com.adobe.fmdita.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * XML constants shared by the publishing code.
 */
public final class XmlGlobals {

    /**
     * Lower-case extensions of DITA documents.
     */
    public static final Set<String> DITA_FILE_EXTENSIONS = Collections.unmodifiableSet(
            new HashSet<>(java.util.Arrays.asList("dita", "ditamap", "xml")));

    /**
     * Holds constants only. The extension set cannot be changed, and lookups must pass a
     * lower-case extension without the dot.
     */
    private XmlGlobals() {
    }
}
