package com.ixteza.xengine.clauses;

import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.core.Rule;
import com.ixteza.xengine.core.RuleBase;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;
import com.ixteza.xpath.XPathFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A clause which takes a parameter, either a String or an XPath,
 * and checks its value
 *
 */
public final class Read implements Clause {
    // Defines the clause
    private Rule rule;
    private RuleBase rulebase;
    private String id;
    private XPath xpath;
    // Used to determine whether to recheck the clause
    private boolean update = true;
    // The truth of the XPath
    private boolean truth;

    /**
     * Baseline for change detection, set only by storeTempResults. It is a List of ResultValues
     * for node-list results and the raw result otherwise.
     */
    private Object previousResult;
    /**
     * Result of the latest evaluation, kept until storeTempResults promotes it or clearTempResults
     * drops it.
     */
    private Object tempPreviousResult;
    private boolean useMultiple;

    /**
     * Snapshot of one matched node, copied as strings so later changes to the DOM do not alter the
     * stored baseline.
     */
    private class ResultValues {
        private String textValue;
        private String namespaceURI;
        private String localName;
    }

    /**
     * Sets the rule this clause is associated with.
     */
    public void setRule(Rule rule) {
        this.rule = rule;
    }

    /**
     * Method to recover the XPath associated with this clause.
     */
    public String getXPathString() {
        // Requires setParams to have run; xpath is null until then.
        return xpath.toString();
    }

    /**
     * Sets the RuleBase this clause is associated with.
     */
    public void setRuleBase(RuleBase rb) {
        this.rulebase = rb;
    }

    /**
     * Retrieves parent rule.
     */
    public Rule getRule() {
        return rule;
    }

    /**
     * Unique identifier.
     */
    public void setID(String id) {
        this.id = id;
    }

    /**
     * Returns unique identifier.
     */
    public String getID() {
        return id;
    }

    /**
     * Method to retrieve a boolean representing the validity of the clause.
     */
    public boolean getTruth() {
        try {
            // If an update is required, evaluate the rule again
            if (update) {
                // Single method of evaluating either a String or an XPath
                Object result = xpath.selectObject(rulebase.getContextNode());
                // Compares against the stored baseline, then passes the outcome to the rule.
                // Rule.setFired ignores true, so an unchanged result keeps the rule's fired flag
                // and a changed one clears it.
                boolean fired = checkFired(result);
                rule.setFired(fired);
                
                // Set temporary variable to store results for this clause
                setResult(result);

                // An empty node list is false and a non-empty one is true.
                if (result instanceof NodeList) {
                    if (((NodeList) result).getLength() == 0) {
                        truth = false;
                    } else {
                        truth = true;
                    }
                    
                    if (useMultiple) {
                        // Store the XPath of the NodeList
                        rule.setNodeListXPath(xpath);
                    }
                } else if (result instanceof Boolean) {
                    if (((Boolean) result).booleanValue()) {
                        truth = true;
                    } else {
                        truth = false;
                    }
                } else if (result instanceof String) {
                    // Only the text "false" in any case is false. For example, "FALSE" gives false
                    // and "no" gives true.
                    if ("false".equalsIgnoreCase((String) result)) {
                        truth = false;
                    } else {
                        truth = true;
                    }
                } else if (result instanceof Number) {
                    // Every number is true, including 0 and NaN. A result of any other type leaves
                    // truth at its previous value.
                    truth = true;
                }
                // Print rule message if required.
                if (rulebase.getXLog().isInternal(rulebase.getAgentId())) {
                    String[][] dynamicMessage = new String[][]{
                            {"Rule ID", getRule().getID()},
                            {"Checking XPath", getXPathString()},
                            {"Result Type", result.getClass().getName()},
                            {"Value: ", result.toString()},
                            {"Gives Truth:", "" + truth}
                    };
                    rulebase.getXLog().internal(rulebase.getAgentId(), "XEngine.Clauses.CheckInfo", dynamicMessage, rulebase.getRequestId());
                }
            }
        } catch (XPathException e) {
            String[][] dynamicMessage = new String[][]{{"Rule ID", getRule().getID()}, {"Clause ID", getID()}};
            rulebase.getXLog().warning(rulebase.getAgentId(), "XEngine.Clauses.UnableToApplyXPath", dynamicMessage, e, rulebase.getRequestId());
            // A failing XPath is logged as a warning and makes the clause false instead of
            // throwing.
            truth = false;
        }

        return truth;
    }
    
