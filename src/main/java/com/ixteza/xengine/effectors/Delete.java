/*
 * Removes from the document the one node that a configured XPath selects from the effect context.
 * setParams compiles the first parameter into deleteXPath, and each effect call evaluates it
 * against the given context node. An attribute is detached from its owner element, and any other
 * node from its parent. A match of nothing is logged at info level, a node with no owner or parent
 * at error level and an XPath failure at warning level, so no XPathException reaches the caller of
 * effect.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This XEngine Effector deletes a given node
 */
public class Delete extends BaseEffector {

	/**
	 * Compiled in setParams and used by effect without a null check, so setParams must run before
	 * effect.
	 */
	private XPath deleteXPath;
		
	/**
	 * Initialises parameters
	 */
	public void setParams(Object[] params) throws IncorrectParameterException {
		// Parameters after the first are ignored; only an empty array is rejected.
		if (params.length < 1) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
		
		try {
			// The rule base must already be set, because its XPath factory compiles the
			// expression; a compile failure becomes an IncorrectParameterException and the
			// XPathException itself is dropped.
			deleteXPath = EffectorUtils.getXPath(((Param)params[0]).getValue(), getRuleBase().getXPathFactory());
		} catch (XPathException e) {
			throw new IncorrectParameterException("Problem with first parameter.");
		}

	}

	/**
	 * Does the actual deleting
	 */
	public void effect(Node context) {
		try {
			// Only one node is taken, so if the expression matches several, the others stay in the
			// document.
			Node nodeToDelete = deleteXPath.selectSingleNode(context);
		
			if (nodeToDelete != null) {
				// In DOM an attribute is not a child of its element, so removeChild on its parent
				// cannot remove it; it is removed through its owner element instead.
				if (nodeToDelete.getNodeType() == Node.ATTRIBUTE_NODE) {
					Element parent = ((Attr)nodeToDelete).getOwnerElement();
					if (parent != null) {
						parent.removeAttributeNode((Attr)nodeToDelete);
					} else {
						if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
							String[][] dynamicMessage = {
								{"Rule ID", getRule().getID()},
								{"Result ID", getID()}
							};
							getRuleBase().getXLog().error(getRuleBase().getAgentId(), 
								"XEngine.Effectors.UnableToUpdateFactbase", dynamicMessage);
						}
					}
				} else {
					// A document node or a node that is already detached has no parent, so it
					// cannot be removed and an error is logged.
					Node parentNode = nodeToDelete.getParentNode();
					if (parentNode != null) {
						parentNode.removeChild(nodeToDelete);
					} else {
						if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
							String[][] dynamicMessage = {
								{"Rule ID", getRule().getID()},
								{"Result ID", getID()}
							};
							getRuleBase().getXLog().error(getRuleBase().getAgentId(), 
								"XEngine.Effectors.UnableToUpdateFactbase", dynamicMessage);
						}
					}
				}
			} else {
				if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
					String[][] dynamicMessage = {
						{"Rule ID", getRule().getID()},
						{"Result ID", getID()},
						{"XPath", deleteXPath.toString()}
					};
					getRuleBase().getXLog().info(getRuleBase().getAgentId(), 
						"XEngine.Effectors.XPathReturnedNull", dynamicMessage);
				}
			}
		} catch (XPathException e) {
			if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
				String[][] dynamicMessage = {
					{"Rule ID", getRule().getID()},
					{"Result ID", getID()},
					{"XPath", e.getXPathStr()}
				};
				getRuleBase().getXLog().warning(getRuleBase().getAgentId(), 
					"XEngine.Effectors.UnableToApplyXPath", dynamicMessage, e);
			}
		}
	}
	
}
