package com.adobe.fmdita.ditacore.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.Key;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Turns a key space into key name to target file.
 */
public class SimpleKeySpaceAdapter {

    /**
     * @param keySpace the keys by name
     * @return each key's target without its bookmark; keys without a target are left out
     */
    public Map<String, String> adapt(Map<String, Key> keySpace) {
        // A HashMap, so the order of the key space is not kept.
        Map<String, String> result = new HashMap<>();
        keySpace.forEach((name, key) -> {
            // A null or empty href leaves the key out of the result.
            if (StringUtils.isNotEmpty(key.getHref())) {
                // Keys pointing into the same file map to the same path.
                result.put(name, PathUtils.getURLWithoutBookmark(key.getHref()));
            }
        });
        return result;
    }
}
