/*
 * Provides shared XML helpers: parsing files, URIs, streams and strings into DOM documents, XPath
 * selection, schema-location lookup and removal, DOM editing, string rendering and XSLT
 * compilation. A static initializer builds one XPath evaluator bound to a namespace context, one
 * TransformerFactory and one DocumentBuilderFactory with external entity and DTD loading turned
 * off. Every parse and create method gets its builder from getDocumentBuilder, which applies the
 * public validateDoc and namespaceAware flags to the shared factory first, so changing a flag
 * affects only builders made afterwards. Most methods log failures and return null rather than
 * throwing.
 */
package org.dorbero.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParserUtils {
	
	/**
	 * Classpath resource name of the stylesheet that doc2prettyprint loads through _loader.
	 */
	public static final String XSL_PRETTYPRINT = "identity.xsl";

	/**
	 * Read on every getDocumentBuilder call, so it takes effect for the next parse or create.
	 */
	static public boolean validateDoc = false;
	static public boolean namespaceAware = true;

	// Creates a logger
	static Logger logger = Logger.getLogger(ParserUtils.class);

	/**
	 * Shared by selectNodes and selectSingleNode; any prefix used in their expressions must first
	 * be bound through bindPrefixToNamespaceURI.
	 */
	static XPath _xpathProc;

	static NamespaceContextImpl _namespaceContext;

	static DocumentBuilderFactory factory;

	static TransformerFactory transFactory;
	
	static DOMSerializer _domSerializer;

	// XSL for pretty print
	static Transformer _tPPrint;

	static Loader _loader = new Loader();
	
	// Static initializers
	static {
		// Create shared instances
		_xpathProc = XPathFactory.newInstance().newXPath();
		// bind the namespace mappings used when evaluating XPath expressions
		_namespaceContext = new NamespaceContextImpl();
		// Binding the context once means prefixes bound later are still seen, since the evaluator
		// keeps this same context object.
		_xpathProc.setNamespaceContext(_namespaceContext);

		transFactory = TransformerFactory.newInstance();

		// Creates the factory for generating the Document Parser
		factory = DocumentBuilderFactory.newInstance();
		// Documents may declare a DOCTYPE, but external entities and DTDs are not fetched
		try {
			// If the parser rejects one of these features, the exception is logged and the
			// remaining setup still runs, leaving the factory with its defaults for the features
			// not yet set.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException pce) {
			logger.error("Error configuring document builder factory", pce);
		}
		factory.setXIncludeAware(false);
		
		// create complex objects
		_domSerializer = new DOMSerializer();

	}

	/**
	 * Bindings are global: they affect every later XPath evaluation in the process.
	 */
	public static void bindPrefixToNamespaceURI(String prefix, String namespaceURI) {
		_namespaceContext.bindPrefixToNamespaceURI(prefix, namespaceURI);
	}

	/**
	 * Returns null, not an empty list, when the expression fails to compile or evaluate, so
	 * callers must check for null.
	 */
	public static NodeList selectNodes(Node node, String sXPathExp) {
		NodeList nodes = null;
		try {
			nodes = (NodeList) _xpathProc.evaluate(sXPathExp, node, XPathConstants.NODESET);
		} catch (XPathExpressionException ex) {
			logger.error("Error executing a selectNodes", ex);
		}
		return nodes;
	}

	/**
	 * Gives the first matching node in document order, or null both when nothing matches and when
	 * the expression fails.
	 */
	public static Node selectSingleNode(Node node, String sXPathExp) {
		Node resultNode = null;
		try {
			resultNode = (Node) _xpathProc.evaluate(sXPathExp, node, XPathConstants.NODE);
		} catch (XPathExpressionException ex) {
			logger.error("Error executing a selectNodes", ex);
		}
		return resultNode;
	}

	/**
	 * Mutates the shared factory before building, so concurrent calls with different flag values
	 * can interfere; returns null if the factory cannot produce a builder.
	 */
	static public DocumentBuilder getDocumentBuilder() {
		// Sets to Validate
		factory.setValidating(validateDoc);
		// Sets Namespace aware
		factory.setNamespaceAware(namespaceAware);
		// Creates the parser from the factory
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			logger.error("Error creating document builder", pce);
		}
		return builder;
	}

	static public Document createDocument() {
		DocumentBuilder builder = getDocumentBuilder();
		return builder.newDocument();
	}

	/**
	 * The root is created with createElement, so it has no namespace even when namespaceAware is
	 * set.
	 */
	static public Document createDocument(String root) {
		Document aux = createDocument();
		Element el = aux.createElement(root);
		aux.appendChild(el);
		return aux;
	}

	static public Document parseFile(File file) {
		DocumentBuilder builder = getDocumentBuilder();
		try {
			return builder.parse(file);
		} catch (SAXException se) {
			logger.error("Error parsing file: " + file.toString(), se);
		} catch (IOException ioe) {
			logger.error("Error parsing - reading file: " + file.toString(), ioe);
		}
		return null;
	}

	/**
	 * DocumentBuilder.parse(String) treats its argument as a URI, so a plain relative path is
	 * resolved as a relative URI.
	 */
	static public Document parseFile(String fileStr) {
		DocumentBuilder builder = getDocumentBuilder();
		try {
			return builder.parse(fileStr);
		} catch (SAXException se) {
			logger.error("Error parsing file: " + fileStr, se);
		} catch (IOException ioe) {
			logger.error("Error parsing - reading file: " + fileStr, ioe);
		}
		return null;

	}

	static public Document parseInputStream(InputStream insxml) {
		DocumentBuilder builder = getDocumentBuilder();
		try {
			return builder.parse(insxml);
		} catch (SAXException se) {
			logger.error("Error parsing inputStream: " + insxml, se);
		} catch (IOException ioe) {
			logger.error("Error parsing - reading inputStream: " + insxml, ioe);
		}
		return null;
	}

	/**
	 * The text is read as characters through a StringReader, so any encoding declared in the XML
	 * prolog does not drive decoding.
	 */
	static public Document parseString(String xmlStr) {
		DocumentBuilder builder = getDocumentBuilder();
		InputSource source = new InputSource(new StringReader(xmlStr));
		try {
			return builder.parse(source);
		} catch (SAXException se) {
			logger.error("Error parsing String:\n " + xmlStr, se);
		} catch (IOException ioe) {
			logger.error("Error parsing - reading String:\n " + xmlStr, ioe);
		}
		return null;
	}

	/**
	 * Reloads and recompiles the pretty-print stylesheet into the shared _tPPrint on every call;
	 * if loading fails, the previously compiled transformer is reused, or a NullPointerException
	 * on first use is caught and logged by the outer handler.
	 */
	static public void doc2prettyprint(String sFileName, Document doc) {

		try {
			try {
				BufferedReader brXslPP = _loader.getResourceAsStream(XSL_PRETTYPRINT);
				_tPPrint = getTransformer(new StreamSource(brXslPP));
				brXslPP.close();
			} catch (Exception e) {
				logger.error("ERROR: initializing pretty print transformer." + e);
			}

			DOMSource ds = new DOMSource();
			ds.setNode(doc);

			File fTgt = new File(sFileName);
			StreamResult sr = new StreamResult(fTgt);

			_tPPrint.transform(ds, sr);

		} catch (Exception ex) {
			logger.error("ERROR: ParserUtils" + ex.getMessage() + "\n");
			ex.printStackTrace(System.out);
		}
	}


	/**
	 * Failures are logged and swallowed, so the caller cannot tell whether the file was written.
	 */
	public static void serialize(Document doc, String filename) {
		try {
			_domSerializer.serialize(doc, filename);
		} catch (Exception ex) {
			logger.error("Error serializing --- File " + filename, ex);
		}
	}	
	
	/**
	 * Returns the schema location declared on the root element. It uses noNamespaceSchemaLocation
	 * when the root has no namespace, and otherwise the schemaLocation entry paired with the root
	 * namespace, or null when none is declared.
	 */
	static public String getXSDuri(Document doc) {
		String sXsdUri = null;
		Element docElement = doc.getDocumentElement();
		String namespace = docElement.getNamespaceURI();
		if (namespace == null || namespace.isEmpty()) {
			sXsdUri = docElement.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation");
		} else {
			String sListNS = docElement.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
			sXsdUri = getXSDuri(sListNS, namespace);
		}
		// getAttributeNS yields an empty string for an absent attribute, so both missing and empty
		// declarations end here as null.
		if (sXsdUri == null || sXsdUri.isEmpty()) {
			return null;
		}
		// Values not starting with "http" are treated as file paths. Relative ones are resolved
		// against the directory of the document URI, so "b.xsd" in a document at file:/data/a.xml
		// becomes /data/b.xsd. Without a document URI they are returned as written.
		if (!sXsdUri.startsWith("http")) {
			// it may be relative
			File fileXsd = new File(sXsdUri);
			if (!fileXsd.isAbsolute() && doc.getDocumentURI() != null) {
				// try to resolve to absolute
				URI uriDoc;
				try {
					uriDoc = new URI(doc.getDocumentURI());
					fileXsd = new File(new File(uriDoc).getParent(), sXsdUri);
					sXsdUri = fileXsd.getAbsolutePath();
				} catch (URISyntaxException e) {
					logger.error("creating a URI", e);
				}
			}
		}
		return sXsdUri;
	}

	/**
	 * schemaLocation holds space-separated namespace/location pairs; the location is the token
	 * after the namespace. For "urn:a a.xsd" and namespace "urn:a", iBegin is 0, adding the
	 * namespace length 5 plus 1 gives 6, no later space exists, so the result is "a.xsd".
	 */
	private static String getXSDuri(String sListNS, String namespace) {
		String nsUri = null;
		int iBegin = sListNS.indexOf(namespace);
		if (iBegin == -1)
			return nsUri;
		// The +1 skips the single separator assumed to follow the namespace.
		iBegin += namespace.length() + 1;
		int iEnd = sListNS.indexOf(" ", iBegin);
		if (iEnd != -1)
			nsUri = sListNS.substring(iBegin, iEnd);
		else
			nsUri = sListNS.substring(iBegin);
		return nsUri;
	}

	/**
	 * Uses the same namespace test as getXSDuri, so only the attribute that method would read is
	 * removed.
	 */
	static public void removeSchemaLocations(Document doc) {
		Element docElement = doc.getDocumentElement();
		String namespace = docElement.getNamespaceURI();
		if (namespace == null || namespace.isEmpty()) {
			docElement.removeAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "noNamespaceSchemaLocation");
		} else {
			docElement.removeAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation");
		}
	}

	/**
	 * Returns the replaced old node; oldNode must have a parent, and newNode must belong to the
	 * same document as that parent.
	 */
	public static Node replaceNode(Node newNode, Node oldNode) {
		Node nParent = oldNode.getParentNode();
		return nParent.replaceChild(newNode, oldNode);
	}

	/**
	 * Each attribute is cloned so the source keeps its own; setAttributeNode replaces any
	 * same-named attribute already on the target.
	 */
	public static void copyAttributes(Element elSource, Element elTarget) {
		NamedNodeMap attributes = elSource.getAttributes();
		for (int i = 0; i < attributes.getLength(); ++i) {
			Node att = attributes.item(i);
			att = att.cloneNode(true);
			elTarget.setAttributeNode((Attr) att);
		}
	}

	public static String nodeToString(Node node) {
		return nodeToString(node, false);
	}
	
	/**
	 * The indent flag only adds newlines around this node itself; children are rendered through
	 * the one-argument overload, so they get no newlines.
	 */
	public static String nodeToString(Node node, boolean indent) {
		if (node == null) {
			return "";
		}
		StringBuffer result = new StringBuffer();

		int type = node.getNodeType();
		switch (type) {
		// print the document element
		case Node.DOCUMENT_NODE: {
			// A document is rendered as its root element alone, so prolog nodes such as comments
			// or processing instructions outside the root are dropped.
			result.append(nodeToString(((Document) node).getDocumentElement()));
			break;
		}

		// print element with attributes
		case Node.ELEMENT_NODE: {
			Element e = (Element) node;
			if(indent) {
				result.append("\n");
			}
			result.append("<");
			result.append(e.getNodeName());
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				result.append(" ");
				result.append(attrs.item(i).getNodeName());
				result.append("=\"");
				// Attribute values escape &, < and the double quote, because the value is written
				// inside double quotes.
				result.append(attrs.item(i).getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
				result.append("\"");
			}
			NodeList children = node.getChildNodes();
			// An element with no children is written in self-closing form, e.g. <a x="1"/>.
			if (children == null || children.getLength() == 0) {
				result.append("/>");
			} else {
				result.append(">");
				for (int i = 0; i < children.getLength(); i++) {
					result.append(nodeToString(children.item(i)));
				}
				result.append("</");
				result.append(e.getNodeName());
				result.append(">");
			}
			if(indent) {
				result.append("\n");
			}
			break;
		}

		// print cdata sections
		case Node.CDATA_SECTION_NODE: {
			// CDATA content is written unescaped, as it is in the source.
			result.append("<![CDATA[");
			result.append(node.getNodeValue());
			result.append("]]>");
			break;
		}

		// print text
		case Node.TEXT_NODE: {
			// Text escapes only & and <, which is enough for character data.
			result.append(node.getNodeValue().replace("&", "&amp;").replace("<", "&lt;"));
			break;
		}

		// print processing instruction
		case Node.PROCESSING_INSTRUCTION_NODE: {
			result.append("<?" + node.getNodeName() + " " + node.getNodeValue() + "?>");
			break;
		}

		// print comment
		case Node.COMMENT_NODE: {
			result.append("<!--");
			result.append(node.getNodeValue());
			result.append("-->");
		}
		}

		return result.toString();
	}

	/**
	 * Equivalent to the indent overload with indent false; both return "" for an empty list.
	 */
	public static String nodeToString(NodeList nodes) {
		if (nodes.getLength() == 0) {
			return "";
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.append(nodeToString(nodes.item(i)));
		}
		return result.toString();
	}

	static public String nodeToString(NodeList nodes, boolean indent) {
		if (nodes.getLength() == 0) {
			return "";
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.append(nodeToString(nodes.item(i), indent));
		}
		return result.toString();
	}

	/**
	 * Transformer objects are single-use per thread; the getTemplates overloads return compiled
	 * Templates, which can be shared and used to create transformers repeatedly.
	 */
	static public Transformer getTransformer(Document stylesheet) throws TransformerConfigurationException {
		DOMSource source = new DOMSource(stylesheet);
		return transFactory.newTransformer(source);
	}

	static public Transformer getTransformer(String stylesheet) throws TransformerConfigurationException {
		StreamSource source = new StreamSource(new StringReader(stylesheet));
		return transFactory.newTransformer(source);
	}

	static public Transformer getTransformer(StreamSource stylesheet) throws TransformerConfigurationException {
		return transFactory.newTransformer(stylesheet);
	}

	/**
	 * The stream is closed once compilation finishes, since the compiled transformer no longer
	 * needs it.
	 */
	static public Transformer getTransformer(File stylesheet) throws TransformerConfigurationException, IOException {
		try (FileInputStream fis = new FileInputStream(stylesheet)) {
			return transFactory.newTransformer(new StreamSource(fis));
		}
	}

	static public Templates getTemplates(Document stylesheet) throws TransformerConfigurationException {
		DOMSource source = new DOMSource(stylesheet);
		return transFactory.newTemplates(source);
	}

	static public Templates getTemplates(File stylesheet) throws TransformerConfigurationException, IOException {
		try (FileInputStream fis = new FileInputStream(stylesheet)) {
			return transFactory.newTemplates(new StreamSource(fis));
		}
	}

	static public Templates getTemplates(String stylesheet) throws TransformerConfigurationException {
		StreamSource source = new StreamSource(new StringReader(stylesheet));
		return transFactory.newTemplates(source);
	}
}
