package com.ixteza.xengine.effectors;

import com.ixteza.utils.FileIO;
import com.ixteza.utils.FileUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.xasset.AssetResourceManager;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.dom.NodeImpl;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** 
 * This class implements an effector that is capable of using an XSL style sheet
 * to transform a DOM tree. The result is either written back into the DOM or
 * streamed to a file. If this class is used repeatedly to
 * transform the same document using the same style sheet the session cache 
 * mechanism has been incorporated to improve performance.
 * 
 */
public class Transform extends BaseEffector {
	private static final String OUTPUT_DOCUMENT_PARAM  		= "to_document";
	private static final String OUTPUT_DOCUMENT_XPATH_PARAM = "to_document_xpath";
	
	private static final String CACHE 				   		= "cache";
	
	
	
	private String 	    fileName;
	private XPath       fileXPath;
	private XPath       inputXPath;
	
	private String  	outputFileName;
	private XPath   	outputXPath;
	private boolean 	streamOutput;
	
	private Param[]     transformerParams;
	
	private List cacheChecks = new LinkedList();
	
	
	/** {@inheritDoc}
	 */
	public void setParams(Object[] params) throws IncorrectParameterException {
		
		if (params.length < 3) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
		
		Object xslFile = ((Param) params[0]).getValue();	// Get the first param.
		
		if (xslFile instanceof String) {
			fileName = (String) xslFile;
			
		} else if (xslFile instanceof XPath) {
			fileXPath = (XPath) xslFile;
			
		} else {
			throw new IncorrectParameterException("Problem with first parameter.");
		}
			
		try {
			// Second param is always an xpath.
			
			inputXPath  = EffectorUtils.getXPath(((Param) params[1]).getValue(), getRuleBase().getXPathFactory()); 
			
		} catch (XPathException e) {
			throw new IncorrectParameterException("Problem with second parameter.");
			
		}

		try {
			// Third param is an output file name or an xpath.
			String paramName = ((Param) params[2]).getName();
			Object paramValue = ((Param) params[2]).getValue();

			if (paramName.equals(OUTPUT_DOCUMENT_PARAM)) {
				streamOutput = true;
				outputFileName = FileUtils.makeAbsolute((String) paramValue, getRuleBase().getSystemID());

			} else if (paramName.equals(OUTPUT_DOCUMENT_XPATH_PARAM)) {
				streamOutput = true;
				outputXPath = EffectorUtils.getXPath(paramValue, getRuleBase().getXPathFactory());

			} else {
				streamOutput = false;
				outputXPath = EffectorUtils.getXPath(paramValue, getRuleBase().getXPathFactory());
			}
		} catch (XPathException e) {
			throw new IncorrectParameterException("Problem with third parameter.");
		}
		
			
		// If there are more than 3 params we need to initialise the transformer params.
		transformerParams = new Param[params.length-3];			
		for (int i=3; i<params.length; i++) {
			Param current = (Param) params[i];
			
			if (! CACHE.equals(current.getName())) {
				// Add to transformer params.
				transformerParams[i-3] = current;
				
			} else {
				// It's a cache param, so add it to cache check bundle.
				try {
					CacheCheck check = new CacheCheck();
					check.setXPath(EffectorUtils.getXPath(current.getValue(), getRuleBase().getXPathFactory()));
					cacheChecks.add(check);
				} catch (XPathException e) {
					throw new IncorrectParameterException("Problem with cache parameter.");
					
				}
			}
		}
	}
	


	/** {@inheritDoc}
	 */
	public void effect(Node context) {
		Result outputResult = null;
		try {
			// Check the cache to see if this transformation has been applied to 
			// this DOM tree before.
			boolean useCacheFlag = useCache(context, cacheChecks);

			Document output = null;
			
			if (useCacheFlag) {
				output = (Document) getRuleBase().getSessionCache().getValue(EffectorUtils.getUniqueId(this));
				
			} else {
				// A result kept for earlier cache values must not outlive a failure under the new ones.
				setCache(null);
				if (streamOutput) {
					if (outputXPath != null) {
						String fileName = outputXPath.selectString(context);
						outputFileName = FileUtils.makeAbsolute(fileName, getRuleBase().getSystemID());
					}
					
					// Create directories for drop file.
					FileIO.createDir(FileUtils.stripPath(outputFileName));
					
					// Create output.
					outputResult = new StreamResult(new FileOutputStream(outputFileName));

				} else {
					output = DOMUtils.newDocument();
					outputResult = new DOMResult(output);
				}
				
				Source inputSource = getInputSource(context);
				if (inputSource != null) {
					Transformer transformer = getTransformer(context);
					if (transformer != null) {
						// Cache params leave their slot empty. An XPath value goes in as its
						// string value on the context node, any other value as it is.
						for (int i = 0; i < transformerParams.length; i++) {
							Param param = transformerParams[i];
							if (param != null) {
								Object value = param.getValue();
								if (value instanceof XPath) {
									value = ((XPath) value).selectString(context);
								}
								transformer.setParameter(param.getName(), value == null ? "" : value);
							}
						}
						transformer.transform(inputSource, outputResult);
						
					} else {
						output = null;
					    if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
	                        String[][] dynamicMessage = {
	                        		{"Rule ID", getRule().getID()},
	                        		{"Result ID", getID()}
	                        };
	                        getRuleBase().getXLog().error(getRuleBase().getAgentId(),
	                                                    "XEngine.Effectors.UnableToUseFile",
	                                                    dynamicMessage,
	                                                    getRuleBase().getRequestId());
	                    }
					}
					
				} else {
					output = null;
				    if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
                        String[][] dynamicMessage = {
                        		{"Rule ID", getRule().getID()},
                        		{"Result ID", getID()}
                        };
                        getRuleBase().getXLog().error(getRuleBase().getAgentId(),
                                                    "XEngine.Effectors.UnableToUpdateFactbase",
                                                    dynamicMessage,
                                                    getRuleBase().getRequestId());
                    }
				}
				
				// Set the cache with the new value.
				if (output != null) {
					setCache(output);
				}
			}

