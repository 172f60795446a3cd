package com.ixteza.xengine.core;

import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.DOMUtils;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xasset.AssetResourceManager;
import com.ixteza.xcache.Cache;
import com.ixteza.xengine.dom.DocumentImpl;
import com.ixteza.xengine.dom.NodeImpl;
import com.ixteza.xengine.dom.ObserverSource;
import com.ixteza.xlog.XLog;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;
import com.ixteza.xpath.XPathFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Manages Rules in a XEngine-based rule evaluation environment. This class is
 * responsible for keeping track of the current Rules and the current context
 * node (working document).
 */
public final class RuleBase implements ObserverSource {

    /**
     * The name of a variable in the XPathFactory that stores the current
     * factbase.
     */
    private static final String FACTBASE_VARIABLE_NAME = "factbase";

    /**
     * Evaluation order of the rules. forwardChain re-sorts this by priority on every run, so the
     * order in which rules were added only matters among rules the comparator treats as equal.
     */
    private Vector rules;

    private final Comparator ruleComparator = new RulePriorityComparator();

    /**
     * When true, processRules stops at its next loop check. It is set by setDone and by a failed
     * context XPath, and cleared only by resetRuleBase.
     */
    private boolean done;

    private boolean forwardChain;

    private boolean cache;

    private Rule activeRule;

    private Document factbase;

    private XPathFactory xpathFactory;

    private XPath contextXPath;

    private XPath returnXPath;

    private Node contextNode;

    private List workspaces;

    private XAgentCallback callback;

    private RequestIdentification requestID;

    private XLog log;

    private AssetResourceManager assetResourceManager;

    /**
     * Filled by parallel action threads and drained on the rule thread by checkDomRequests. Both
     * sides synchronize on this RuleBase.
     */
    private LinkedList domAccessRequests;

    /**
     * Raised in getParallelAction and lowered in returnParallelAction, both under this object's
     * monitor. While it is above zero, forwardChain keeps waiting and reprocessing.
     */
    private int parallelActionCount;

    /**
     * Every entry is finished and removed by resetRuleBase, so values live for one request only.
     */
    private Map rulebaseValues;

    /**
     * Default RuleBase constructor
     */
    public RuleBase() {
        rules = new Vector();
        forwardChain = true;
        workspaces = new LinkedList();
        domAccessRequests = new LinkedList();
        rulebaseValues = new HashMap();
    }

    /**
     * Adds the input rule to this rulebase.
     */
    public void addRule(Rule rule) {
        // The rule is bound to this base before it is added, so it can reach the rulebase as soon
        // as it is evaluated.
        rule.setRuleBase(this);
        rules.add(rule);
    }

    /**
     * Set a reference to the callback mechanism that provides access to the
     * platform services such as logging and asset resources.
     * 
     * @param callback a <code>XAgentCallback</code> value
     */
    public void setXAgentCallback(XAgentCallback callback) {
        this.callback = callback;
        // The log is cached here for the parallel action methods, while getXLog re-reads it from
        // the callback. This method must therefore be called before any parallel action is
        // created.
        log = callback.getXPlatformCallback().getXLog();
        assetResourceManager = callback.getXPlatformCallback().getAssetRM();
    }

    /**
     * Returns the callback object for this RuleBase.
     */
    public XAgentCallback getXAgentCallback() {
        return callback;
    }

    /**
     * Returns the current context node to be processed.
     */
    public Node getContextNode() {
        return contextNode;
    }

    /**
     * Returns the current factbase that will provide the context node.
     */
    public Document getDocument() {
        return factbase;
    }

    /**
     * Sets the current factbase from which the context node will be derived.
     * This factbase will also be registered in the XPathFactory so that it can
     * be referenced by XPath expressions.
     */
    public void setDocument(Document doc) {
        // The factbase is observed: reads register the clause being checked, writes notify it.
        factbase = doc == null ? null : new DocumentImpl(doc, this);
        // setXPathFactory must have been called first, since the document is registered as the
        // factbase variable.
        xpathFactory.addVariable(FACTBASE_VARIABLE_NAME, factbase);
    }

