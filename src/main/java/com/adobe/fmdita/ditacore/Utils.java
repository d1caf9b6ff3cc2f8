package com.adobe.fmdita.ditacore;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Helpers for DITA elements.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @param element an element
     * @param classes space-separated class tokens, such as "map/topicref mapgroup-d/keydef"
     * @return true when the element's class holds every token given
     */
    public static boolean hasClass(Element element, String classes) {
        // Tokens match whole and in any order; an element without a class attribute has no tokens,
        // so it matches only blank classes.
        List<String> tokens = Arrays.asList(StringUtils.split(element.getAttribute("class")));
        return tokens.containsAll(Arrays.asList(StringUtils.split(classes)));
    }
}
