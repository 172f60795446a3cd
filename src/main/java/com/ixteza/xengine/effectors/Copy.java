package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import org.w3c.dom.Node;

/**
 * This XEngine Effector copies a piece of XML from one location to another.
 * To Copy into an attribute, the XPath must return a text node (not including whitespace?)
 * To Copy into an element or document, the Xpath must return an element or document
 * To Copy an attribute, the XPath must return an attribute
 * To Copy an element or document, the conditions as above apply.
 * To Copy a piece of XML, the XPath must select a piece of XML
 */
public class Copy extends BaseEffector {

	private XPath inputXPath;
	private XPath outputXPath;
	
	/**
	 * Initialises the parameters
	 */
	public void setParams(Object[] params) throws IncorrectParameterException {
		if (params.length < 2) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
		
		try {
			inputXPath = EffectorUtils.getXPath(((Param)params[0]).getValue(), getRuleBase().getXPathFactory());
		} catch (XPathException e) {
			throw new IncorrectParameterException("Problem with first parameter.");
		}

		try {
			outputXPath = EffectorUtils.getXPath(((Param)params[1]).getValue(), getRuleBase().getXPathFactory());
		} catch (XPathException e) {
			throw new IncorrectParameterException("Problem with second parameter.");
		}
	}

	/**
	 * Carries out the necessary changes.
	 */
	public void effect(Node context) {
		try {
			Node nodeToCopy = inputXPath.selectSingleNode(context);
		
			if (nodeToCopy != null) {
				if (! setOutput(nodeToCopy, outputXPath.selectSingleNode(context))) {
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
				if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
					String[][] dynamicMessage = {
						{"Rule ID", getRule().getID()},
						{"Result ID", getID()},
						{"XPath", inputXPath.toString()}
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
