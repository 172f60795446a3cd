/*
 * Tests how XEngine effectors that rely on the platform behave: Service, Cache, Retrieve,
 * ClearCache, SQL, Parse and Transform. Each test builds rules with the EngineTestSupport helpers,
 * runs them over an input XML document, and checks the output by XPath or through the platform's
 * cache manager or an H2 database. Two members are shared by the service tests: recordingService
 * and the serviceThreads list it appends to. A test reads that list to learn how many times the
 * service ran and on which thread.
 */
package com.ixteza.xengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.ixteza.engine.Engine;
import com.ixteza.utils.RequestIdentification;
import com.ixteza.utils.xml.XDocument;
import com.ixteza.xagent.XAgentCallback;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

public class PlatformEffectorsTest extends EngineTestSupport {

    /** A service that answers <answer n="calls">input text</answer> and records its threads. */
    private final List<Thread> serviceThreads = new ArrayList<Thread>();

    /**
     * A hand-written Engine used as a service. Its answer's n attribute is the list size after
     * this call is recorded, so the first call gives n='1' and the second n='2'. The answer text
     * is the text content of the input's root element, and the action attribute echoes the action
     * it was called with.
     */
    private final Engine recordingService = new Engine() {
        public void init(XDocument logicsheet, XAgentCallback callback) {
        }

        public void execute(RequestIdentification id, XDocument in, XDocument out, String action) {
            // The thread is recorded before the answer is built, so the count in n includes this
            // call.
            serviceThreads.add(Thread.currentThread());
            out.setDocument(new XDocument("<answer n='" + serviceThreads.size() + "' action='"
                + action + "'>" + in.getDocument().getDocumentElement().getTextContent()
                + "</answer>").getDocument());
        }

        public void freeEngine() {
        }
    };

    @Test
    public void serviceCallsTheNamedEngineWithTheInputNode() {
        // Registers an XEngine as service "upper". Its single always-firing rule is expected to
        // add served='yes' to the root of its input and to store that root in the application
        // cache under the id "last".
        platform.registerService("upper", engine("upper", "", rule("u", 1, ALWAYS,
            result("a", "AddAttribute", xpathParam("e", "/*"), param("name", "served"),
                param("value", "yes"))
            + result("k", "Cache", xpathParam("location", "/*"), param("cache_id", "last"),
                param("scope", "application")))));

        // e1 names the service directly and sends /d/in with its answer written into /d/x. e2 uses
        // type XPath, so the service name "upper" is read from /d/svc; it gives no out parameter,
        // and /d/y is expected to stay empty.
        Document out = apply("<d><svc>upper</svc><in>hi</in><x/><y/></d>",
            targetResult("e1", "Service", "action='call' name='upper'", xpathParam("in", "/d/in"),
                xpathParam("out", "/d/x")),
            targetResult("e2", "Service", "action='call' type='com.ixteza.xpath.XPath' name='/d/svc'",
                xpathParam("in", "/d/in")));

        // The service's output root is the copied in element, so the served attribute is expected
        // on /d/x/in.
        assertEquals("yes", eval(out, "/d/x/in/@served"));
        assertEquals("0", eval(out, "count(/d/y/*)"));
        // The cached node's string value is "hi", the text of the input node the service received.
        assertEquals("hi", eval((org.w3c.dom.Node) platform.getCacheManager().getApplicationCache()
            .getValue("last"), "."));
    }

    @Test
    public void aParallelServiceRunsOnItsOwnThreadAndItsResultIsWrittenLater() {
        // The same service is called with parallel='true'. The test expects it to run on another
        // thread, with its answer still in the output that apply returns.
        platform.registerService("slow", recordingService);

        Document out = apply("<d><in>hi</in><x/></d>",
            targetResult("e", "Service", "action='call' name='slow' parallel='true'",
                xpathParam("in", "/d/in"), xpathParam("out", "/d/x")));

        assertEquals("hi", eval(out, "/d/x/answer"));
        assertEquals(1, serviceThreads.size());
        // assertNotSame compares references, so this passes only if the recorded thread is not the
        // test's own thread.
        assertNotSame(Thread.currentThread(), serviceThreads.get(0));
    }

