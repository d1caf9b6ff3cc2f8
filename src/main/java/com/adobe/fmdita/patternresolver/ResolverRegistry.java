package com.adobe.fmdita.patternresolver;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Session;

/**
 * Resolves ${name} patterns in output names and paths.
 */
public class ResolverRegistry {

    private static final ResolverRegistry DEFAULT = new ResolverRegistry();
    /**
     * Captures the text between "${" and the first "}", so a name can never hold "}".
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * @return the shared registry
     */
    public static ResolverRegistry defaultInstance() {
        return DEFAULT;
    }

    /**
     * Replaces each ${name} with the context's value; unknown names stay.
     *
     * @param pattern the text with patterns
     * @param context values by name, such as sourcepath, title and presetname
     * @param session the session
     * @return the resolved text
     */
    public String resolve(String pattern, Map<String, String> context, Session session) {
        Matcher matcher = VARIABLE.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String value = context.get(matcher.group(1));
            // quoteReplacement keeps '$' and '\' in values literal; with title "Guide",
            // "${title}-${x}" gives "Guide-${x}".
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
