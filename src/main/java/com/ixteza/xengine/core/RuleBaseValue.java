package com.ixteza.xengine.core;

/**
 * This interface is for use by any class that would use a specific RuleBaseValue that
 *  cleans up after it self once the RuleBase is reset.
 * 
 */
public interface RuleBaseValue {

	/**
	 * This is called to free any necessary resources that can be cleared
	 * 		upon completion of the rule (e.g. db connection). Note that this 
	 * 		method should never be explicity called upon an implementaiton of
	 * 		this interface but rather through the 
	 * 		<code>RuleBase.resetRuleBase()</code> method.
	 */
	void finish();
}
