package com.ixteza.xengine.effectors;

import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 *	The write effector is used when it is required to write into a document.  This
 *	may be to either update an element node, or update an attribute node. 
 * 
 *	The first parameter of the effector is the XPath to indicate which location in 
 *	the document is to be updated.
 *
 *	The second parameter indicates the value to be placed into the selected XPath node.
 *
 *	Write effector parameters examples:
 *
 *			<code>
 *			{PolicyParams:/policies/Policy_1/@value}={String:boo}
 *			{PolicyParams:/policies/Policy_1}={String:boo}
 *			</code>
 *
 */
/** @RulesAssetVisible **/
public class Write extends BaseEffector {
	private XPath mWriteLocation;
	private XPath mWriteValueXPath;
	private String 	 mWriteValueString;
	
	public void setParams(Object[] params) throws IncorrectParameterException {
		
		if (params.length < 2) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
			
		try {
			// First param is an xpath.		
			mWriteLocation = EffectorUtils.getXPath(((Param) params[0]).getValue(), getRuleBase().getXPathFactory());
				
		} catch (XPathException e) {
			throw new IncorrectParameterException("Problem with first parameter.");
		}
		
		// Second param can be a string or xpath.
		Object writeValue = ((Param) params[1]).getValue();
		if (writeValue instanceof String) {
			mWriteValueString = (String) writeValue;

		} else if (writeValue instanceof XPath) {
			mWriteValueXPath = (XPath) writeValue;
		
		} else {
			throw new IncorrectParameterException("Second parameter of incorrect type.");
		}

	}
	
    /** 
     * {@inheritDoc}
     */
	public void effect(Node context) {
		if (mWriteValueXPath != null) {
			// Get the string to write into the location.
			mWriteValueString = mWriteValueXPath.selectString(context);
			
			// It's not a problem if mWriteValueString is empty it may 
			// mean that we want the node no longer to contain any value.
			// Rather than having a NULL pointer just reset to empty string.
			if (mWriteValueString == null) {
				mWriteValueString = "";
				if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
	                String[][] dynamicMessage = {
	                		{"Rule ID", getRule().getID()},
	                		{"Result ID", getID()},
	                		{"XPath", mWriteValueXPath.toString()}
	                };
	                getRuleBase().getXLog().info(getRuleBase().getAgentId(),
	                                            "XEngine.Effectors.XPathReturnedNull",
	                                            dynamicMessage,
	                                            getRuleBase().getRequestId());
	            }
			}
		}
				
		// NodeList will contain the nodes regardless what they select.
		NodeList nodesToAlter = mWriteLocation.selectNodeList(context);
		
		for (int i=0, n=nodesToAlter.getLength(); i<n; ++i) {
			DOMUtils.setText(nodesToAlter.item(i), mWriteValueString);
		}

		
		// Warn user if nothing was selected.
		if (nodesToAlter.getLength() == 0 && getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
            String[][] dynamicMessage = {
            		{"Rule ID", getRule().getID()},
            		{"Result ID", getID()},
            		{"XPath", mWriteLocation.toString()}
            };
            getRuleBase().getXLog().info(getRuleBase().getAgentId(),
                                        "XEngine.Effectors.XPathReturnedNull",
                                        dynamicMessage,
                                        getRuleBase().getRequestId());
        }
	}
}
