/*
 * Turns a DOM rules document into the contents of a RuleBase. parse first reads the root element's
 * attributes (context, return, cache, forward_chain, disable) and its hy:workspace names. It then
 * builds each hy:rule from its id, its priority, its hy:head/hy:result effectors and the boolean
 * clause tree under hy:body. The parser's own lookups use a fixed "hy" namespace factory. A second
 * factory, taken from the root element, compiles the XPath expressions written by users and is
 * handed to the rule base. The fields ruleBase, ruleID, effectorID, clauseID, disabledFlag and
 * ruleBaseXPathFactory are overwritten during each parse and read by the helpers, so the helpers
 * rely on parse having set them first.
 */
package com.ixteza.xengine.parser;

import com.ixteza.xengine.clauses.Clause;
import com.ixteza.xengine.clauses.Read;
import com.ixteza.xengine.core.BooleanOperator;
import com.ixteza.xengine.core.IncorrectParameterException;
import com.ixteza.xengine.core.Param;
import com.ixteza.xengine.core.Rule;
import com.ixteza.xengine.core.RuleBase;
import com.ixteza.xengine.effectors.AddAttribute;
import com.ixteza.xengine.effectors.Cache;
import com.ixteza.xengine.effectors.ClearCache;
import com.ixteza.xengine.effectors.Compare;
import com.ixteza.xengine.effectors.Copy;
import com.ixteza.xengine.effectors.Delete;
import com.ixteza.xengine.effectors.DeleteFile;
import com.ixteza.xengine.effectors.DirectoryCopy;
import com.ixteza.xengine.effectors.Effector;
import com.ixteza.xengine.effectors.FileInformation;
import com.ixteza.xengine.effectors.Log;
import com.ixteza.xengine.effectors.Move;
import com.ixteza.xengine.effectors.Parse;
import com.ixteza.xengine.effectors.Rename;
import com.ixteza.xengine.effectors.Retrieve;
import com.ixteza.xengine.effectors.Return;
import com.ixteza.xengine.effectors.SQLStatement;
import com.ixteza.xengine.effectors.Save;
import com.ixteza.xengine.effectors.Service;
import com.ixteza.xengine.effectors.Transform;
import com.ixteza.xengine.effectors.Validate;
import com.ixteza.xengine.effectors.Write;
import com.ixteza.xengine.effectors.XMLStringConverter;
import com.ixteza.xpath.XPath;
import com.ixteza.xpath.XPathException;
import com.ixteza.xpath.XPathFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RulesParser {

    /**
     * Target of the current parse; set at the start of parse and passed to every clause and
     * effector built afterwards.
     */
    RuleBase ruleBase;

    /**
     * Id of the rule being built; set by setRuleID before anything else in buildRule so that later
     * error messages can name the rule.
     */
    private String ruleID;

    /**
     * Id of the effector being built; assigned in buildEffector before getEffector runs so that
     * operator errors report it.
     */
    private String effectorID;

    /**
     * Id of the clause being built; assigned in buildClause before getClause and
     * getClauseMultiple, whose messages read it.
     */
    private String clauseID;

    /**
     * Factory with only the fixed "hy" prefix, used for the parser's own structural lookups.
     */
    private XPathFactory xpathFactory;

    /**
     * Factory configured from the rules document's root element; user-supplied context, return,
     * target and parameter expressions are compiled with it.
     */
    private XPathFactory ruleBaseXPathFactory;

    /**
     * True when the root element has disable="true"; only then are per-rule and per-effector
     * disable attributes honoured.
     */
    private boolean disabledFlag;

    private XPath cacheAttrXPath;

    private XPath contextAttrXPath;

    private XPath returnAttrXPath;

    private XPath forwardChainAttrXPath;

    private XPath rulesXPath;

    private XPath idXPath;

    private XPath priorityXPath;

    private XPath effectorsXPath;

    private XPath bodyXPath;

    private XPath operatorXPath;

    private XPath nameXPath;

    private XPath typeXPath;

    private XPath paramValueXPath;

    private XPath thisElementXPath;

    private XPath paramXPath;

    private XPath firstChildXPath;

    private XPath childNodesXPath;

    private XPath targetXPath;

    private XPath multipleXPath;

    private XPath actionXPath;

    private XPath updateXPath;

    private XPath disabledFlagXPath;

    private XPath disabledXPath;

    private XPath workspaceXPath;

    private XPath workspaceNameXPath;

    private XPath parallelXPath;

    public RulesParser() throws RulesParserException {

        // The XPaths below are compiled once here and reused for every document this instance
        // parses.
        xpathFactory = XPathFactory.newInstance();

        // Every element path below uses the "hy" prefix, so rule documents must put their elements
        // in this namespace for them to be found.
        Map namespace = new HashMap();
        namespace.put("hy", "http://www.ixteza.com/xengine");

        xpathFactory.setNamespacePrefix(namespace);

        try {

            cacheAttrXPath = xpathFactory.newXPath("@cache");

            contextAttrXPath = xpathFactory.newXPath("@context");

            returnAttrXPath = xpathFactory.newXPath("@return");

            forwardChainAttrXPath = xpathFactory.newXPath("@forward_chain");

            rulesXPath = xpathFactory.newXPath("hy:rule");

            idXPath = xpathFactory.newXPath("@id");

            priorityXPath = xpathFactory.newXPath("@priority");

            effectorsXPath = xpathFactory.newXPath("hy:head/hy:result");

            bodyXPath = xpathFactory.newXPath("hy:body");

            operatorXPath = xpathFactory.newXPath("hy:operator");

            nameXPath = xpathFactory.newXPath("@name");

            typeXPath = xpathFactory.newXPath("@type");

            paramValueXPath = xpathFactory.newXPath("*[1]");

            thisElementXPath = xpathFactory.newXPath(".");

            paramXPath = xpathFactory.newXPath("hy:target/hy:params/hy:param");

            firstChildXPath = xpathFactory.newXPath("*[1]");

            childNodesXPath = xpathFactory.newXPath("*");

            targetXPath = xpathFactory.newXPath("hy:target");

            multipleXPath = xpathFactory.newXPath("@multiple");

            actionXPath = xpathFactory.newXPath("@action");

            updateXPath = xpathFactory.newXPath("hy:target/@update");

            // Both this and disabledFlagXPath select "@disable"; this one is applied to rules and
            // effectors, the other to the root element.
            disabledXPath = xpathFactory.newXPath("@disable");

            disabledFlagXPath = xpathFactory.newXPath("@disable");

            workspaceXPath = xpathFactory.newXPath("hy:workspace");

            workspaceNameXPath = xpathFactory.newXPath("@name");

            parallelXPath = xpathFactory.newXPath("hy:target/@parallel");

        } catch (XPathException e) {

            // Any expression that fails to compile aborts construction, so a live instance always
            // holds all of these XPaths.
            throw new RulesParserException("Unable to initialise rules parser, please check XPath setup!",e);

        }

    }

    public void parse(RuleBase ruleBase,Document rulesDoc)
            throws RulesParserException {

        // Stored before the helpers run, because setRuleBaseXPaths and later steps write into this
        // rule base.
        this.ruleBase = ruleBase;

        Node ruleBaseElement = rulesDoc.getDocumentElement();

        // Must come first: setRuleBaseContext, setRuleBaseReturn and all parameter compilation use
        // the factory created here.
        setRuleBaseXPaths(ruleBaseElement);

        setRuleBaseContext(ruleBaseElement);

        setRuleBaseReturn(ruleBaseElement);

        setRuleBaseCache(ruleBaseElement);

        setForwardChaining(ruleBaseElement);

        // Must run before the rule loop, because buildRule and the filter below both consult
        // disabledFlag.
        setDisabledFlag(ruleBaseElement);

        setWorkspaces(ruleBaseElement);

        // Only direct hy:rule children of the root are taken, and they are handled in document
        // order.
        NodeList rules = getRuleNodes(ruleBaseElement);

        int n = rules.getLength();

        for (int i = 0;i < n;i++) {

        	Node rule = rules.item(i);

            // The rule is fully built before the filter is checked, so a rule that is later
            // dropped still has to parse without errors.
            Rule currentRule = buildRule(rule);

            // A rule is added only if its priority is positive and it is not switched off. With
            // root disable="true" and rule disable="true" it is skipped. With no root disable, a
            // rule disable="true" is ignored and the rule is added. A priority of 0 or below
            // always drops it.
            if ((currentRule.getPriority() > 0) && ((disabledFlag == false) || (checkComponentDisabled(rule) == false))) {

                this.ruleBase.addRule(currentRule);

            }

        }

    }

    private boolean checkComponentDisabled(Node rule) throws RulesParserException {

        try {

            // Only the exact string "true" marks a component disabled; "TRUE", "yes" or an empty
            // value all return false.
            String flag = disabledXPath.selectString(rule);

            if ("true".equals(flag)) {

                return true;

            }

        } catch (XPathException e) {

            throw new RulesParserException("Unable to find child node during rule body parsing" +
                " , Rule ID= " + ruleID,e);

        }

        return false;

    }

    private void setDisabledFlag(Node ruleBaseElement) throws RulesParserException {

        try {

            // Any value other than exactly "true" leaves disabled handling off, and the flag is
            // reset on every parse.
            String flag = disabledFlagXPath.selectString(ruleBaseElement);

            if ("true".equals(flag)) {

                disabledFlag = true;

            } else {

                disabledFlag = false;

            }

        } catch (XPathException e) {

            throw new RulesParserException("Couldn't find RuleBase Disabled flag",e);

        }

    }

    private Rule buildRule(Node ruleNode)
            throws RulesParserException {

        Rule rule = new Rule();

        // The ID is set first so that every later error for this rule, including priority errors,
        // carries it.
        setRuleID(rule,ruleNode);

        setRulePriority(rule,ruleNode);

        NodeList effectorNodes = getEffectorNodes(ruleNode);

        List effectors = new LinkedList();

        int n = effectorNodes.getLength();

        for (int i = 0;i < n;i++) {

            // Effectors are filtered by the same rule as rules themselves, but a disabled effector
            // here is skipped before it is built, so it is never parsed at all.
            if ((disabledFlag == false) || (checkComponentDisabled(effectorNodes.item(i)) == false)) {

                Effector currentEffector = buildEffector(effectorNodes.item(i));

                effectors.add(currentEffector);

            }

        }

        rule.setEffectors(effectors);

        // The body is optional; without it, or with an empty body, the rule gets an empty clause
        // stack.
        Node bodyNode = getBodyNode(ruleNode);

        Stack clauses = new Stack();

        if (bodyNode != null) {

            // Only the first element child of hy:body becomes the root of the clause tree; any
            // later siblings are ignored.
            Node firstChild = getFirstChildNode(bodyNode);

            if (firstChild != null) {

                buildClauseStack(clauses,firstChild);

            }

        }

        rule.setClauses(clauses);

        return rule;

    }

    // Boolean nodes push their operand count, then the operator, then their operands.
    protected void buildClauseStack(Stack clauseStack,Node node)
            throws RulesParserException {

        if (node != null) {

            // Elements are matched by local name only, so the namespace prefix is not checked
            // here. Example: and(A, or(B, C)) pushes 2, AND, A, 2, OR, B, C, bottom to top.
            String name = node.getLocalName();

            if (name.equals("and")) {

                NodeList nodeList = getChildNodeList(node);

                // The count covers element children only, because getChildNodeList uses "*". An
                // empty <and/> therefore pushes 0 and then AND.
                clauseStack.push(new Integer(nodeList.getLength()));

                clauseStack.push(BooleanOperator.AND);

                int length = nodeList.getLength();

                for (int i = 0;i < length;i++) {

                    // The recursion is depth-first, so each operator's operands sit directly above
                    // it in document order, with nested groups in place.
                    buildClauseStack(clauseStack,nodeList.item(i));

                }

            } else if (name.equals("or")) {

                NodeList nodeList = getChildNodeList(node);

                clauseStack.push(new Integer(nodeList.getLength()));

                clauseStack.push(BooleanOperator.OR);

                int length = nodeList.getLength();

                for (int i = 0;i < length;i++) {

                    buildClauseStack(clauseStack,nodeList.item(i));

                }

            } else if (name.equals("xor")) {

                NodeList nodeList = getChildNodeList(node);

                clauseStack.push(new Integer(nodeList.getLength()));

                clauseStack.push(BooleanOperator.XOR);

                int length = nodeList.getLength();

                for (int i = 0;i < length;i++) {

                    buildClauseStack(clauseStack,nodeList.item(i));

                }

            } else if (name.equals("clause")) {

                // A clause is a leaf; it pushes no count of its own.
                Clause clause = buildClause(node);

                clauseStack.push(clause);

            } else {

                // Any element other than and, or, xor or clause aborts the whole parse.
                throw new RulesParserException("Unidentified element found during rule body parsing" +
                    ", Rule ID= " + ruleID);

            }

        } else {

        	throw new RulesParserException("Unable to find child node during rule body parsing" +
                    " , Rule ID= " + ruleID);

        }

    }

    private Clause buildClause(Node clauseNode)
            throws RulesParserException {

        // Written to the field, not a local, so that getClause and getClauseMultiple can report
        // the clause ID.
        clauseID = getClauseID(clauseNode);

        Clause clause = getClause(clauseNode);

        // Every clause is linked to the rule base being filled before its parameters are set.
        clause.setRuleBase(ruleBase);

        clause.setID(clauseID);

        clause.setMultiple(getClauseMultiple(clauseNode));

        // Clause parameters come from hy:target/hy:params/hy:param under the clause element, the
        // same path used for effectors.
        NodeList paramNodes = getParamNodes(clauseNode,clauseID);

        List params = new LinkedList();

        int n = paramNodes.getLength();

        for (int i = 0;i < n;i++) {

            params.add(getParam(paramNodes.item(i),clauseID));

        }

        try {

            // Parameters are passed as an array in document order; a clause that rejects them
            // stops the parse with both IDs in the message.
            clause.setParams(params.toArray());

        } catch (IncorrectParameterException e) {

        	throw new RulesParserException("Problem setting Parameters for " +
                    "Rule ID= " + ruleID + " Clause ID= " + clauseID,e);

        }

        return clause;

    }

    private boolean getClauseMultiple(Node clauseNode)
            throws RulesParserException {

        try {

            // The attribute is effectively required: only "true" and "false" are accepted, and any
            // other value throws.
            String multiple = multipleXPath.selectString(clauseNode);

            if ("true".equals(multiple)) {

                return true;

            } else if ("false".equals(multiple)) {

                return false;

            } else {

                // This exception is thrown inside the try but is not an XPathException, so it
                // passes the catch below unchanged.
                throw new RulesParserException("Problem with multiple attribute" +
                ", Rule ID= " + ruleID + " Clause ID= " + clauseID);

            }

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to find multiple attribute" +
                    ", Rule ID= " + ruleID + " Clause ID= " + clauseID,e);

        }

    }

    private Clause getClause(Node clauseNode)
            throws RulesParserException {

        try {

            // The operator is the string value of the hy:operator child element, not an attribute.
            String clauseName = operatorXPath.selectString(clauseNode);

            if (clauseName == null) {

            	throw new RulesParserException("Unable to locate clause operator" +
                    ", Rule ID= " + ruleID + " Clause ID= " + clauseID);

            }

            // "Read" is the only clause operator recognised; every other name throws below.
            if (clauseName.equals("Read") == true) {

                return new Read();

            }

            throw new RulesParserException("Unable to identify clause operator" +
                ", Rule ID= " + ruleID + " Clause ID= " + clauseID);

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to identify clause operator" +
                    ", Rule ID= " + ruleID + " Clause ID= " + clauseID,e);

        }

    }

    private String getClauseID(Node clauseNode)
            throws RulesParserException {

        try {

            // This local shadows the clauseID field; the caller, buildClause, stores the result in
            // the field.
            String clauseID = idXPath.selectString(clauseNode);

            if (clauseID == null) {

            	throw new RulesParserException("Unable to identify clause ID" +
                        ", Rule ID= " + ruleID);

            }

            return clauseID;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to identify clause ID" +
                    ", Rule ID= " + ruleID);

        }

    }

    private Node getFirstChildNode(Node parentNode)
            throws RulesParserException {

        try {

            // "*[1]" selects the first element child, skipping text and comment nodes, and yields
            // null when there is none.
            return firstChildXPath.selectSingleNode(parentNode);

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to find child during " +
                    "clause parsing, Rule ID= " + ruleID,e);

        }

    }

    private NodeList getChildNodeList(Node parentNode)
            throws RulesParserException {

        try {

            // Only element children are returned, so whitespace between elements does not count as
            // an operand.
            return childNodesXPath.selectNodeList(parentNode);

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to count child nodes during " +
                    "clause parsing, Rule ID= " + ruleID,e);

        }

    }

    private Node getBodyNode(Node ruleNode)
            throws RulesParserException {

        try {

            return bodyXPath.selectSingleNode(ruleNode);

        } catch (XPathException e) {

        	throw new RulesParserException("Problem locating rule body" +
                    ", Rule ID= " + ruleID,e);

        }

    }

    protected void setRuleBaseXPaths(Node element) {

        // A fresh factory is created for each parse, taking its prefixes from the root element
        // passed in rather than from the fixed "hy" map.
        XPathFactory xpf = XPathFactory.newInstance();

        xpf.setNamespacePrefix(element);

        // The same factory is kept locally so that the parser compiles user expressions exactly as
        // the rule base will.
        ruleBase.setXPathFactory(xpf);

        ruleBaseXPathFactory = xpf;

    }

    private void setRuleBaseContext(Node ruleBaseNode)
            throws RulesParserException {

        try {

            // The context attribute holds an XPath expression, which is compiled with the
            // document-derived factory and stored on the rule base.
            String contextString = contextAttrXPath.selectString(ruleBaseNode);

            if (contextString ==  null) {

            	throw new RulesParserException("Couldn't find context node xpath.");

            }

            // A syntax error in the expression surfaces as XPathException and is reported as a
            // missing context.
            XPath contextXPath = ruleBaseXPathFactory.newXPath(contextString);

            ruleBase.setContextXPath(contextXPath);

        } catch (XPathException e) {

        	throw new RulesParserException("Couldn't find context node xpath.",e);

        }

    }

    private void setRuleBaseReturn(Node ruleBaseNode)
            throws RulesParserException {

        try {

            // Handled like context: the attribute text is compiled into the rule base's return
            // XPath.
            String returnString = returnAttrXPath.selectString(ruleBaseNode);

            if (returnString ==  null) {

            	throw new RulesParserException("Couldn't find return node xpath.");

            }

            XPath returnXPath = ruleBaseXPathFactory.newXPath(returnString);

            ruleBase.setReturnXPath(returnXPath);

        } catch (XPathException e) {

        	throw new RulesParserException("Couldn't find return node xpath.",e);

        }

    }

    private void setForwardChaining(Node ruleBaseNode)
            throws RulesParserException {

        try {

            String forwardChainString = forwardChainAttrXPath.selectString(ruleBaseNode);

            // A missing or empty attribute turns forward chaining on; otherwise only "true"
            // enables it, so "yes" or "TRUE" turn it off.
            if ((forwardChainString ==  null) || (forwardChainString.equals(""))) {

                ruleBase.setForwardChaining(true);

            } else {

                if (forwardChainString.equals("true") == true) {

                    ruleBase.setForwardChaining(true);

                } else {

                    ruleBase.setForwardChaining(false);

                }

            }

        } catch (XPathException e) {

            throw new RulesParserException("Couldn't find forward chaining attribute",e);

        }

    }

    private void setRuleBaseCache(Node ruleBaseNode)
            throws RulesParserException {

        try {

            String cacheString = cacheAttrXPath.selectString(ruleBaseNode);

            // Only null counts as absent here. Unlike forward_chain, an empty string does not
            // default to true, so cache="" gives false.
            if (cacheString !=  null) {

                if (cacheString.equals("true") == true) {

                    ruleBase.setCache(true);

                } else {

                    ruleBase.setCache(false);

                }

            } else {

                ruleBase.setCache(true);

            }

        } catch (XPathException e) {

            throw new RulesParserException("Couldn't find cache attribute",e);

        }

    }

    private NodeList getRuleNodes(Node ruleBaseNode)
            throws RulesParserException {

        try {

            // Matches direct hy:rule children only; rules nested deeper are not found.
            return rulesXPath.selectNodeList(ruleBaseNode);

        } catch (XPathException e) {

            throw new RulesParserException("Problem finding rules nodes.",e);

        }

    }

    private NodeList getEffectorNodes(Node ruleNode)
            throws RulesParserException {

        try {

            // Effectors are the hy:result elements under each rule's hy:head, in document order.
            return effectorsXPath.selectNodeList(ruleNode);

        } catch (XPathException e) {

        	throw new RulesParserException("Problem finding effector nodes" +
                    ", Rule ID= " + ruleID,e);

        }

    }

    private void setRuleID(Rule rule, Node ruleNode)
            throws RulesParserException {

        try {

        	// Stored in the field so that every later error message for this rule can name it.
        	ruleID = idXPath.selectString(ruleNode);

            if (ruleID == null) {

            	throw new RulesParserException("Unable to locate rule ID.");

            }

            rule.setID(ruleID);

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to locate rule ID.",e);

        }

    }

    private void setRulePriority(Rule rule,Node ruleNode)
            throws RulesParserException {

        try {

            String priority = priorityXPath.selectString(ruleNode);

            if (priority == null) {

            	throw new RulesParserException("Unable to locate rule priority" +
                        ", Rule ID= " + ruleID);

            }

            // The priority must be a plain decimal integer, for example "10" gives 10, while
            // "high" or "1.5" throws NumberFormatException and is rewrapped below.
            rule.setPriority(Integer.parseInt(priority));

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to locate rule priority" +
                    ", Rule ID= " + ruleID,e);

        } catch (NumberFormatException e) {

        	// A malformed number is reported with the same "unable to locate" message as a missing
        	// one.
        	throw new RulesParserException("Unable to locate rule priority" +
                    ", Rule ID= " + ruleID,e);

        }

    }

    private Effector buildEffector(Node effectorNode)
            throws RulesParserException {

        // Assigned to the field before getEffector runs so that an unknown operator is reported
        // with this ID.
        effectorID = getEffectorID(effectorNode);

        Effector effector = getEffector(effectorNode);

        effector.setRuleBase(ruleBase);

        effector.setID(effectorID);

        // The update mode and parallel flag are read from attributes of the effector's hy:target
        // child.
        effector.setUpdate(getEffectorUpdate(effectorNode));

        effector.setParallel(getEffectorParallel(effectorNode));

        NodeList paramNodes = getParamNodes(effectorNode,effectorID);

        List params = new LinkedList();

        // Service and SQLStatement effectors get their target as the first parameter. Their array
        // is [target, param1, param2, ...], while other effectors receive only the hy:param
        // entries.
        if ((effector instanceof Service) || (effector instanceof SQLStatement)) {

            Param targetParam = getTargetParam(effectorNode,effectorID);

            params.add(targetParam);

        }

        int n = paramNodes.getLength();

        for (int i = 0;i < n;i++) {

            params.add(getParam(paramNodes.item(i),effectorID));

        }

        try {

            // The array order fixes the positions the effector receives; a rejected set stops the
            // parse naming the rule and the effector.
            effector.setParams(params.toArray());

        } catch (IncorrectParameterException e) {

        	throw new RulesParserException("Problem setting Parameters for " +
                    "Rule ID= " + ruleID + " Effector ID= " + effectorID,e);

        }

        return effector;

    }

    private int getEffectorUpdate(Node effectorNode)
            throws RulesParserException {

        try {

            // Any value other than "replace", including an absent attribute, gives APPEND.
            String update = updateXPath.selectString(effectorNode);

            if ("replace".equals(update) == true) {

                return Effector.REPLACE;

            }

            return Effector.APPEND;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to identify effector update type" +
                    ", Rule ID= " + ruleID + ", Result ID= " + effectorID,e);

        }

    }

    private boolean getEffectorParallel(Node effectorNode)
            throws RulesParserException {

        try {

            // Only the exact string "true" enables parallel; a missing or other value gives false.
            String flag = parallelXPath.selectString(effectorNode);

            if ("true".equals(flag) == true) {

                return true;

            }

            return false;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to identify effector parallel flag" +
                    ", Rule ID= " + ruleID + ", Result ID= " + effectorID,e);

        }

    }

    private Param getTargetParam(Node effectorNode,String parentID)
            throws RulesParserException {

    	Param parameter = new Param();

        Node paramNode = getTargetNode(effectorNode,parentID);

        // The target's action attribute becomes the parameter name, not its name attribute.
        String paramAction = getTargetAction(paramNode,parentID);

        parameter.setName(paramAction);

        String paramType = getTargetType(paramNode,parentID);

        parameter.setType(paramType);

        try {

            Object value;

            // When the type is the XPath class, the name attribute is compiled with the document
            // factory. For example action="run", name="/a/b" and that type give a Param named
            // "run" holding a compiled /a/b. Any other type keeps the name as plain text.
            if (paramType.equals("com.ixteza.xpath.XPath") == true) {

                String xpath = nameXPath.selectString(paramNode);

                value = ruleBaseXPathFactory.newXPath(xpath);

            } else {

                value = nameXPath.selectString(paramNode);

            }

            parameter.setValue(value);

            return parameter;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to get target for" +
                    " Rule ID= " + ruleID + ", Result ID= " + parentID,e);

        }

    }

    private String getTargetAction(Node targetNode,String parentID)
            throws RulesParserException {

        try {

            String action = actionXPath.selectString(targetNode);

            if (action == null) {

            	throw new RulesParserException("Unable to find target action" +
                        ", Rule ID= " + ruleID + " Result= " + parentID);

            }

            return action;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to find target action" +
                    ", Rule ID= " + ruleID + " Result= " + parentID,e);

        }

    }

    private Node getTargetNode(Node effectorNode,String parentID)
            throws RulesParserException {

        try {

            // A Service or SQL effector without a hy:target child cannot be built and aborts the
            // parse.
            Node targetNode = targetXPath.selectSingleNode(effectorNode);

            if (targetNode == null) {

            	throw new RulesParserException("Unable to get target node for" +
                        " Rule ID= " + ruleID +
                        ", Result ID= " + parentID);

            }

            return targetNode;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to get target node for" +
                    " Rule ID= " + ruleID +
                    ", Result ID= " + parentID,e);

        }

    }

    private String getTargetType(Node targetNode,String parentID)
            throws RulesParserException {

        try {

            String type = typeXPath.selectString(targetNode);

            if (type == null) {

                // The target type is optional and defaults to String, unlike hy:param types, which
                // getParamType requires.
                return "java.lang.String";

            }

            return type;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to find target type" +
                    ", Rule ID= " + ruleID + "Result/Clause ID= " + parentID,e);

        }

    }

    private NodeList getParamNodes(Node effectorNode,String parentID)
            throws RulesParserException {

        try {

            // The path is relative to the node passed in, so the same lookup serves both clauses
            // and effectors.
            return paramXPath.selectNodeList(effectorNode);

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to find parameters" +
                    ", Rule ID= " + ruleID + "Result/Clause ID= " + parentID,e);

        }

    }

    private String getEffectorID(Node effectorNode)
            throws RulesParserException {

        try {

            // This local shadows the effectorID field; buildEffector stores the result there.
            String effectorID = idXPath.selectString(effectorNode);

            if (effectorID == null) {

            	throw new RulesParserException("Unable to identify result ID" +
                        ", Rule ID= " + ruleID);

            }

            return effectorID;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to identify result ID" +
                    ", Rule ID= " + ruleID,e);

        }

    }

    private Effector getEffector(Node effectorNode)
            throws RulesParserException {

        try {

        	// Matching is exact and case-sensitive on the hy:operator text.
        	String effectorName = operatorXPath.selectString(effectorNode);

            if (effectorName == null) {

            	throw new RulesParserException("Unable to locate result operator" +
                        ", Rule ID= " + ruleID + " Result ID= " + effectorID);

            }

            if (effectorName.equals("Transform") == true) {

                return new Transform();

            } else if (effectorName.equals("Service") == true) {

                return new Service();

            } else if (effectorName.equals("Parse") == true) {

                return new Parse();

            } else if (effectorName.equals("Delete") == true) {

                return new Delete();

            } else if (effectorName.equals("Save") == true) {

                return new Save();

            } else if (effectorName.equals("Copy") == true) {

                return new Copy();

            } else if (effectorName.equals("Move") == true) {

                return new Move();

            } else if (effectorName.equals("Write") == true) {

                return new Write();

            } else if (effectorName.equals("Return") == true) {

                return new Return();

            } else if (effectorName.equals("DirectoryCopy") == true) {

                return new DirectoryCopy();

            } else if (effectorName.equals("Validate") == true) {

                return new Validate();

            } else if (effectorName.equals("AddAttribute") == true) {

                return new AddAttribute();

            } else if (effectorName.equals("FileInformation") == true) {

                return new FileInformation();

            } else if (effectorName.equals("DeleteFile") == true) {

                return new DeleteFile();

            } else if (effectorName.equals("Retrieve") == true) {

                return new Retrieve();

            } else if (effectorName.equals("Compare") == true) {

                return new Compare();

            } else if (effectorName.equals("Cache") == true) {

                return new Cache();

            } else if (effectorName.equals("Log") == true) {

                return new Log();

            } else if (effectorName.equals("ClearCache") == true) {

                return new ClearCache();

            } else if (effectorName.equals("XMLStringConverter") == true) {

                return new XMLStringConverter();

            } else if (effectorName.equals("SQL") == true) {

                return new SQLStatement();

            } else if (effectorName.equals("Rename") == true) {

                return new Rename();

            }

            // Unknown operator names abort the parse rather than being skipped.
            throw new RulesParserException("Unable to identify result operator" +
                ", Rule ID= " + ruleID + " Result ID= " + effectorID);

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to identify result operator" +
                    ", Rule ID= " + ruleID + "Result ID= " + effectorID,e);

        }

    }

    private Param getParam(Node paramNode, String parentID)
            throws RulesParserException {

    	Param parameter = new Param();

        // Both name and type are required on every hy:param; either one missing throws.
        parameter.setName(getParamName(paramNode,parentID));

        String paramType = getParamType(paramNode,parentID);

        parameter.setType(paramType);

        try {

            Object value;

            // A Node-typed parameter takes the first element child of hy:param. A deep copy with
            // no parent is stored, and the value is null when there is no child element.
            if (paramType.equals("org.w3c.dom.Node") == true) {

             	Node val = paramValueXPath.selectSingleNode(paramNode);

                if (val != null) {

                    value = val.cloneNode(true);

                } else {

                    value = null;

                }

            } else if (paramType.equals("com.ixteza.xpath.XPath") == true) {

            	// "." yields the string value of the hy:param element, meaning its concatenated
            	// text, which is then compiled as an XPath with the document factory.
            	String xpath = thisElementXPath.selectString(paramNode);

            	value = ruleBaseXPathFactory.newXPath(xpath);

            } else {

            	// Any other declared type gets the element's text as a String; converting it to
            	// that type is left to whatever receives the Param.
            	value = thisElementXPath.selectString(paramNode);

            }

            parameter.setValue(value);

            return parameter;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to handle parameter for" +
                    " Rule ID= " + ruleID + ", Clause/Result ID= " + parentID,e);

        }

    }

    private String getParamName(Node paramNode,String parentID)
            throws RulesParserException {

        try {

            // The parameter name comes from the name attribute of hy:param.
            String name = nameXPath.selectString(paramNode);

            if (name == null) {

            	throw new RulesParserException("Unable to find parameter name" +
                        ", Rule ID= " + ruleID + "Result/Clause ID= " + parentID);

            }

            return name;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to find parameter name" +
                    ", Rule ID= " + ruleID + "Result/Clause ID= " + parentID,e);

        }

    }

    private String getParamType(Node paramNode,String parentID)
            throws RulesParserException {

        try {

            // There is no default here: a hy:param without a type attribute fails the parse.
            String type = typeXPath.selectString(paramNode);

            if (type == null) {

            	throw new RulesParserException("Unable to find parameter type" +
                        ", Rule ID= " + ruleID + "Result/Clause ID= " + parentID);

            }

            return type;

        } catch (XPathException e) {

        	throw new RulesParserException("Unable to find parameter type" +
                    ", Rule ID= " + ruleID + "Result/Clause ID= " + parentID,e);

        }

    }

    private void setWorkspaces(Node rulebaseElement)
            throws RulesParserException {

        try {

            // Workspaces are the hy:workspace children of the root, registered in document order
            // before any rule is built.
            NodeList workspaces = workspaceXPath.selectNodeList(rulebaseElement);

            int n = workspaces.getLength();

            for (int i = 0;i < n;i++) {

                setWorkspace(workspaces.item(i));

            }

        } catch (XPathException e) {

            throw new RulesParserException("Problem finding workspaces",e);

        }

    }

    private void setWorkspace(Node workspaceNode)
            throws RulesParserException {

        try {

            // The name attribute is the only data taken from a workspace element.
            String workspaceName = workspaceNameXPath.selectString(workspaceNode);

            if (workspaceName == null) {

                throw new RulesParserException("Problem finding workspace name");

            }

            ruleBase.addWorkspace(workspaceName);

        } catch (XPathException e) {

            throw new RulesParserException("Problem finding workspace name",e);

        }

    }

}
