// Stand-in for org.json.XML of the org.json:json library: only toJSONObject(String), which the
// camera and DVR set-up (HikvisionSetup2, DeviceInfoCallback) uses to read the XML replies of the
// device's ISAPI. The served org.json:json jar is not used: its XML class calls JSONObject members
// that Android's org.json lacks (Android's org.json, from the platform / android-all, is the app's
// JSONObject at run time), and its own org.json classes would clash with Android's on the class
// path. This class is built on Android's JSONObject/JSONArray and the platform's XML parser
// (javax.xml), so it adds only org.json.XML next to the platform's org.json.
package org.json;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class XML {

    /**
     * Converts an XML document into a JSONObject that holds the root element under its name.
     * An element with attributes or child elements becomes a JSONObject: each attribute and each
     * child under its name, a name met more than once collecting its values in a JSONArray, and
     * the element's own text under "content". An element with neither becomes its trimmed text
     * ("" when empty). Text stays a String; Android's getters (getInt, getBoolean, optInt, ...)
     * convert it on read. A document that can't be parsed throws JSONException.
     */
    public static JSONObject toJSONObject(String string) throws JSONException {
        Document document;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Reports errors by throwing only, without printing them.
            builder.setErrorHandler(new DefaultHandler());
            document = builder.parse(new InputSource(new StringReader(string)));
        } catch (Exception e) {
            throw new JSONException("Not an XML document: " + e);
        }
        Element root = document.getDocumentElement();
        JSONObject result = new JSONObject();
        result.accumulate(root.getTagName(), valueOf(root));
        return result;
    }

    private static Object valueOf(Element element) throws JSONException {
        JSONObject object = new JSONObject();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            object.accumulate(attribute.getNodeName(), attribute.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                object.accumulate(child.getNodeName(), valueOf((Element) child));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        String content = text.toString().trim();
        if (object.length() == 0) {
            return content;
        }
        if (!content.isEmpty()) {
            object.accumulate("content", content);
        }
        return object;
    }
}
