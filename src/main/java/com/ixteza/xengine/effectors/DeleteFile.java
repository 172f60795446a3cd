/*
 * Deletes a file or directory named by a rule parameter, with the path resolved against the rule
 * base's system ID. setParams accepts either a literal path, made absolute once, or an XPath that
 * effect evaluates against the context node on each call and resolves the same way. effect passes
 * an existing path to FileIO.recursiveDelete and logs an error for a path that does not exist; an
 * XPath failure is logged as a warning.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.utils.FileIO;
import com.ixteza.utils.FileUtils;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.io.File;

import org.w3c.dom.Node;

/**
 * This XEngine Effector deletes a given file
 */
public class DeleteFile extends BaseEffector {

	/**
	 * setParams sets exactly one of fileXPath and file. When fileXPath is set, effect overwrites
	 * file on every call, so file holds the last resolved path.
	 */
	private XPath fileXPath;
	private String file;
		
	/**
	 * Initialises parameters
	 */
	public void setParams(Object[] args) throws IncorrectParameterException {
		if (args.length < 1) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
		
		// The parameter's value type chooses the mode: a String is a fixed path, an XPath is
		// evaluated per context, and any other type is rejected.
		Object tempFile = ((Param)args[0]).getValue();
		
		if (tempFile instanceof String) {
			file = FileUtils.makeAbsolute((String)tempFile, getRuleBase().getSystemID());
		} else if (tempFile instanceof XPath) {
			fileXPath = (XPath)tempFile;
		} else {
			throw new IncorrectParameterException("Problem with file parameter.");
		}
		
	}

	/**
	 * Does the actual deleting
	 */
	public void effect(Node context) {
		try {
			if (fileXPath != null) {
				file = FileUtils.makeAbsolute(fileXPath.selectString(context), getRuleBase().getSystemID());
			}
			
			if (file != null) {
				File f = new File(file);
				if (!f.exists()) {
					if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
					    String[][] dynamicMessage = {
							{"Rule ID", getRule().getID()},
							{"Result ID", getID()},
							{"File", f.getPath()}
						};
						getRuleBase().getXLog().error(getRuleBase().getAgentId(), 
							"XEngine.Effectors.UnableToUseFile", dynamicMessage);
					}
				} else {
					FileIO.recursiveDelete(f);
				}
			} else {
				// This branch has no path to report, so the message carries only the rule and
				// result IDs.
				if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
				    String[][] dynamicMessage = {
						{"Rule ID", getRule().getID()},
						{"Result ID", getID()}
					};
					getRuleBase().getXLog().error(getRuleBase().getAgentId(), 
						"XEngine.Effectors.UnableToUseFile", dynamicMessage);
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
