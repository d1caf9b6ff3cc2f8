package com.adobe.fmdita.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Miscellaneous file helpers.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    /**
     * Writes every entry of a zip archive under a folder.
     *
     * @param zip the archive
     * @param dir the target folder
     * @throws IOException on a read or write failure
     */
    public static void unZip(InputStream zip, String dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(zip)) {
            // Entries are written in archive order, so a later entry with the same name replaces
            // the earlier file.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made here because an archive need not list directory
                    // entries before their files.
                    target.getParentFile().mkdirs();
                    // The copy reads only up to the end of the current entry.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
