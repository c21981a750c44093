/*
 * Keeps a mutable map from prefix to namespace URI that callers fill with bindPrefixToNamespaceURI
 * and that XPath evaluation reads through the NamespaceContext methods. Lookups by prefix fall
 * back to the empty namespace, and reverse lookups scan every entry.
 */
package org.dorbero.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Prefix to namespace URI mappings used when evaluating XPath expressions.
 */
public class NamespaceContextImpl implements NamespaceContext {

	/**
	 * Binding a prefix again overwrites its earlier URI, and HashMap iteration order is
	 * unspecified.
	 */
	private Map<String, String> _prefixToURI = new HashMap<String, String>();

	public void bindPrefixToNamespaceURI(String prefix, String namespaceURI) {
		_prefixToURI.put(prefix, namespaceURI);
	}

	public String getNamespaceURI(String prefix) {
		String namespaceURI = _prefixToURI.get(prefix);
		// An unbound prefix yields the empty string, not null, which XPath reads as "no
		// namespace".
		return namespaceURI == null ? XMLConstants.NULL_NS_URI : namespaceURI;
	}

	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		// When several prefixes share the URI, this is whichever one the map iterates first; it is
		// null when none match.
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> entry : _prefixToURI.entrySet()) {
			if (entry.getValue().equals(namespaceURI)) {
				prefixes.add(entry.getKey());
			}
		}
		return prefixes.iterator();
	}
}
