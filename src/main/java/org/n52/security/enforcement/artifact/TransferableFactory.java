package org.n52.security.enforcement.artifact;

import java.io.InputStream;

/**
 * Creates {@link Transferable}s.
 */
public class TransferableFactory {

	private static final TransferableFactory sInstance = new TransferableFactory();

	/** @return the single factory */
	public static TransferableFactory getInstance() {
		return sInstance;
	}

	/** @return a Transferable with a {@link TextualPayload} of the text */
	public Transferable createTextualTransferable(String mimeType, String text, String encoding) {
		return new Transferable(mimeType, new TextualPayload(text));
	}

	/** @return a Transferable with a {@link StreamPayload} of the stream, decoded as text with the encoding */
	public Transferable createStreamTransferable(String mimeType, InputStream stream, String encoding) {
		return new Transferable(mimeType, new StreamPayload(stream, encoding));
	}
}
