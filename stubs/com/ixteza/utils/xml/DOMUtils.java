// Stand-in for the ixteza platform: DOM helpers. Writes go through createTextNode, appendChild,
// removeChild and Attr.setValue, the calls that the engine's DOM wrappers relay.
package com.ixteza.utils.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class DOMUtils {

    private DOMUtils() {
    }

    static DocumentBuilder newBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Document newDocument() {
        return newBuilder().newDocument();
    }

    /** The string value of a node; a document gives that of its root element. */
    public static String getText(Node node) {
        Node textNode = getElement(node);
        return textNode == null ? "" : textNode.getTextContent();
    }

    /** Makes text the only content of an element, or the value of any other node. */
    public static void setText(Node node, String text) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            while (node.getFirstChild() != null) {
                node.removeChild(node.getFirstChild());
            }
            node.appendChild(getOwnerDocument(node).createTextNode(text));
        } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            ((Attr) node).setValue(text);
        } else {
            node.setNodeValue(text);
        }
    }

    public static Document getOwnerDocument(Node node) {
        return node instanceof Document ? (Document) node : node.getOwnerDocument();
    }

    /** A document's root element, or the node itself. */
    public static Node getElement(Node node) {
        return node instanceof Document ? ((Document) node).getDocumentElement() : node;
    }

    public static DOMSerializer getSerializer() {
        return new DOMSerializer();
    }

    public static DOMSerializer getSpecificSerializer() {
        return new DOMSerializer();
    }
}
