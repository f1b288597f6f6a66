/*
 * Stand-in for the "com.otcm.common.security" AES helper, which no package registry serves. Real
 * AES (javax.crypto, AES/CBC/PKCS5Padding) with Base64 text: the 128-bit key is the first half of
 * SHA-256 of the key string, so a key of any length works, and the IV is the second half, so
 * that the same text always encrypts to the same result (the code looks encrypted PINs up by
 * their encrypted value).
 */
package com.otcm.common.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESUtils {

	private AESUtils() {
	}

	public static String encrypt(String text, String key) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decrypt(String text, String key) throws Exception {
		byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text));
		return new String(out, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
		return cipher;
	}
}
