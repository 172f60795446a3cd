/*
 * Declares the contract for effectors: each is bound to a rule and rule base, given an ID and
 * parameters, and set for update mode and parallel running, then run through effect with or
 * without a context node.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Rule;
import com.ixteza.xengine.core.RuleBase;

import org.w3c.dom.Node;

/**
 * The interface of XEngine Effectors.
 */
public interface Effector {
	
    /**
     * Codes for setUpdate. INSERT_BEFORE has the same value as REPLACE, so the two cannot be told
     * apart by value.
     */
    public static final int APPEND = 0;
    public static final int REPLACE = 1; // True
    public static final int INSERT_BEFORE = REPLACE;
	
	public void setRule(Rule rule);
	
	public void setRuleBase(RuleBase ruleBase);
	
	public Rule getRule();
	
	public void setID(String id);
	
	public String getID();
	
	public void setParams(Object[] params) throws IncorrectParameterException;
	
	public void setUpdate(int i);
	
	public void setParallel(boolean parallel);
	
	public void effect();
	
	public void effect(Node context);

}
