/*
 * Checks the effectors that change the factbase in place: Copy, Move, Delete, Write, AddAttribute,
 * Rename, XMLStringConverter, Log and Return. Each test builds its results with the support
 * builders, runs them through apply or a small engine, and compares the outcome either as
 * serialized markup from xml or as XPath string values from eval. The Log test also swaps the
 * shared platform to see output at different log levels.
 */
package com.ixteza.xengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixteza.xagent.XPlatformCallback;
import com.ixteza.xlog.XLog;


import org.junit.Test;
import org.w3c.dom.Document;

public class FactbaseEffectorsTest extends EngineTestSupport {

    private static String xml(Document doc) throws Exception {
        // The expected strings show this serializer's output: double-quoted attributes, and no XML
        // declaration.
        return com.ixteza.utils.xml.DOMUtils.getSerializer().serialize(doc);
    }

    @Test
    public void copyAppendsIntoTheTargetOrReplacesIt() throws Exception {
        String input = "<d><src>s</src><dst><old/></dst></d>";
        String[] params = {xpathParam("from", "/d/src"), xpathParam("to", "/d/dst")};

        // By default Copy appends a copy of src inside dst, next to old. update='replace' puts the
        // copy in place of dst itself. Copying the attribute /d/i[2]/@n onto b sets n="2" there.
        assertEquals("<d><src>s</src><dst><old/><src>s</src></dst></d>",
            xml(apply(input, result("e", "Copy", params))));
        assertEquals("<d><src>s</src><src>s</src></d>",
            xml(apply(input, targetResult("e", "Copy", "update='replace'", params))));
        assertEquals("<d><i n=\"1\"/><i n=\"2\"/><b n=\"2\"><x/></b></d>", xml(apply(
            "<d><i n='1'/><i n='2'/><b><x/></b></d>",
            result("e", "Copy", xpathParam("from", "/d/i[2]/@n"), xpathParam("to", "/d/b")))));
    }

    @Test
    public void moveTakesTheNodeFromItsPlace() throws Exception {
        // Unlike Copy, x no longer appears under a after the move.
        assertEquals("<d><a/><b><x/></b></d>", xml(apply("<d><a><x/></a><b/></d>",
            result("e", "Move", xpathParam("from", "/d/a/x"), xpathParam("to", "/d/b")))));
    }

    @Test
    public void deleteRemovesAnElementOrAnAttribute() throws Exception {
        // e1 removes the element a and e2 removes the attribute k, both in one request.
        assertEquals("<d><b/></d>", xml(apply("<d k='v'><a/><b/></d>",
            result("e1", "Delete", xpathParam("node", "/d/a")),
            result("e2", "Delete", xpathParam("node", "/d/@k")))));
    }

    @Test
    public void writeSetsEveryNodeSelectedToALiteralOrAnXPathValue() throws Exception {
        // e1 writes x into both n elements. e2 evaluates /d/total * 2 = 14 and writes it into the
        // attribute k. e3 selects nothing, so nothing is written and no error stops the other
        // results.
        Document out = apply("<d><n>1</n><n>2</n><m k='old'/><total>7</total></d>",
            result("e1", "Write", xpathParam("at", "/d/n"), param("value", "x")),
            result("e2", "Write", xpathParam("at", "/d/m/@k"), xpathParam("value", "/d/total * 2")),
            result("e3", "Write", xpathParam("at", "/d/none"), param("value", "x")));

        assertEquals("<d><n>x</n><n>x</n><m k=\"14\"/><total>7</total></d>", xml(out));
    }

    @Test
    public void addAttributeSetsANamedValueOnTheElement() throws Exception {
        assertEquals("<d flag=\"on\"/>", xml(apply("<d/>", result("e", "AddAttribute",
            xpathParam("element", "/d"), param("name", "flag"), param("value", "on")))));
    }

