package com.ixteza.xengine.clauses;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Rule;
import com.ixteza.xengine.core.RuleBase;

import java.util.Observer;

/**
 * An interface containing methods which all clauses need to supply. It will 
 * be used to allow XEngine the ability to treat clauses as Objects. 
 *
 */

public interface Clause extends Observer {

	/**
	 * Gives a clause a pointer to the parent rule.
	 */
    void setRule(Rule rule);

	/**
	 * Gives a clause a pointer to the parent rulebase.
	 */
    void setRuleBase(RuleBase rulebase);

    /**
     * Gets the XPath associated with this clause.
     */
    String getXPathString();

    /**
     * Retrieves the parent Rule
     */
    Rule getRule();

    /**
     * Sets the ID of this clause.
     */
    void setID(String id);

    /**
     * Returns the ID of this clause.
     */
    String getID();

    /**
     * Test the validity of the clause.
     */
    boolean getTruth();

    /**
     * Sets the parameters of a particular clause.
     */
    void setParams(Object[] params)
    throws IncorrectParameterException;

    /**
     * This method allows the clause to be reset i.e. will cause it to be 
     * recalculated the next time a getTruth method is called.
     */
    void reset();
    
    /**
     * When true, Read hands its XPath to the parent rule if the result is a node list, and the
     * rule then fires its effectors once per matched node.
     */
    void setMultiple(boolean useMultiple);

    // Temporary methods to allow results to be stored after rule firing 
    void storeTempResults();
    
    /**
     * Drops the latest evaluation result without promoting it, so the next change check still
     * compares against the older baseline.
     */
    void clearTempResults();
}
