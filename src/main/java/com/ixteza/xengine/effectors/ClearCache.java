package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * <p>
 * The ClearCache Effector removes a value from a the application cache. If
 * nothing is currently cached for the specified application for the
 * specified cacheId then clear cache will have no effect.
 * </p>
 * <table border="1">
 *   <th>XEngine Param Name</th><th>Type</th><th>Req?</th><th>Default Value</th><th>Description</th>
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
 * </table>
 * <p>
 * To add values to the cache, please refer to the <i>Cache</i> effector.
 * </p>
 * <p>
 * To see how cached values can be used please see the <i>CacheCheck</i> rule
 * language element.
 * </p>
 */
public class ClearCache extends BaseEffector
{
    private static final String CACHE_ID = "cache_id";
    private static final String DYNAMIC_CACHE_ID = "xpath_to_cache_id";
    private static final String SCOPE = "scope";
    private static final String DYNAMIC_SCOPE = "xpath_to_scope";

    private String cacheId;
    private XPath cacheIdXPath;
    private String scope;
    private XPath scopeXPath;

    /**
     * Same id and scope rules as Cache, without a location, since nothing is read from the
     * document.
     */
    public void setParams(Object[] args) throws IncorrectParameterException
    {
        Map params = EffectorUtils.convertParams(args);

        //Figure out what the cache id is
        if(params.containsKey(CACHE_ID))
        {
            // A literal id takes priority; an XPath id given alongside it is ignored.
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

            // The scope names come from Cache so both effectors accept the same values.
            if(!Cache.APPLICATION_SCOPE.equals(scope) && !Cache.SESSION_SCOPE.equals(scope))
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
     * The context is used only to resolve an XPath id or scope; no node is selected.
     */
    public void effect(Node context)
    {
        try
        {
            //Determine the scope of the cache
            String cacheScope = scope;
            // setParams leaves exactly one of scope and scopeXPath set.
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

            //Remove element from the appropriate cache
            if(Cache.APPLICATION_SCOPE.equals(cacheScope))
            {
                //Remove the value from the application cache
                getRuleBase().getApplicationCache().removeValue(id);
            }
            else if(Cache.SESSION_SCOPE.equals(cacheScope))
            {
                //Remove the value from the cache scoped to a particular session
                if(getRuleBase().getSessionCache() != null)
                {
                    getRuleBase().getSessionCache().removeValue(id);
                }
                else
                {
                    // Without a session nothing is removed; this is logged but the effect does not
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
                    String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}, {"Scope", cacheScope}};
                    // Unlike Cache, these log calls also pass the request id.
                    getRuleBase().getXLog().error(getRuleBase().getAgentId(), "XEngine.Effectors.InvalidCacheScope",
                        dynamicMessage, getRuleBase().getRequestId());
                }
            }
        }
        catch(XPathException e)
        {
            if(getRuleBase().getXLog().isWarning(getRuleBase().getAgentId()))
            {
                String[][] dynamicMessage = {{"Rule ID", getRule().getID()}, {"Result ID", getID()}, {"XPath", e.getXPathStr()}};
                getRuleBase().getXLog().warning(getRuleBase().getAgentId(), "XEngine.Effectors.UnableToApplyXPath", dynamicMessage,
                    e, getRuleBase().getRequestId());
            }
        }
    }
}
