package org.dorbero.util;

import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a whole document as XML, unindented, to a file.
 */
public class DOMSerializer {

	public void serialize(Document doc, String filename) throws Exception {
		try (OutputStream out = new FileOutputStream(filename)) {
			ParserUtils.transFactory.newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		}
	}
}
