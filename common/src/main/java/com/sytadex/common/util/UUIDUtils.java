package com.sytadex.common.util;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Random identifiers, numbers and secrets.
 */
public class UUIDUtils {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/** A string of the given number of random digits. */
	public static String createRandomNumber(int length) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < length; i++) digits.append(RANDOM.nextInt(10));
		return digits.toString();
	}

	/** A random 32-character hexadecimal secret. */
	public static String generateSecret() {
		return generateUUID().replace("-", "");
	}
}