    /**
     * Runs the forward chain algorithm on this RuleBase. It will run through
     * all rules, firing those whose clauses are satisfied.
     * 
     * @return returns the target of the main returnXPath expression
     */
    public Node forwardChain() {
        getXLog().debug(getAgentId(),
                "XEngine.ForwardChaining.Beginning",
                getRequestId());
        // If the context XPath matches nothing, contextNode stays null and the rules are still
        // processed.
        generateContextNode();

        // Sort rules based on priority value
        Collections.sort(rules, ruleComparator);

        // Keep processing rules until no parallel actions remain.
        do {
            // Repeats while waitForParallelActions reports either applied DOM updates or actions
            // still running.
            processRules();
            // If any parallel actions have returned a result, process the rules
            // again from the beginning.
        } while (waitForParallelActions());
        getXLog().debug(getAgentId(),
                "XEngine.ForwardChaining.Complete",
                getRequestId());

        if (getXLog().doRuleMessage(getAgentId(), "Agent Processing Completed")) { //$NON-NLS-1$

            getXLog().logRuleMessage(
                    getAgentId(),
                    "Agent Processing Completed", //$NON-NLS-1$
                    new XDocument(getDocument()),
                    "Factbase",
                    getRequestId()
                    );

            Iterator workspaces = getWorkspacesIterator();
            while (workspaces.hasNext()) {
                String workspaceName = (String) workspaces.next();
                XPathFactory xfact = getXPathFactory();
                // Each workspace is read back through the XPath variable of the same name, as in
                // "$name".
                XPath workspaceXPath = xfact.newXPath("$" + workspaceName); //$NON-NLS-1$                  

                getXLog().logRuleMessage(
                        getAgentId(),
                        "Agent Processing Completed", //$NON-NLS-1$
                        new XDocument(workspaceXPath
                                .selectSingleNode(getDocument())),
                        "Workspace: " + workspaceName,
                        getRequestId()
                        );
            }
        }
        return getReturnNode();
    }

    /**
     * Forward chaining restarts from the first rule after every firing. Backward chaining makes
     * one pass and fires each unfired, satisfied rule in order. In both modes, rules for which
     * getFired is true are not fired again. The size is read once, so rules added during a pass
     * are not seen until the next call.
     */
    private void processRules() {
        // Run through rules until they are all satisfied
        int i = 0;
        int n = rules.size();
        while (i < n && !done) {
            activeRule = (Rule) rules.elementAt(i);
            if (forwardChain) {
                // Temporary results are discarded for rules that will not fire, and kept only for
                // the rule that is about to fire.
                if (!activeRule.check() || activeRule.getFired()) {
                    activeRule.clearTempResults();
                    i++;
                } else {
                    activeRule.storeTempResults();

                    // Fire the rule, and start at beginning again
                    Rule current = activeRule;
                    // activeRule is cleared before firing, so getActiveObserver returns null while
                    // actions run. DOM reads made by an action therefore register no clause as an
                    // observer.
                    activeRule = null;
                    current.fire();
                    i = 0;
                }
            } else {
                if (!activeRule.getFired() && activeRule.check()) {
                    activeRule.clearTempResults();

                    // Fire the rule, then move on to the next one
                    Rule current = activeRule;
                    activeRule = null;
                    current.fire();
                }
                i++;
            }
            // Updates from parallel actions may satisfy rules already passed, so evaluation
            // restarts from the first rule.
            if (checkDomRequests()) {
                i = 0;
            }
        }
    }

    /**
     * Returns the currently executing rule clause.
     */
    public Observer getActiveObserver() {
        // Null outside a rule check. The DOM wrappers then skip observer registration.
        if (activeRule != null) {
            return activeRule.getActiveClause();
        } else {
            return null;
        }
    }

    /**
     * Sets the XPathFactory used by this instance and by all related classes.
     */
    public void setXPathFactory(XPathFactory newXpathFactory) {
        this.xpathFactory = newXpathFactory;
    }

    /**
     * Returns the XPathFactory used by this instance and by all related
     * classes.
     */
    public XPathFactory getXPathFactory() {
        return xpathFactory;
    }

    /**
     * Sets the XPath expression for creating the initial context node.
     */
    public void setContextXPath(XPath context) {
        contextXPath = context;
    }

