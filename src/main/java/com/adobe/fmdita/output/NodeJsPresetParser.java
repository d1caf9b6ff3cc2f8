package com.adobe.fmdita.output;

import com.adobe.fmdita.common.DomUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a Node.js PDF preset and changes it before it is written to the PDF project.
 */
public class NodeJsPresetParser {

    /**
     * Both stay null until parse is called, so the setters and getters below need parse first.
     */
    private Document presetDoc;
    private NodeJsPreset preset;
    private String targetPresetPath;

    /**
     * @param xml the preset XML
     * @return the preset
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when the XML is not well-formed
     * @throws IOException on a read failure
     */
    public NodeJsPreset parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        // Each parse replaces the document; a preset from an earlier parse keeps reading the old
        // one.
        presetDoc = DomUtils.loadXML(xml);
        // The preset reads this same document, so later setTextContent calls show in its getters.
        preset = new NodeJsPreset(presetDoc);
        return preset;
    }

    /**
     * @return the parsed preset
     */
    public NodeJsPreset getPreset() {
        return preset;
    }

    /**
     * @return the preset XML
     */
    public Document getPresetDoc() {
        return presetDoc;
    }

    /**
     * Sets the text of the first element of that name, created under the root when missing.
     *
     * @param name the element name
     * @param text the text
     */
    public void setTextContent(String name, String text) {
        NodeList list = presetDoc.getElementsByTagName(name);
        Element element;
        // Only the first element of that name is changed, the same one NodeJsPreset reads.
        if (list.getLength() > 0) {
            element = (Element) list.item(0);
        } else {
            element = presetDoc.createElement(name);
            // A missing element is appended as the last child of the root element.
            presetDoc.getDocumentElement().appendChild(element);
        }
        // Replaces all child nodes, nested elements included, with one text node.
        element.setTextContent(text);
    }

    /**
     * Sets a path, written with '/', as the text of the first element of that name.
     *
     * @param name the element name
     * @param path the path
     */
    public void setPathContent(String name, String path) {
        // Backslashes become '/', so "C:\out\a.pdf" is written as "C:/out/a.pdf".
        setTextContent(name, FilenameUtils.separatorsToUnix(path));
    }

    /**
     * @return the disk path the preset is written to
     */
    public String getTargetPresetPath() {
        return targetPresetPath;
    }

    /**
     * @param targetPresetPath the disk path the preset is written to
     */
    public void setTargetPresetPath(String targetPresetPath) {
        this.targetPresetPath = targetPresetPath;
    }
}
