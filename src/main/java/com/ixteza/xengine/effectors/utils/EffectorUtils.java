package com.ixteza.xengine.effectors.utils;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.effectors.Effector;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * General effector helper utilities
 */
public final class EffectorUtils {
	
	/**
	 * Prevent object creation.
	 */
	private EffectorUtils() { }
	
	/**
	 * The separator for the fully qualified ID.
	 */
	private static final String ID_SEPARATOR = ":";

	/**
	 * Method to return the unique id for an effector. Format:
	 * agentId:rule:result
	 * @param effector The effector in question.
	 * @return The unique id for the effector.
	 */
	public static String getUniqueId(Effector effector) {
		// For example, agent "A", rule "r1" and result "x" give "A:r1:x".
		return effector.getRule().getRuleBase().getAgentId()
			+ ID_SEPARATOR + effector.getRule().getID()
			+ ID_SEPARATOR + effector.getID();
	}
	
	/**
	 * Converts an object array of params into a map of name to Param.
	 * @param params The object array to be converted.
	 * @return The name to Param mapping.
	 */
	public static Map convertParams(Object[] params) {
		// When two params share a name, the later one wins. A null array, or an element that is
		// not a Param, throws instead of being skipped.
		Map map = new HashMap();
		for (int i = 0; i < params.length; i++) {
			Param current = (Param)params[i];
			map.put(current.getName(), current);
		}
		return map;
	}
	
	/**
	 * Returns the named parameter as a string, throws an exception if that parameter does not exist.
	 * @param params The parameter map.
	 * @param name The parameter name.
	 * @return The named parameter as a string.
	 * @throws IncorrectParameterException Thrown if the parameter wasn't set or is not a string.
	 */
	public static String getStringParam(Map params, String name) throws IncorrectParameterException {
		if (params.containsKey(name)) {
			Param param = (Param)params.get(name);
			// A null value fails instanceof, so it is reported as the wrong type rather than as
			// missing.
			if (param.getValue() instanceof String) {
				return (String)param.getValue();
			} else {
				throw new IncorrectParameterException(name + " of incorrect type.");
			}
		} else {
			throw new IncorrectParameterException("Unable to locate parameter " + name);
		}
	}
	
	/**
	 * Returns the named parameter as an XPath, throws an exception if that parameter does not exist.
	 * @param params The parameter map.
	 * @param name The parameter name.
	 * @return The named parameter as an xpath.
	 * @throws IncorrectParameterException Thrown if the parameter wasn't set or is not an xpath.
	 */
	public static XPath getXPathParam(Map params, String name) throws IncorrectParameterException {
		if (params.containsKey(name)) {
			Param param = (Param)params.get(name);
			// A plain string is rejected here. Use getXPath when a string must be compiled first.
			if (param.getValue() instanceof XPath) {
				return (XPath)param.getValue();
			} else {
				throw new IncorrectParameterException(name + " of incorrect type.");
			}
		} else {
			throw new IncorrectParameterException("Unable to locate parameter " + name);
		}
	}
	
	/**
	 * Gets an xpath object for either a string ref or an xpath ref
	 * @param xp The string or xpath object.
	 * @param xpf The factory to use.
	 * @return The equivalent xpath object.
	 * @throws IncorrectParameterException Thrown if the object is invalid.
	 */
	public static XPath getXPath(Object xp, XPathFactory xpf) throws IncorrectParameterException {
		XPath outputXPath;
		// A string is compiled by the given factory on every call. An XPath is returned as it is.
		// Null is rejected.
		if (xp instanceof String) {
			outputXPath = xpf.newXPath((String)xp);
		} else if (xp instanceof XPath) {
			outputXPath = (XPath)xp;
		} else {
			throw new IncorrectParameterException("Incorrect input type.");
		}
		return outputXPath;
	}
}
