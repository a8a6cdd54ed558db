/*
 * Wraps Android Base64 decoding with DEFAULT flags, turning the IllegalArgumentException raised on
 * malformed input into an IOException.
 */
package ru.zenrenix.taxi064.utils;

import java.io.IOException;

// Декодирование Base64 (для образов тарифов, приходящих строкой)
public class Base64 {
	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.toString());
		}
	}
}
