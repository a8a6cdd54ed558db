/*
 * Reversibly encodes saved text as Base64 of its UTF-8 bytes, with no key; both directions return
 * the input unchanged when conversion fails.
 */
package ru.zenrenix.taxi064.utils;

import java.io.UnsupportedEncodingException;

// Кодирование сохраняемых результатов заказов: Base64 от текста в UTF-8 (ключа нет)
public class SecuritySettings {
	public static String encrypt(String text) {
		try {
			// NO_WRAP keeps the result on a single line.
			return android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	public static String decrypt(String text) {
		try {
			return new String(android.util.Base64.decode(text, android.util.Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}
}
