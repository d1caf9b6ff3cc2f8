/*
 * Parses DITA-OT job files written to a temp folder, checking the fields read from them and what
 * malformed or absent input gives.
 */
package com.adobe.fmdita.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobInfoParserImplTest {

    /**
     * JUnit gives each test a fresh, empty folder.
     */
    @TempDir
    Path dir;

    private Path write(String xml) throws IOException {
        return Files.write(dir.resolve(".job.xml"), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsMapUpLevelsAndDitaFiles() throws IOException {
        Path job = write("<job><property name=\"user.input.file\"><string>m/m.ditamap</string></property>"
                + "<property name=\"uplevels\"><string>../../</string></property><files>"
                + "<file path=\"t/a.dita\" format=\"dita\"/><file path=\"i/x.png\" format=\"image\"/>"
                + "<file path=\"t/b.dita\" format=\"dita\"/></files></job>");
        JobInfo info = new JobInfoParserImpl().parseJobInfo(job.toString());
        assertEquals("m/m.ditamap", info.getMapFile());
        // uplevels "../../" counts as 2, one for each "../".
        assertEquals(2, info.getUpLevels());
        // Only files with format dita are kept, in document order; the image is skipped.
        assertEquals(List.of("t/a.dita", "t/b.dita"), info.getDitaFileList());
        // The post-process folder is the folder that holds the job file.
        assertEquals(dir.toString(), info.getPostProcessDir());
    }

    @Test
    void malformedXmlGivesNullAndAMissingFileThrows() throws IOException {
        // Malformed XML gives null instead of an exception, while a file that does not exist
        // raises IOException.
        assertNull(new JobInfoParserImpl().parseJobInfo(write("<job><files>").toString()));
        assertThrows(IOException.class, () -> new JobInfoParserImpl().parseJobInfo(dir.resolve("none.xml").toString()));
    }
}
