/*
 * Checks the effectors that read and write files: Parse, Save, Transform, Validate, Compare,
 * FileInformation, DirectoryCopy and DeleteFile. Relative paths resolve against the agent home,
 * which is the test's temporary folder, as the reads through home.getRoot() confirm. A path can be
 * given as a literal String parameter or as an XPath evaluated on the factbase, such as file,
 * to_document_xpath or xpath_to_source_file. Inputs are written with file(), and outputs are
 * inspected both in the returned factbase and on disk.
 */
package com.ixteza.xengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixteza.utils.xml.XDocument;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;

public class FileEffectorsTest extends EngineTestSupport {

    /**
     * Produces <out>GREETING IN</out>, where GREETING is the stylesheet parameter greeting
     * (default 'none') and IN is the text of /in.
     */
    private static final String STYLESHEET =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:param name='greeting' select=\"'none'\"/>"
        + "<xsl:template match='/'><out><xsl:value-of select='$greeting'/>"
        + "<xsl:text> </xsl:text><xsl:value-of select='/in'/></out></xsl:template>"
        + "</xsl:stylesheet>";

    /**
     * Accepts n only as an xs:int, so "five" fails validation.
     */
    private static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xs:element name='n' type='xs:int'/></xs:schema>";

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void parseReadsAFileAnXPathToAFileOrAnInlineNode() throws Exception {
        // e1 reads a literal path in a subfolder, e2 reads the path held in /d/name, and e3 parses
        // an inline Node parameter named n.
        file("data/a.xml", "<a>1</a>");
        file("b.xml", "<b>2</b>");

        Document out = apply("<d><name>b.xml</name><x/><y/><z/></d>",
            result("e1", "Parse", xpathParam("to", "/d/x"), param("file", "data/a.xml")),
            result("e2", "Parse", xpathParam("to", "/d/y"), xpathParam("file", "/d/name")),
            result("e3", "Parse", xpathParam("to", "/d/z"), param("n", "org.w3c.dom.Node", "<c>3</c>")));

        assertEquals("1", eval(out, "/d/x/a"));
        assertEquals("2", eval(out, "/d/y/b"));
        assertEquals("3", eval(out, "/d/z/c"));
    }

    @Test
    public void saveWritesANodeOrTheWholeDocumentMakingFolders() throws Exception {
        // e1 saves o:part, the second child of d, on its own, keeping its namespace and attribute
        // and creating out/deep on the way. e2 saves the whole document to the path held in
        // /d/name, and that file starts with an XML declaration.
        apply("<d xmlns:o='urn:o'><name>out/whole.xml</name><o:part k='v'>p</o:part></d>",
            result("e1", "Save", xpathParam("node", "/d/*[2]"), param("file", "out/deep/part.xml")),
            result("e2", "Save", xpathParam("node", "/"), xpathParam("file", "/d/name")));

        Document part = new XDocument(new File(home.getRoot(), "out/deep/part.xml")).getDocument();
        assertEquals("urn:o", part.getDocumentElement().getNamespaceURI());
        assertEquals("v", part.getDocumentElement().getAttribute("k"));
        assertTrue(text(new File(home.getRoot(), "out/whole.xml")).startsWith("<?xml"));
        assertEquals("out/whole.xml", eval(new XDocument(new File(home.getRoot(),
            "out/whole.xml")).getDocument(), "/d/name"));
    }

    @Test
    public void transformWritesIntoTheFactbaseOrToAFileWithStylesheetParameters() throws Exception {
        file("style.xsl", STYLESHEET);

        // e1 writes into /d/result with the literal greeting "hello", giving "hello world". e2
        // writes files/a.xml with greeting taken from /d/to, giving "files/b.xml world". e3 takes
        // its file name from /d/to and passes no greeting, so b.xml holds "none world".
        Document out = apply("<d><in>world</in><to>files/b.xml</to><result/></d>",
            result("e1", "Transform", param("xsl", "style.xsl"), xpathParam("input", "/d/in"),
                xpathParam("output", "/d/result"), param("greeting", "hello")),
            result("e2", "Transform", param("xsl", "style.xsl"), xpathParam("input", "/d/in"),
                param("to_document", "files/a.xml"), xpathParam("greeting", "/d/to")),
            result("e3", "Transform", param("xsl", "style.xsl"), xpathParam("input", "/d/in"),
                xpathParam("to_document_xpath", "/d/to")));

        assertEquals("hello world", eval(out, "/d/result/out"));
        assertTrue(text(new File(home.getRoot(), "files/a.xml")).contains("<out>files/b.xml world</out>"));
        assertTrue(text(new File(home.getRoot(), "files/b.xml")).contains("<out>none world</out>"));

        // A failed transform caches nothing, and one without a stylesheet replaces nothing.
        XEngine cached = engine("", rule("r", 1, ALWAYS, targetResult("e4", "Transform",
            "update='replace'", xpathParam("xsl", "/d/xsl"), xpathParam("input", "/d/in"),
            xpathParam("output", "/d/result"), xpathParam("cache", "/d/key"))));
        // Trace with key a: the first run names a missing stylesheet. The second run with the same
        // key still transforms and replaces /d/result with out. Key b has no xsl element, and
        // result stays in place.
        run(cached, "<d><key>a</key><xsl>missing.xsl</xsl><in>world</in><result/></d>");
        assertEquals("none world", eval(run(cached,
            "<d><key>a</key><xsl>style.xsl</xsl><in>world</in><result/></d>"), "/d/out"));
        assertEquals("1", eval(run(cached, "<d><key>b</key><in>world</in><result/></d>"),
            "count(/d/result)"));
    }

