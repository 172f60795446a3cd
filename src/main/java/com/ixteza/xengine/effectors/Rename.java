/*
 * Renames the selected factbase node in place with the DOM Document.renameNode call. setParams
 * reads a location XPath, then a new name and a new namespace, each given either as a constant
 * string or as an XPath; when both forms are present, the constant is used. effect selects the
 * node, evaluates any XPath forms against the same context, and renames the node. An empty
 * selection is logged at info level and an XPath failure at warning level; neither is rethrown.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Rule Action for renaming a factbase node.
 */
public class Rename extends BaseEffector  {

    /**
     * node to rename xpath
     */
    private static final String LOCATION = "location";


    /**
     * new node name (contant)
     */
    private static final String NEW_NAME = "new_name";


    /**
     * new node name (xpath)
     */
    private static final String NEW_NAME_XPATH = "new_name_xpath";

    /**
     * new node namespace (constant)
     */
    private static final String NEW_NAMESPACE = "new_namespace";


    /**
     * new node namespace(xpath)
     */
    private static final String NEW_NAMESPACE_XPATH = "new_namespace_xpath";

    /**
     * For the name and the namespace, setParams sets only one of the string and XPath fields;
     * effect uses the XPath when it is non-null and otherwise uses the string.
     */
    private XPath locationXPath;
    private XPath newNameXPath;
    private String newNameString;
    private XPath newNSXPath;
    private String newNSString;


    public void setParams(Object[] params)
        throws IncorrectParameterException
    {
        // Three is the minimum: the location plus one form each of name and namespace.
        if (params.length < 3) {
            throw new IncorrectParameterException(
                    "Incorrect number of parameters.");
        }
        Map paramsMap = EffectorUtils.convertParams(params);
        locationXPath = EffectorUtils.getXPathParam(paramsMap, LOCATION);
        // If both new_name and new_name_xpath are supplied, the constant is used and the XPath is
        // never compiled.
        if (paramsMap.containsKey(NEW_NAME)) {
            newNameString = EffectorUtils.getStringParam(paramsMap, NEW_NAME);
        } else {
            newNameXPath = EffectorUtils.getXPathParam(paramsMap,
                    NEW_NAME_XPATH);
        }
        // The same precedence applies to the namespace, with new_namespace taking precedence over
        // new_namespace_xpath.
        if (paramsMap.containsKey(NEW_NAMESPACE)) {
            newNSString = EffectorUtils.getStringParam(paramsMap,
                    NEW_NAMESPACE);
        } else {
            newNSXPath = EffectorUtils.getXPathParam(paramsMap,
                    NEW_NAMESPACE_XPATH);
        }
    }


    public void effect(Node context) {
            try {
                Node nodeToRename = locationXPath
                        .selectSingleNode(context);
                if (nodeToRename != null) {
                    // The XPath forms are evaluated for each call, so the new name can differ from
                    // one context to the next, while a constant stays fixed.
                    String newName = newNameString;
                    if (newNameXPath != null) {
                        newName = newNameXPath.selectString(context);
                    }
                    String newNS = newNSString;
                    if (newNSXPath != null) {
                        newNS = newNSXPath.selectString(context);
                    }
                    // renameNode takes the namespace before the qualified name. Per DOM, a name
                    // that is not a valid XML name makes it throw a DOMException, which the catch
                    // below does not handle.
                    nodeToRename.getOwnerDocument().renameNode(nodeToRename,
                            newNS, newName);
                } else {
                    // These log calls use the overload without a request ID.
                    if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
                        String[][] dynamicMessage = { { "Rule ID",
                                getRule().getID() }, { "Result ID", getID() },
                                { "XPath", locationXPath.toString() } };
                        getRuleBase().getXLog().info(getRuleBase().getAgentId(),
                                "XEngine.Effectors.XPathReturnedNull",
                                dynamicMessage);
                    }
                }
            } catch (XPathException e) {
                // An XPath error in the location, name or namespace expression ends up here, and
                // no rename takes place.
                if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
                    String[][] dynamicMessage = { { "Rule ID",
                            getRule().getID() }, { "Result ID", getID() },
                            { "XPath", e.getXPathStr() } };
                    getRuleBase().getXLog().warning(getRuleBase().getAgentId(),
                            "XEngine.Effectors.UnableToApplyXPath",
                            dynamicMessage, e);
                }
            }
    }
}
