/*
 * Writes a node chosen from the rule context to an XML file as a rule effector. setParams must run
 * first: it compiles the first parameter into the XPath that picks the node. It takes the second
 * parameter as either a fixed file name, resolved once against the rule base's system ID, or an
 * XPath that is resolved on each effect call. effect then picks the node, unwraps engine wrappers
 * and writes it through one serializer shared by the class. Failures are logged, not thrown.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.utils.FileIO;
import com.ixteza.utils.FileUtils;
import com.ixteza.utils.xml.DOMSerializer;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.dom.NodeImpl;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Save extends BaseEffector {
  
  /**
   * Built once when the class loads and shared by every Save instance, so its settings apply to
   * all saves.
   */
  private static DOMSerializer domSerializer = createDOMSerializer();
  
  private XPath mOutputXPath;
  private XPath mFileXPath;
  private String mFileName;

  public void setParams(Object[] params) throws IncorrectParameterException {
    
    // -------------------
    // Process parameter 1
    // -------------------
    
    if (params.length < 2) {
      throw new IncorrectParameterException ("Incorrect number of parameters.");
    }
    
    try {
      mOutputXPath = EffectorUtils.getXPath(((Param)params[0]).getValue(), getRuleBase().getXPathFactory());
    } catch (XPathException e) {
      throw new IncorrectParameterException ("Problem with first parameter.");
    }
    
    // -------------------
    // Process parameter 2
    // -------------------
    
    Object xmlFile = ((Param)params[1]).getValue();
    
    // A literal name is resolved now, while an XPath is kept and resolved against each context in
    // effect; only one of the two fields is set here.
    if (xmlFile instanceof String) {
      mFileName = FileUtils.makeAbsolute((String) xmlFile ,getRuleBase().getSystemID());
    } else if (xmlFile instanceof XPath) {
      mFileXPath = (XPath)xmlFile;
    } else {
      throw new IncorrectParameterException ("Problem with second parameter.");
    }
  }

  public void effect(Node context) {
    try {
      if (mFileXPath != null) {
        // The resolved name overwrites mFileName, so the field holds the name from the latest
        // call, and the null check below reads that value.
        String fileName = mFileXPath.selectString(context);
        mFileName = FileUtils.makeAbsolute(fileName,getRuleBase().getSystemID());
      }
      
      if (mFileName != null) {
        // context is dom:document or dom:element
        Node saveNode = mOutputXPath.selectSingleNode(context);
        
        // The XPath text must be exactly "/" for this to apply. In that case a Document context
        // saves itself and any other node saves its owner document, replacing whatever
        // selectSingleNode returned.
        if (mOutputXPath.toString().equals("/")) {
          if (context instanceof Document) {
            saveNode = context;
          } else {
            saveNode = context.getOwnerDocument();
          }
        }
        
        // The serializer is given the plain DOM node that the engine node wraps, not the wrapper.
        if (saveNode instanceof NodeImpl) {
          saveNode = ((NodeImpl) saveNode).getWrappedNode();
        }
        
        if (saveNode != null) {
        	// Creates the directory for the path before the file is created and written.
        	FileIO.createDir(FileUtils.stripPath(mFileName));
        	File file = new File(mFileName);
        	file.createNewFile();
        	domSerializer.serialize(saveNode, file);
        } else if (getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
        	String[][] dynamicMessage = {
        			{"Rule ID",getRule().getID()},
        			{"Result ID",getID()},
        			{"XPath",mOutputXPath.toString()}
        	};
        	getRuleBase().getXLog().info(getRuleBase().getAgentId(), "XEngine.Effectors.XPathReturnedNull", dynamicMessage, getRuleBase().getRequestId());
        }
      } else if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
      	String[][] dynamicMessage = {
      			{"Rule ID",getRule().getID()},
      			{"Result ID",getID()},
      	};
      	getRuleBase().getXLog().error(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToUseFile", dynamicMessage, getRuleBase().getRequestId());
      }
    } catch ( XPathException e ) {
    	if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
    		String[][] dynamicMessage = {
    				{"Rule ID",getRule().getID()},
    				{"Result ID",getID()},
    				{"XPath",e.getXPathStr()}
    		};
    		getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToApplyXPath", dynamicMessage, e, getRuleBase().getRequestId());
    	}
	} catch (FileNotFoundException e) {
		if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
    		String[][] dynamicMessage = {
    				{"Rule ID",getRule().getID()},
    				{"Result ID",getID()}
    		};
    		getRuleBase().getXLog().error(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToUseFile", dynamicMessage, e, getRuleBase().getRequestId());
    	}
	} catch (IOException e) {
		if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
    		String[][] dynamicMessage = {
    				{"Rule ID",getRule().getID()},
    				{"Result ID",getID()}
    		};
    		getRuleBase().getXLog().error(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToUseFile", dynamicMessage, e, getRuleBase().getRequestId());
    	}
	}
  }
  
  /**
   * Maps the markup characters < > " & to entities, and sets pretty printing with a tab indent,
   * "\n" line endings and an XML declaration.
   */
  private static DOMSerializer createDOMSerializer() {
	  DOMSerializer serializer = DOMUtils.getSpecificSerializer();
	  Map entities = new HashMap();
		entities.put("<", "&lt;");
		entities.put(">", "&gt;");
		entities.put("\"", "&quot;");
		entities.put("&", "&amp;");
		serializer.setEntities(entities);
		serializer.setLineSeparator("\n");
		serializer.setIndent("\t");
		serializer.setPrettyPrint(true);
		serializer.setXmlDeclarationOutput(true);
		return serializer;
  }
}
