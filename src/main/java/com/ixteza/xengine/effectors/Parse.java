package com.ixteza.xengine.effectors;

import com.ixteza.utils.FileUtils;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Rule Action Parse - appends an XML document into the factbase specified by
 * a textual filename or XPath expression parameter to an 'Element'.
 *
 * Example use:
 * <result id="r_001" type="xengine#parse" description="Parse an XML asset from a file.">
 *		<param xsi:type="xpath">//x/a</param>
 *		<param xsi:type="string">/path/to/file.xml</param>
 * </result>
 * 
 */
public class Parse extends BaseEffector {

	private static final String CACHE = "cache";
	
	private XPath outputXPath;
	private XPath fileXPath;
	private String fileName;
	private Document xmlDoc;
	private List cacheChecks = new LinkedList();
	
	/**
	 * params[0] is the output XPath. params[1] may be a String filename made absolute against the
	 * rule base system ID, an XPath evaluated on each call, or a Node fixed at setup. Any other
	 * type is rejected.
	 */
	public void setParams(Object[] params)
	throws IncorrectParameterException {
		if (params.length < 2) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}
		
		try {						
			outputXPath = EffectorUtils.getXPath(((Param)params[0]).getValue(), getRuleBase().getXPathFactory());
		}
		catch (XPathException e) {
			throw new IncorrectParameterException("Problem with first parameter.");
		}
		Object xmlFile = ((Param)params[1]).getValue();
		if (xmlFile instanceof String) {
			fileName = FileUtils.makeAbsolute((String)xmlFile,getRuleBase().getSystemID());
		}else if (xmlFile instanceof XPath) {
			fileXPath = (XPath)xmlFile;
		} else if (xmlFile instanceof Node) {
			// The inline element is deep-imported into a fresh document, so later calls always
			// output this setup-time copy.
			xmlFile = DOMUtils.getElement((Node)xmlFile);
			xmlDoc = DOMUtils.newDocument();
			xmlDoc.appendChild(xmlDoc.importNode((Node)xmlFile,true));
		} else {
			throw new IncorrectParameterException("Problem with second parameter.");
		}

