package com.ixteza.xengine.effectors;

import com.ixteza.utils.xml.XDocument;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.PAProcessor;
import com.ixteza.xengine.core.ParallelAction;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.dom.NodeImpl;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The Service effector will call a service.
 *
 */
public class Service extends BaseEffector
{
	/**
	 * Parameters with this name are cache keys, not output XPaths.
	 */
	private static final String CACHE = "cache";

	// -----------------------------------------------------------------------
	// Data Members
	// -----------------------------------------------------------------------
	private String serviceName;
	/**
	 * The action comes from the first parameter's name; its value names the service.
	 */
	private String action;
	private XPath serviceXPath;
	private XPath inputXPath;
	private XPath outputXPath;
	private List cacheChecks = new LinkedList();

	// -----------------------------------------------------------------------
	// Effector impl
	// -----------------------------------------------------------------------

	/**
	 * Sets the parameters for the effector.
	 */
	public void setParams(Object[] params) throws IncorrectParameterException
	{
		if ( params.length < 2 ) {
			throw new IncorrectParameterException("Incorrect number of parameters.");
		}

		// 	Process the action to perform on the service.
		action = ((Param) params[0]).getName();
		// The service to be used can be specified by a literal string or an XPath

		Object tmpServiceName = ((Param) params[0]).getValue();

		if ( tmpServiceName instanceof String ) {
			serviceName = (String) tmpServiceName;
		} else if ( tmpServiceName instanceof XPath ) {
			serviceXPath = (XPath) tmpServiceName;
		} else {
			throw new IncorrectParameterException("Problem with target parameter.");
		}

		// Layout is service, input, then an optional output, then cache parameters. For example,
		// [svc, in, out, cache, cache] starts the scan at 3 with two checks, while [svc, in,
		// cache] starts at 2 with no output.
		int cacheStartingIndex = 2;

		// Find the input XPath (always the first parameter)
		try {
			inputXPath = EffectorUtils.getXPath(((Param) params[1]).getValue(), getRuleBase().getXPathFactory());
		} catch ( XPathException e ) {
			throw new IncorrectParameterException("Problem with first parameter.");
		}

		// Find the output XPath (optional, but always the second parameter)
		// Test if the second parameter is not the cache design parameter
		try {
			if ( params.length > 2 ) {
				Param param = (Param) params[2];

				// A third parameter named "cache" is not consumed here, so the loop below picks it
				// up.
				if ( !CACHE.equals(param.getName()) ) {
					outputXPath = EffectorUtils.getXPath(param.getValue(), getRuleBase().getXPathFactory());
					cacheStartingIndex += 1;
				}
			}
		} catch ( XPathException e ) {
			throw new IncorrectParameterException("Problem with second parameter.");
		}

		// Find all parameters that use the cache design.
		try {
			for ( int i=cacheStartingIndex, paramCount=params.length; i<paramCount; i++ ) {
				Param param = (Param) params[i];

				// Parameters after the output that are not named "cache" are ignored.
				if ( CACHE.equals(param.getName()) ) {
					CacheCheck check = new CacheCheck();
					check.setXPath(EffectorUtils.getXPath(param.getValue(), getRuleBase().getXPathFactory()));
					cacheChecks.add(check);
				}
			}
		} catch ( XPathException e ) {
			throw new IncorrectParameterException("Problem with cache parameter.");
		}
	}

