package org.n52.security.common.xml;

import java.io.Writer;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes DOM documents as XML text.
 */
public class DOMSerializer {

	/** @return a new serializer */
	public static DOMSerializer createNew() {
		return new DOMSerializer();
	}

	/** Writes the document as XML text to the writer. */
	public void serialize(Document document, Writer writer) {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		} catch (TransformerException e) {
			throw new IllegalStateException("Serializing document failed: " + e.getMessage(), e);
		}
	}
}