		try {
			Param current;
			int n = params.length;
			// Scans every parameter from index 0, so any parameter named "cache" adds a cache
			// check, whatever its position.
			for(int i = 0; i < n; i++) {
				current = (Param)params[i];
				// store cache paramters if present
				if (CACHE.equals(current.getName())) {
					CacheCheck check = new CacheCheck();
					check.setXPath(EffectorUtils.getXPath(current.getValue(),getRuleBase().getXPathFactory()));
					cacheChecks.add(check);
				}
			}
		}
		catch (XPathException e) {
			throw new IncorrectParameterException("Problem with cache parameter.");
		}
		
	}	
	
	/**
	 * When the cache is used, the cached document is written if there is one. Otherwise the file
	 * or inline document is written and cached.
	 */
	public void effect(Node context) {

		try {

			boolean useCacheFlag = useCache(context, cacheChecks);
			if (useCacheFlag) {

				
				// The cache key is EffectorUtils.getUniqueId(this), so each effector instance has
				// its own entry.
				if (getRuleBase().getSessionCache().checkContainsKey(EffectorUtils.getUniqueId(this))) {
					if (!setOutput((Document)getRuleBase().getSessionCache().getValue(EffectorUtils.getUniqueId(this)), outputXPath.selectSingleNode(context))) {
				    	if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
				    		String[][] dynamicMessage = {
				    				{"Rule ID",getRule().getID()},
				    				{"Result ID",getID()}
				    		};
				    		getRuleBase().getXLog().error(getRuleBase().getAgentId(),"XEngine.Effectors.UnableToUpdateFactbase",dynamicMessage, getRuleBase().getRequestId());
				    	}
					}
				}
			} else {
				// The file is read only when the cached result is not used. A result kept for earlier
				// cache values must not outlive a failure under the new ones.
				setCache(null);
				if (fileXPath != null) {
					fileName = FileUtils.makeAbsolute(fileXPath.selectString(context),getRuleBase().getSystemID());
				}
				if (fileName != null) {
					setFileXML(fileName, context);
				} else {
					setCache(xmlDoc);
					if (!setOutput(xmlDoc, outputXPath.selectSingleNode(context))) {
				    	if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
				    		String[][] dynamicMessage = {
				    				{"Rule ID",getRule().getID()},
				    				{"Result ID",getID()}
				    		};
				    		getRuleBase().getXLog().error(getRuleBase().getAgentId(),"XEngine.Effectors.UnableToUpdateFactbase",dynamicMessage, getRuleBase().getRequestId());
				    	}
					}
				
				}
			}
		
		} catch (XPathException e) {
	    	if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
	    		String[][] dynamicMessage = {
	    				{"Rule ID",getRule().getID()},
	    				{"Result ID",getID()},
	    				{"XPath",e.getXPathStr()}
	    		};
	    		getRuleBase().getXLog().warning(getRuleBase().getAgentId(),"XEngine.Effectors.UnableToApplyXPath",dynamicMessage ,e, getRuleBase().getRequestId());
	    	}
		}
	}
	
	/**
	 * @param fileNameStr filename of xml file to parse
	 * @param context  the context node
	 */
	private void setFileXML(String fileNameStr, Node context) {
		// When the asset manager returns null, nothing is written or cached and nothing is logged.
		XDocument xdoc = getRuleBase().getXAgentCallback().getXPlatformCallback().getAssetRM().getDynamicAsset(fileNameStr);
		if (xdoc != null) {

			setCache(xdoc.getDocument());
			if (!setOutput(xdoc.getDocument(),
					outputXPath.selectSingleNode(context))) {
		    	if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
		    		String[][] dynamicMessage = {
		    				{"Rule ID",getRule().getID()},
		    				{"Result ID",getID()}
		    		};
		    		getRuleBase().getXLog().error(getRuleBase().getAgentId(),"XEngine.Effectors.UnableToUpdateFactbase",dynamicMessage, getRuleBase().getRequestId());
		    	}
			}
		}
	}
	
	/**
	 * @param context  the context node
	 * @param cacheChecks  a list of cache checking xpath expressions 
	 * @return true if caching 
	 */
	private boolean useCache(Node context, List cacheChecks) {
		// Returns true only if rule-base caching is on, at least one check exists, and every check
		// gives the same string as on the previous call. Checks "A", then "A", then "B" give
		// false, true, false. The first call has no stored value, and each change stores the new
		// value.
		if (getRuleBase().getCache()) {			
			//No cache checks means don't try to cache
			boolean useCacheFlag = !cacheChecks.isEmpty();
			Iterator cacheIter = cacheChecks.iterator();
			// The loop does not stop at the first mismatch, so every check records its current
			// value for the next comparison.
			while (cacheIter.hasNext()) { 
				try {

					CacheCheck currentCheck = (CacheCheck)cacheIter.next();
					XPath xpath = currentCheck.getXPath();

					String newValue = xpath.selectString(context);
					String previousValue = currentCheck.getValue();

					// if previous value is not null check against current value
					if (previousValue != null) {
						if (!previousValue.equals(newValue)) {
							// values differ: store the new value
							currentCheck.setValue(newValue);
							useCacheFlag = false;
						}
					} else if (newValue != null){
						// previousValue is null in this branch, so the equals test is always false
						// and a first-seen value always disables the cache.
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
			    				{"Rule ID",getRule().getID()},
			    				{"Result ID",getID()},
			    				{"XPath",e.getXPathStr()}
			    		};
			    		getRuleBase().getXLog().warning(getRuleBase().getAgentId(),"XEngine.Effectors.UnableToApplyXPath",dynamicMessage ,e, getRuleBase().getRequestId());
			    	}
					// An XPath failure disables the cache for this call but does not stop
					// evaluation of the remaining checks.
					useCacheFlag = false;
				}
			}
			return useCacheFlag;
		}else {
			return false;	
		}
	}
	
	/**
	 * @param xdoc the document to set cache
	 */
	private void setCache(Document xdoc) {
		// Stores only when cache checks exist and caching is enabled, matching the conditions
		// useCache needs to ever return true.
		if (!cacheChecks.isEmpty() && getRuleBase().getCache()) {
				getRuleBase().getSessionCache().setValue(EffectorUtils.getUniqueId(this),xdoc);
		}
	}
	
}
