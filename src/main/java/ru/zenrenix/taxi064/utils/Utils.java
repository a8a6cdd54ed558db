/*
 * Provides stateless static helpers for the protocol code: packing ints, shorts and floats into
 * byte buffers in LITTLE_ENDIAN order, moving CP1251 text in and out of buffers, comparing
 * versions, formatting unix times and durations, converting strings and numbers, hex and XML
 * escaping, and a point-in-polygon test over MapPoint lists. The buffer methods read or write at a
 * given offset and leave bounds checking to the array access.
 */
package ru.zenrenix.taxi064.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Общие функции: числа и строки в буфере протокола, время, версии, XML.
 */
public class Utils {
	/** Порядок байтов всех чисел протокола (int, short, float): младший байт первым. */
	public static final boolean LITTLE_ENDIAN = true;
	/** Кодировка текста протокола. */
	public static final String CHARSET = "windows-1251";

	/** Точка на карте (широта, долгота). */
	public static class MapPoint {
		public float lat;
		public float lon;
	}

	// ---- Числа в буфере ----

	private static long readBytes(byte[] buf, int pos, int size) {
		long res = 0;
		for (int i = 0; i < size; i++) {
			// Byte i of the value sits at pos+i when LITTLE_ENDIAN is set, otherwise at the
			// mirrored slot; masking with 0xff stops sign extension. For example, bytes 0x34 and
			// 0x12 at pos give 0x1234.
			int b = buf[pos + (LITTLE_ENDIAN ? i : size - 1 - i)] & 0xff;
			res |= ((long) b) << (8 * i);
		}
		return res;
	}

	private static void writeBytes(byte[] buf, int pos, long value, int size) {
		// Shifting right by 8*i and casting keeps the i-th lowest byte; any bits of value beyond
		// size bytes are dropped.
		for (int i = 0; i < size; i++)
			buf[pos + (LITTLE_ENDIAN ? i : size - 1 - i)] = (byte) (value >> (8 * i));
	}

	public static int ByteaToInt(byte[] buf, int pos) {
		return (int) readBytes(buf, pos, 4);
	}

	public static short ByteaToShort(byte[] buf, int pos) {
		// The cast keeps the low 16 bits, so bytes 0xFF 0xFF read as -1.
		return (short) readBytes(buf, pos, 2);
	}

	public static float ByteaToFloat(byte[] buf, int pos) {
		return Float.intBitsToFloat(ByteaToInt(buf, pos));
	}

	public static void IntToBytea(byte[] buf, int pos, int value) {
		writeBytes(buf, pos, value, 4);
	}

	public static void ShortToBytea(byte[] buf, int pos, int value) {
		writeBytes(buf, pos, value, 2);
	}

	public static void FloatToBytea(byte[] buf, int pos, float value) {
		IntToBytea(buf, pos, Float.floatToIntBits(value));
	}

	// ---- Текст CP1251 ----