    /**
     * Generates the context node for this RuleBase.
     */
    public boolean generateContextNode() {
        boolean success = false;
        try {
            contextNode = contextXPath.selectSingleNode(factbase);
            if (contextNode != null) {
                success = true;
            }
        } catch (XPathException e) {
            getXLog().error(getAgentId(),
                    "XEngine.ContextNodeUnableToLocate", e);
            // A failing context XPath ends processing, whereas a null result only returns false.
            setDone(true);
        }
        return success;
    }

    /**
     * Returns the system identifier (the agent home) as a string.
     * 
     * @return a <code>String</code> value
     */
    public String getSystemID() {
        return getXAgentCallback().getXAgentHome();
    }

    /**
     * Returns the ID (the agent name) as a string.
     * 
     * @return a <code>String</code> value
     */
    public String getAgentId() {
        return getXAgentCallback().getXAgentName();
    }

    /**
     * Sets the return XPath value for this RuleBase.
     */
    public void setReturnXPath(XPath returnXPath) {
        this.returnXPath = returnXPath;
    }

    /**
     * Sets if Forward Chaining or Backwards Chaining should be used.
     */
    public void setForwardChaining(boolean forwardChain) {
        this.forwardChain = forwardChain;
    }

    /**
     * Resets all the rules in this RuleBase and sets the factbase to null.
     */
    public void resetRuleBase() {
        done = false;
        factbase = null;
        contextNode = null;
        // The workspaces are re-registered with fresh empty documents, so no factbase or workspace
        // content carries over to the next request.
        xpathFactory.addVariable(FACTBASE_VARIABLE_NAME, null);

        // Add workspaces to the xpathFactory
        addVariables(xpathFactory, workspaces);
        
        // Each value is finished and then removed through the iterator. Null values are simply
        // removed. The map is empty afterwards.
        Iterator rvIt = rulebaseValues.keySet().iterator();
        while(rvIt.hasNext()){
            String key = (String)rvIt.next();
            RuleBaseValue rv = (RuleBaseValue)rulebaseValues.get(key);
            if(rv != null){
                rv.finish();
            }
            
            //remove from map
            rvIt.remove();
        }
            
        setRequestId(null);
        for (Iterator iter = rules.iterator(); iter.hasNext();) {
            Rule temp = (Rule) iter.next();
            temp.reset();
        }

    }

    /**
     * Sets whether or not the RuleBase has finished processing rules.
     */
    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * Returns the target of the main returnXPath expression that determines the
     * outcome.
     */
    private Node getReturnNode() {
        try {
            Node returnNode = returnXPath.selectSingleNode(factbase);
            // Callers receive the underlying DOM node rather than the observing wrapper.
            if (returnNode instanceof NodeImpl) {
                return ((NodeImpl) returnNode).getWrappedNode();
            } else {
                return returnNode;
            }
        } catch (XPathException e) {
            getXLog().warning(getAgentId(),
                    "XEngine.ReturnNodeUnableToLocate", e,
                    getRequestId());
            // Null is returned both on an XPath failure and when nothing matches.
            return null;
        }
    }

    /**
     * Sets whether or not the rulebase is cached.
     */
    public void setCache(boolean cache) {
        this.cache = cache;
    }

    /**
     * Gets whether or not the rulebase is cached.
     */
    public boolean getCache() {
        return cache;
    }

    /**
     * Adds a workspace with the supplied name.
     */
    public void addWorkspace(String name) {
        workspaces.add(name);
        // Requires the XPathFactory to be set. The name list keeps duplicates, so a repeated name
        // is re-registered and logged twice.
        xpathFactory.addVariable(name, DOMUtils.newDocument());
    }

