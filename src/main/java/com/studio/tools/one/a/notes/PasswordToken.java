/*
 * Hashes the UTF-8 bytes of a password with SHA-256 and returns the digest as hex.
 */
package com.studio.tools.one.a.notes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns the app password into a one-way digest, so that the password itself is never stored.
 */
public class PasswordToken {
	public static String makeDigest(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps the leading zero and turns negative bytes into 80 to ff, so 32 bytes
				// always give 64 lowercase characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