	public static String Bytea1251ToString(byte[] buf, int pos, int len) {
		try {
			return new String(buf, pos, len, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return new String(buf, pos, len);
		}
	}

	public static void StringTo1251Bytea(byte[] buf, int pos, String s) {
		byte[] b;
		try {
			b = s.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		// Copies the encoded bytes with no length prefix or terminator; buf must have room from
		// pos on, otherwise arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(b, 0, buf, pos, b.length);
	}

	// ---- Версии ----

	/** "3.0.0" -> 0x300, "44" -> 0x44: точки убираются, остаток читается как шестнадцатеричное число. */
	public static int stringVersionToHex(String version) {
		// For example, "3.0.0" becomes "300", which is read as hex 768; characters that are not
		// hex digits make parseInt throw NumberFormatException.
		return Integer.parseInt(version.replace(".", ""), 16);
	}

	/**
	 * Сравнивает версии вида "1.2.3" по числам: 0 - равны, 1 - первая новее, 2 - вторая новее
	 * (нужно обновление).
	 */
	public static int checkVersion(String first, String second) {
		String[] a = first.trim().split("\\.");
		String[] b = second.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Each part is cut at its first non-digit, so "2b" gives 2; empty or missing parts
			// count as 0. As a result "1.2" equals "1.2.0", and "1.10" is newer than "1.9".
			int x = i < a.length ? str2Int(a[i].replaceAll("\\D.*", ""), 0) : 0;
			int y = i < b.length ? str2Int(b[i].replaceAll("\\D.*", ""), 0) : 0;
			if (x > y)
				return 1;
			if (x < y)
				return 2;
		}
		return 0;
	}

	// ---- Время ----

	public static Date unixTime2Date(int unixTime) {
		// Multiplying by 1000L widens the value to long before the product, so large second counts
		// do not overflow int.
		return new Date(unixTime * 1000L);
	}

	public static int date2UnixTime(Date date) {
		return (int) (date.getTime() / 1000);
	}

	/** Время сервера (секунды unix) в секундах для показа; часовой пояс учитывает форматирование. */
	public static long unixTime2LocalSec(long unixTime) {
		return unixTime;
	}

	/** Секунды unix в текст: "HH:mm" за сегодня, иначе "dd.MM.yy HH:mm". */
	public static String time2Text(long timeSec) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeSec * 1000L);
		// Both the year and the day of year must match, so the same calendar day in another year
		// still shows the full date.
		if (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR))
			return new SimpleDateFormat("HH:mm").format(c.getTime());
		return new SimpleDateFormat("dd.MM.yy HH:mm").format(c.getTime());
	}

	/** Длительность в секундах в текст "ч:мм:сс". */
	public static String timeSec2String(long sec) {
		if (sec < 0)
			sec = 0;
		// For example, 3725 seconds give "1:02:05". Hours are not wrapped at 24, and negative
		// input shows as "0:00:00".
		return String.format("%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
	}

	// ---- Строки и числа ----

	public static int str2Int(String s, int def) {
		try {
			// Any exception, including null input or a value outside int range, yields def.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String StrDef(String s, String def) {
		return (s == null || s.length() == 0) ? def : s;
	}

	public static int bool2Int(boolean b) {
		return b ? 1 : 0;
	}

	/** Сумма с двумя знаками после запятой, точка как разделитель. */
	public static String convFloatToString(float f) {
		return String.format(java.util.Locale.US, "%.2f", f);
	}

	public static Float RoundSumm(float sum, int digits) {
		// Rounding goes through Float.toString, so it rounds the shortest decimal text rather than
		// the float's binary expansion. For example, 2.345f becomes "2.345" and then 2.35 with
		// HALF_UP.
		return new java.math.BigDecimal(Float.toString(sum))
				.setScale(digits, java.math.RoundingMode.HALF_UP).floatValue();
	}

	/**
	 * Хеш пароля для входа: String.hashCode() (s[0]*31^(n-1) + ... + s[n-1], 32 бита).
	 */
	public static int hashString(String s) {
		return s.hashCode();
	}

	/** Побайтовый XOR текста с ключом по кругу; пустой ключ оставляет текст как есть. */
	public static String XorString(String text, String key) {
		if (key == null || key.length() == 0)
			return text;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
			sb.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
		return sb.toString();
	}

	private static final String[] TRANSLIT = {"a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m",
			"n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};

	public static String translitRusToEng(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			char l = Character.toLowerCase(c);
			String t;
			// Lowercase letters from 'а' to 'я' index TRANSLIT by their offset from 'а'. 'ё' lies
			// outside that range and is handled separately, and all other characters pass through
			// unchanged.
			if (l >= 'а' && l <= 'я')
				t = TRANSLIT[l - 'а'];
			else if (l == 'ё')
				t = "e";
			else {
				sb.append(c);
				continue;
			}
			if (c != l && t.length() > 0)
				t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
			sb.append(t);
		}
		return sb.toString();
	}

	// ---- Потоки ----

	public static String convertStreamToString(InputStream is) throws IOException {
		// Decodes with the platform's default charset and reads to the end of the stream.
		InputStreamReader r = new InputStreamReader(is);
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		while ((n = r.read(buf)) > 0)
			sb.append(buf, 0, n);
		return sb.toString();
	}

	/** Содержимое файла как строка с одним символом на байт (для записи через writeBytes). */
	public static String convertFileImageToString(FileInputStream fis) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = fis.read(buf)) > 0)
			bos.write(buf, 0, n);
		// ISO-8859-1 maps each byte 0–255 to the char with the same code, so the file's bytes
		// survive the conversion unchanged.
		return new String(bos.toByteArray(), "ISO-8859-1");
	}

	// ---- Образ скрипта в hex ----

	public static byte hexChars2Byte(char hi, char lo) {
		// Rebuilds one byte from a pair written by exec2String; hex digits of either case are
		// accepted.
		return (byte) ((Character.digit(hi, 16) << 4) | Character.digit(lo, 16));
	}

	public static String exec2String(byte[] exec) {
		StringBuilder sb = new StringBuilder();
		if (exec != null)
			for (byte b : exec)
				sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	// ---- XML ----

	public static String textToXml(String s) {
		if (s == null)
			return "";
		// Ampersands are replaced first so that the entities added afterwards are not escaped a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** Текст первого вложенного элемента с именем tag; "" если его нет. */
	public static String readElementByTag(Node node, String tag) {
		// node must be an Element or the cast throws; the search covers all descendants in
		// document order, not only direct children.
		NodeList list = ((Element) node).getElementsByTagName(tag);
		if (list.getLength() == 0)
			return "";
		return list.item(0).getTextContent();
	}

	// ---- Геометрия ----

	/** Лежит ли точка внутри многоугольника (подсчёт пересечений луча). */
	public static boolean isPointInPolygon(ArrayList<MapPoint> poly, double lat, double lon) {
		boolean in = false;
		if (poly == null)
			return false;
		// j trails i by one and starts at the last vertex, so the edge from the last point back to
		// the first closes the polygon.
		for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
			MapPoint a = poly.get(i);
			MapPoint b = poly.get(j);
			// An edge counts only if it straddles the given latitude, which also guarantees that
			// b.lat differs from a.lat, so the division is defined. Each crossing at a larger
			// longitude than lon flips the result, and an empty list never flips it.
			if ((a.lat > lat) != (b.lat > lat)
					&& lon < (b.lon - a.lon) * (lat - a.lat) / (b.lat - a.lat) + a.lon)
				in = !in;
		}
		return in;
	}
}
