package com.adobe.fmdita.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PathUtilsTest {

    @Test
    void relativeReferencesResolveAgainstTheDocumentsFolder() {
        assertEquals("/a/c/x.dita", PathUtils.getAbsolutePath("/a/b/t.dita", "../c/./x.dita"));
        assertEquals("/a/b/x.dita", PathUtils.getAbsolutePath("/a/b/t.dita", "x.dita"));
        assertNull(PathUtils.getAbsolutePath("/a/t.dita", "../../x.dita"));
        assertEquals("t.dita", PathUtils.getURLWithoutBookmark("t.dita#t1/p"));
        assertEquals("", PathUtils.getURLWithoutBookmark("#x"));
        assertEquals("/a", PathUtils.getNodeParentPath("/a/b"));
        assertEquals("", PathUtils.getNodeParentPath("/a"));
        assertEquals("../../condition/a.ditaval", PathUtils.getRelativePath("/t/p/publish/presets", "/t/p/condition/a.ditaval"));
    }

    @Test
    void webUrlsAreNotRepositoryPaths() {
        for (String url : new String[] {"http://x.org/a", "https://x.org", "mailto:a@x.org", "ftp://x.org/f"}) {
            assertTrue(PathUtils.isWebUrl(url), url);
            assertFalse(PathUtils.checkIfValidAEMURI(url, null), url);
        }
        assertFalse(PathUtils.isWebUrl("../topics/a.dita"));
        assertTrue(PathUtils.checkIfValidAEMURI("/content/dam/a.dita", null));
        assertFalse(PathUtils.checkIfValidAEMURI("topics/a.dita", null));
    }
}
