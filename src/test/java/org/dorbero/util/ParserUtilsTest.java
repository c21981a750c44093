/*
 * Exercises the static ParserUtils helpers on small inline XML and on files in a per-test
 * temporary folder. The tests cover parsing, XPath through bound prefixes, reading and removing
 * schema locations, node replacement, string and file output, and XSLT. Several cases expect null
 * where parsing or lookup fails, rather than an exception.
 */
package org.dorbero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ParserUtilsTest {

	/**
	 * Spliced into root start tags so that the xsi: attributes in the samples resolve to the
	 * schema-instance namespace.
	 */
	static final String XSI = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes UTF-8 bytes into the temporary folder, which the rule creates before each test and
	 * deletes afterwards.
	 */
	File write(String sName, String sContent) throws Exception {
		File f = new File(tmp.getRoot(), sName);
		Files.write(f.toPath(), sContent.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void parsesAndCreatesDocuments() throws Exception {
		File f = write("a.xml", "<a><b/></a>");
		assertEquals("a", ParserUtils.parseFile(f).getDocumentElement().getNodeName());
		// The same file is also reached through its URI string.
		assertEquals("a", ParserUtils.parseFile(f.toURI().toString()).getDocumentElement().getNodeName());
		assertEquals("a", ParserUtils.parseInputStream(new ByteArrayInputStream("<a/>".getBytes())).getDocumentElement().getNodeName());
		assertEquals("a", ParserUtils.parseString("<a/>").getDocumentElement().getNodeName());
		// An unclosed element is expected to come back as null, and so is a missing file.
		assertNull(ParserUtils.parseString("<a>"));
		assertNull(ParserUtils.parseFile(new File(tmp.getRoot(), "missing.xml")));
		assertEquals("root", ParserUtils.createDocument("root").getDocumentElement().getNodeName());
	}

	@Test
	public void selectsNodesThroughBoundPrefix() {
		Document doc = ParserUtils.parseString("<list xmlns=\"urn:items\"><item>1</item><item>2</item></list>");
		ParserUtils.bindPrefixToNamespaceURI("p", "urn:items");
		// The root sets a default namespace, so the items are found through the prefix p, which is
		// bound to the same URI.
		assertEquals(2, ParserUtils.selectNodes(doc, "//p:item").getLength());
		assertEquals("2", ParserUtils.selectSingleNode(doc, "//p:item[2]").getTextContent());
		// A prefix that was never bound is expected to give null rather than an empty list.
		assertNull(ParserUtils.selectNodes(doc, "//unbound:item"));
	}

	@Test
	public void readsAndRemovesSchemaLocations() throws Exception {
		Document doc = ParserUtils.parseFile(write("n.xml", "<a " + XSI + " xsi:noNamespaceSchemaLocation=\"a.xsd\"/>"));
		// The relative "a.xsd" is expected to resolve against the parsed file's folder into an
		// absolute path. Compare the string-parsed case at the end of this test, which has no base
		// and comes back unchanged.
		assertEquals(new File(tmp.getRoot(), "a.xsd").getAbsolutePath(), ParserUtils.getXSDuri(doc));
		ParserUtils.removeSchemaLocations(doc);
		assertFalse(doc.getDocumentElement().hasAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation"));

		doc = ParserUtils.parseString("<r xmlns=\"urn:b\" " + XSI
				+ " xsi:schemaLocation=\"urn:a http://x/a.xsd urn:b http://x/b.xsd\"/>");
		// schemaLocation holds namespace/location pairs. The root is in urn:b, so the location
		// paired with it, the second one, is expected.
		assertEquals("http://x/b.xsd", ParserUtils.getXSDuri(doc));
		ParserUtils.removeSchemaLocations(doc);
		assertFalse(doc.getDocumentElement().hasAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation"));

		assertNull(ParserUtils.getXSDuri(ParserUtils.parseFile(write("none.xml", "<a/>"))));
		assertNull(ParserUtils.getXSDuri(ParserUtils.parseString("<r xmlns=\"urn:c\"/>")));
		assertEquals("a.xsd", ParserUtils.getXSDuri(ParserUtils.parseString("<a " + XSI + " xsi:noNamespaceSchemaLocation=\"a.xsd\"/>")));
	}

	@Test
	public void replacesNodesAndCopiesAttributes() {
		Document doc = ParserUtils.parseString("<r><old x=\"1\" y=\"2\"/><next/></r>");
		Element elOld = (Element) doc.getDocumentElement().getFirstChild();
		Element elNew = doc.createElement("new");
		ParserUtils.copyAttributes(elOld, elNew);
		// Argument order is new then old. The old element is returned, and the new one takes its
		// place before next, carrying x and y.
		assertEquals(elOld, ParserUtils.replaceNode(elNew, elOld));
		assertEquals("<r><new x=\"1\" y=\"2\"/><next/></r>", ParserUtils.nodeToString(doc));
	}

	@Test
	public void printsEveryNodeKind() {
		// Covers quote, ampersand and less-than escaping in attributes, escaping in text, CDATA, a
		// comment and a processing instruction, all of which must round-trip exactly.
		String sXml = "<a k=\"&quot;v&amp;&lt;\"><e/>1 &amp; 2 &lt; 3<![CDATA[<raw>]]><!-- note --><?tgt some data?></a>";
		assertEquals(sXml, ParserUtils.nodeToString(ParserUtils.parseString(sXml)));
	}

	@Test
	public void appliesStylesheetsFromTransformerAndTemplates() throws Exception {
		String sXsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:template match=\"/a\">[<xsl:value-of select=\".\"/>]</xsl:template></xsl:stylesheet>";
		Document doc = ParserUtils.parseString("<a>hi</a>");
		StringWriter sw = new StringWriter();
		ParserUtils.getTransformer(sXsl).transform(new DOMSource(doc), new StreamResult(sw));
		ParserUtils.getTemplates(sXsl).newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		// Both transforms write to one writer, so the text output of each appears in turn.
		assertEquals("[hi][hi]", sw.toString());
	}

	@Test
	public void prettyPrintsAndSerializesToFiles() throws Exception {
		String sXml = "<a><b k=\"v\">one</b><c><d>two</d></c></a>";
		Document doc = ParserUtils.parseString(sXml);

		File fPretty = new File(tmp.getRoot(), "pretty.xml");
		ParserUtils.doc2prettyprint(fPretty.getPath(), doc);
		// The XML declaration is stripped and the text is trimmed so that only the element markup
		// is compared.
		String sPretty = new String(Files.readAllBytes(fPretty.toPath()), StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*>", "").trim();
		// Collapsing whitespace between tags must give back the original, which shows that
		// indentation only adds whitespace between tags.
		assertEquals(sXml, ParserUtils.nodeToString(ParserUtils.parseString(sPretty.replaceAll(">\\s+<", "><"))));
		// The six lines are <a>, the b line, <c>, the d line, </c> and </a>, since elements
		// holding only text stay on one line.
		assertEquals(6, sPretty.split("\n").length);

		File fPlain = new File(tmp.getRoot(), "plain.xml");
		ParserUtils.serialize(doc, fPlain.getPath());
		assertEquals(sXml, ParserUtils.nodeToString(ParserUtils.parseFile(fPlain)));

		File fNowhere = new File(tmp.getRoot(), "no/such/dir/out.xml");
		// Parent folders are not created, and no exception reaches the test.
		ParserUtils.serialize(doc, fNowhere.getPath());
		assertFalse(fNowhere.exists());
	}
}
