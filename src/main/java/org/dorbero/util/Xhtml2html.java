/*
 * Converts every file in a directory whose name contains ".xhtml" into a sibling file with ".html"
 * in its name, using a classpath stylesheet compiled once through ParserUtils. Any exception stops
 * the run and is printed to standard output.
 */
package org.dorbero.util;

import java.io.BufferedReader;
import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class Xhtml2html {
	public static final String XSL_XHTML2HTML="xhtml2html.xsl"; 
	public void xhtml2html(String sDir) {
		File fDir= new File(sDir);
		String[] sFiles = fDir.list();
		try {
			Loader loader = new Loader();
			BufferedReader brXsl = loader.getResourceAsStream(XSL_XHTML2HTML);
			Transformer transformerXHtml2html = ParserUtils.getTransformer(new StreamSource(brXsl));
			// The reader can be closed here because the stylesheet is already fully compiled.
			brXsl.close();
			for(int i = 0; i < sFiles.length; ++i) {
				String sCurrentFile = sFiles[i];
				if(sCurrentFile.contains(".xhtml")) {
					System.out.println("Transforming file: " + sCurrentFile);
					File fInputFilename = new File(fDir.getPath() + File.separator + sCurrentFile);
					// String.replace changes every occurrence of ".xhtml" in the name, not only
					// the extension.
					String sResultFile = sCurrentFile.replace(".xhtml", ".html");
					File fResultFilename = new File(fDir.getPath() + File.separator + sResultFile);
					transformerXHtml2html.transform(new StreamSource(fInputFilename), new StreamResult(fResultFilename));
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage() + "\n");
			ex.printStackTrace(System.out);
		}
	}

	public static void main(String[] args) {
		Xhtml2html xh = new Xhtml2html();
		// Expects the directory path as the first argument.
		xh.xhtml2html(args[0]);

	}

}