    @Test
    public void cacheRetrieveAndClearCacheKeepNodesPerApplicationAndSession() {
        // There are three rules, each enabled by its own marker element. store caches
        // /d/store/item twice: as "k" in application scope, and under the id and scope read from
        // /d/id and /d/scope. load retrieves both entries. clear removes both.
        XEngine engine = engine("", rule("store", 9, clause("s", "/d/store"),
                result("c1", "Cache", xpathParam("location", "/d/store/item"), param("cache_id", "k"),
                    param("scope", "application"))
                + result("c2", "Cache", xpathParam("location", "/d/store/item"),
                    xpathParam("xpath_to_cache_id", "/d/id"), xpathParam("xpath_to_scope", "/d/scope")))
            + rule("load", 5, clause("l", "boolean(/d/load)"),
                result("r1", "Retrieve", xpathParam("location", "/d/load/app"), param("cache_id", "k"),
                    param("scope", "application"))
                + result("r2", "Retrieve", xpathParam("location", "/d/load/mine"),
                    xpathParam("xpath_to_cache_id", "/d/id"), param("scope", "session")))
            + rule("clear", 1, clause("x", "/d/clear"),
                result("x1", "ClearCache", param("cache_id", "k"), param("scope", "application"))
                + result("x2", "ClearCache", xpathParam("xpath_to_cache_id", "/d/id"),
                    xpathParam("xpath_to_scope", "/d/scope"))));
        String load = "<d><id>mine</id><load><app/><mine/></load></d>";

        // Session s1 stores "v" as application entry k and as session entry "mine".
        run(engine, "<d><id>mine</id><scope>session</scope><store><item>v</item></store></d>", "s1");
        // In the same session both retrievals find the item, so the two string values concatenate
        // to "vv".
        Document same = run(engine, load, "s1");
        // Session s2 sees only the application entry. Its session entry is missing and adds an
        // empty string, giving "v".
        Document other = run(engine, load, "s2");
        // Clearing in s1 removes both the application entry k and s1's session entry "mine".
        run(engine, "<d><id>mine</id><scope>session</scope><clear/></d>", "s1");
        Document cleared = run(engine, load, "s1");
        // A run with no session still replaces application entry k, and the last assertion expects
        // it to hold "w".
        run(engine, "<d><id>mine</id><scope>session</scope><store><item>w</item></store></d>", null);

        assertEquals("vv", eval(same, "/d/load/app/item") + eval(same, "/d/load/mine/item"));
        assertEquals("v", eval(other, "/d/load/app/item") + eval(other, "/d/load/mine/item"));
        assertEquals("0", eval(cleared, "count(/d/load//item)"));
        assertEquals("w", eval((org.w3c.dom.Node) platform.getCacheManager().getApplicationCache()
            .getValue("k"), "."));
    }

    @Test
    public void sqlRunsStatementsWithBoundParametersAndRollsBackFailures() throws Exception {
        // With DB_CLOSE_DELAY=-1, H2 keeps the in-memory database alive between connections, so
        // the setup connection, the engine and count all share the same table.
        String url = "jdbc:h2:mem:sqltest;DB_CLOSE_DELAY=-1";
        // The asset manager reads the JDBC URL for connection NAME from the property
        // xengine.db.NAME. NAME is "shop" here, matching name='shop' in sql().
        System.setProperty("xengine.db.shop", url);
        try (Connection setup = DriverManager.getConnection(url)) {
            setup.createStatement().execute("create table items (id int auto_increment primary key,"
                + " name varchar(20), qty int, added date, big bigint, small smallint, code varchar(5))");
        }
        // big is 9000000000, above the int maximum of 2147483647, so it is bound through the
        // "long" parameter type.
        String values = "<d><name>pen</name><qty>3</qty><day>2026-12-17</day><big>9000000000</big>"
            + "<small>12</small><code>b</code><out/></d>";

        // These three statements end without a commit. Expected results: the insert gets generated
        // key 1, the update counts 1 row, and the select sees qty 3 + 1 = 4.
        Document first = run(sql("insert into items (name, qty, added, big, small, code)"
            + " values ($name, $qty, $day, $big, $small, $code);"
            + " update items set qty = qty + 1 where name = $name;"
            + " select name, qty, added, big, small, code from items where name = $name"), values);
        assertEquals("success", eval(first, "/d/out/sql_result/statement[1]/status/@outcome"));
        assertEquals("1", eval(first, "/d/out/sql_result/statement[1]/status/generated_keys/row/ID"));
        assertEquals("1", eval(first, "/d/out/sql_result/statement[2]/status/record_count"));
        assertEquals("pen 4 2026-12-17 9000000000 12 b", eval(first, "concat(//statement[3]/row/NAME,"
            + " ' ', //statement[3]/row/QTY, ' ', //statement[3]/row/ADDED, ' ', //statement[3]/row/BIG,"
            + " ' ', //statement[3]/row/SMALL, ' ', //statement[3]/row/CODE)"));
        // A fresh connection counts 0 rows because the statements above were never committed.
        assertEquals(0, count(url));

        // The second statement targets a table that does not exist. Its failure is expected to
        // roll back the first insert, and the third entry reports the rollback instead of running
        // the commit.
        Document failed = run(sql("insert into items (name) values ($name);"
            + " update nothing set x = 1; commit"), values);
        assertEquals("fail", eval(failed, "/d/out/sql_result/statement[2]/status/@outcome"));
        assertEquals("Transaction rollback succeeded", eval(failed, "/d/out/sql_result/statement[3]"));
        assertEquals(0, count(url));

        // Ending with commit makes the insert visible, so count returns 1.
        run(sql("insert into items (name) values ($name); commit"), values);
        assertEquals(1, count(url));
    }

