// Stand-in dispatch server's tool (not part of the app): assembles tariff scripts into the image
// format ScriptManager unpacks (version 1; "program ", "stack   ", "strings ", "export  " sections)
// for ScriptVM's instruction set. The images are the raw "exec" bytes of uni 68 (tariffs) and uni 81
// (tariff shifts) items; uni 89 (market tariffs) carries them base64. Also the stand-in's sample tariffs.
package dispatch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Source: one instruction or directive per line, ';' starts a comment.
 * <pre>
 * .var name [init]      global word (init int, or float with a '.')
 * .proc Name            exported procedure starts here
 * label:                jump / call target
 * push 5 | pushf 2.5    int / float constant
 * str "text"            string constant (\n allowed)
 * load v | store v      global word
 * jmp/jz/jnz/call label
 * rdi Name | rdf | rds  read external Name with key "" ; "rdi Name[]" takes the key string from the stack
 * wri Name | wrf | wrs  write the value on the stack to Name ; "wrs Name[]" takes the key from under it
 * other mnemonics: nop pop dup swap add sub mul div mod neg fadd fsub fmul fdiv fneg i2f f2i eq ne lt le
 *                  gt ge feq fne flt fle fgt fge and or not ret concat i2s f2s halt
 * </pre>
 */
public class TariffAssembler {

