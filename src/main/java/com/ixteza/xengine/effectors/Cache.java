package com.ixteza.xengine.effectors;

import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.dom.NodeImpl;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * <p>
 * The Cache Effector adds a value into the applications cache. The scope of
 * that cache can be defined a either application scope which means that any
 * clients that hit the same server will be able to access that cache value.
 * Session scoped means that only clients with the same session will get that 
 * the value. Session scopting adds a certain security measure because only 
 * clients with that session will be able to access that particular cache entry. 
 * </p>
 * <table border="1">
 *   <th>XEngine Param Name</th><th>Type</th><th>Required</th><th>Default Value</th><th>Description</th>
 *   <tr>
 *     <td>cache_id</td>
 *     <td>String</td>
 *     <td>Yes (or xpath_to_cache_id)</td>
 *     <td>n/a</td>
 *     <td>Id of the cache entry that will be used to identify the value in the cache.</td>
 *   </tr>
 *   <tr>
 *     <td>xpath_to_cache_id</td>
 *     <td>XPath</td>
 *     <td>Yes (or cache_id)</td>
 *     <td>n/a</td>
 *     <td>XPath pointing to the cache id of the cache entry.</td>
 *   </tr>
 *   <tr>
 *     <td>scope</td>
 *     <td>String</td>
 *     <td>Yes (or xpath_to_scope)</td>
 *     <td>n/a</td>
 *     <td>
 *       The scope of the cache entry. The scope can take on the value of
 *       <i>application</i>
 *       which means that any rule bases connecting to the server build from the 
 *       application for the specified name and locationId will be able to view this cache 
 *       value, or
 *       <i>session</i>
 *       which means that only rule bases with the same session id will be able to 
 *       access the stored element.
 *     </td>
 *   </tr>
 *   <tr>
 *     <td>xpath_to_scope</td>
 *     <td>XPath</td>
 *     <td>Yes (or scope)</td>
 *     <td>n/a</td>
 *     <td>The xpath pointing to the XPath of the cache entry scope.</td>
 *   </tr>
 *   <tr>
 *     <td>location</td>
 *     <td>XPath</td>
 *     <td>Yes</td>
 *     <td>n/a</td>
 *     <td>Xpath that identifyies the location in the document that will be stored.</td>
 *   </tr>
 * </table>
 * <p>
 * <b>Implementation Notes</b>: 
 * To remove a cache entry from the server-side cache requires the ClearCache
 * effector.
 * </p>
 */
public class Cache extends BaseEffector
{
    /**
     * Scope names are matched case-sensitively with equals.
     */
    public static final String APPLICATION_SCOPE = "application";
    public static final String SESSION_SCOPE = "session";

    private static final String LOCATION = "location";

    private static final String CACHE_ID = "cache_id";
    private static final String DYNAMIC_CACHE_ID = "xpath_to_cache_id";
    private static final String SCOPE = "scope";
    private static final String DYNAMIC_SCOPE = "xpath_to_scope";

    private String cacheId;
    private XPath cacheIdXPath;
    private String scope;
    private XPath scopeXPath;
    private XPath locationXPath;

    public void setParams(Object[] args) throws IncorrectParameterException
    {
        // Parameters are looked up by name, so their order does not matter.
        Map params = EffectorUtils.convertParams(args);

        //Get the document to be cached
        locationXPath = EffectorUtils.getXPathParam(params, LOCATION);

        //Figure out what the cache id is
        if(params.containsKey(CACHE_ID))
        {
            // When both a literal and an XPath id are given, the literal wins and the XPath is
            // never read.
            cacheId = EffectorUtils.getStringParam(params, CACHE_ID);
        }
        else if(params.containsKey(DYNAMIC_CACHE_ID))
        {
            cacheIdXPath = EffectorUtils.getXPathParam(params, DYNAMIC_CACHE_ID);
        }
        else
        {
            throw new IncorrectParameterException("Unable to find either type of cache id parameter");
        }

        //Figure out the cache's scope
        if(params.containsKey(SCOPE))
        {
            scope = EffectorUtils.getStringParam(params, SCOPE);

            // Only a literal scope is checked here; an XPath scope is checked at effect time and
            // logged as InvalidCacheScope.
            if(!APPLICATION_SCOPE.equals(scope) && !SESSION_SCOPE.equals(scope))
            {
                throw new IncorrectParameterException("Unable to identify scope type: "+scope);
            }
        }
        else if(params.containsKey(DYNAMIC_SCOPE))
        {
            scopeXPath = EffectorUtils.getXPathParam(params, DYNAMIC_SCOPE);
        }
        else
        {
            throw new IncorrectParameterException("Unable to find either type of scope parameter");
        }
    }

