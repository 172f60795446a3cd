/*
 * Builds a File_Information element that describes a file or directory and places it at a node
 * chosen by XPath. setParams requires two parameters named output and file, in either order. The
 * output must be an XPath, while the file may be a literal path made absolute once or an XPath
 * resolved on each effect call. effect evaluates the output XPath, gathers the file's existence,
 * type, hidden flag, access rights, modification time and size, builds the element in the output
 * node's owner document and passes it to setOutput. A missing output node is logged at info level,
 * a missing path at error level and an XPath failure as a warning.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.utils.FileUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.io.File;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This XEngine Effector inserts information about a given file into the document.
 */
public class FileInformation extends BaseEffector {

	/**
	 * Parameter names are compared case-sensitively.
	 */
	static private final String FILE = "file";
	static private final String OUTPUT = "output";
	
	/**
	 * outputXPath is required. fileXPath and file are alternatives, and when fileXPath is set,
	 * effect overwrites file with the last resolved path.
	 */
	private XPath outputXPath;
	private XPath fileXPath;
	private String file;
	
	
	/**
	 * Initialises the parameters
	 */
	public void setParams(Object[] args) throws IncorrectParameterException {
		if (args.length < 2) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
		
		// Only the first two parameters are read. For example, (file, output) takes the second
		// branch, and two parameters both named output are rejected.
		Param first = (Param)args[0];
		Param second = (Param)args[1];
		
		if (
			(OUTPUT.equals(first.getName())) 
			&& (FILE.equals(second.getName()))
		) {
			setOutputParam(first);
			setFileParam(second);
		}
		else if (
			(FILE.equals(first.getName())) 
			&& (OUTPUT.equals(second.getName()))
		){
			setOutputParam(second);
			setFileParam(first);
		} else {
			throw new IncorrectParameterException("Parameters are incorrect.");
		}
		
	}

	private void setOutputParam(Param param)
		throws IncorrectParameterException {
		Object tempOutput = param.getValue();
		
		// A literal string is not accepted here, because the output has to be a node found in the
		// document.
		if (tempOutput instanceof XPath) {
			outputXPath = (XPath)tempOutput;
		} else {
			throw new IncorrectParameterException("Problem with output parameter.");
		}
	}

	private void setFileParam(Param param) throws IncorrectParameterException {
		Object tempFile = param.getValue();
		
		if (tempFile instanceof String) {
			file = FileUtils.makeAbsolute((String)tempFile, getRuleBase().getSystemID());
		} else if (tempFile instanceof XPath) {
			fileXPath = (XPath)tempFile;
		} else {
			throw new IncorrectParameterException("Problem with fileparameter.");
		}
	}

