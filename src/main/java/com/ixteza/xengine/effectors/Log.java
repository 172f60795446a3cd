/*
 * Logs the node chosen by a location XPath as a serialized XML document. setParams must run before
 * effect: it reads the location XPath and checks the level and destination strings against fixed
 * sets, throwing IncorrectParameterException for anything else. effect selects the node and routes
 * it by destination, either to platformLog, which calls the log method for the configured level,
 * or to developerLog, which writes a rule message. An empty selection is logged at info level, and
 * XPath errors and serialization IO errors are logged as warnings; none of them is rethrown.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.io.IOException;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Rule Action for logging XML data based on rule logging settings.
 * 
 */
public class Log extends BaseEffector {

	/**
	 * The five accepted level values; setParams rejects any other string, and platformLog compares
	 * against these same constants case-sensitively.
	 */
	private static final String FATAL = "fatal";
	private static final String ERROR = "error";
	private static final String INFO = "info";
	private static final String WARNING = "warning";
	private static final String DEBUG = "debug";

	/**
	 * Accepted destinations: administration and platform both go to platformLog, developer goes to
	 * developerLog.
	 */
	private static final String ADMINISTRATION_DESTINATION = "administration";
	private static final String DEVELOPER_DESTINATION = "developer";
	private static final String PLATFORM_DESTINATION = "platform";

	/**
	 * Parameter names looked up in the map that EffectorUtils.convertParams builds.
	 */
	private static final String LOCATION = "location";
	private static final String LEVEL = "level";
	private static final String DESTINATION = "destination";

	
	/**
	 * Set and validated only in setParams, so effect and platformLog can assume each holds one of
	 * the constants above.
	 */
	private String level;
	private String destination;
	private XPath locationXPath;

	public void setParams(Object[] args) throws IncorrectParameterException {
		Map params = EffectorUtils.convertParams(args);

		locationXPath = EffectorUtils.getXPathParam(params, LOCATION);
		level = EffectorUtils.getStringParam(params, LEVEL);
		// Each equals is called on the constant, so a null level fails this test instead of
		// throwing a NullPointerException; a value such as "warn" or "Debug" is also rejected. The
		// empty branch only marks acceptance.
		if ((DEBUG.equals(level)) || (WARNING.equals(level)) || (INFO.equals(level))
				|| (ERROR.equals(level)) || (FATAL.equals(level))) {
			;
		} else {
			throw new IncorrectParameterException(
			"Unable to use logging level: " + level);
		}
		// Checked the same way as level, so a null or unknown destination throws
		// IncorrectParameterException.
		destination = EffectorUtils.getStringParam(params, DESTINATION);
		if ((PLATFORM_DESTINATION.equals(destination))
				|| (DEVELOPER_DESTINATION.equals(destination))
				|| (ADMINISTRATION_DESTINATION.equals(destination))) {
			;
		} else {
			throw new IncorrectParameterException(
			"Unknown logging destination: " + destination);
		}
	}

