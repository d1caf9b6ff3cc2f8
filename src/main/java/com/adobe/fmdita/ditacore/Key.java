package com.adobe.fmdita.ditacore;

/**
 * A key definition: the map that defines it, its target and its text.
 */
public class Key {

    private final String ditamap;
    private final String href;
    private final String content;

    /**
     * @param ditamap path of the defining map
     * @param href the target, absolute or a web URL
     * @param content the keyword or link text
     */
    public Key(String ditamap, String href, String content) {
        // href is "" when the definition has none, and content is "" when it has no keyword or
        // link text.
        this.ditamap = ditamap;
        this.href = href;
        this.content = content;
    }

    /**
     * @return path of the defining map
     */
    public String getDitamap() {
        return ditamap;
    }

    /**
     * @return the target
     */
    public String getHref() {
        return href;
    }

    /**
     * @return the keyword or link text
     */
    public String getContent() {
        return content;
    }
}
