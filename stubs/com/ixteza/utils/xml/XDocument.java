// Stand-in for the ixteza platform: the XML message and document holder. A text or file that does
// not parse leaves it without a document.
package com.ixteza.utils.xml;

import java.io.File;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XDocument {

    private Document document;

    public XDocument() {
        document = DOMUtils.newDocument();
    }

    /** A Document is held as it is; any other node is copied into a new Document. */
    public XDocument(Node node) {
        if (node instanceof Document) {
            document = (Document) node;
        } else if (node != null) {
            document = DOMUtils.newDocument();
            document.appendChild(document.importNode(node, true));
        }
    }

    public XDocument(File file) {
        try {
            document = DOMUtils.newBuilder().parse(file);
        } catch (Exception e) {
            document = null;
        }
    }

    public XDocument(String xml) {
        try {
            document = DOMUtils.newBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            document = null;
        }
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public Node getRootNode() {
        return document == null ? null : document.getDocumentElement();
    }

    public String toString() {
        try {
            return document == null ? "null" : DOMUtils.getSerializer().serialize(document);
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }
}
