package com.adobe.guides.core.service;

import com.adobe.guides.core.dto.NodeJsDto;

import java.io.File;

/**
 * Builds the process of the Node.js PDF engine.
 */
public class NodeJsService {

    /**
     * @param dto the engine's details
     * @return the process "node build.js rhpjPath presetName outputDir diskDitaMapPath", run in the
     *         engine's folder
     */
    public ProcessBuilder getNodeJsProcess(NodeJsDto dto) {
        // Each value is its own argument, so spaces in paths are not split. Stderr is merged into
        // stdout, so reading one stream drains all the engine's output.
        return new ProcessBuilder(dto.getNodeBinaryPath(), dto.getBuildJsPath(), dto.getRhpjPath(),
                dto.getPresetName(), dto.getOutputDir(), dto.getDiskDitaMapPath())
                .directory(new File(dto.getDiskNodeJsDirectory())).redirectErrorStream(true);
    }
}