	private static final Charset CP1251 = Charset.forName("windows-1251");
	private static final String[] NAMES = { "nop", "push", "pop", "dup", "swap", "load", "store", "str", "add", "sub",
			"mul", "div", "mod", "neg", "fadd", "fsub", "fmul", "fdiv", "fneg", "i2f", "f2i", "eq", "ne", "lt", "le",
			"gt", "ge", "feq", "fne", "flt", "fle", "fgt", "fge", "and", "or", "not", "jmp", "jz", "jnz", "call", "ret",
			"concat", "i2s", "f2s", "rdi", "wri", "rdf", "wrf", "rds", "wrs", "halt" };
	private static final int[] CODES = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x10, 0x11, 0x12, 0x13, 0x14,
			0x15, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29,
			0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x30, 0x31, 0x32, 0x33, 0x34, 0x38, 0x39, 0x3A, 0x40, 0x41, 0x42, 0x43, 0x44,
			0x45, 0xFF };

	private final ByteArrayOutputStream code = new ByteArrayOutputStream();
	private final List<Integer> vars = new ArrayList<Integer>();
	private final HashMap<String, Integer> varIdx = new HashMap<String, Integer>();
	private final List<String> strings = new ArrayList<String>();
	private final HashMap<String, Integer> labels = new HashMap<String, Integer>();
	private final HashMap<Integer, String> fixups = new HashMap<Integer, String>();
	private final List<String> exportNames = new ArrayList<String>();
	private final List<Integer> exportAddrs = new ArrayList<Integer>();

	/** Assembles source text into a script image. */
	public static byte[] assemble(String source) {
		TariffAssembler a = new TariffAssembler();
		for (String raw : source.split("\n"))
			a.line(raw);
		return a.image();
	}

	private int str(String s) {
		int i = strings.indexOf(s);
		if (i < 0) {
			strings.add(s);
			i = strings.size() - 1;
		}
		return i;
	}

	private void op(String mnemonic) {
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equals(mnemonic)) {
				code.write(CODES[i]);
				return;
			}
		throw new IllegalArgumentException("unknown instruction " + mnemonic);
	}

	private void word(int v) {
		code.write(v);
		code.write(v >> 8);
		code.write(v >> 16);
		code.write(v >> 24);
	}

	private static int number(String s) {
		return s.contains(".") ? Float.floatToIntBits(Float.parseFloat(s)) : Integer.parseInt(s);
	}

	private void line(String raw) {
		String l = raw.trim();
		if (!l.startsWith("str ") && l.indexOf(';') >= 0)
			l = l.substring(0, l.indexOf(';')).trim();
		if (l.isEmpty())
			return;
		if (l.endsWith(":")) {
			labels.put(l.substring(0, l.length() - 1), code.size());
			return;
		}
		int sp = l.indexOf(' ');
		String m = (sp < 0 ? l : l.substring(0, sp)).toLowerCase(Locale.US);
		String arg = sp < 0 ? "" : l.substring(sp + 1).trim();
		if (m.equals(".var")) {
			String[] p = arg.split("\\s+");
			varIdx.put(p[0], vars.size());
			vars.add(p.length > 1 ? number(p[1]) : 0);
		} else if (m.equals(".proc")) {
			exportNames.add(arg);
			exportAddrs.add(code.size());
			labels.put(arg, code.size());
		} else if (m.equals("push") || m.equals("pushf")) {
			op("push");
			word(m.equals("pushf") ? Float.floatToIntBits(Float.parseFloat(arg)) : number(arg));
		} else if (m.equals("str")) {
			op("str");
			word(str(arg.substring(1, arg.lastIndexOf('"')).replace("\\n", "\n")));
		} else if (m.equals("load") || m.equals("store")) {
			op(m);
			word(varIdx.get(arg));
		} else if (m.equals("jmp") || m.equals("jz") || m.equals("jnz") || m.equals("call")) {
			op(m);
			fixups.put(code.size(), arg);
			word(0);
		} else if (m.matches("(rd|wr)[ifs]")) {
			boolean keyed = arg.endsWith("[]");
			String name = keyed ? arg.substring(0, arg.length() - 2) : arg;
			if (!keyed) {
				op("str");
				word(str(""));
				if (m.startsWith("wr"))
					op("swap");
			}
			op(m);
			word(str(name));
		} else
			op(m);
	}

	private byte[] image() {
		byte[] prog = code.toByteArray();
		for (java.util.Map.Entry<Integer, String> f : fixups.entrySet()) {
			Integer target = labels.get(f.getValue());
			if (target == null)
				throw new IllegalArgumentException("unknown label " + f.getValue());
			int p = f.getKey(), t = target;
			prog[p] = (byte) t;
			prog[p + 1] = (byte) (t >> 8);
			prog[p + 2] = (byte) (t >> 16);
			prog[p + 3] = (byte) (t >> 24);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, 1);
		section(out, "program ", prog);
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		for (int v : vars)
			writeInt(s, v);
		section(out, "stack   ", s.toByteArray());
		s = new ByteArrayOutputStream();
		for (String t : strings)
			writeString(s, t);
		section(out, "strings ", s.toByteArray());
		s = new ByteArrayOutputStream();
		for (int i = 0; i < exportNames.size(); i++) {
			writeInt(s, exportAddrs.get(i));
			writeString(s, exportNames.get(i));
		}
		section(out, "export  ", s.toByteArray());
		return out.toByteArray();
	}

	private static void section(ByteArrayOutputStream out, String name, byte[] data) {
		out.write(name.getBytes(CP1251), 0, 8);
		writeInt(out, data.length);
		out.write(data, 0, data.length);
	}

	static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	static void writeString(ByteArrayOutputStream out, String t) {
		byte[] b = t.getBytes(CP1251);
		writeInt(out, b.length);
		out.write(b, 0, b.length);
	}

	// - - - - - - - - - - sample scripts of the stand-in server - - - - - - - - - -

	/**
	 * A tariff: boarding fee, per km, per trip minute, per waiting minute, plus the in-cost of the
	 * zone the car is in. Tick sets Sum, SumStr (whole roubles), Caption and MoreInfo[0..2];
	 * Bill writes the bill rows; PrintCheck writes the receipt text.
	 */
	public static String tariffSource(String caption, float base, float perKm, float perMin, float perWaitMin) {
		return String.format(Locale.US,
				".proc Tick\n"
				+ " pushf %1$.2f\n"
				+ " rdf TripDistance\n pushf %2$.2f\n fmul\n fadd\n"
				+ " rdi TripTime\n i2f\n pushf %3$.6f\n fmul\n fadd\n"
				+ " rdi WaitTime\n i2f\n pushf %4$.6f\n fmul\n fadd\n"
				+ " rdi ZoneId\n jz nozone\n rdi ZoneId\n i2s\n rdf ZoneInCost[]\n fadd\n"
				+ "nozone:\n"
				+ " dup\n wrf Sum\n f2i\n i2s\n wrs SumStr\n"
				+ " str \"%5$s\"\n wrs Caption\n"
				+ " str \"0\"\n str \"Посадка %1$.0f р.\"\n wrs MoreInfo[]\n"
				+ " str \"1\"\n str \"Км %2$.0f р.\"\n wrs MoreInfo[]\n"
				+ " str \"2\"\n str \"Ожидание \"\n rdi WaitTime\n push 60\n div\n i2s\n concat\n str \" мин\"\n concat\n wrs MoreInfo[]\n"
				+ " ret\n"
				+ ".proc Bill\n call Tick\n"
				+ " str \"Code\"\n str \"1\"\n wrs Bill[]\n str \"Text\"\n str \"Посадка\"\n wrs Bill[]\n"
				+ " str \"Sum\"\n pushf %1$.2f\n f2s\n wrs Bill[]\n"
				+ " str \"Code\"\n str \"2\"\n wrs Bill[]\n str \"Text\"\n str \"Путь\"\n wrs Bill[]\n"
				+ " str \"Value\"\n rdf TripDistance\n f2s\n str \" км\"\n concat\n wrs Bill[]\n"
				+ " str \"Sum\"\n rdf TripDistance\n pushf %2$.2f\n fmul\n f2s\n wrs Bill[]\n"
				+ " str \"Code\"\n str \"3\"\n wrs Bill[]\n str \"Text\"\n str \"Итого\"\n wrs Bill[]\n"
				+ " str \"Sum\"\n rds SumStr\n wrs Bill[]\n"
				+ " ret\n"
				+ ".proc PrintCheck\n"
				+ " str \"Data\"\n str \"%5$s\\nИтого: \"\n rds SumStr\n concat\n str \" р.\\n\"\n concat\n wrs PrintCheck[]\n"
				+ " ret\n",
				base, perKm, perMin / 60f, perWaitMin / 60f, caption);
	}

	/**
	 * A market tariff: the app gives the script the order's values of the tariff's parameters (else
	 * their defaults) as ExtConst. Each Float parameter is a price per km, and the fare is no less
	 * than each Currency one. Tick sets Sum, SumStr and Caption; Bill writes the total.
	 */
	public static String marketTariffSource(String caption, List<String[]> params) {
		StringBuilder s = new StringBuilder(".proc Tick\n pushf 0\n");
		for (String[] p : params)
			if (p[2].equals("4"))
				s.append(" str \"").append(p[0]).append("\"\n rdf ExtConst[]\n rdf TripDistance\n fmul\n fadd\n");
		for (String[] p : params)
			if (p[2].equals("1"))
				s.append(" dup\n str \"").append(p[0]).append("\"\n rdf ExtConst[]\n fge\n jnz least").append(p[0])
						.append("\n pop\n str \"").append(p[0]).append("\"\n rdf ExtConst[]\nleast").append(p[0]).append(":\n");
		return s.append(" dup\n wrf Sum\n f2i\n i2s\n wrs SumStr\n str \"").append(caption).append("\"\n wrs Caption\n ret\n")
				.append(".proc Bill\n call Tick\n str \"Code\"\n str \"1\"\n wrs Bill[]\n str \"Text\"\n str \"Итого\"\n wrs Bill[]\n")
				.append(" str \"Sum\"\n rds SumStr\n wrs Bill[]\n ret\n").toString();
	}

	public static final int CITY_TARIFF_ID = 1, COUNTRY_TARIFF_ID = 2, HOURLY_TARIFF_ID = 3;

	/**
	 * Tariff shift: SelectTariff writes TariffId: hourly, else city while InCity (the car inside a
	 * city range, or without ranges an order not out of town), else out of town.
	 */
	public static byte[] tariffShift() {
		return assemble(".proc SelectTariff\n"
				+ " rdi IsHourly\n jz nothourly\n push " + HOURLY_TARIFF_ID + "\n wri TariffId\n ret\n"
				+ "nothourly:\n rdi InCity\n jnz city\n push " + COUNTRY_TARIFF_ID + "\n wri TariffId\n ret\n"
				+ "city:\n push " + CITY_TARIFF_ID + "\n wri TariffId\n ret\n");
	}
}