	/**
	 * Evaluates the context node, and then calls the service with the result.
	 */
	public void effect(Node context)
	{
		try {
			// The parallel path never reads or writes the session cache.
			if ( getParallel() ) {
				if ( getRuleBase().getXLog().isDebug(getRuleBase().getAgentId()) )
					getRuleBase().getXLog().debug(getRuleBase().getAgentId(),
							"XEngine.Effectors.Service.Parallel",
							getRuleBase().getRequestId());
				PAProcessor processor = new ServiceCallPAProcessor(context);
				ParallelAction pAction = getRuleBase().getParallelAction();
				pAction.setProcessor(processor);
				pAction.execute();
			} else {
				if ( getRuleBase().getXLog().isDebug(getRuleBase().getAgentId()) )
					getRuleBase().getXLog().debug(getRuleBase().getAgentId(),
							"XEngine.Effectors.Service.Sequential",
							getRuleBase().getRequestId());
				Document output = null;
				boolean useCache = useCache(context, cacheChecks);

				if ( useCache ) {
					// The cache key is this effector's unique id, so each Service instance has its
					// own entry.
					output = (Document) getRuleBase().getSessionCache().getValue(EffectorUtils.getUniqueId(this));
				} else {
					// A result kept for earlier cache values must not outlive a failure under the new ones.
					setCache(null);
					//expensive operation
					output = callService(context);
					// setCache stores nothing unless caching is enabled and cache checks exist.
					setCache(output); 
				}
				// Without an output XPath the result is dropped, though it may still be cached.
				if ( outputXPath != null ) {
					//make accessable in the factbase
					if ( !setOutput(output,outputXPath.selectSingleNode(context)) ) {
						// Log that we could not update the node
						if ( getRuleBase().getXLog().isError(getRuleBase().getAgentId()) ) {
							String[][] dynamicMessage = {
									{"Rule ID",getRule().getID()},
									{"Result ID",getID()}
							};
							getRuleBase().getXLog().error(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToUpdateFactbase", dynamicMessage, getRuleBase().getRequestId());
						}
					}
				}
			}
		} catch ( XPathException e ) {
			if ( getRuleBase().getXLog().isWarning(getRuleBase().getAgentId()) ) {
				String[][] dynamicMessage = {
						{"Rule ID",getRule().getID()},
						{"Result ID",getID()},
						{"XPath",e.getXPathStr()}
				};
				getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToApplyXPath", dynamicMessage, e, getRuleBase().getRequestId());
			}
		}
	}
	
	//calls the service and saves reference to the Document in the output parameter
	private Document callService(Node context){
		//input for the call
		XDocument input = getInputDocument(context);

		//output
		XDocument output = new XDocument();

		// The service fills args[1]. It is read back from the array, so an XDocument placed in
		// that slot is used.
		Object[] args = { input,output, getRuleBase().getSystemID() };

		String serviceName = getServiceName(context);

		//call the service
		getRuleBase().getXAgentCallback().getXPlatformCallback().serviceRequest(serviceName,
				action,
				args,
				getRuleBase().getRequestId()
				);
		
		return ((XDocument)args[1]).getDocument();
	}

	private String getServiceName(Node context)  {
		if ( serviceXPath != null ) {
			// The field is replaced by the evaluated name, so it holds the last service called.
			serviceName = serviceXPath.selectString(context);
		}
		return serviceName;
	}

	//returns the source document to call the service with
	private XDocument getInputDocument(Node context) {
		Node input = inputXPath.selectSingleNode(context);

		if ( input instanceof NodeImpl ) {
			input = ((NodeImpl) input).getWrappedNode();
		}

		if ( input != null ) {
			// A document is deep-copied so the call works on its own copy. Other nodes are wrapped
			// as they are.
			if ( input instanceof Document ) {
				return new XDocument(input.cloneNode(true));
			} else {
				return new XDocument(input);
			}
		} else {
			// XPath returned null.  Therefore, create an empty document.
			if ( getRuleBase().getXLog().isWarning(getRuleBase().getAgentId()) ) {
				String[][] dynamicMessage = {
						{"Rule ID",getRule().getID()},
						{"Result ID",getID()},
						{"XPath",inputXPath.toString()}
				};
				getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.XPathReturnedNull", dynamicMessage, getRuleBase().getRequestId());
			}

			// The service is still called, with an empty document.
			return new XDocument();
		}
	}

	/**
	 * Tests to see if the cache can be used.
	 * Cache can be used whenever you have the cache option and the value returned by the actual xpath still
	 * matches the value from the previous run.
	 * This method doesn't check whether the result is actually stored in the cache; the caller
	 * performs the get on the session cache.
	 */
	private boolean useCache(Node context, List cacheChecks)  {
		boolean useCache = true;

		if ( !getRuleBase().getCache() ) {
			// You never use the cache if the cache is disabled.
			useCache = false;
		} else if ( cacheChecks.isEmpty() ) {
			// You never use the cache if there is no cache design parameter.
			useCache = false;
		} else {
			Iterator cacheIter = cacheChecks.iterator();

			// There is no early exit, so every check stores its latest value. For example, stored
			// "1","2" and new "1","3" gives false and stores "3"; the next run with "1","3" gives
			// true.
			while ( cacheIter.hasNext() ) { // for EVERY value of the cache design parameter, if ANY value isn't the same as the previous run, the answer is false (you can't use the cache)
				try {
					CacheCheck currentCheck = (CacheCheck) cacheIter.next();
					XPath xpath = currentCheck.getXPath();
					String newValue = xpath.selectString(context);
					String previousValue = currentCheck.getValue();

					if ( previousValue != null ) {
						if ( !previousValue.equals(newValue) ) {
							useCache = false;
							currentCheck.setValue(newValue);
						}
					} else {
						if ( newValue != null) {
							if ( !newValue.equals(previousValue) ) {
								useCache = false;
								currentCheck.setValue(newValue);
							}
						} else {
							useCache = false;
						}
					}
				} catch ( XPathException e ) {
					if ( getRuleBase().getXLog().isWarning(getRuleBase().getAgentId()) ) {
						String[][] dynamicMessage = {
								{"Rule ID",getRule().getID()},
								{"Result ID",getID()},
								{"XPath",e.getXPathStr()}
						};
						getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToApplyXPath", dynamicMessage, e, getRuleBase().getRequestId());
					}
					// A failing check forces a service call, but later checks are still evaluated
					// and updated.
					useCache = false;
				}
			}
		}

		return useCache;
	}

	/**
	 * Sets the result of a call to a service in the cache, if there were cache design parameters set
	 * and caching is enabled.
	 * There is no reason to store the result otherwise, as it would never be accessed.
	 */
	private void setCache(Document xdoc)
	{
		if ( !(cacheChecks.isEmpty()) && getRuleBase().getCache()) {
			getRuleBase().getSessionCache().setValue(EffectorUtils.getUniqueId(this), xdoc);
		}
	}

	/**
	 * init prepares the request and service name, execute makes the call, and updateWithResponse
	 * writes the result. Unlike the sequential path, a failed update is not logged.
	 */
	private class ServiceCallPAProcessor implements PAProcessor
	{

		private Node context;
		private XDocument request;
		private XDocument response;
		private String serviceToCall;

		public ServiceCallPAProcessor(Node context)
		{
			this.context = context;
		}

		public void init()
		{
			request = getInputDocument(context);
			serviceToCall = getServiceName(context);
		}

		public void execute()
		{
			response = new XDocument();

			// the third argument slot is left empty for parallel calls
			Object[] args = { request,response,null };

			//call the service
			getRuleBase().getXAgentCallback().getXPlatformCallback().serviceRequest(serviceToCall,
					action,
					args,
					getRuleBase().getRequestId().cloneWithThreadId(Thread.currentThread().getName())
					);
		}

		public void updateWithResponse()
		{
			// Add the output to the factbase
			if ( outputXPath != null ){
				setOutput(response.getDocument(), outputXPath.selectSingleNode(context));
			}
		}
	}
}
