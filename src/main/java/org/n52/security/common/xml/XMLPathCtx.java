package org.n52.security.common.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds nodes by XPath: <code>findIn(node).all(xpath).get()</code>.
 */
public class XMLPathCtx {

	private Node m_node;

	private String m_xpath;

	/** @return a new context */
	public static XMLPathCtx createNew() {
		return new XMLPathCtx();
	}

	/** Sets the node to search in. */
	public XMLPathCtx findIn(Node node) {
		m_node = node;
		return this;
	}

	/** Sets the XPath expression whose matches are wanted. */
	public XMLPathCtx all(String xpath) {
		m_xpath = xpath;
		return this;
	}

	/** @return all nodes that the expression matches in the node */
	public NodeList get() {
		try {
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(m_xpath, m_node, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("XPath " + m_xpath + " failed: " + e.getMessage(), e);
		}
	}
}
