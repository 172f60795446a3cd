/*
 * Drives XEngine from the outside to pin down how rules are chosen, ordered, re-fired and switched
 * off, how clause values count as true or false, and how the factbase nodes behave as DOM. Most
 * tests build a logicsheet with the EngineTestSupport builders and run it on a small input. They
 * then read the fired rules back, in order, as the child names of /d/log through marks. The
 * inherited platform field is shared state: engine() passes it to the agent callback when the
 * engine is built, so a test that wants another log level must replace it first.
 */
package com.ixteza.xengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xagent.XPlatformCallback;
import com.ixteza.xengine.dom.DocumentImpl;
import com.ixteza.xengine.dom.NodeImpl;
import com.ixteza.xengine.parser.RulesParserException;
import com.ixteza.xlog.XLog;
import com.ixteza.xpath.XPathFactory;

import java.util.Observer;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class EngineJobsTest extends EngineTestSupport {

    /** A result that appends the element <name/> to /d/log. */
    private static String mark(String name) {
        // The Parse result's output is /d/log and its node parameter is the element markup, so
        // each firing appends one element named after the mark; mark("a") is result "m-a"
        // appending <a/>. The children of /d/log therefore record the firing order.
        return result("m-" + name, "Parse", xpathParam("output", "/d/log"),
            param("node", "org.w3c.dom.Node", "<" + name + "/>"));
    }

    /**
     * Joins the names of the children of the first log element with commas, adding a comma only
     * once a name is present: <log><m/><m/></log> gives "m,m", and an empty log gives "". The
     * document must contain a log element, or item(0) returns null and the call fails.
     */
    private static String marks(Document doc) {
        StringBuilder names = new StringBuilder();
        for (org.w3c.dom.Node n = doc.getElementsByTagName("log").item(0).getFirstChild(); n != null;
            n = n.getNextSibling()) {
            names.append(names.length() == 0 ? "" : ",").append(n.getNodeName());
        }
        return names.toString();
    }

    /**
     * The changer rule reads and rewrites flag, and every mark lands in log.
     */
    private static final String INPUT = "<d><flag>one</flag><log/></d>";

    @Test
    public void aMissingOrBadLogicsheetFailsInitAndExecute() {
        // The same engine is used for both checks: after init fails, execute still refuses to run
        // and reports that the engine is not initialised.
        XEngine engine = new XEngine();
        XAgentCallback callback = new XAgentCallback("agent", ".", platform);
        try {
            engine.init(null, callback);
            fail();
        } catch (XEngineException e) {
            assertEquals("Missing Logicsheet", e.getMessage());
        }
        try {
            run(engine, INPUT);
            fail();
        } catch (XEngineException e) {
            assertEquals("XEngine not initialised", e.getMessage());
        }
        // Three logicsheets the parser must reject: a priority that is not a number, an unknown
        // operator, and a clause stripped of its multiple attribute. Each failure must reach the
        // caller as an XEngineException whose cause is a RulesParserException.
        String[] bad = {
            rule("r", "priority='high'", ALWAYS, mark("a")),
            rule("r", 1, ALWAYS, result("e", "Explode")),
            rule("r", 1, ALWAYS.replace("multiple='false'", ""), mark("a")),
        };
        for (String content : bad) {
            try {
                engine("", content);
                fail(content);
            } catch (XEngineException e) {
                assertTrue(e.getCause() instanceof RulesParserException);
            }
        }
    }

    @Test
    public void aRuleFiresAgainOnlyWhenWhatItsClausesReadHasChanged() {
        // Trace: logger (priority 10) reads flag and marks. changer (5) holds while flag is 'one'
        // and writes 'two'. The write touches what logger read, so logger fires a second time,
        // giving "m,m". changer stays quiet on the second pass because flag is no longer 'one'.
        // With forward_chain='false' there is a single pass, so only one mark appears.
        String logger = rule("logger", 10, clause("c1", "/d/flag"), mark("m"));
        String changer = rule("changer", 5, clause("c2", "/d/flag = 'one'"),
            result("w", "Write", xpathParam("location", "/d/flag"), param("value", "two")));

        assertEquals("m", marks(run(engine("", logger), INPUT)));
        assertEquals("m,m", marks(run(engine("", logger + changer), INPUT)));
        assertEquals("m", marks(run(engine("forward_chain='false'", logger + changer), INPUT)));
    }

    @Test
    public void rulesRunByPriorityAndNonPositivePrioritiesAreDropped() {
        XEngine engine = engine("", rule("low", 1, ALWAYS, mark("low"))
            + rule("high", 9, ALWAYS, mark("high")) + rule("tie", 9, ALWAYS, mark("tie"))
            + rule("zero", 0, ALWAYS, mark("zero")) + rule("negative", -1, ALWAYS, mark("negative")));

        // high and tie both have priority 9, so they keep document order ahead of low at 1. The
        // rules with priority 0 and -1 never fire.
        assertEquals("high,tie,low", marks(run(engine, INPUT)));
    }

    @Test
    public void bodiesCombineClausesWithAndOrXor() {
        String t = clause("t", "true()");
        String f = clause("f", "false()");
        XEngine engine = engine("", rule("and-or", 1, "<and>" + t + "<or>" + f + t + "</or></and>",
                mark("andOr"))
            + rule("and", 1, "<and>" + t + f + "</and>", mark("and"))
            + rule("xor-same", 1, "<xor>" + t + t + "</xor>", mark("xorSame"))
            + rule("xor-mixed", 1, "<xor>" + t + f + "</xor>", mark("xorMixed"))
            + rule("string-false", 1, clause("s", "string(/d/s)"), mark("stringFalse"))
            + rule("string-no", 1, clause("s", "string(/d/no)"), mark("stringNo"))
            + rule("number", 1, clause("n", "count(/d/none)"), mark("number"))
            + rule("empty", 1, clause("e", "/d/none"), mark("empty")));

        // Trace: t AND (f OR t) holds; t AND f fails; t XOR t fails; t XOR f holds. The expected
        // list also fixes how non-boolean values count. The string "FALSE" fails while "no" holds.
        // The number 0 from count holds. An empty node-set fails.
        assertEquals("andOr,xorMixed,stringNo,number",
            marks(run(engine, "<d><s>FALSE</s><no>no</no><log/></d>")));
    }

    @Test
    public void multipleRunsTheResultsOncePerSelectedNode() {
        // With multiple='true', the head runs once for each node that /d/item selects. The "." and
        // @id in the results are evaluated against that node, so item 1 gets seen-1 and item 2
        // gets seen-2.
        XEngine engine = engine("", rule("each", 1, clause("items", "true", "/d/item"),
            result("w", "Write", xpathParam("location", "."),
                xpathParam("value", "concat('seen-', @id)"))));

        Document out = run(engine, "<d><item id='1'/><item id='2'/></d>");

        assertEquals("seen-1", eval(out, "/d/item[1]"));
        assertEquals("seen-2", eval(out, "/d/item[2]"));
    }

    @Test
    public void disabledRulesAndResultsAreLeftOutOnlyWhenTheRootSaysSo() {
        String content = rule("off", "priority='1' disable='true'", ALWAYS, mark("off"))
            + rule("on", 1, ALWAYS,
                mark("kept") + mark("dropped").replace("<hy:result ", "<hy:result disable='true' "));

        // With disable='true' on the root, the disabled rule and the disabled result are both
        // skipped. Without it, the disable flags are ignored and all three marks appear. off and
        // on share priority 1, so off comes first in document order.
        assertEquals("kept", marks(run(engine("disable='true'", content), INPUT)));
        assertEquals("off,kept,dropped", marks(run(engine("", content), INPUT)));
    }

    @Test
    public void workspacesAreVariablesRenewedForEveryRequest() {
        // fill (priority 9) parses a note into $ws only when the input has /d/go. read (1) then
        // copies $ws/note into /d/out. The second request has no go, and its out comes back empty,
        // so the note written by the first request has not survived into the second.
        XEngine engine = engine("", "<hy:workspace name='ws'/>"
            + rule("fill", 9, clause("go", "$factbase/d/go"),
                result("p", "Parse", xpathParam("output", "$ws"),
                    param("node", "org.w3c.dom.Node", "<note>hi</note>")))
            + rule("read", 1, clause("has", "$ws/note = 'hi'"),
                result("w", "Write", xpathParam("location", "/d/out"), xpathParam("value", "$ws/note"))));

        assertEquals("hi", eval(run(engine, "<d><go/><out/></d>"), "/d/out"));
        assertEquals("", eval(run(engine, "<d><out/></d>"), "/d/out"));
    }

    @Test
    public void theFactbaseIsObservedAndTheReturnMessageIsPlainDom() {
        XEngine engine = engine("", rule("r", 1, clause("c", "/d/flag = 'one'"), mark("m")));
        // Drives the rule base directly instead of through execute. setDocument hands back a
        // factbase whose nodes are the DocumentImpl and NodeImpl wrappers, which is what makes the
        // observer checks below possible.
        engine.rulebase.setRequestId(null);
        engine.rulebase.setDocument(new XDocument(INPUT).getDocument());
        Document factbase = engine.rulebase.getDocument();
        assertTrue(factbase instanceof DocumentImpl);
        NodeImpl flag = (NodeImpl) factbase.getElementsByTagName("flag").item(0);

        // Running the rules makes flag an observed node, because the clause read it. Changing the
        // value of its existing text child does not notify the observers of flag, but appending a
        // new child does. resetRuleBase comes before execute runs on the same engine.
        engine.rulebase.forwardChain();
        assertTrue("the clause read the flag", flag.countObservers() > 0);
        final boolean[] notified = new boolean[1];
        flag.addObserver(new Observer() {
            public void update(java.util.Observable o, Object arg) {
                notified[0] = true;
            }
        });
        XPathFactory.newInstance().newXPath("text()").selectSingleNode(flag).setNodeValue("two");
        assertFalse(notified[0]);
        flag.appendChild(factbase.createTextNode("!"));
        assertTrue(notified[0]);
        engine.rulebase.resetRuleBase();

        // The document handed back to the caller is plain DOM, with no NodeImpl wrappers at the
        // document or element level.
        Document returned = run(engine, INPUT);
        assertFalse(returned instanceof NodeImpl);
        assertFalse(returned.getDocumentElement() instanceof NodeImpl);
    }

    @Test
    public void factbaseWrappersStandForTheirNodesInEveryDomCall() {
        // The parsed document is wrapped in a DocumentImpl whose second argument is a lambda that
        // returns null. r has two children, a and b, so item(2) is past the end and must be null.
        // replaceWholeText returns the same wrapper, and returns null when it is given "".
        // insertBefore with a null reference must append.
        Document doc = new DocumentImpl(new XDocument("<r xmlns:p='urn:p'><a id='1' p:n='v'>t</a>"
            + "<b/></r>").getDocument(), () -> null);
        Element r = doc.getDocumentElement();
        Element a = (Element) r.getFirstChild();
        Node b = r.getLastChild();

        a.setIdAttributeNode(a.getAttributeNode("id"), true);
        assertTrue(a.getAttributeNode("id").isId());
        assertNull(r.getChildNodes().item(2));
        NamedNodeMap attributes = a.getAttributes();
        attributes.setNamedItemNS(a.getAttributeNodeNS("urn:p", "n"));
        assertSame(a.getAttributeNodeNS("urn:p", "n"), attributes.getNamedItemNS("urn:p", "n"));
        assertEquals("1", ((Element) a.cloneNode(false)).getAttribute("id"));
        assertEquals("1", ((Element) doc.importNode(a, false)).getAttribute("id"));
        assertTrue(a.isSameNode(r.getFirstChild()));
        assertEquals(Node.DOCUMENT_POSITION_FOLLOWING, a.compareDocumentPosition(b));

        Text t = (Text) a.getFirstChild();
        assertSame(t, t.replaceWholeText("u"));
        assertSame(t, a.getFirstChild());
        assertNull(t.replaceWholeText(""));
        b.setTextContent("x");
        assertEquals("x", b.getFirstChild().getNodeValue());
        Element c = doc.createElement("c");
        r.insertBefore(c, null);
        assertSame(c, r.getLastChild());
    }

    @Test
    public void freeEngineLogsAtDebug() {
        // The platform is replaced before engine() reads it. At debug level, freeEngine's log
        // entry reaches the captured standard error.
        platform = new XPlatformCallback(new XLog("debug"));
        XEngine engine = engine("", "");

        assertTrue(stderrOf(engine::freeEngine).contains("XEngine.FreeEngine"));
    }
}