    /**
     * Equal only when both hold the same number of nodes and each pair matches in order on text,
     * namespace URI and local name.
     */
    private boolean compareNodeList(NodeList nodes, List values) {
        boolean equal = true;

        if (nodes.getLength() == values.size()) {
            Iterator iter = values.iterator();
            int n = nodes.getLength();
            for (int i = 0; i < n; i++) {
                Node one = nodes.item(i);
                ResultValues resultValues = (ResultValues) iter.next();
                
                String textValueOne = DOMUtils.getText(one);
                String textValueTwo = resultValues.textValue;
                String namespaceOne = one.getNamespaceURI();
                String namespaceTwo = resultValues.namespaceURI;
                String localNameOne = one.getLocalName();
                String localNameTwo = resultValues.localName;
                
                if (!compareStrings(textValueOne, textValueTwo)) {
                    equal = false;
                    break;
                } else if (!compareStrings(namespaceOne, namespaceTwo)) {
                    equal = false;
                    break;
                } else if (!compareStrings(localNameOne, localNameTwo)) {
                    equal = false;
                    break;
                }
            }
        } else {
            equal = false;
        }

        return equal;
    }
    
    // Two strings are equal if both are null or both are non-null with equal content
    private boolean compareStrings(String one, String two) {
        if ((one == null && two == null)
            || ((one != null) && (two != null) && one.equals(two)))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true only when the result equals the baseline. After reset the baseline is null, so
     * the first evaluation always counts as changed.
     */
    private boolean checkFired(Object result) {    
        // Node lists are matched against the stored snapshots, not through equals.
        if (result instanceof NodeList && (previousResult instanceof List)) {
            if (!compareNodeList((NodeList) result, (List) previousResult)) {
                return false;
            }
        } else if (!result.equals(previousResult)) {
            return false;
        }
    
        return true;
    }

    /**
     * Called when a change in the XML Document requires re-evaluation of the XPath.
     */
    public void update(Observable o, Object arg) {
        update = true;
    }

    /**
     * Method to set the clause parameters, will be used for parsing, and will make the XPath.
     */
    public void setParams(Object[] params)
            throws IncorrectParameterException {
        // Only the first parameter is read, and it must be a Param. An empty array throws
        // ArrayIndexOutOfBoundsException.
        Object value = ((Param) params[0]).getValue();

        try {
            // If the String is read in
            if (value instanceof String) {
				/*
				 * Need to create XPath
				 */
                XPathFactory xfact = rulebase.getXPathFactory();
                this.xpath = xfact.newXPath((String) value);
            } else if (value instanceof XPath) {
                this.xpath = (XPath) value;
            } else {
                throw new IncorrectParameterException("First parameter of incorrect type.");
            }
        } catch (XPathException e) {
            throw new IncorrectParameterException("Unable to construct parameter XPath: " + e.toString());
        }
    }

    /**
     * Resets the clause so the XPath is re-evaluated and previous results are cleared.
     */
    public void reset() {
        // Clearing the baseline makes the next evaluation count as a change.
        update = true;
        previousResult = null;
        tempPreviousResult = null;
    }
    
    public void setMultiple(boolean useMultiple) {
        this.useMultiple = useMultiple;
    }
    
    /**
     * Called after firing, so the results seen at firing time become the baseline for the next
     * change check.
     */
    public void storeTempResults() {
        previousResult = tempPreviousResult;
        tempPreviousResult = null;
    }
    
    public void clearTempResults() {
        tempPreviousResult = null;
    }
    
    private void setResult(Object result) {
        if (result instanceof NodeList) {
            List resultList = new LinkedList();
            
            NodeList resultNodeList = (NodeList) result;
            int n = resultNodeList.getLength();
            for (int i = 0; i < n; i++) {
                ResultValues resultValues = getResult(resultNodeList.item(i));
                resultList.add(resultValues);
            }
            
            tempPreviousResult = resultList;
        } else {
            tempPreviousResult = result;
        }
    }
    
    private ResultValues getResult(Node node) {
        ResultValues resultValues = new ResultValues();
        
        resultValues.localName = node.getLocalName();
        resultValues.namespaceURI = node.getNamespaceURI();
        resultValues.textValue = DOMUtils.getText(node);
        
        return resultValues;
    }

}
