// Stand-in for the ixteza platform: makes XPaths that share one set of namespace prefixes and
// variables, handing the work on to Jaxen.
package com.ixteza.xpath;

import java.util.Iterator;
import java.util.Map;

import org.jaxen.SimpleNamespaceContext;
import org.jaxen.SimpleVariableContext;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XPathFactory {

    private final SimpleNamespaceContext namespaces = new SimpleNamespaceContext();

    private final SimpleVariableContext variables = new SimpleVariableContext();

    public static XPathFactory newInstance() {
        return new XPathFactory();
    }

    public void setNamespacePrefix(Map prefixes) {
        for (Iterator it = prefixes.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            namespaces.addNamespace((String) entry.getKey(), (String) entry.getValue());
        }
    }

    /** Takes the xmlns:p declarations on the given element. */
    public void setNamespacePrefix(Node element) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            if (name.startsWith("xmlns:")) {
                namespaces.addNamespace(name.substring(6), attributes.item(i).getNodeValue());
            }
        }
    }

    public XPath newXPath(String expression) {
        return new XPath(expression, namespaces, variables);
    }

    public void addVariable(String name, Object value) {
        variables.setVariableValue(name, value);
    }
}
