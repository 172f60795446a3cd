/*
 * Runs one request end to end. A Write rule fires only when /order/total exceeds 100. Because of
 * the return attribute, execute hands back a document whose root is the selected status element
 * rather than the whole order.
 */
package com.ixteza.xengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.w3c.dom.Document;

public class ExecuteTest extends EngineTestSupport {

    @Test
    public void rulesRunOnTheIncomingDocumentAndTheReturnNodeIsWrapped() {
        XEngine engine = engine("return='/order/status'",
            rule("big", 10, clause("c1", "/order/total > 100"),
                result("e1", "Write", xpathParam("location", "/order/status"),
                    param("value", "big"))));

        Document returned = run(engine, "<order><total>250</total><status>new</status></order>");

        assertEquals("status", returned.getDocumentElement().getNodeName());
        assertEquals("big", eval(returned, "/status"));
        // Malformed input produces no return document at all.
        assertNull(run(engine, "<order>"));
        assertEquals("new", eval(run(engine, "<order><total>50</total><status>new</status></order>"),
            "/status"));
    }
}
