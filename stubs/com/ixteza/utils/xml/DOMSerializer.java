// Stand-in for the ixteza platform: writes a DOM node as XML text. It walks the org.w3c.dom
// interfaces only, so it serializes any DOM implementation, wrappers included.
package com.ixteza.utils.xml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DOMSerializer {

    private Map entities = new HashMap();

    private boolean doOutputEscaping;

    private boolean doRootDefaultNamespace;

    private boolean prettyPrint;

    private boolean xmlDeclarationOutput;

    private String lineSeparator = System.lineSeparator();

    private String indent = "  ";

    DOMSerializer() {
        entities.put("<", "&lt;");
        entities.put(">", "&gt;");
        entities.put("&", "&amp;");
        entities.put("\"", "&quot;");
    }

    /** Single characters mapped to the text written in their place in text and attributes. */
    public void setEntities(Map entities) {
        this.entities = entities;
    }

    /** When true, the whole markup is escaped once more, so it can stand as text. */
    public void setDoOutputEscaping(boolean doOutputEscaping) {
        this.doOutputEscaping = doOutputEscaping;
    }

    /**
     * When true, the root element declares its own default namespace, as it has no parent to. A
     * prefixed root always declares its prefix.
     */
    public void setDoRootDefaultNamespace(boolean doRootDefaultNamespace) {
        this.doRootDefaultNamespace = doRootDefaultNamespace;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    public void setXmlDeclarationOutput(boolean xmlDeclarationOutput) {
        this.xmlDeclarationOutput = xmlDeclarationOutput;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public void setIndent(String indent) {
        this.indent = indent;
    }

    public String serialize(Node node) throws IOException {
        StringBuilder out = new StringBuilder();
        if (xmlDeclarationOutput) {
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(lineSeparator);
        }
        write(node, out, 0, null);
        return doOutputEscaping ? escape(out.toString()) : out.toString();
    }

    public void serialize(Node node, File file) throws IOException {
        Files.write(file.toPath(), serialize(node).getBytes(StandardCharsets.UTF_8));
    }

    private void write(Node node, StringBuilder out, int depth, Map scope) {
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    write(child, out, depth, new HashMap());
                    if (prettyPrint) {
                        out.append(lineSeparator);
                    }
                }
                break;
            case Node.ELEMENT_NODE:
                writeElement(node, out, depth, scope);
                break;
            case Node.TEXT_NODE:
            case Node.ATTRIBUTE_NODE:
                out.append(escape(node.getNodeValue()));
                break;
            case Node.CDATA_SECTION_NODE:
                out.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
                break;
            case Node.COMMENT_NODE:
                out.append("<!--").append(node.getNodeValue()).append("-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                out.append("<?").append(node.getNodeName()).append(' ')
                    .append(node.getNodeValue()).append("?>");
                break;
            case Node.ENTITY_REFERENCE_NODE:
                out.append('&').append(node.getNodeName()).append(';');
                break;
            default:
                break;
        }
    }

    /**
     * scope maps each prefix ("" for none) declared by the ancestors written to its namespace; it
     * is null for the root of a fragment, whose ancestors are not written.
     */
    private void writeElement(Node element, StringBuilder out, int depth, Map scope) {
        String name = element.getNodeName();
        out.append('<').append(name);
        Map inScope = new HashMap(scope == null ? new HashMap() : scope);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String attributeName = attribute.getNodeName();
            if (attributeName.equals("xmlns") || attributeName.startsWith("xmlns:")) {
                inScope.put(attributeName.substring(Math.min(6, attributeName.length())),
                    attribute.getNodeValue());
            }
            out.append(' ').append(attributeName).append("=\"")
                .append(escape(attribute.getNodeValue())).append('"');
        }
        String prefix = element.getPrefix() == null ? "" : element.getPrefix();
        String namespace = element.getNamespaceURI();
        if (namespace != null && !namespace.equals(inScope.get(prefix))
            && (scope != null || doRootDefaultNamespace || !prefix.isEmpty())) {
            out.append(prefix.isEmpty() ? " xmlns" : " xmlns:" + prefix).append("=\"")
                .append(escape(namespace)).append('"');
            inScope.put(prefix, namespace);
        }
        if (!element.hasChildNodes()) {
            out.append("/>");
            return;
        }
        out.append('>');
        boolean indented = prettyPrint && elementOnly(element);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (indented) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    continue;
                }
                out.append(lineSeparator).append(indent.repeat(depth + 1));
            }
            write(child, out, depth + 1, inScope);
        }
        if (indented) {
            out.append(lineSeparator).append(indent.repeat(depth));
        }
        out.append("</").append(name).append('>');
    }

    /** True when every text child is white space, so line breaks change no content. */
    private static boolean elementOnly(Node element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE && !child.getNodeValue().isBlank()) {
                return false;
            }
        }
        return true;
    }

    private String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            Object entity = entities.get(c);
            out.append(entity == null ? c : entity);
        }
        return out.toString();
    }
}
