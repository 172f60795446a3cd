/*
 * Copies a directory tree from a source path to a target path, both resolved against the rule
 * base's system ID. setParams requires two parameters named source and target, in either order,
 * and routes each to setSource or setTarget. Those store a literal string as an absolute path, or
 * keep an XPath for effect to evaluate against the context node. effect resolves any XPaths, then
 * calls FileIO.copyDirectory. A missing path is logged as an error, an XPath failure as a warning
 * and an IOException as an error, each with the rule base's request ID.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.utils.FileIO;
import com.ixteza.utils.FileUtils;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * This XEngine Effector copies a given directory
 */
public class DirectoryCopy extends BaseEffector {

	/**
	 * Parameter names are matched case-sensitively with equals.
	 */
	static private final String TARGET = "target";
	static private final String SOURCE = "source";
	 
	/**
	 * Each side holds either a fixed absolute path or an XPath. When the XPath is set, effect
	 * overwrites the matching string field on every call.
	 */
	private XPath sourceXPath;
	private String source;
	private XPath targetXPath;
	private String target;
		
	/**
	 * Initialises parameters
	 */
	public void setParams(Object[] args) throws IncorrectParameterException {
		if (args.length < 2) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
		
		// Only the first two parameters are examined. For example, names (target, source) take the
		// second branch, while (source, source) or (src, target) reach the exception.
		Param first = (Param)args[0];
		Param second = (Param)args[1];
		if (
				(SOURCE.equals(first.getName())) 
				&& (TARGET.equals(second.getName()))
			) {
				setSource(first);
				setTarget(second);
			}
		else if (
				(TARGET.equals(first.getName())) 
				&& (SOURCE.equals(second.getName()))
			) {
				setSource(second);
				setTarget(first);
			}
		else {
			throw new IncorrectParameterException("Incorrect set of parameters.");	
		}
		
	}

	/**
	 * Stores a String as an absolute path at once, or keeps an XPath for effect to evaluate; any
	 * other value type is rejected.
	 */
	private void setSource(Param param)	throws IncorrectParameterException {
		Object tempSource = param.getValue();
		
		if (tempSource instanceof String) {
			source = FileUtils.makeAbsolute((String)tempSource, getRuleBase().getSystemID());
		} else if (tempSource instanceof XPath) {
			sourceXPath = (XPath)tempSource;
		} else {
			throw new IncorrectParameterException("Problem with source parameter.");
		}		
	}

	private void setTarget(Param param) throws IncorrectParameterException {
		Object tempTarget = param.getValue();
		
		if (tempTarget instanceof String) {
			target = FileUtils.makeAbsolute((String)tempTarget, getRuleBase().getSystemID());
		} else if (tempTarget instanceof XPath) {
			targetXPath = (XPath)tempTarget;
		} else {
			throw new IncorrectParameterException("Problem with targetparameter.");
		}		
	}

	/**
	 * Does the actual copying
	 */
	public void effect(Node context) {
		try {
			if (sourceXPath != null) {
				source = FileUtils.makeAbsolute(sourceXPath.selectString(context), getRuleBase().getSystemID());
			}
			
			if (targetXPath != null) {
				target = FileUtils.makeAbsolute(targetXPath.selectString(context), getRuleBase().getSystemID());
			}			
			
			// Either path can still be null here, for example when setParams never ran. The error
			// message then records both values, including the null.
			if (source == null || target == null) {
				if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
				    String[][] dynamicMessage = {
						{"Rule ID", getRule().getID()},
						{"Result ID", getID()},
						{"Source", source},
						{"Target",target}
					};
					getRuleBase().getXLog().error(getRuleBase().getAgentId(), 
						"XEngine.Effectors.UnableToUseFile", dynamicMessage, getRuleBase().getRequestId());
				}
			} else {
				FileIO.copyDirectory(source, target, true);
				}
		} catch (XPathException e) {
			if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
				String[][] dynamicMessage = {
					{"Rule ID", getRule().getID()},
					{"Result ID", getID()},
					{"XPath", e.getXPathStr()}
				};
				getRuleBase().getXLog().warning(getRuleBase().getAgentId(), 
					"XEngine.Effectors.UnableToApplyXPath", dynamicMessage, e, getRuleBase().getRequestId());
			}
		} catch (IOException e) {
			// An IOException raised inside the try is logged with the exception attached and is
			// not rethrown, so effect returns normally.
			if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
			    String[][] dynamicMessage = {
					{"Rule ID", getRule().getID()},
					{"Result ID", getID()}
				};
				getRuleBase().getXLog().error(getRuleBase().getAgentId(), 
					"XEngine.Effectors.UnableToUseFile", dynamicMessage, e, getRuleBase().getRequestId());
			}			
		}
	}
	
}