    @Test
    public void validateAddsAnErrorElementForEachProblem() throws Exception {
        file("n.xsd", SCHEMA);
        String[] params = {param("xsd", "n.xsd"), xpathParam("context", "/d/n"),
            xpathParam("insert", "/d/errors")};

        // A valid n adds no error elements. An invalid one adds an error element whose type is
        // "error" and whose line, column and description point at the value.
        assertEquals("0", eval(apply("<d><n>5</n><errors/></d>", result("v", "Validate", params)),
            "count(/d/errors/error)"));
        Document invalid = apply("<d><n>five</n><errors/></d>", result("v", "Validate", params));
        assertEquals("error", eval(invalid, "/d/errors/error[1]/@type"));
        assertEquals("1", eval(invalid, "/d/errors/error[1]/@line"));
        assertTrue(Integer.parseInt(eval(invalid, "/d/errors/error[1]/@col")) > 0);
        assertTrue(eval(invalid, "/d/errors/error[1]/@desc").contains("five"));

        // With a targetNamespace schema, the namespaced o:n validates cleanly.
        file("o.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace="
            + "'urn:o'><xs:element name='n' type='xs:int'/></xs:schema>");
        assertEquals("0", eval(apply("<d xmlns:o='urn:o'><o:n>5</o:n><errors/></d>",
            result("v", "Validate", param("xsd", "o.xsd"), xpathParam("context", "/d/*[1]"),
                xpathParam("insert", "/d/errors"))), "count(/d/errors/error)"));
    }

    @Test
    public void compareReportsFilesOrNodesInSummaryOrInDetail() throws Exception {
        file("one.xml", "<a><b>1</b></a>");
        file("spaced.xml", "<a>\n<b>1</b></a>");
        // e1 compares a file with itself. e2 takes its source path from /d/f, and a newline is
        // enough to make the two files different. e3 compares nodes in detail, reporting 1 against
        // 2. e4 names a missing file and an empty node-set, and adds nothing to r4.
        Document out = apply("<d><p><a><b>1</b></a></p><q><a><b>2</b></a></q>"
                + "<f>one.xml</f><r1/><r2/><r3/><r4/></d>",
            result("e1", "Compare", param("source", "one.xml"), param("target", "one.xml"),
                xpathParam("out", "/d/r1")),
            result("e2", "Compare", xpathParam("xpath_to_source_file", "/d/f"),
                param("target", "spaced.xml"), xpathParam("out", "/d/r2")),
            result("e3", "Compare", xpathParam("source", "/d/p/a"), xpathParam("target", "/d/q/a"),
                xpathParam("out", "/d/r3"), param("detailed", "true")),
            result("e4", "Compare", param("source", "none.xml"), xpathParam("target", "/d/none"),
                xpathParam("out", "/d/r4")));

        assertEquals("identical", eval(out, "/d/r1/CompareResults/Result"));
        assertEquals("different", eval(out, "/d/r2/CompareResults/Result"));
        assertEquals("different", eval(out, "/d/r3/CompareResults/Result"));
        assertEquals("1", eval(out, "/d/r3/CompareResults/DetailedResults/Difference/Source/Value"));
        assertEquals("2", eval(out, "/d/r3/CompareResults/DetailedResults/Difference/Target/Value"));
        assertEquals("0", eval(out, "count(/d/r4/*)"));
    }

    @Test
    public void fileInformationDescribesAFileOrListsADirectory() throws Exception {
        // f.txt holds five bytes, which FileInformation reports as Size 5. For the folder, the
        // listing names the file under FileName and the subfolder under DirName.
        file("dir/f.txt", "12345");
        new File(home.getRoot(), "dir/sub").mkdir();

        Document out = apply("<d><x/><y/></d>",
            result("e1", "FileInformation", xpathParam("output", "/d/x"), param("file", "dir/f.txt")),
            result("e2", "FileInformation", param("file", "dir"), xpathParam("output", "/d/y")));

        assertEquals("true", eval(out, "/d/x/File_Information/isFile"));
        assertEquals("5", eval(out, "/d/x/File_Information/Size"));
        assertEquals("f.txt", eval(out, "/d/y/File_Information/FileList/FileName"));
        assertEquals("sub", eval(out, "/d/y/File_Information/FileList/DirName"));
    }

    @Test
    public void directoryCopyAndDeleteFileWorkOnFolders() throws Exception {
        // Order matters here: e1 copies src recursively into the folder named by /d/target before
        // e3 deletes src and its contents. e4 names a file that does not exist, and e5 takes its
        // source from an empty node-set; the other results still run.
        file("src/a.txt", "a");
        file("src/inner/b.txt", "b");
        file("gone.txt", "x");

        apply("<d><target>copy</target></d>",
            result("e1", "DirectoryCopy", param("source", "src"), xpathParam("target", "/d/target")),
            result("e2", "DeleteFile", param("file", "gone.txt")),
            result("e3", "DeleteFile", param("file", "src")),
            result("e4", "DeleteFile", param("file", "missing.txt")),
            result("e5", "DirectoryCopy", xpathParam("source", "/d/none"), param("target", "x")));

        assertEquals("b", text(new File(home.getRoot(), "copy/inner/b.txt")));
        assertFalse(new File(home.getRoot(), "gone.txt").exists());
        assertFalse(new File(home.getRoot(), "src").exists());
    }
}
