package com.adobe.fmdita.common;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads and writes XML text.
 */
public final class DomUtils {

    private DomUtils() {
    }

    /**
     * Parses XML text without loading an external DTD.
     *
     * @param xml the text
     * @return the document
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when the text is not well-formed
     * @throws IOException on a read failure
     */
    public static Document loadXML(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes the parsed elements report local names and namespaces.
        factory.setNamespaceAware(true);
        // This parser feature stops the DOCTYPE's DTD from being fetched, so text parses without
        // it, but attribute defaults from that DTD are not applied. A parser without the feature
        // fails here with ParserConfigurationException.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * @param element an element
     * @return the element as XML text in UTF-8
     * @throws IOException when it cannot be written
     */
    public static String getXML(Element element) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The encoding is written into the XML declaration only; the result is an in-memory
            // String.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            // The cause is kept so the transformer's message is not lost.
            throw new IOException("Cannot write XML", e);
        }
    }
}
