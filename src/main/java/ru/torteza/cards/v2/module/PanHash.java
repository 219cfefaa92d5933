package ru.torteza.cards.v2.module;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash of a full card number, so that a card can be recognised again without keeping its number.
 */
public class PanHash implements Serializable {
	private static final long serialVersionUID = 1L;

	private final byte[] sha1;

	public PanHash(String pan) {
		try {
			// The same PAN always gives the same 20 bytes; a null PAN throws NullPointerException.
			sha1 = MessageDigest.getInstance("SHA-1").digest(pan.getBytes(StandardCharsets.US_ASCII));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SHA-1 of the PAN digits */
	public byte[] getSha1() {
		// A copy, so callers cannot change the stored hash.
		return sha1.clone();
	}
}
