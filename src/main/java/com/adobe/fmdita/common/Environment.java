package com.adobe.fmdita.common;

/**
 * Facts about the repository that the publishing code runs against.
 */
public final class Environment {

    private Environment() {
    }

    /**
     * @return true when the repository names files by UUID (Java system property fmdita.uuid)
     */
    public static boolean isUUID() {
        // True only when the property is set to "true", in any case; when absent or set to
        // anything else it is false.
        return Boolean.getBoolean("fmdita.uuid");
    }
}