    /**
     * Add a list of names to the xpathFactory as valid variables that point to
     * new, empty Documents.
     */
    private void addVariables(XPathFactory xpf, List variables) {
        Iterator iter = variables.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            xpathFactory.addVariable(name, DOMUtils.newDocument());
        }
    }

    /**
     * Gets the RequestIdentification.
     */
    public RequestIdentification getRequestId() {
        return requestID;
    }

    /**
     * Sets the RequestIdentification.
     */
    public void setRequestId(RequestIdentification requestID) {
        this.requestID = requestID;
    }

    /**
     * Returns the cache that is local to the session associated with the
     * current request.
     * 
     * @return Cache
     */
    public Cache getSessionCache() {
        // Requires a request id. After resetRuleBase it is null until setRequestId is called
        // again.
        return callback.getXPlatformCallback().getCacheManager()
                .getSessionCacheManager().getSessionCache(
                        getRequestId().getSessionId());
    }

    /**
     * @return Returns the cache that is global to all sessions.
     */
    public Cache getApplicationCache() {
        return callback.getXPlatformCallback().getCacheManager()
                .getApplicationCache();
    }

    /**
     * Returns the Log associated with this XPlatform instance.
     * 
     * @return a <code>XLog</code> value
     */
    public XLog getXLog() {
        return callback.getXPlatformCallback().getXLog();
    }

    /**
     * Returns an interator over the current workspaces.
     */
    public Iterator getWorkspacesIterator() {
        return workspaces.iterator();
    }

    /**
     * Returns the current rules.
     */
    Vector getRules() {
        // Returns the live Vector, not a copy.
        return rules;
    }

    /**
     * Returns the RulebaseValue associated with the provided key. This method
     * will return null if there is no corresponding key.
     * 
     * @param key a <code>String</code> value
     * @return a <code>RulebaseValue</code> value
     */
    public RuleBaseValue getValue(String key) {
        // Also returns null for a key stored with a null value.
        return (RuleBaseValue) rulebaseValues.get(key);
    }

    /**
     * Assigns the RulebaseValue to the provided key. This method does not
     * validate nor declare whether this RulebaseValue is unique in nature
     * 
     * @param key a <code>String</code> value
     * @param value a <code>RulebaseValue</code> value
     */
    public void setValue(String key, RuleBaseValue value) {
        this.rulebaseValues.put(key, value);
    }

    /**
     * Creates and starts a new parallel action bound to this rulebase.
     */
    public synchronized ParallelAction getParallelAction() {
        log.debug(getAgentId(),
                "XEngine.CreatingNewParallelAction",
                getRequestId());
        ParallelAction pa = new ParallelAction();
        pa.setRuleBase(this);
        // The count changes under the same monitor as returnParallelAction. The decrement for an
        // action therefore cannot be applied before its increment.
        pa.start();
        parallelActionCount++;
        return pa;
    }

    /**
     * Stops the given parallel action and wakes up any waiting rule processing.
     */
    public synchronized void returnParallelAction(ParallelAction pa) {
        log.debug(getAgentId(),
                "XEngine.DestroyingParallelAction",
                getRequestId());
        pa.killThread();
        parallelActionCount--;
        // Wakes forwardChain if it is blocked in waitForParallelActions.
        notifyAll();
    }

    /**
     * Queues a request from a parallel action processor for access to the DOM.
     */
    public synchronized void requestDomAccess(PAProcessor proc) {
        domAccessRequests.add(proc);
    }

    /*
     * Check to see if any parallel actions are waiting for access to the DOM.
     * Provide access to these parallel actions by allowing them to update their
     * documents based on their response.
     */
    private synchronized boolean checkDomRequests() {
        boolean updated = false;
        while (domAccessRequests.size() > 0) {
            // Requests are applied in the order they were queued. Null entries are dropped without
            // counting as an update.
            PAProcessor proc = (PAProcessor) domAccessRequests.removeFirst();
            if (proc != null) {
                proc.updateWithResponse();
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Wait for notification that a parallel action has finished.
     */
    private synchronized boolean waitForParallelActions() {
        if (parallelActionCount > 0) {
            if (log.isDebug(getAgentId())) {
                log.debug(getAgentId(),
                        "XEngine.WaitingForParallelAction",
                        new String[][] { { "Actions in process",
                                parallelActionCount + "" } },
                        getRequestId());
            }
            try {
                // This is a single wait with no loop. The caller re-runs the rules and comes back
                // here while actions remain. An interrupt is logged and treated like a wakeup.
                wait();
            } catch (InterruptedException ie) {
                log.internal(getAgentId(),
                        "XEngine.RulebaseWaitInterrupted", ie,
                        getRequestId());
            }
            return checkDomRequests() || (parallelActionCount > 0);
        }
        return false;
    }
}
