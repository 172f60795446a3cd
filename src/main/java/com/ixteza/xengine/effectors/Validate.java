package com.ixteza.xengine.effectors;

import com.ixteza.utils.FileUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Validate Effector will use a specified schema to validate a part of the
 * DOM using XPath. 
 * 
 * For each error encountered during a validation an <code>&lt;error&gt;</code>
 * element is created in the specified location.
 * 
 * <p>
 * Example of an <code>&lt;error&gt;</code>:
 * <code>&lt;error line="1" col="1" type="fatal_error" desc="This does not match the DTD;" /&gt;</code>
 * </p>
 * 
 * <p>Note:</p>
 * <ul>
 * 	<li>this class requires the use of JAXP and SAX to validate the xml document</li>
 * </ul>
 * 
 * 
 */
public class Validate extends BaseEffector implements ErrorHandler{
	
	/**
	 * The xpath of the node in which to place the results of the validation.
	 */
	private XPath insertXPath;
	
	/**
	 * The path of the schema to validate the xml against.
	 */
	private String xsdPath;
	
	/**
	 * The xpath of the node to be validated.
	 */
	private XPath contextXPath;
	
	/**
	 * The actual node where we will insert the results of a 
	 * validation.
	 */
	private Node insertLocation;
	
	/** {@inheritDoc}
     */
	public void setParams(Object[] params) throws IncorrectParameterException {
		Object objXsdPath;
		Object objContextXPath;
		Object objInsertXPath;
		Object namespace = null;
		
		if (params.length < 3) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
			
		// First param is always xsdPath
		objXsdPath = ((Param) params[0]).getValue();		
		
		// Determine if there's a namespace parameter
		if(((Param) params[1]).getName().equals("namespace")) {
			namespace = ((Param) params[1]).getValue();
			if (params.length < 4) {
				throw new IncorrectParameterException("Incorrect number of parameters.");
			}
			
			objContextXPath = ((Param)params[2]).getValue();
			objInsertXPath = ((Param)params[3]).getValue();
		} else {
			// No namespace parameter
			objContextXPath = ((Param)params[1]).getValue();
			objInsertXPath = ((Param)params[2]).getValue();
		}
		
		if (objXsdPath instanceof String) {
			xsdPath = FileUtils.makeAbsolute((String) objXsdPath, getRuleBase().getSystemID());
		} else {
			throw new IncorrectParameterException("First parameter of incorrect type.");
		}
			

		// Context param is an xpath.
		try {
			contextXPath = EffectorUtils.getXPath(objContextXPath, getRuleBase().getXPathFactory());
		} catch (XPathException e) {
			throw new IncorrectParameterException("Context parameter invalid XPath.");
		}
			
		// Insert location param is an xpath.
		try {
			insertXPath = EffectorUtils.getXPath(objInsertXPath, getRuleBase().getXPathFactory());
		} catch (XPathException e) {
			throw new IncorrectParameterException("Insert location parameter invalid XPath.");
		}
	}
	
	
	
