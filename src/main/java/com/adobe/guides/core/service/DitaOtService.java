package com.adobe.guides.core.service;

import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.DitaOtDetailsDto;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds the DITA-OT command line and process.
 */
public class DitaOtService {

    /**
     * The service holds no state, so one instance serves all callers.
     */
    private static final DitaOtService INSTANCE = new DitaOtService();

    /**
     * @return the shared instance
     */
    public static DitaOtService getInstance() {
        return INSTANCE;
    }

    /**
     * Fills the command template, split on the item separator, with the ant script, build file,
     * map, transtype, DITA-OT folder, run folder, output folder, log file and output location
     * file; then adds the DITAVAL filter and the extra arguments, split into words.
     *
     * @param dto the command's details
     * @return the command and its arguments
     */
    public List<String> getCommandAndArgs(DitaOtDetailsDto dto) {
        DitaContextDto context = dto.getDitaOtContext();
        String otDir = dto.getDiskDitaOTDirectory();
        // The order of these values fixes the order in which the template's "%s" slots are filled.
        // With separator "#", the template "%s#-f#%s" gives [ant script, "-f", build file].
        Object[] values = {resolve(otDir, context.getAntScript()), resolve(otDir, context.getBuildXML()),
            dto.getDiskDitaMapPath(), dto.getOutputTypeStr(), otDir, dto.getDiskUniqueDirectory(), dto.getOutputDir(),
            dto.getErrorFile(), resolve(dto.getDiskUniqueDirectory(), dto.getOutputPathFile())};
        List<String> command = new ArrayList<>();
        int next = 0;
        // Pattern.quote makes a separator such as "|" literal. Trailing empty items are dropped by
        // split.
        for (String item : dto.getOsCmdArgs().split(Pattern.quote(dto.getItemSeparator()))) {
            // Each item takes as many values as it has "%s". The next item starts after them.
            int count = StringUtils.countMatches(item, "%s");
            command.add(String.format(item, Arrays.copyOfRange(values, next, next + count)));
            next += count;
        }
        if (StringUtils.isNotEmpty(dto.getDiskDitaValPath())) {
            // The DITAVAL filter is added after the template, whatever the template holds.
            command.add("-Dargs.filter=" + dto.getDiskDitaValPath());
        }
        command.addAll(splitWords(dto.getDitaotargs()));
        return command;
    }

    /**
     * @param dto the command's details
     * @return a process for the command, in the run folder, with the profile's environment
     */
    public ProcessBuilder getDitaOtProcess(DitaOtDetailsDto dto) {
        ProcessBuilder builder = new ProcessBuilder(getCommandAndArgs(dto));
        // stderr is merged into stdout, so one stream carries all output.
        builder.directory(new File(dto.getDiskUniqueDirectory())).redirectErrorStream(true);
        DitaContextDto context = dto.getDitaOtContext();
        if (context.getEnvVars() != null) {
            for (String envVar : context.getEnvVars()) {
                // The split is at the first '=', so values may contain '='. An entry without '='
                // makes substring throw StringIndexOutOfBoundsException.
                int index = envVar.indexOf('=');
                builder.environment().put(envVar.substring(0, index), envVar.substring(index + 1));
            }
        }
        if (context.getLibs() != null && context.getLibs().length > 0) {
            // This replaces any inherited CLASSPATH. An empty libs array keeps the inherited one.
            builder.environment().put("CLASSPATH", String.join(File.pathSeparator, context.getLibs()));
        }
        return builder;
    }

    private static String resolve(String dir, String path) {
        // Absolute paths are kept. Relative ones are joined to the folder.
        return new File(path).isAbsolute() ? path : FilenameUtils.concat(dir, path);
    }

    /**
     * Splits on white space. Double quotes group words and are removed; inside them a backslash
     * escapes the next character.
     */
    private static List<String> splitWords(String args) {
        // Null gives an empty list. `-Da=1 "-Db=x y"` gives [-Da=1, -Db=x y]. `""` gives one empty
        // word, because a quote alone starts a word. A backslash outside quotes is kept as is. An
        // unclosed quote runs to the end.
        List<String> words = new ArrayList<>();
        if (args == null) {
            return words;
        }
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean started = false;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                started = true;
            } else if (quoted && c == '\\' && i + 1 < args.length()) {
                word.append(args.charAt(++i));
            } else if (!quoted && Character.isWhitespace(c)) {
                if (started) {
                    words.add(word.toString());
                    word.setLength(0);
                    started = false;
                }
            } else {
                word.append(c);
                started = true;
            }
        }
        // The last word has no trailing white space to flush it.
        if (started) {
            words.add(word.toString());
        }
        return words;
    }
}
