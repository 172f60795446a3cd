package com.ixteza.xengine.effectors;

import com.ixteza.utils.xml.DOMSerializer;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The XMLStringConverter class is an effector class that allow the user to convert XML documents
 * to and from strings. Both the location and the choice of operations are parameterized.
 * <BR>
 * For example:<BR>
 * <effector name="ConvertStringToXML" class="com.ixteza.xengine.effectors.XMLStringConverter">
 *   <param name="location"><![CDATA[blah/blah]]></param>
 *   <param name="mode">string_to_xml</param>
 * </effector>
 * <BR>
 * Will modify the quoted string in the "blah/blah" element to the equivalent XML document.
 */
public class XMLStringConverter extends BaseEffector {

	/**
	 * The location XPath parameter name.
	 */
	private static final String LOCATION = "location";
	
	/**
	 * The mode parameter name.
	 */
	private static final String MODE = "mode";
	
	/**
	 * The xml_to_string mode.
	 */
	private static final String MODE_XML_TO_STRING = "xml_to_string";
	
	/**
	 * The string_to_xml mode.
	 */
	private static final String MODE_STRING_TO_XML = "string_to_xml";
	
	/**
	 * The DOM serializer used for converting XML content to strings.
	 */
	private static DOMSerializer ds = createDOMSerializer();
	
	/**
	 * The mode in which the class operates. Either xml_to_string or string_to_xml. Validated and
	 * fixed at setup.
	 */
	private String mode;
	
	/**
	 * The XPath locating the node to be converted.
	 */
	private XPath locationXPath;

	/**
	 * @see com.ixteza.xengine.effectors.BaseEffector#setParams(java.lang.Object[])
	 */
	public void setParams(Object[] args) throws IncorrectParameterException {
		Map params = EffectorUtils.convertParams(args);
		mode = EffectorUtils.getStringParam(params, MODE);
		locationXPath = EffectorUtils.getXPathParam(params, LOCATION);
		if (!MODE_STRING_TO_XML.equals(mode) && !MODE_XML_TO_STRING.equals(mode)) {
			throw new IncorrectParameterException("Unable to identify mode type: " + mode);
		}
	}
	
	/**
	 * @see com.ixteza.xengine.effectors.BaseEffector#effect(org.w3c.dom.Node)
	 */
	public void effect(Node context) {
		try {
			// Nothing is changed when the XPath selects no node; the miss is only logged at info
			// level.
			Node node = locationXPath.selectSingleNode(context);
			
			if (node == null) {
				// The level check comes first so the message array is only built when info logging
				// is on.
				if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
					String[][] dynamicMessage =
						{ {"Rule ID", getRule().getID()},
						  {"Result ID", getID()},
						  {"XPath", locationXPath.toString()}
						};
					getRuleBase().getXLog().info(getRuleBase().getAgentId(),
							"XEngine.Effectors.XPathReturnedNull", dynamicMessage);
				}
				return;
			}
			
			// setParams rejects any other mode, so the else branch always means string_to_xml.
			if (mode.equals(MODE_XML_TO_STRING)) {				
				try {
					// The selected node is replaced by a single text node holding its markup, so
					// the original subtree leaves the document.
					String xmlText = ds.serialize(node);
					node.getParentNode().replaceChild(DOMUtils.getOwnerDocument(node).createTextNode(xmlText), node);
				} catch (IOException ioe) {
					if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
						String[][] dynamicMessage =
							{ {"Rule ID", getRule().getID()},
							  {"Result ID", getID()},
							  {"XPath", locationXPath.toString()}
							};
						getRuleBase().getXLog().error(getRuleBase().getAgentId(),
								"XEngine.Effectors.UnableToSerializeXML", dynamicMessage, ioe,
								getRuleBase().getRequestId());
					}
				}

			} else {
				String xmlText = DOMUtils.getText(node);
				// Text of three characters or fewer is left as it is and nothing is parsed.
				if (xmlText.length() > 3) {
					XDocument newDoc = new XDocument(xmlText);
					if (newDoc.getRootNode() != null) {
						// The parsed root belongs to another document, so it must be imported
						// before it can be appended here.
						node.appendChild(DOMUtils.getOwnerDocument(node).importNode(
								newDoc.getRootNode(), true));
						// All plain text children are removed, including the source string. Other
						// children stay beside the new root.
						Node n = node.getFirstChild();
						while (n != null) {
							// Take the next sibling before removal, a removed node has none
							Node next = n.getNextSibling();
							if (n.getNodeType() == Node.TEXT_NODE) {
								node.removeChild(n);
							}
							n = next;
						}
					}
				}
			}
		} catch (XPathException e) {
			// An XPath failure is logged as a warning and every other exception as an error, so
			// effect never throws.
			if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
				String[][] dynamicMessage =
					{ {"Rule ID", getRule().getID()},
					  {"Result ID", getID()},
					  {"XPath", e.getXPathStr()}
					};
				getRuleBase().getXLog().warning(getRuleBase().getAgentId(),
						"XEngine.Effectors.UnableToApplyXPath", dynamicMessage, e,
						getRuleBase().getRequestId());
			}
		} catch (Exception e) {
			if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
				String[][] dynamicMessage =
					{ {"Rule ID", getRule().getID()},
					  {"Result ID", getID()}
					};
				getRuleBase().getXLog().error(getRuleBase().getAgentId(),
						"XEngine.Effectors.XMLStringConversionError", dynamicMessage, e,
						getRuleBase().getRequestId());
			}
		}
	}
	
	/**
	 * Sets up the static version of the DOM serializer class. Configured not to use the
	 * XML declaration and to use the default namespace at the root.
	 * @return The DOM serializer for generating XML content.
	 */
	private static DOMSerializer createDOMSerializer() {
		// This one serializer is shared by every instance and is configured only once, when the
		// class loads.
		DOMSerializer ds = DOMUtils.getSpecificSerializer();
		Map entities = new HashMap();
		entities.put("<", "&lt;");
		entities.put(">", "&gt;");
		entities.put("'", "&apos;");
		entities.put("\"", "&quot;");
		entities.put("&", "&amp;");
		ds.setEntities(entities);
		ds.setDoOutputEscaping(false);
		ds.setDoRootDefaultNamespace(true);
		ds.setPrettyPrint(false);
		ds.setXmlDeclarationOutput(false);
		return ds;
	}
}
