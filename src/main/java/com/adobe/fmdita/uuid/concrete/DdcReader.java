package com.adobe.fmdita.uuid.concrete;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;

import org.apache.commons.io.IOUtils;

/**
 * Reads a document's XML; with a converter set, its href and conref values are rewritten on read.
 */
public class DdcReader {

    /**
     * Group 1 is the whitespace, attribute name and '='. Group 2 is the opening quote, and group 3
     * the value up to the same quote. In ` href="a.dita#t1"`, group 3 is a.dita#t1. The leading \s
     * keeps names such as data-href from matching.
     */
    private static final Pattern REFERENCE = Pattern.compile("(\\s(?:href|conref)\\s*=\\s*)([\"'])(.*?)\\2");

    private final Node base;
    private DefaultConverter converter;

    /**
     * @param base the document that is read
     */
    public DdcReader(Node base) {
        this.base = base;
    }

    /**
     * @param converter rewrites each reference value
     */
    public void setConverter(DefaultConverter converter) {
        this.converter = converter;
    }

    /**
     * @param in the document's bytes
     * @return the bytes, with the references rewritten when a converter is set
     * @throws IOException on a read failure
     */
    public InputStream read(InputStream in) throws IOException {
        if (converter == null) {
            // Without a converter the stream passes through unread.
            return in;
        }
        // The whole document is read into memory as UTF-8 and re-encoded as UTF-8 below.
        Matcher matcher = REFERENCE.matcher(IOUtils.toString(in, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String value = converter.convert(base, matcher.group(3));
            // quoteReplacement keeps '$' and '\' in converted values literal. The original quote
            // character is reused around the new value.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1) + matcher.group(2) + value + matcher.group(2)));
        }
        matcher.appendTail(sb);
        return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
