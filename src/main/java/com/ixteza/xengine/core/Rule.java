/*
 * A rule pairs antecedents, held as a postfix stack of clauses, boolean operators and operand
 * counts, with a list of effectors. check reduces the antecedents to one truth value. fire marks
 * the rule fired and applies its effectors: once per node of a stored context XPath if
 * setNodeListXPath supplied one, otherwise once each. The fired flag persists between checks, and
 * a clause can withdraw it through setFired(false). reset, storeTempResults and clearTempResults
 * pass on to each clause in the antecedents.
 */
package com.ixteza.xengine.core;

import com.ixteza.utils.xml.XDocument;
import com.ixteza.xengine.clauses.Clause;
import com.ixteza.xengine.effectors.Effector;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;
import com.ixteza.xpath.XPathFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.NodeList;

/**
 * A rule in the rule base.
 *
 */
public final class Rule {
    // The ID of the rule.
    private String ruleId;
    // Related rulebase
    private RuleBase ruleBase;
    // The priority of the rule.
    private int priority;
    // Whether the rule has been fired.
    private boolean fired;
    /**
     * Result of the latest check; true when the antecedents produced no value.
     */
    private boolean truth;
    /**
     * When non-null, fire applies the effectors to each node this XPath selects; reset does not
     * clear it.
     */
    private XPath contextXPath;
    /**
     * Popping from the top yields clauses and operators in postfix order, each operator directly
     * followed by its Integer operand count.
     */
    protected Stack ruleAntecedents;
    private List ruleConsequents;

    /**
     * Non-null only while check is evaluating and logging one clause; exposed through
     * getActiveClause.
     */
    private Clause activeClause;

    /*
     * Evaluates the truth of the rule.
     */
    protected boolean check() {
        Stack results = new Stack();
        // Get another copy of the rule's symbols
        Stack antecedents = (Stack) ruleAntecedents.clone();

        // If no result is left at the end, for example with an empty antecedent stack, the rule
        // counts as true.
        this.truth = true;
        
        // As we know this is evaluated in post-fix notation,
        // we simply loop over the rule, either pushing the
        // result onto the results stack, or performing an
        // operation on some results from the stack, and push 
        // the result onto the results stack.
        while (!antecedents.isEmpty()) {
            Object obj = antecedents.pop();
            if (obj instanceof Clause) {
            	activeClause = (Clause) obj;
                Boolean truth = new Boolean(activeClause.getTruth());
                if (ruleBase.getXLog().doRuleCheck(ruleBase.getAgentId(),ruleId)) {
                    String[][] dynamicArray = {{"Result", truth.toString()},
                            {"XPath", activeClause.getXPathString()}};
                    ruleBase.getXLog().logRuleCheck(ruleBase.getAgentId(),ruleId, activeClause.getID(), dynamicArray, ruleBase.getRequestId());      
                }
                activeClause = null;
                results.push(truth);
            } else {
                BooleanOperator op = (BooleanOperator) obj;
                // The entry after an operator must be an Integer count. For pop order A, B, AND,
                // 2, the results stack holds A then B; the count 2 removes both, and AND pushes
                // one Boolean back.
                int numberOfClauses = ((Integer) antecedents.pop()).intValue();
                Vector clauses = new Vector();
                for (int i = 0; i < numberOfClauses; ++i) {
                    // Operands come off in reverse push order; the operators only test membership,
                    // so the order does not change the result.
                    clauses.add(results.pop());
                }
                results.push(op.evaluate(clauses));
            }
        }

        // Only the top result is used; with well-formed postfix input it is the only one left.
        if (!results.isEmpty()) {
            Boolean result = (Boolean) results.pop();
            this.truth = result.booleanValue();
        }

        return this.truth;
    }

    /**
     * Fires the rule against the document.
     */
    public void fire() {
        if (ruleBase.getXLog().doRuleMessage(ruleBase.getAgentId(),ruleId)){
            ruleBase.getXLog().logRuleMessage(ruleBase.getAgentId(),ruleId, new XDocument(ruleBase.getDocument()), "Factbase", ruleBase.getRequestId());
            Iterator workspaces = ruleBase.getWorkspacesIterator();
            while (workspaces.hasNext()) {
                String workspaceName = (String) workspaces.next();
                XPathFactory xfact = ruleBase.getXPathFactory();
                XPath workspaceXPath = xfact.newXPath("$" + workspaceName);
                ruleBase.getXLog().logRuleMessage(ruleBase.getAgentId(),
                                                  ruleId, 
                                                  new XDocument(workspaceXPath.selectSingleNode(ruleBase.getDocument())), 
                                                  "Variable: " + workspaceName, 
                                                  ruleBase.getRequestId());
            }
        }
        
        // Set before any effector runs, so it stays true even if an XPath selection fails or an
        // effector throws.
        fired = true;
        if (contextXPath != null) {
            fireWithContext();
        } else {
            fireWithoutContext();
        }
    }