	public void effect(Node context) {
		try {
			// A null result means nothing matched, and that case is logged below instead of being
			// written out.
			Node nodeToLog = locationXPath.selectSingleNode(context);
			if (nodeToLog != null) {
				// Because setParams has already limited destination to three values, one of these
				// two branches always runs when a node was found.
				if (ADMINISTRATION_DESTINATION.equals(destination)
						|| PLATFORM_DESTINATION.equals(destination)) {
					platformLog(nodeToLog);
				} else if (DEVELOPER_DESTINATION.equals(destination)) {
					developerLog(nodeToLog);
				}

			} else {
				// An empty selection is not treated as an error; it is logged at info level with
				// the rule, result and XPath text, and only when info is enabled for this agent.
				if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
					String[][] dynamicMessage = {
							{"Rule ID",getRule().getID()},
							{"Result ID",getID()},
							{"XPath",locationXPath.toString()}
					};
					getRuleBase().getXLog().info(getRuleBase().getAgentId(), "XEngine.Effectors.XPathReturnedNull",dynamicMessage, getRuleBase().getRequestId());
				}
			}

		} catch (XPathException e) {
			if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
				String[][] dynamicMessage = {
						{"Rule ID",getRule().getID()},
						{"Result ID",getID()},
						{"XPath",e.getXPathStr()}
				};
				getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToApplyXPath",dynamicMessage, e, getRuleBase().getRequestId());
				
			}
		} catch (IOException e) {
			// The IOException can only come from serializing the node in developerLog or
			// platformLog; this warning is written without a prior isWarning check.
			String[][] dynamicMessage = {
					{"Rule ID",getRule().getID()},
					{"Result ID",getID()},
			};
			getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToSerializeFactbase",dynamicMessage, e, getRuleBase().getRequestId());
		}
	}

	
	/**
	 * @param nodeToLog  the context node
	 * @throws IOException  IO errors
	 */
	private void developerLog(Node nodeToLog) throws IOException {
		// The node is serialized only when rule messages are enabled for this agent and rule, so
		// the serialization cost and its IOException arise only when the message will be written.
		if (getRuleBase().getXLog().doRuleMessage(getRuleBase().getAgentId(), getRule().getID())) {
			getRuleBase().getXLog().logRuleMessage(getRuleBase().getAgentId(),getRule().getID(), new XDocument(DOMUtils.getSerializer().serialize(nodeToLog)), null, getRuleBase().getRequestId());
		}
	}

	/**
	 * @param nodeToLog  the context node
	 * @throws IOException IO errors
	 */
	private void platformLog(Node nodeToLog) throws IOException {
	    // At most one branch fires. The configured level picks the log method, and that level's
	    // enabled check gates it, so a disabled level writes nothing and skips serialization.
	    if (DEBUG.equals(level) && getRuleBase().getXLog().isDebug(getRuleBase().getAgentId())) {
	        	getRuleBase().getXLog().debug(getRuleBase().getAgentId(),
	        			"XEngine.Effectors.UserLog",
	        			getDynamicMessage(nodeToLog),
	        			new XDocument(DOMUtils.getSerializer().serialize(nodeToLog)),
	        			getRuleBase().getRequestId());
	        } else if (WARNING.equals(level) && getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
	            	getRuleBase().getXLog().warning(getRuleBase().getAgentId(),
	                		"XEngine.Effectors.UserLog",
	        			getDynamicMessage(nodeToLog),
	        			new XDocument(DOMUtils.getSerializer().serialize(nodeToLog)),
	        			getRuleBase().getRequestId());
	        } else if (INFO.equals(level) && getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
	            	getRuleBase().getXLog().info(getRuleBase().getAgentId(),
	        			"XEngine.Effectors.UserLog",
	        			getDynamicMessage(nodeToLog),
	        			new XDocument(DOMUtils.getSerializer().serialize(nodeToLog)),
	        			getRuleBase().getRequestId());
	        } else if (ERROR.equals(level) && getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
	            	getRuleBase().getXLog().error(getRuleBase().getAgentId(),
	        			"XEngine.Effectors.UserLog",
	        			getDynamicMessage(nodeToLog),
	        			new XDocument(DOMUtils.getSerializer().serialize(nodeToLog)),
	        			getRuleBase().getRequestId());
	        } else if (FATAL.equals(level) && getRuleBase().getXLog().isFatal(getRuleBase().getAgentId())) {
	            	getRuleBase().getXLog().fatal(getRuleBase().getAgentId(),
	        			"XEngine.Effectors.UserLog",
	        			getDynamicMessage(nodeToLog),
	        			new XDocument(DOMUtils.getSerializer().serialize(nodeToLog)),
	        			getRuleBase().getRequestId());
	        }
	}
	
	/**
	 * @param nodeToLog  the context node
	 * @return  an array of arrays containing mappings
	 * @throws IOException IO errors
	 */
	private String[][] getDynamicMessage( Node nodeToLog) throws IOException {
		// The node argument is not read; the message holds only the rule ID.
		String[][] dynamicMessage = {
				{"Rule ID",getRule().getID()}
		};
		return dynamicMessage;
	}
		
	
}
