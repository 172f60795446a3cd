// Stand-in for the ixteza platform: a compiled XPath over DOM nodes, handing the work on to Jaxen.
package com.ixteza.xpath;

import java.util.ArrayList;
import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.VariableContext;
import org.jaxen.dom.DOMXPath;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPath {

    private final String expression;

    private final DOMXPath xpath;

    XPath(String expression, NamespaceContext namespaces, VariableContext variables) {
        this.expression = expression;
        try {
            xpath = new DOMXPath(expression);
        } catch (JaxenException e) {
            throw new XPathException(expression, e);
        }
        xpath.setNamespaceContext(namespaces);
        xpath.setVariableContext(variables);
    }

    /** A NodeList for a node-set, else a Boolean, String or Double. */
    public Object selectObject(Object context) {
        Object result = evaluate(context);
        return result instanceof List ? toNodeList((List) result) : result;
    }

    public Node selectSingleNode(Object context) {
        NodeList nodes = selectNodeList(context);
        return nodes.getLength() == 0 ? null : nodes.item(0);
    }

    public NodeList selectNodeList(Object context) {
        Object result = evaluate(context);
        return toNodeList(result instanceof List ? (List) result : new ArrayList());
    }

    /** Null when nothing is selected, else the string value of the result. */
    public String selectString(Object context) {
        Object result = evaluate(context);
        if (result instanceof List && ((List) result).isEmpty()) {
            return null;
        }
        return StringFunction.evaluate(result, DocumentNavigator.getInstance());
    }

    public String toString() {
        return expression;
    }

    private Object evaluate(Object context) {
        try {
            return xpath.evaluate(context);
        } catch (JaxenException | RuntimeException e) {
            throw new XPathException(expression, e);
        }
    }

    private static NodeList toNodeList(final List items) {
        final List nodes = new ArrayList();
        for (Object item : items) {
            if (item instanceof Node) {
                nodes.add(item);
            }
        }
        return new NodeList() {
            public Node item(int index) {
                return index < nodes.size() ? (Node) nodes.get(index) : null;
            }

            public int getLength() {
                return nodes.size();
            }
        };
    }
}
