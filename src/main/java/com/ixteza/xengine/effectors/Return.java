package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.IncorrectParameterException;

import org.w3c.dom.Node;

/**
 * Rule Action Return - stops processing of a ruleset.
 *
 * Example use:
 * <result id="r_001" type="xengine#return" description="Return from a ruleset"/>
 * 
 */
public class Return extends BaseEffector {

	/**
	 * Takes no parameters; any supplied are ignored.
	 */
	public void setParams(Object[] args) throws IncorrectParameterException {
		//Return requires no params
	}

	/**
	 * Only sets the rule base's done flag. Processing stops where that flag is read.
	 */
	public void effect(Node context) {
		getRuleBase().setDone(true);
	}
}
