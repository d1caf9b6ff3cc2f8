package com.adobe.fmdita.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

/**
 * Copies repository content to disk.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies every file below a repository folder (an asset's original or an nt:file's content)
     * to the same relative path under a disk folder.
     *
     * @param folderPath path of the folder
     * @param folder the folder node
     * @param targetDir the disk folder
     * @throws RepositoryException on a repository failure
     * @throws IOException on a write failure
     */
    public static void copyDirToDisk(String folderPath, Node folder, String targetDir) throws RepositoryException, IOException {
        for (NodeIterator it = folder.getNodes(); it.hasNext();) {
            Node child = it.nextNode();
            // An nt:file keeps its data under jcr:content; any other child is treated as an asset
            // whose data is in the original rendition.
            String dataPath = child.isNodeType("nt:file") ? "jcr:content" : "jcr:content/renditions/original/jcr:content";
            File target = new File(targetDir, child.getName());
            // A child with data becomes a file; a child without it is taken as a subfolder and
            // copied recursively under a folder of the same name.
            if (child.hasProperty(dataPath + "/jcr:data")) {
                target.getParentFile().mkdirs();
                try (InputStream in = child.getProperty(dataPath + "/jcr:data").getBinary().getStream()) {
                    // Files already on disk are overwritten.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } else if (!child.getName().equals("jcr:content")) {
                copyDirToDisk(child.getPath(), child, target.getPath());
            }
        }
    }
}