    /**
     * <p>Does the caching of the node </p>
     *
     * @param context The current context node
     */
    public void effect(Node context)
    {
        try
        {
            // Only the first matching node is cached.
            Node node = locationXPath.selectSingleNode(context);

            if (node == null)
            {
                if(getRuleBase().getXLog().isInfo(getRuleBase().getAgentId()))
                {
                    String[][] dynamicMessage = {{"Rule ID", getRule().getID()},
                        {"Result ID", getID()},
                        {"XPath", locationXPath.toString()}};
                    getRuleBase().getXLog().info(getRuleBase().getAgentId(),
                        "XEngine.Effectors.XPathReturnedNull",
                        dynamicMessage);
                }
                // With no match nothing is written, so any existing entry under this id stays.
                return;
            }

            //Check to see if we should cache a document element or the node itself
            Node nodeToCache = DOMUtils.getElement(node);

            //Determine the scope of the cache
            String cacheScope = scope;
            // setParams leaves exactly one of scope and scopeXPath set, so a null literal means
            // the XPath form.
            if (cacheScope == null)
            {
                cacheScope = scopeXPath.selectString(context);
            }

            //Determine the name of the cache
            String id = cacheId;
            if (id == null)
            {
                // The id from the XPath is used as the key without further checks.
                id = cacheIdXPath.selectString(context);
            }

            //Clone the node so that updates to the fact base do not change the cache
            if(nodeToCache instanceof NodeImpl)
            {
                // The engine's wrapper is removed so that the clone is a plain DOM node, detached
                // from the fact base.
                nodeToCache = ((NodeImpl)nodeToCache).getWrappedNode();
            }
            // A deep clone keeps later edits to the fact base from changing the cached copy.
            Node cacheClone = nodeToCache.cloneNode(true);

            //Add element to the appropriate cache
            if(APPLICATION_SCOPE.equals(cacheScope))
            {
                //Set the value in the application cache, or replace an existing value
                getRuleBase().getApplicationCache().setValue(id, cacheClone);
            }
            else if(SESSION_SCOPE.equals(cacheScope))
            {
                //Add contents of 'element' to cache scoped to a particular session
                if(getRuleBase().getSessionCache() != null)
                {
                    //Set the value in the cache, or replace an existing value
                    getRuleBase().getSessionCache().setValue(id, cacheClone);
                }
                else
                {
                    // Without a session nothing is cached; this is logged but the effect does not
                    // fail.
                    if(getRuleBase().getXLog().isError(getRuleBase().getAgentId()))
                    {
                        String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}};
                        getRuleBase().getXLog().error(getRuleBase().getAgentId(), 
                            "XEngine.Effectors.MissingSession",
                            dynamicMessage);
                    }
                }
            }
            else
            {
                if(getRuleBase().getXLog().isError(getRuleBase().getAgentId()))
                {
                    // The resolved scope is logged so a bad XPath result can be seen.
                    String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}, {"Scope", cacheScope}};
                    getRuleBase().getXLog().error(getRuleBase().getAgentId(), "XEngine.Effectors.InvalidCacheScope",
                        dynamicMessage);
                }
            }
        }
        catch(XPathException e)
        {
            if(getRuleBase().getXLog().isWarning(getRuleBase().getAgentId()))
            {
                String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}, {"XPath", e.getXPathStr()}};
                getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToApplyXPath", dynamicMessage, e);
            }
        }
    }
}
