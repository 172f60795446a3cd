package com.ixteza.xengine;

import com.ixteza.engine.Engine;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xengine.core.RuleBase;
import com.ixteza.xengine.parser.RulesParser;
import com.ixteza.xengine.parser.RulesParserException;
import com.ixteza.xlog.XLog;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A forward-chaining rule engine.
 *
 */
public final class XEngine implements Engine {

    /**
     * Stays null until init builds it; execute refuses to run while it is null.
     */
    protected RuleBase rulebase;        // The Rulebase
    private XAgentCallback callback;
    private XLog log;

    /**
     * Builds the rulebase from the given logicsheet.
     * @throws XEngineException if the logicsheet is missing or cannot be parsed
     */
    public void init(XDocument logicsheet, XAgentCallback callback) {
        // Callback and log are stored before the logicsheet is checked, because both failure paths
        // below log through them.
        this.callback = callback;
        this.log = callback.getXPlatformCallback().getXLog();

        /*
         * Create the Rulebase
         */
        if (logicsheet != null && (logicsheet.getDocument() != null)) {
            try {
                rulebase = new RuleBase();
                rulebase.setXAgentCallback(callback);

                RulesParser parser = new RulesParser();
                parser.parse(rulebase, logicsheet.getDocument());
            } catch (RulesParserException e) {
                log.error(callback.getXAgentName(), "XEngine.RulesParser.Error", e);
                // Parser failures reach callers only as XEngineException, with the parser
                // exception kept as the cause.
                throw new XEngineException(e);
            }
        } else {
            log.fatal(callback.getXAgentName(), "XEngine.RulesParser.MissingLogicsheet");
            throw new XEngineException("Missing Logicsheet");
        }

    }

    /**
     * Applies the rules to the incoming message and stores the result in the return message.
     * @throws XEngineException if the engine has not been initialised
     */
    public void execute(RequestIdentification requestId,
        XDocument incomingMessage, XDocument returnMessage, String action) {

        // Guards calls made before init, or after an init that failed the logicsheet check.
        if (rulebase == null) {
            // Before any init there is no log to write to.
            if (log != null) {
                log.error(callback.getXAgentName(), "XEngine.Execute.NotInitialised", requestId);
            }
            throw new XEngineException("XEngine not initialised");
        }

        try {
            /*
             * Apply rules to the incoming document
             */
            rulebase.setRequestId(requestId);
            rulebase.setDocument(incomingMessage.getDocument());
            Node forwardChainingResult = rulebase.forwardChain();

            // Set the result
            returnMessage.setDocument(makeDocumentElement(forwardChainingResult));

        } finally {
            // Runs whether forward chaining returns or throws, so every request ends with the
            // rulebase reset.
            rulebase.resetRuleBase();
        }
    }

    /**
     * Releases the engine.
     */
    public void freeEngine() {
        if (log.isDebug(callback.getXAgentName())) {
            log.debug(callback.getXAgentName(), "XEngine.FreeEngine");
        }
    }

    /**
     * Returns the node itself if it is a Document, otherwise wraps it
     * in a new Document.
     */
    private Document makeDocumentElement(Node node) {
        // A null chaining result leaves the return message with a null document.
        if (node == null) {
            return null;
        } else if (node.getNodeType() == Node.DOCUMENT_NODE) {
            // A Document result is handed back as it is, not wrapped.
            return (Document) node;
        } else {
            // Any other node is wrapped so the return message always gets a Document.
            XDocument doc = new XDocument(node);
            return doc.getDocument();
        }
    }
}
