/*
 * Reads the issue time and expiry from a token whose first "*"-separated part is URL-safe Base64
 * of colon-separated fields.
 */
package com.pelvilor.manythingviewer.Classes;

import android.util.Base64;

public class ExpiringToken {

	private static final String logTag = ExpiringToken.class.getSimpleName();

	public long issuedAt;
	long expiresAtMillis;

	public ExpiringToken(String token) {

		String[] parts = token.split("\\*");

		try {
			// decode
			byte[] decoded = Base64.decode(parts[0], Base64.URL_SAFE);
			String tokenString = new String(decoded);

			// parse a couple of values
			String[] fields = tokenString.split(":");
			// Field 1 is the issue time and field 2 the lifetime, both in seconds: "x:100:60"
			// gives issuedAt 100 and expiresAtMillis 160000.
			issuedAt = Long.parseLong(fields[1]);
			long expiresAtSeconds = Long.parseLong(fields[1]) + Long.parseLong(fields[2]);
			expiresAtMillis = expiresAtSeconds * 1000;
		} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			e.getMessage();
			expiresAtMillis = System.currentTimeMillis() + 100000;
		}
	}
}
