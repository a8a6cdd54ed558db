// Stand-in for the imagpay card-reader SDK (not to be had): hex helpers SignalPlayer calls.
package com.imagpay.utils;

public class StringUtils {
	/** One hex byte as 8 zero-padded bits, most significant first ("0a" -> "00001010"). */
	public static String convertHexToBinary(String hex) {
		String bits = Integer.toBinaryString(Integer.parseInt(hex.trim(), 16) & 0xff);
		return "00000000".substring(bits.length()) + bits;
	}
}
