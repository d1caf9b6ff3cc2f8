package com.adobe.fmdita.resolver;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.exception.GuidesException;

import java.io.IOException;
import java.io.StringReader;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Turns the DTD of a document into JSON: its element declarations and attribute declarations.
 */
public class Schema2JsonUtil {

    /**
     * @param publicId the DTD's public id
     * @param systemId the DTD's system id
     * @param doc the document, or a frozen node of it
     * @return {"elements": {name: content model}, "attributes": {element: [{name, type, mode, value}]}}
     * @throws RepositoryException on a repository failure
     * @throws ParserConfigurationException when no parser can be made
     * @throws SAXException when the DTD is not well-formed
     * @throws IOException on a read failure
     */
    public String getSchemaJSON(String publicId, String systemId, Node doc)
            throws RepositoryException, ParserConfigurationException, SAXException, IOException {
        // A frozen node is a version copy. Switching to the live document by jcr:frozenUuid makes
        // included DTD files resolve against the document's real path.
        if (doc.isNodeType("nt:frozenNode")) {
            doc = doc.getSession().getNodeByIdentifier(doc.getProperty("jcr:frozenUuid").getString());
        }
        Session session = doc.getSession();
        String docPath = doc.getPath();
        // A null system id skips the read and lands in the exception below.
        InputSource dtd = systemId == null ? null : DitaDoc.readDtd(session, docPath, null, systemId);
        if (dtd == null || dtd.getByteStream() == null) {
            throw new GuidesException("No DTD in the repository for " + systemId);
        }
        JSONObject elements = new JSONObject();
        JSONObject attributes = new JSONObject();
        DefaultHandler2 handler = new DefaultHandler2() {
            @Override
            public InputSource resolveEntity(String name, String pubId, String baseURI, String sysId) {
                // The only request without a base URI is the DOCTYPE's own external subset,
                // answered with the DTD already read. Files it includes come with a base URI and
                // are read relative to it.
                return baseURI == null ? dtd : DitaDoc.readDtd(session, docPath, baseURI, sysId);
            }

            @Override
            public void elementDecl(String name, String model) {
                // A name declared twice keeps the last model, because put replaces the earlier
                // one.
                elements.put(name, model);
            }

            @Override
            public void attributeDecl(String eName, String aName, String type, String mode, String value) {
                // Attributes are grouped per element, in declaration order.
                if (!attributes.has(eName)) {
                    attributes.put(eName, new JSONArray());
                }
                // Null mode or default becomes "", because JSONObject.put with null would drop the
                // key. Every entry keeps all four keys.
                attributes.getJSONArray(eName).put(new JSONObject().put("name", aName).put("type", type)
                        .put("mode", mode == null ? "" : mode).put("value", value == null ? "" : value));
            }
        };
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // DTD declarations reach only a declaration handler, not the content handler, so this
        // property is what fires the callbacks above.
        reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
        reader.setEntityResolver(handler);
        // A stub document whose DOCTYPE names the system id makes the parser load the whole DTD.
        // The empty root only keeps the document well-formed.
        reader.parse(new InputSource(new StringReader("<!DOCTYPE schema SYSTEM \"" + systemId + "\"><schema/>")));
        return new JSONObject().put("elements", elements).put("attributes", attributes).toString();
    }
}
