/*
 * Copies a node held in the application cache or session cache into the factbase at a location
 * XPath. setParams records the cache id and the scope, each as either a constant or an XPath, and
 * checks a constant scope against application and session. effect resolves both values for the
 * current context, reads the matching cache, and passes the cached node to setOutput. A missing
 * session cache, an unknown scope, a cache miss, a failed setOutput and an XPath error are each
 * logged rather than thrown.
 */
package com.ixteza.xengine.effectors;

import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.effectors.utils.EffectorUtils;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * This allows factbases to be populated from cached items held either at the application or
 * session level
 */
public class Retrieve extends BaseEffector {
    /**
     * location in the factbase
     */
    private static final String LOCATION = "location";

    /**
     * identifier in the cache
     */
    private static final String CACHE_ID = "cache_id";

    /**
     * id given as an xpath
     */
    private static final String DYNAMIC_CACHE_ID = "xpath_to_cache_id";

    /**
     * whether application or session scope
     */
    private static final String SCOPE = "scope";

    /**
     * scope given as an xpath
     */
    private static final String DYNAMIC_SCOPE = "xpath_to_scope";

    /**
     * For the cache id and for the scope, setParams sets only one of the string and XPath fields.
     * effect treats a null string as the signal to evaluate the XPath.
     */
    private String cacheId;
    private XPath cacheIdXPath;
    private String scope;
    private XPath scopeXPath;
    private XPath locationXPath;

    /**
     * set the parameters for this object
     * @param args parameters
     * @throws IncorrectParameterException
     */
    public void setParams(Object[] args) throws IncorrectParameterException {
        Map params = EffectorUtils.convertParams(args);
        locationXPath = EffectorUtils.getXPathParam(params, LOCATION);
        // A constant cache_id takes precedence over xpath_to_cache_id; if neither key is present,
        // the configuration is rejected.
        if (params.containsKey(CACHE_ID)) {
            cacheId = EffectorUtils.getStringParam(params, CACHE_ID);
        } else if (params.containsKey(DYNAMIC_CACHE_ID)) {
            cacheIdXPath = EffectorUtils.getXPathParam(params, DYNAMIC_CACHE_ID);
        } else {
            throw new IncorrectParameterException("Unable to find either type of cache id parameter");
        }
        // Only a constant scope is validated here. An XPath scope is checked at run time in
        // effect, where an unknown value is logged as InvalidCacheScope.
        if (params.containsKey(SCOPE)) {
            scope = EffectorUtils.getStringParam(params, SCOPE);
            // The empty branch marks acceptance. The comparison is case-sensitive, so "Session"
            // with a capital S is rejected.
            if ("application".equals(scope) ||
                "session".equals(scope)) {

            } else {
                throw new IncorrectParameterException("Unable to identify scope type: "
                + scope);
            }
        } else if (params.containsKey(DYNAMIC_SCOPE)) {
            scopeXPath = EffectorUtils.getXPathParam(params, DYNAMIC_SCOPE);
        } else {
            throw new IncorrectParameterException("Unable to find either type of scope parameter");
        }
    }

    /**
     * perform the effect opperation
     * @param context context node
     */
    public void effect(Node context) {
        try {
            Node node = null;

            // Local copies keep the fields untouched, so an XPath form is evaluated afresh for
            // every context passed to effect.
            String dynamicScope = scope;
            if (dynamicScope == null) {
                dynamicScope = scopeXPath.selectString(context);
            }
            String dynamicCacheId = cacheId;
            if (dynamicCacheId == null) {
                dynamicCacheId =cacheIdXPath.selectString(context);
            }
            // The cached value is cast to Node, so any other type stored under the same id throws
            // ClassCastException.
            if ("application".equals(dynamicScope)) {
                //check the application cache for the id
                node = (Node) getRuleBase().getApplicationCache().getValue(dynamicCacheId);
            } else {
                if("session".equals(dynamicScope)) {
                    // A session-scope request with no session cache is logged as MissingSession,
                    // and effect returns before the location XPath is evaluated.
                    if (getRuleBase().getSessionCache() == null) {
                        if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
                            String[][] dynamicMessage = { { "Rule ID", getRule().getID() },
                                    { "Result ID", getID() }};
                            getRuleBase().getXLog().error(getRuleBase().getAgentId(),
                                    "XEngine.Effectors.MissingSession", dynamicMessage);
                        }
                        return;
                    } else {
                        node = (Node) getRuleBase().getSessionCache().getValue(dynamicCacheId);
                    }
                } else {
                    // Reachable only through the XPath scope form, because setParams rejects other
                    // constants. For example, an XPath that yields "global" is logged along with
                    // that value, and nothing is written.
                    if (getRuleBase().getXLog().isError(getRuleBase().getAgentId())) {
                        String[][] dynamicMessage = { { "Rule ID", getRule().getID() },
                                { "Result ID", getID() }, {"Scope",dynamicScope}};
                        getRuleBase().getXLog().error(getRuleBase().getAgentId(),
                                "XEngine.Effectors.InvalidCacheScope", dynamicMessage);
                    }
                    return;
                }
            }
            // A null value from either cache is logged as a warning instead of being passed to
            // setOutput.
            if (node != null) {
            // The location is selected only after a cached node is found; an XPath error here is
            // caught below, the same as one from the scope or cache id expressions.
            if (!setOutput(node, locationXPath.selectSingleNode(context))) {
                if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
                    String[][] dynamicMessage = { { "Rule ID", getRule().getID() },
                            { "Result ID", getID() },
                            { "XPath", locationXPath.toString() } };
                    getRuleBase().getXLog().warning(getRuleBase().getAgentId(),
                            "XEngine.Effectors.UnableToUpdateFactbase",
                            dynamicMessage);
                }
            }
            } else {
                if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
                    String[][] dynamicMessage = { { "Rule ID", getRule().getID() },
                            { "Result ID", getID() } };
                    getRuleBase().getXLog().warning(getRuleBase().getAgentId(),
                            "XEngine.Effectors.UnableToLocateDataInCache",
                            dynamicMessage);
                }
            }
        } catch (XPathException e) {
            // Covers failures from the scope, cache id and location expressions alike, and the
            // error carries the text of the failing XPath.
            if (getRuleBase().getXLog().isWarning(getRuleBase().getAgentId())) {
                String[][] dynamicMessage = { { "Rule ID", getRule().getID() },
                        { "Result ID", getID() },
                        { "XPath", e.getXPathStr() } };
                getRuleBase().getXLog().warning(getRuleBase().getAgentId(),
                        "XEngine.Effectors.UnableToApplyXPath", dynamicMessage, e);
            }
        }
    }
}
