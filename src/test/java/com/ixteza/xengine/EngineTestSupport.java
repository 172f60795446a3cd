/*
 * Shared builders and runners for the engine tests. Logicsheets are assembled as strings from
 * nested rule, clause, result and param helpers under a rules root that declares the hy prefix.
 * engine() parses that string and initialises an XEngine with an XAgentCallback whose home is the
 * test's temporary folder, so relative file paths used by effectors, and the files written by
 * file(), resolve there. run() numbers requests from a per-instance counter and reads back
 * whatever return document execute filled in.
 */
package com.ixteza.xengine;

import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;
import com.ixteza.xagent.XPlatformCallback;
import com.ixteza.xlog.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds logicsheets, runs them through XEngine.init and execute, and reads the results.
 */
public abstract class EngineTestSupport {

    /**
     * JUnit gives each test a fresh folder and removes it afterwards. This folder is both the
     * agent home and the root for file().
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** A clause that always holds and reads nothing of the factbase. */
    protected static final String ALWAYS = clause("c", "true()");

    /**
     * At fatal level little reaches standard error. A test that wants log output replaces this
     * field before calling engine().
     */
    protected XPlatformCallback platform = new XPlatformCallback(new XLog("fatal"));

    /**
     * The source of the request ids "1", "2", ... handed out by run. JUnit creates a new instance
     * for each test, so the count restarts at zero in every test.
     */
    private int requests;

    /** An engine on a logicsheet with the given root attributes and content. */
    protected XEngine engine(String rootAttributes, String content) {
        return engine("agent", rootAttributes, content);
    }

    protected XEngine engine(String name, String rootAttributes, String content) {
        XEngine engine = new XEngine();
        engine.init(new XDocument(logicsheet(rootAttributes, content)),
            new XAgentCallback(name, home.getRoot().getPath(), platform));
        return engine;
    }

    protected static String logicsheet(String rootAttributes, String content) {
        // context and return default to '/' unless the caller sets them. The check is a plain
        // substring test: logicsheet("return='/order/status'", "") keeps that return and adds
        // context='/'.
        return "<rules xmlns:hy='http://www.ixteza.com/xengine' " + rootAttributes
            + (rootAttributes.contains("context=") ? "" : " context='/'")
            + (rootAttributes.contains("return=") ? "" : " return='/'") + ">" + content + "</rules>";
    }

    /** Runs one request of the session "s1". */
    protected Document run(XEngine engine, String input) {
        return run(engine, input, "s1");
    }

    protected Document run(XEngine engine, String input, String session) {
        XDocument result = new XDocument();
        // execute fills the empty result XDocument. getDocument may still be null, as ExecuteTest
        // expects for malformed input.
        engine.execute(new RequestIdentification(String.valueOf(++requests), session),
            new XDocument(input), result, "run");
        return result.getDocument();
    }

    /** Runs one rule with the given results on the input, in a new engine. */
    protected Document apply(String input, String... results) {
        // All the given results go into the head of a single rule r with priority 1 and the ALWAYS
        // body, in the order they are given.
        return run(engine("", rule("r", 1, ALWAYS, String.join("", results))), input);
    }

    protected static String rule(String id, int priority, String body, String head) {
        return rule(id, "priority='" + priority + "'", body, head);
    }

    protected static String rule(String id, String attributes, String body, String head) {
        return "<hy:rule id='" + id + "' " + attributes + "><hy:body>" + body
            + "</hy:body><hy:head>" + head + "</hy:head></hy:rule>";
    }

    protected static String clause(String id, String xpath) {
        // Defaults multiple to 'false', so the rule's head runs once rather than once per selected
        // node.
        return clause(id, "false", xpath);
    }

    protected static String clause(String id, String multiple, String xpath) {
        // A clause is a Read operator with a single XPath parameter named xpath.
        return "<hy:clause id='" + id + "' multiple='" + multiple + "'><hy:operator>Read"
            + "</hy:operator><hy:target><hy:params>" + xpathParam("xpath", xpath)
            + "</hy:params></hy:target></hy:clause>";
    }

    /** A result; targetAttributes go on hy:target (action, name, update, parallel). */
    protected static String targetResult(String id, String operator, String targetAttributes,
        String... params) {
        // targetAttributes are spliced in as raw text. An empty string leaves "<hy:target >",
        // which is still well-formed.
        return "<hy:result id='" + id + "'><hy:operator>" + operator + "</hy:operator>"
            + "<hy:target " + targetAttributes + "><hy:params>" + String.join("", params)
            + "</hy:params></hy:target></hy:result>";
    }

    protected static String result(String id, String operator, String... params) {
        return targetResult(id, operator, "", params);
    }

    protected static String xpathParam(String name, String xpath) {
        // The type names the Java class the engine reads the value as; Param holds an XPath, a
        // Node or a String depending on it.
        return param(name, "com.ixteza.xpath.XPath", xpath);
    }

    protected static String param(String name, String value) {
        return param(name, "java.lang.String", value);
    }

    protected static String param(String name, String type, String value) {
        // The value is inserted without escaping. That lets Node parameters carry markup, but a
        // literal value containing < or & must be escaped by the caller.
        return "<hy:param name='" + name + "' type='" + type + "'>" + value + "</hy:param>";
    }

    /** The string value of an XPath on a node. */
    protected static String eval(Node node, String xpath) {
        try {
            // Uses the JDK's javax.xml.xpath rather than the engine's own XPath, and returns the
            // string value, so an empty node-set reads as "".
            return XPathFactory.newInstance().newXPath().evaluate(xpath, node);
        } catch (javax.xml.xpath.XPathExpressionException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** What the action prints to standard error. */
    protected static String stderrOf(Runnable action) {
        // Standard error is swapped only for the duration of the action and is restored in
        // finally, even if the action throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return captured.toString();
    }

    protected File file(String name, String content) throws IOException {
        // name may include subfolders, which mkdirs creates. The content is written as UTF-8 and
        // overwrites any existing file.
        File file = new File(home.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }
}
