package com.adobe.guides.core.service;

import com.adobe.guides.core.dto.DitaMetadataDto;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the metadata of the published files beside them.
 */
public class MetadataManager {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Writes dir/metadata.json: one entry per file, named by its path relative to the common
     * ancestor, with its properties. A failure is logged.
     *
     * @param dir the run folder
     * @param commonAncestor the repository folder the files are placed relative to
     * @param metadata the metadata of each file
     */
    public void createMetadataFile(String dir, String commonAncestor, List<DitaMetadataDto> metadata) {
        // The DTOs passed in are changed in place. A name not under the ancestor is left as it is.
        // For example, "/content/dam/sample/topics/a.dita" with the ancestor
        // "/content/dam/sample/" becomes "topics/a.dita".
        for (DitaMetadataDto file : metadata) {
            file.setFileName(StringUtils.removeStart(file.getFileName(), commonAncestor));
        }
        try {
            // This creates the file or overwrites an existing one. An IOException is logged and
            // not rethrown, so the publish goes on without the file.
            Files.write(Paths.get(dir, "metadata.json"), new Gson().toJson(metadata).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("Failed to write the metadata file in {}", dir, e);
        }
    }
}