    /**
     * Builds one always-firing SQL effector on connection "shop" that writes its sql_result under
     * /d/out. Each $-named parameter gives its bind type and the XPath its value is read from.
     */
    private XEngine sql(String statements) {
        return engine("", rule("sql", 1, ALWAYS,
            targetResult("q", "SQL", "action='query' name='shop'", xpathParam("to_location", "/d/out"),
                param("sql_statement", statements), param("$name", "string", "/d/name"),
                param("$qty", "int", "/d/qty"), param("$day", "date", "/d/day"),
                param("$big", "long", "/d/big"), param("$small", "short", "/d/small"),
                param("$code", "byte", "/d/code"))));
    }

    /**
     * A separate connection, so it counts only committed rows.
     */
    private static int count(String url) throws Exception {
        try (Connection check = DriverManager.getConnection(url)) {
            ResultSet rows = check.createStatement().executeQuery("select count(*) from items");
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    public void serviceParseAndTransformReuseTheSessionCacheWhileTheCacheValuesHold()
        throws Exception {
        platform.registerService("count", recordingService);
        platform.registerService("none", engine("none", "return='/none'", ""));
        file("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/"
            + "Transform'><xsl:template match='/'><t><xsl:value-of select='/in'/></t></xsl:template>"
            + "</xsl:stylesheet>");
        // Each of the four effectors takes its cache key from /d/key, so runs with the same key
        // are expected to reuse the earlier results.
        XEngine engine = engine("", rule("r", 1, ALWAYS,
            targetResult("s", "Service", "action='call' name='count'", xpathParam("in", "/d/in"),
                xpathParam("out", "/d/s"), xpathParam("cache", "/d/key"))
            + targetResult("n", "Service", "action='call' name='none'", xpathParam("in", "/d/in"),
                xpathParam("out", "/d/s"), xpathParam("cache", "/d/key"))
            + result("p", "Parse", xpathParam("out", "/d/p"), param("file", "data.xml"),
                xpathParam("cache", "/d/key"))
            + result("t", "Transform", param("xsl", "style.xsl"), xpathParam("in", "/d/in"),
                xpathParam("out", "/d/t"), xpathParam("cache", "/d/key"))));

        file("data.xml", "<v>1</v>");
        // Key a first run: the service answers n=1 with "one", Parse reads 1, and Transform gives
        // "one".
        Document first = run(engine, "<d><key>a</key><in>one</in><s/><p/><t/></d>");
        file("data.xml", "<v>2</v>");
        // The key is still a, so the cached results are expected even though the input is now
        // "two" and data.xml now holds 2. The service is not called again, and n stays 1.
        Document cached = run(engine, "<d><key>a</key><in>two</in><s/><p/><t/></d>");
        // The new key b misses the cache. The service runs a second time (n=2) with "two", Parse
        // reads the new file, and Transform gives "two".
        Document changed = run(engine, "<d><key>b</key><in>two</in><s/><p/><t/></d>");

        assertEquals("1 one 1 one", summary(first));
        assertEquals("1 one 1 one", summary(cached));
        assertEquals("2 two 2 two", summary(changed));
    }

    /**
     * Joins, with single spaces, the service's call count, the service's answer, the parsed value
     * and the transform output.
     */
    private static String summary(Document doc) {
        return eval(doc, "concat(/d/s/answer/@n, ' ', /d/s/answer, ' ', /d/p, ' ', /d/t/t)");
    }
}