    private void fireWithContext() {
        try {
            // The context node is regenerated once, and the context XPath is evaluated against it.
            ruleBase.generateContextNode();
            NodeList nodes = contextXPath.selectNodeList(ruleBase.getContextNode());
            // Nodes form the outer loop: with nodes n1, n2 and effectors E1, E2 the order is
            // E1(n1), E2(n1), E1(n2), E2(n2).
            for (int i = 0; i < nodes.getLength(); i++) {
                Iterator effectors = ruleConsequents.listIterator();
                while (effectors.hasNext()) {
                    Effector current = (Effector) effectors.next();
                    if (nodes.item(i) != null) {
                        current.effect(nodes.item(i));
                        logRuleResult(ruleBase.getAgentId(),current.getID());
                    }
                }
            }
        } catch (XPathException e) {
            // A failed selection logs a warning and skips all remaining effects, leaving fired
            // set.
            if (ruleBase.getXLog().isWarning(ruleBase.getAgentId())) {
                String[][] dynamicMessage = {{"Rule ID", ruleId}};
                ruleBase.getXLog().warning(ruleBase.getAgentId(), "XEngine.Rules.UnableToPerformMultiple", dynamicMessage, e, getRuleBase().getRequestId());
            }
        }
    }

    private void fireWithoutContext() {
        Iterator effectors = ruleConsequents.listIterator();
    	while (effectors.hasNext()) {
            // Regenerated before every effector here, not once as in fireWithContext.
            ruleBase.generateContextNode();
            Effector current = (Effector) effectors.next();
	    	current.effect();
            logRuleResult(ruleBase.getAgentId(),current.getID());
    	}
    }
        
    /**
     * After one effector runs, logs the factbase and then each workspace variable, read by
     * evaluating $name against the document; the clauseID parameter carries the effector's ID.
     */
    private void logRuleResult(String agentId, String clauseID) {
       if (ruleBase.getXLog().doRuleResultMessage(agentId,ruleId,clauseID)){
            ruleBase.getXLog().logRuleResultMessage(agentId,ruleId,clauseID, new XDocument(ruleBase.getDocument()), "Factbase", ruleBase.getRequestId());
            Iterator workspaces = ruleBase.getWorkspacesIterator();
            while (workspaces.hasNext()) {
                String workspaceName = (String) workspaces.next();
                XPathFactory xfact = ruleBase.getXPathFactory();
                XPath workspaceXPath = xfact.newXPath("$" + workspaceName);
               	ruleBase.getXLog().logRuleResultMessage(agentId,
                                                        ruleId, 
                                                        clauseID,
                                                        new XDocument(workspaceXPath.selectSingleNode(ruleBase.getDocument())), 
                                                        "Variable: " + workspaceName,
                                                        ruleBase.getRequestId()); 
            }
        }
    }

    /**
     * Sets the ID of the rule
     */
    public void setID(String id) {
        this.ruleId = id;
    }

    /**
     * Sets the RuleBase associated with the rule
     */
    public void setRuleBase(RuleBase rb) {
        this.ruleBase = rb;
    }

    /**
     * Sets the clauses associated with the rule.
     */
    public void setClauses(Stack clauses) {
        // Stack.clone copies the list but not its elements, so the clause objects are shared with
        // the caller's stack; each one is pointed back at this rule.
        this.ruleAntecedents = (Stack) clauses.clone();
        Iterator antecedents = ruleAntecedents.iterator();

        while (antecedents.hasNext()) {
            Object clause = antecedents.next();

            if (clause instanceof Clause) {
                ((Clause) clause).setRule(this);
            }
        }
    }

    /**
     * Sets the effects associated with the rule.
     */
    public void setEffectors(List effectors) {
        // Copied into a new list; each effector is pointed back at this rule.
        ruleConsequents = new LinkedList(effectors);
        Iterator consequents = ruleConsequents.iterator();
        while (consequents.hasNext()) {
            Effector effector = (Effector) consequents.next();
            effector.setRule(this);
        }
    }

    /**
     * Sets the priority of this rule.
     */
    public void setPriority(int newPriority) {
        this.priority = newPriority;
    }

    /**
     * Returns the priority of this rule.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Clears the fired flag when given false; true leaves it unchanged.
     */
    public void setFired(boolean fired) {
        // Only clearing happens here. Within this class fired is set only by fire, so a clause
        // result can withdraw a firing but never record one.
        if (fired == false) {
            this.fired = false;
        }
    }

    /**
     * Returns whether the rule has been fired.
     */
    public boolean getFired() {
        return fired;
    }

    /**
     * Stores the XPath that fire iterates over; a later call replaces an earlier one.
     */
    public void setNodeListXPath(XPath xpath) {
        contextXPath = xpath;
    }
    
    public Clause getActiveClause() {
    	return activeClause;
    }

    /**
     * Clears fired and resets every clause in the antecedents, so each one recalculates on the
     * next check.
     */
    public void reset() {
        setFired(false);
        Iterator antecedents = ruleAntecedents.iterator();
        while (antecedents.hasNext()) {
            Object clause = antecedents.next();
            if (clause instanceof Clause) {
                ((Clause) clause).reset();
            }
        }
    }
    
    /**
     * Asks each clause to keep the results of its latest evaluation; clearTempResults below
     * discards them instead.
     */
    public void storeTempResults() {
        Iterator antecedents = ruleAntecedents.iterator();
        while (antecedents.hasNext()) {
            Object clause = antecedents.next();
            if (clause instanceof Clause) {
                ((Clause) clause).storeTempResults();
            }
        }
    }
    
    public void clearTempResults() {
        Iterator antecedents = ruleAntecedents.iterator();
        while (antecedents.hasNext()) {
            Object clause = antecedents.next();
            if (clause instanceof Clause) {
                ((Clause) clause).clearTempResults();
            }
        }
    }

    public String getID() {
        return ruleId;
    }

    public RuleBase getRuleBase() {
        return ruleBase;
    }

}