			// Write output to target (DOM or File).
			if (streamOutput) {
				if (outputResult != null) {
					StreamResult sr = (StreamResult) outputResult;
					sr.getOutputStream().close();
				}
				
			} else if (output != null) {
				if (! setOutput(output, outputXPath.selectSingleNode(context))) {
				    if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
                        String[][] dynamicMessage = {
                        		{"Rule ID", getRule().getID()},
                        		{"Result ID", getID()}
                        };
                        getRuleBase().getXLog().warning(getRuleBase().getAgentId(),
                                                    "XEngine.Effectors.UnableToUpdateFactbase",
                                                    dynamicMessage,
                                                    getRuleBase().getRequestId());
                    }
				}
			}

		} catch (TransformerException e) {
			if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
				String[][] dynamicMessage = {
						{"Rule ID", getRule().getID()},
						{"Result ID", getID()}
				};
				getRuleBase().getXLog().error(getRuleBase().getAgentId(),
						"XEngine.Effectors.UnableToApplyXSLT",
						dynamicMessage,
						e,
						getRuleBase().getRequestId());
			}

		} catch (IOException e) {
			if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
				String[][] dynamicMessage = {
						{"Rule ID", getRule().getID()},
						{"Result ID", getID()}
				};
				getRuleBase().getXLog().error(getRuleBase().getAgentId(),
						"XEngine.Effectors.UnableToUseFile",
						dynamicMessage,
						e,
						getRuleBase().getRequestId());
			}
		} finally {
			// A failed transform skips the close above. Closing a closed stream does nothing.
			if (outputResult instanceof StreamResult) {
				try {
					((StreamResult) outputResult).getOutputStream().close();
				} catch (IOException e) {
					// Only a failed transform leaves the file open here, and its failure is logged above.
				}
			}
		}
	}

	
	/**
	 * Used to manipulate the contents of the outputDoc in the most relevant 
	 * way.
	 * 
	 * @param output The result of the transformation.
	 * @param outputLocation The node at which the result is placed.
	 * @return true if the output was placed, false if there was no output location.
	 */
	private boolean setOutput(Document output, Node outputLocation) {
		// Get the outputs root element (The results of the 
		// transformation.)
		Node outputElement = output.getDocumentElement();
		
		// Check the update attribute for which direction to update.
		if (outputLocation != null) {
			switch (getUpdate()) {
				case REPLACE: {
					// Implicit update.

					Node outputParent = outputLocation.getParentNode();
					if (outputParent != null) {
						// Remove the outputLocation node.
						outputParent.removeChild(outputLocation);
						
						// Change outputLocation to its parent.
						outputLocation = outputParent;
					}
					break;
				}
				case APPEND: {
					// Explicit update. 

					// No need to do anything.
				}
			}
			
			Document outputDoc = DOMUtils.getOwnerDocument(outputLocation);
			
			// If they want us to work with the document node.
			if (outputLocation instanceof Document) {
				// Get the root of the Facts node.  Remember working with the
				// document node (outputLocation) allows us to access the 
				// comments.
				Node docElement = ((Document) outputLocation).getDocumentElement();
				
				// If we have a root of the facts node, remove it. This wouldn't
				// make sense to do this if outputLocation was the document 
				// element.
				if (docElement != null) {
					outputLocation.removeChild(docElement);
				}
			}		

			// Add in all child nodes not just the document element. Allows
			// XSLs to insert comments and additional root level nodes.
			for (int i = 0; i < output.getChildNodes().getLength(); i++) {
				outputElement = output.getChildNodes().item(i);
				
				// We need to import the node so as it's in the right domain.
				Node importedNode = outputDoc.importNode(outputElement, true);
				outputLocation.appendChild(importedNode);
			}
			
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * Ensures that the source document is an XML document with a root node.
	 * 
	 * @param context
	 * @return The source to transform, or null if the input XPath selected nothing.
	 */
	private Source getInputSource(Node context) {
		Node input = inputXPath.selectSingleNode(context);
		
		if (input instanceof NodeImpl) {
			input = ((NodeImpl) input).getWrappedNode();
		}
		
        /*
         * We have to be able to handle transforms at attribute level, element
         * level, text level, etc, so we must always create a new Doc for all 
         * types of node other than Document.
         */
		if (input != null) {
			if (!(input instanceof Document)) {
				Document doc = DOMUtils.newDocument();
				doc.appendChild(doc.importNode(input, true));
				input = doc;
			}
			return new DOMSource(input);
		
		} else {
			return null;
		}
	}
	
	
	
	/**
	 * Determines where the XSL style sheet is coming from and returns a 
	 * transformer ready to style the associated xml source.
	 * 
	 * @param context
	 * @return A new transformer, or null if there is no file name.
	 */
	private Transformer getTransformer(Node context) throws TransformerException {
		// If the file name is an XPath statement evaluate it.
		if (fileXPath != null) {
			fileName = fileXPath.selectString(context);
		}
		
		// If we've got a filename, use it!
		if (fileName != null) {
			return getTransformer(fileName);
		}
		
		return null;
	}
	
	
	
	/**
	 * Returns a Transformer for the XSL at the given path, or null if no
	 * compiled stylesheet could be found or created.
	 * 
	 * @param fileName
	 * @return A new transformer, or null if the stylesheet can't be found.
	 */
	private Transformer getTransformer(String fileName) throws TransformerException {
			
		AssetResourceManager assetRM = getRuleBase().getXAgentCallback().getXPlatformCallback().getAssetRM();
		// First try to get a pre-compiled version from the asset repository,
		// keyed by agent name and file name.
		Templates template = (Templates) assetRM.getCachedAsset(new StringBuffer().append(getRuleBase().getXAgentCallback().getXAgentName())
				.append("-").append(fileName).toString());
		
		// Otherwise fall back to a dynamically compiled stylesheet.
		if (template == null) {
			template = assetRM.getDynamicXSLTemplatesAsset(FileUtils.makeAbsolute(fileName, getRuleBase().getSystemID()));
			if (template != null && getRuleBase().getXLog().isInfo(getRuleBase().getAgentId())) {
				String[][] dynamicMessage = {
                		{"Rule ID", getRule().getID()},
                		{"Result ID", getID()},
                		{"XSL", fileName}
                };
                getRuleBase().getXLog().info(getRuleBase().getAgentId(),
                                            "XEngine.Effectors.Transform.UsingDynamicXSL",
                                            dynamicMessage,
                                            getRuleBase().getRequestId());
			}
		}
		
		// If we got something, return a Transformer, otherwise return null.
		if (template != null) {
			return template.newTransformer();
		}
		
		return null;
	}
	
	
	
	/**
	 * Will be responsible for checking the cache to see if this transformation
	 * has been applied to the DOM tree before. If so it will return true, else
	 * false. 
	 * 
	 * @param context The node the cache check XPaths are evaluated against.
	 * @param cacheChecks The cache checks to compare.
	 * @return true if the cached result can be used.
	 */
	private boolean useCache(Node context, List cacheChecks) {
		if (getRuleBase().getCache()) {
			boolean useCacheFlag = !cacheChecks.isEmpty();

			for (Iterator cacheIter = cacheChecks.iterator(); cacheIter.hasNext();) {
				try {
					// Get the check and the xpath.
					CacheCheck currentCheck = (CacheCheck) cacheIter.next();
					XPath xpath = currentCheck.getXPath();
	
					// Get the string to compare.
					String newValue = xpath.selectString(context);
					String previousValue = currentCheck.getValue();
	
					if (previousValue != null) {
						if (!previousValue.equals(newValue)) {
							currentCheck.setValue(newValue);
							useCacheFlag = false;
						}
					} else if (newValue != null) {
						if (!newValue.equals(previousValue)) {
							currentCheck.setValue(newValue);
							useCacheFlag = false;
						}
					} else {
	                    useCacheFlag = false;						
					}
				} catch (XPathException e) {
					if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
						String[][] dynamicMessage = {
		                        		{"Rule ID", getRule().getID()},
		                        		{"Result ID", getID()},
		                        		{"XPath", e.getXPathStr()}
		                        };
		                getRuleBase().getXLog().warning(getRuleBase().getAgentId(),
		                                "XEngine.Effectors.UnableToApplyXPath",
		                                dynamicMessage,
		                                e,
		                                getRuleBase().getRequestId());
					}
					useCacheFlag = false;
				}
			}

			// A hit needs a stored result, which a failed transform leaves out.
			return useCacheFlag && getRuleBase().getSessionCache().getValue(EffectorUtils.getUniqueId(this)) != null;
		
		}
		return false;
	}

	
    /**
     * Caches the results of a transformation, associated with this
     * transformers id.
     * 
     * @param xdoc
     */
    private void setCache(Document xdoc) {
       	if (!cacheChecks.isEmpty() && getRuleBase().getCache()) {
            getRuleBase().getSessionCache().setValue(EffectorUtils.getUniqueId(this),
                     						 xdoc);
        }
    }	
}
