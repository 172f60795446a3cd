/*
 * Moves one factbase node. setParams compiles two XPath parameters: one selecting the node to move
 * and one selecting the target. effect evaluates both against the same context and detaches the
 * node from its old parent only after setOutput reports success. If setOutput fails, the node
 * stays in place and an error is logged. An empty selection is logged at info level and an XPath
 * failure at warning level; nothing is rethrown.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import org.w3c.dom.Node;

/**
 * Rule Action Move - cuts an XML node from one location and pastes into another.
 *
 * Example use:
 * <result id="r_001" type="xengine#move" description="Moves a node to another location.">
 *		<param xsi:type="xpath">//x/a</param>
 *		<param xsi:type="xpath">//y/b</param>
 * </result>
 * 
 */
public class Move extends BaseEffector {
	
	/**
	 * Compiled from params[0] and params[1]; effect uses them without null checks, so setParams
	 * must have succeeded first.
	 */
	private XPath mInputXPath;
	private XPath mOutputXPath;

	public void setParams(Object[] params)
	throws IncorrectParameterException {
		// Only the first two entries are read; any further parameters are accepted and ignored.
		if (params.length < 2) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
		
		try {						
			// The entry is cast to Param, so a non-Param element throws ClassCastException rather
			// than IncorrectParameterException.
			mInputXPath = EffectorUtils.getXPath(((Param)params[0]).getValue(), getRuleBase().getXPathFactory());
		}
		catch (XPathException e) {
			throw new IncorrectParameterException("Problem with first parameter.");
		}
		
		try {
			mOutputXPath = EffectorUtils.getXPath(((Param)params[1]).getValue(), getRuleBase().getXPathFactory());
		}
		catch (XPathException e) {
			throw new IncorrectParameterException("Problem with second parameter.");
		}
		
	}
	
	
	public void effect(Node context) {
		try {

			Node nodeToMove = mInputXPath.selectSingleNode(context);			
			if (nodeToMove != null) {
				// The target is selected while the source node is still attached, so a target path
				// relative to the node's current position resolves against the unchanged tree.
				if (setOutput(nodeToMove, mOutputXPath.selectSingleNode(context))) {
					Node parent  = nodeToMove.getParentNode();
					parent.removeChild(nodeToMove);
				} else {
			    	if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
			    		String[][] dynamicMessage = {
			    				{"Rule ID",getRule().getID()},
			    				{"Result ID",getID()}
			    		};
			    		getRuleBase().getXLog().error(getRuleBase().getAgentId(),"XEngine.Effectors.UnableToUpdateFactbase",dynamicMessage, getRuleBase().getRequestId());
			    	}
				}
			} else {
		    	if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
		    		String[][] dynamicMessage = {
		    				{"Rule ID",getRule().getID()},
		    				{"Result ID",getID()},
		    				{"XPath",mInputXPath.toString()}
		    		};
		    		getRuleBase().getXLog().info(getRuleBase().getAgentId(),"XEngine.Effectors.XPathReturnedNull",dynamicMessage, getRuleBase().getRequestId());
		    	}

			}
		
		} catch (XPathException e) {
	    	if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
	    		String[][] dynamicMessage = {
	    				{"Rule ID",getRule().getID()},
	    				{"Result ID",getID()},
	    				{"XPath",e.getXPathStr()}
	    		};
	    		getRuleBase().getXLog().warning(getRuleBase().getAgentId(),"XEngine.Effectors.UnableToApplyXPath",dynamicMessage ,e, getRuleBase().getRequestId());
	    	}
		}
	}
}