	/** {@inheritDoc}
	 */
	public void effect(Node context) {
		
		try {
			// Create a validating SAX parser.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setValidating(true);
			
			SAXParser sp = spf.newSAXParser();
			sp.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
			sp.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", xsdPath);
						
			// Get an XMLReader from the parser and set up its ContentHandler
			// and ErrorHandler
			XMLReader xr = sp.getXMLReader();
			DefaultHandler dh = new DefaultHandler();
			xr.setContentHandler(dh);
			xr.setErrorHandler(this);
			
			// Get the part to be checked.
			Node validationContext = contextXPath.selectSingleNode(context);
			
			// Get the node where the results of the validation are to be added.
			insertLocation = insertXPath.selectSingleNode(context);
						
			// Ignore empty contexts.
			if (validationContext != null) {
				// Call the parse method.
				String serialized = DOMUtils.getSerializer().serialize(validationContext);
				
				// The parser reads these bytes as UTF-8, the encoding XML assumes when none is declared.
				byte[] b = serialized.getBytes("UTF-8");
 				ByteArrayInputStream stringIS = new ByteArrayInputStream(b);
				
 				xr.parse(new InputSource(stringIS));
		        
			} else if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
                String[][] dynamicMessage = {
                		{"Rule ID", getRule().getID()},
                		{"Result ID", getID()},
                		{"XPath", contextXPath.toString()}
                };
                getRuleBase().getXLog().info(getRuleBase().getAgentId(),
                                            "XEngine.Effectors.XPathReturnedNull",
                                            dynamicMessage);
            }			
			
		} catch (SAXException e) {
			String[][] dynamicMessage = {
            		{"Rule ID", getRule().getID()},
            		{"Result ID", getID()}
            };
            getRuleBase().getXLog().error(getRuleBase().getAgentId(),
                                        "XEngine.Effectors.UnableToValidateUsingSchema",
                                        dynamicMessage,
                                        e);
        } catch (ParserConfigurationException e) {
        	String[][] dynamicMessage = {
            		{"Rule ID", getRule().getID()},
            		{"Result ID", getID()}
            };
            getRuleBase().getXLog().error(getRuleBase().getAgentId(),
                                        "XEngine.Effectors.UnableToValidateUsingSchema",
                                        dynamicMessage,
                                        e);
		} catch (XPathException e) {
			String[][] dynamicMessage = {
            		{"Rule ID", getRule().getID()},
            		{"Result ID", getID()},
            		{"XPath", e.getXPathStr()}
            };
            getRuleBase().getXLog().error(getRuleBase().getAgentId(),
                                        "XEngine.Effectors.UnableToApplyXPath",
                                        dynamicMessage,
                                        e);
		} catch (IOException e) {
			String[][] dynamicMessage = {
            		{"Rule ID", getRule().getID()},
            		{"Result ID", getID()}
            };
            getRuleBase().getXLog().error(getRuleBase().getAgentId(),
                                        "XEngine.Effectors.UnableToValidateUsingSchema",
                                        dynamicMessage,
                                        e);
		}
            
        // Set insertLocation to null, i.e. ensure it is not used again.
        insertLocation = null;		
	}
	
	/** {@inheritDoc}
	 */
	public void warning(SAXParseException e) throws SAXException {
		addErrorToFactbase("warning", e.getLineNumber(), e.getColumnNumber(), e.getMessage());
	}
	
	
	/** {@inheritDoc}
	 */
	public void error(SAXParseException e) throws SAXException {
		addErrorToFactbase("error", e.getLineNumber(), e.getColumnNumber(), e.getMessage());
	}
	
	
	/** {@inheritDoc}
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		addErrorToFactbase("fatal_error", e.getLineNumber(), e.getColumnNumber(), e.getMessage());
	}
	
	
	
	/**
	 * A convenience function for this class that allows an error element to be
	 * added at the insert location. 
	 * 
	 * 
	 * @param type The type of error, e.g. error, warning, fatal_error.
	 * @param line The line in the validation context where the error occurred.
	 * @param column The column in the validation context where the error occurred.
	 * @param desc The error message describing the problem encountered.
	 */
	private void addErrorToFactbase(String type, int line, int column, String desc) {
		if (insertLocation != null) {			
			Document doc = DOMUtils.getOwnerDocument(insertLocation);
		
			Element error = doc.createElement("error");
			error.setAttribute("type", type);
			error.setAttribute("line", Integer.toString(line));
			error.setAttribute("col", Integer.toString(column));
			error.setAttribute("desc", desc);

			insertLocation.appendChild(error);
			
		} else if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
            String[][] dynamicMessage = {
            		{"Rule ID", getRule().getID()},
            		{"Result ID", getID()},
            		{"XPath", insertXPath.toString()}
            };
            getRuleBase().getXLog().info(getRuleBase().getAgentId(),
                                        "XEngine.Effectors.XPathReturnedNull",
                                        dynamicMessage);
        }
	}
}
