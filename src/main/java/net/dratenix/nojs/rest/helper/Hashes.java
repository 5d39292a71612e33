/*
 * Hex-encodes SHA-256 digests as 64 lowercase characters, the form LoginService compares passwords
 * in.
 */
package net.dratenix.nojs.rest.helper;

import org.apache.commons.codec.digest.DigestUtils;

public class Hashes {

	private Hashes() {
	}

	public static String sha256(byte[] bytes) {
		return DigestUtils.sha256Hex(bytes);
	}
}