    @Test
    public void renameTakesAConstantOrAnXPathNameAndNamespace() throws Exception {
        // e1 uses a constant name and an empty namespace. e2 takes concat('p:', 'c') = "p:c" as
        // the name and "urn:x" as the namespace, so the local name is c. The element's content, 2,
        // is kept through the rename.
        Document out = apply("<d><a>1</a><b>2</b><name>c</name><ns>urn:x</ns></d>",
            result("e1", "Rename", xpathParam("location", "/d/a"), param("new_name", "first"),
                param("new_namespace", "")),
            result("e2", "Rename", xpathParam("location", "/d/b"),
                xpathParam("new_name_xpath", "concat('p:', /d/name)"),
                xpathParam("new_namespace_xpath", "/d/ns")));

        assertEquals("first", eval(out, "local-name(/d/*[1])"));
        assertEquals("c", eval(out, "local-name(/d/*[2])"));
        assertEquals("urn:x", eval(out, "namespace-uri(/d/*[2])"));
        assertEquals("2", eval(out, "/d/*[2]"));
    }

    @Test
    public void xmlStringConverterTurnsMarkupIntoTextAndBack() throws Exception {
        // xml_to_string replaces the element with its serialized markup as a text node.
        // string_to_xml parses the text of the element back into nodes.
        String toText = result("e1", "XMLStringConverter", xpathParam("location", "/d/a"),
            param("mode", "xml_to_string"));
        String toXml = result("e2", "XMLStringConverter", xpathParam("location", "/d/s"),
            param("mode", "string_to_xml"));
        Document text = apply("<d><a k='v'>x &lt; y</a><s/></d>", toText);
        assertEquals("<a k=\"v\">x &lt; y</a>", eval(text, "/d/node()[1]"));

        // The text holds <b>x &lt; y</b>, so parsing gives b with the text "x < y", which
        // serializes with &lt; again.
        Document back = apply("<d><s>&lt;b&gt;x &amp;lt; y&lt;/b&gt;</s></d>", toXml);
        assertEquals("<d><s><b>x &lt; y</b></s></d>", xml(back));

        // e1 turns the element a into text inside s, and the following toXml result parses it
        // back, leaving the original markup.
        Document roundTrip = apply("<d><s><a k='v'>x &lt; y</a></s></d>",
            result("e1", "XMLStringConverter", xpathParam("location", "/d/s/a"),
                param("mode", "xml_to_string")), toXml);
        assertEquals("<d><s><a k=\"v\">x &lt; y</a></s></d>", xml(roundTrip));
    }

    @Test
    public void logWritesToThePlatformAtItsLevelOrAsARuleMessage() {
        String developerLog = result("e3", "Log", xpathParam("location", "/d/c"),
            param("level", "fatal"), param("destination", "developer"));
        // The platform is swapped inside the capture, before apply builds the engine. At warning
        // level only the error-level platform log appears; the info-level administration log and
        // the developer log do not. At debug level the developer log shows up as a rule message
        // naming the rule r.
        String quiet = stderrOf(() -> {
            platform = new XPlatformCallback(new XLog("warning"));
            apply("<d><a>A</a><b>B</b><c>C</c></d>",
                result("e1", "Log", xpathParam("location", "/d/a"), param("level", "error"),
                    param("destination", "platform")),
                result("e2", "Log", xpathParam("location", "/d/b"), param("level", "info"),
                    param("destination", "administration")),
                developerLog);
        });
        String developer = stderrOf(() -> {
            platform = new XPlatformCallback(new XLog("debug"));
            apply("<d><c>C</c></d>", developerLog);
        });

        assertTrue(quiet, quiet.contains("[error] agent XEngine.Effectors.UserLog Rule ID=r | <a>A</a>"));
        assertTrue(quiet, !quiet.contains("<b>B</b>") && !quiet.contains("<c>C</c>"));
        assertTrue(developer, developer.contains("[rule] agent message r null | <c>C</c>"));
    }

    @Test
    public void returnStopsTheRulesAfterIt() throws Exception {
        // stop (priority 9) returns before later (priority 1) can write, so the document comes
        // back unchanged.
        XEngine engine = engine("", rule("stop", 9, ALWAYS, result("e", "Return"))
            + rule("later", 1, ALWAYS, result("w", "Write", xpathParam("at", "/d"), param("v", "x"))));

        assertEquals("<d/>", xml(run(engine, "<d/>")));
    }
}
