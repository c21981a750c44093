/*
 * Checks that Xhtml2html.xhtml2html, given a folder, writes an .html file beside each .xhtml file
 * and leaves other files alone.
 */
package org.dorbero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Xhtml2htmlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void turnsEachXhtmlFileIntoHtmlBesideIt() throws Exception {
		Path dir = tmp.getRoot().toPath();
		for (String sName : new String[] { "a", "b" }) {
			// Each source has the XHTML namespace, a class attribute and a self-closed br, to
			// exercise HTML-style output.
			Files.write(dir.resolve(sName + ".xhtml"), ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p class=\"c\">"
					+ sName + "<br/></p></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		Files.write(dir.resolve("notes.txt"), "keep".getBytes(StandardCharsets.UTF_8));

		new Xhtml2html().xhtml2html(dir.toString());

		for (String sName : new String[] { "a", "b" }) {
			String sHtml = new String(Files.readAllBytes(dir.resolve(sName + ".html")), StandardCharsets.UTF_8);
			// All whitespace is removed first so that layout does not matter; the br must appear
			// as the HTML void tag.
			assertTrue(sHtml, sHtml.replaceAll("\\s", "").contains("<pclass=\"c\">" + sName + "<br></p>"));
			// The output must not contain the namespace declaration.
			assertFalse(sHtml, sHtml.contains("xhtml"));
		}
		assertEquals("keep", new String(Files.readAllBytes(dir.resolve("notes.txt")), StandardCharsets.UTF_8));
		// Two sources, two outputs and notes.txt make five, so the sources are kept and no other
		// files appear.
		assertEquals(5, dir.toFile().list().length);
	}
}