	/**
	 * Carries out the necessary changes.
	 */
	public void effect(Node context) {
		try {
			// The output XPath is evaluated before the file XPath, and the same warning handler
			// catches a failure in either.
			Node outputNode = outputXPath.selectSingleNode(context);

			if (fileXPath != null) {
				this.file = FileUtils.makeAbsolute(fileXPath.selectString(context), getRuleBase().getSystemID());
			}
			
			// Both a target node and a path are needed. When both are missing, the outputNode
			// check below takes precedence and only the info message is logged.
			if (outputNode != null && this.file != null) {
				File f = new File(this.file);
				
				boolean fileExists = f.exists();
				boolean isDirectory = f.isDirectory();
				boolean isFile = f.isFile();
				boolean isHidden = f.isHidden();
				boolean isReadable = false;
				
				// Each probe that can throw, for example a SecurityException, is wrapped on its
				// own, so one failed check falls back to false or a placeholder text and the
				// element is still built.
				try{ isReadable = f.canRead(); } catch(Exception e){ }
				
				String lastModified;
				
				// File.lastModified returns 0 for a file that does not exist, so the text then
				// shows the epoch in the default time zone, not an error.
				try{ lastModified = (new Date(f.lastModified())).toString(); } 
				catch(Exception e){ lastModified = "unable to retrieve information"; }
				
				String size;
				
				// length() returns 0 for a file that does not exist and is unspecified for a
				// directory, so Size is only meaningful for an existing regular file.
				try { size = (new Long(f.length())).toString(); }
				catch(Exception e){ size = "unable to retrieve information"; }				

				boolean isWriteable = false;
				
				try{ isWriteable = f.canWrite(); } catch(Exception e){ }
				
				// Elements are created by the document that owns outputNode so they can be
				// inserted there without importing.
				Document document = DOMUtils.getOwnerDocument(outputNode);
				
				Element output = document.createElement("File_Information");
				
				Element exists = document.createElement("Exists");
				Element directory = document.createElement("isDirectory");
				// This local variable named file hides the field, which is why the field is
				// reached through this.file above.
				Element file = document.createElement("isFile");
				Element hidden = document.createElement("isHidden");
				Element readable = document.createElement("isReadable");
				Element writeable = document.createElement("isWriteable");
				Element modified = document.createElement("Last_Modified");
				Element modifiedMS = document.createElement("Last_Modified_Milliseconds");
				Element sizeElement = document.createElement("Size");
				
				exists.appendChild(document.createTextNode((fileExists ? "true" : "false")));
				directory.appendChild(document.createTextNode((isDirectory ? "true" : "false")));	
				file.appendChild(document.createTextNode((isFile ? "true" : "false")));
				hidden.appendChild(document.createTextNode((isHidden ? "true" : "false")));
				readable.appendChild(document.createTextNode((isReadable ? "true" : "false")));
				writeable.appendChild(document.createTextNode((isWriteable ? "true" : "false")));
				modified.appendChild(document.createTextNode(lastModified));
				// Written as the raw millisecond count, for example 0 for a file that does not
				// exist.
				modifiedMS.appendChild(document.createTextNode(""+f.lastModified()));
				sizeElement.appendChild(document.createTextNode(size));
				
				output.appendChild(exists);
				output.appendChild(directory);
				output.appendChild(file);
				output.appendChild(hidden);
				output.appendChild(readable);
				output.appendChild(writeable);
				output.appendChild(modified);
				output.appendChild(modifiedMS);
				output.appendChild(sizeElement);
				
				// Directories also get a FileList with one child per entry, named by type:
				// FileName for regular files, DirName for subdirectories and UnknownName for
				// anything else. Each child holds only the entry's name, without its path.
				if (isDirectory) {
					
					Element fileList = document.createElement("FileList");
					fileList.setAttribute("dir", f.getAbsolutePath());
					output.appendChild(fileList);
					
					// listFiles guarantees no order, so the order of the children can differ
					// between runs or platforms.
					File[] fileNameArray = f.listFiles();
					Element fileName = null;
					// listFiles() returns null if the directory cannot be read
					if (fileNameArray == null) {
						fileNameArray = new File[0];
					}
					for (int i=0; i <= fileNameArray.length -1; i++){
						if (fileNameArray[i].isFile()){
							fileName = document.createElement("FileName");
						}else if(fileNameArray[i].isDirectory()){
							fileName = document.createElement("DirName");
						}else{
							fileName = document.createElement("UnknownName");
						}
						DOMUtils.setText(fileName , fileNameArray[i].getName());
						fileList.appendChild(fileName);
					}
					
				}
				
				this.setOutput(output, outputNode);
			} else if (outputNode == null) {
				if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
				    String[][] dynamicMessage = {
						{"Rule ID", getRule().getID()},
						{"Result ID", getID()},
						{"XPath", outputXPath.toString()}
					};
					getRuleBase().getXLog().info(getRuleBase().getAgentId(), 
						"XEngine.Effectors.XPathReturnedNull", dynamicMessage);
				}
			} else {
				// Reached only when the output node exists but no path was resolved.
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
