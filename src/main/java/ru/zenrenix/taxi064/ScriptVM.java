/*
 * Runs named procedures of a tariff script against one static VM state. The setters store the
 * image, reset() builds a working stack and string list from it, and run() finds a procedure by
 * name and interprets it in exec. Globals stay in the stack between runs until reset() is called
 * again, so Tick can keep totals across calls. Data outside the VM is read and written only
 * through the IExtReadWriterVM given to SetExtReadWriter.
 */
package ru.zenrenix.taxi064;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Стековая машина тарифных скриптов. ScriptManager передаёт ей распакованный образ: байткод,
 * начальный стек (слова 0..n-1 - глобальные переменные скрипта, выше растёт стек вычислений),
 * таблицу строк и экспортируемые процедуры.
 * Слово стека - int; float хранится битами (Float.floatToIntBits); строка - номер в таблице
 * строк (строки, созданные при выполнении, дописываются в её копию).
 * Операнды команд - 4 байта, младший байт первым.
 */
public class ScriptVM {

	// Процедуры, которые вызывает таксометр (TaximeterData)
	/** Каждую секунду работы таксометра и ожидания: считает Sum, SumStr, Caption, MoreInfo */
	public static final String PROC_TICK = "Tick";
	/** При расчёте (terminate): итоговая сумма и строки счёта Bill[Code|Text|Value|Sum] */
	public static final String PROC_BILL = "Bill";
	/** Перед печатью чека: PrintCheck[Data] */
	public static final String PROC_PRINT_CHECK = "PrintCheck";

	/**
	 * Entry point of an exported procedure: its byte offset in the program and the name run()
	 * looks it up by.
	 */
	public static class Proc {
		public int addr;
		public String name;
	}

	// Команды
	public static final int NOP = 0x00, PUSH = 0x01, POP = 0x02, DUP = 0x03, SWAP = 0x04,
			LOAD = 0x05, STORE = 0x06, STR = 0x07,
			ADD = 0x10, SUB = 0x11, MUL = 0x12, DIV = 0x13, MOD = 0x14, NEG = 0x15,
			FADD = 0x18, FSUB = 0x19, FMUL = 0x1A, FDIV = 0x1B, FNEG = 0x1C, I2F = 0x1D, F2I = 0x1E,
			EQ = 0x20, NE = 0x21, LT = 0x22, LE = 0x23, GT = 0x24, GE = 0x25,
			FEQ = 0x26, FNE = 0x27, FLT = 0x28, FLE = 0x29, FGT = 0x2A, FGE = 0x2B,
			AND = 0x2C, OR = 0x2D, NOT = 0x2E,
			JMP = 0x30, JZ = 0x31, JNZ = 0x32, CALL = 0x33, RET = 0x34,
			CONCAT = 0x38, I2S = 0x39, F2S = 0x3A,
			RDI = 0x40, WRI = 0x41, RDF = 0x42, WRF = 0x43, RDS = 0x44, WRS = 0x45,
			HALT = 0xFF;

	/**
	 * Slots for the computation stack above the globals.
	 */
	private static final int STACK_EXTRA = 256;
	/**
	 * Maximum CALL nesting within one exec; one call more throws.
	 */
	private static final int CALL_DEPTH = 64;
	/**
	 * Instruction limit per run, so a looping script ends with an error instead of hanging the
	 * caller.
	 */
	private static final int MAX_STEPS = 1000000;

	private static byte[] progrm = new byte[0];
	private static int[] initStack = new int[0];
	private static ArrayList<String> initStrings = new ArrayList<String>();
	private static ArrayList<Proc> procTable = new ArrayList<Proc>();
	private static ScriptManager.IExtReadWriterVM extReadWriter;

	private static int[] stack;
	private static int sp;
	private static ArrayList<String> strings;

	/**
	 * The setters replace the image but do not rebuild the working state; reset() must follow for
	 * new globals or strings to take effect.
	 */
	public static void setProgrm(byte[] p) {
		progrm = p;
	}

	public static void setStack(int[] s) {
		initStack = s;
	}

	public static void setStrings(ArrayList<String> s) {
		initStrings = s;
	}

	public static void setProcTable(ArrayList<Proc> t) {
		procTable = t;
	}

	public static void SetExtReadWriter(ScriptManager.IExtReadWriterVM pValue) {
		extReadWriter = pValue;
	}

	public static ScriptManager.IExtReadWriterVM getExtReadWriter() {
		return extReadWriter;
	}

	/** Начальное состояние: глобальные переменные из образа, пустой стек вычислений. */
	public static void reset() {
		// The stack holds the globals copied from the image plus STACK_EXTRA free slots, and sp
		// starts just above the globals. For example, 4 globals give a 260-word stack with sp = 4.
		stack = new int[initStack.length + STACK_EXTRA];
		System.arraycopy(initStack, 0, stack, 0, initStack.length);
		sp = initStack.length;
		// Strings made while running are added to this copy, so the image's table is never
		// changed.
		strings = new ArrayList<String>(initStrings);
	}

	/**
	 * Names match ignoring case, and the first matching entry wins.
	 */
	private static Proc findProc(String name) {
		for (int i = 0; i < procTable.size(); i++)
			if (procTable.get(i).name.equalsIgnoreCase(name))
				return procTable.get(i);
		return null;
	}

	/**
	 * Выполняет процедуру до её RET (или HALT, или конца программы). Отсутствующая процедура не
	 * выполняется; ошибка выполнения пишется в лог и прерывает процедуру.
	 * @return true, если процедура выполнена без ошибок
	 */
	public static boolean run(String name) {
		Proc p = findProc(name);
		// A missing procedure returns false without touching the VM state.
		if (p == null)
			return false;
		// Only the first run builds the state; later runs keep the globals left by earlier ones.
		if (stack == null)
			reset();
		try {
			exec(p.addr);
			return true;
		} catch (RuntimeException e) {
			Logger.error("ScriptVM " + name + ": " + e.toString());
			return false;
		}
	}

	/**
	 * Reads a 4-byte little-endian operand at pc: bytes 10 27 00 00 (hex) give 0x2710 = 10000.
	 * Callers advance pc past it themselves.
	 */
	private static int operand(int pc) {
		if (pc + 4 > progrm.length)
			throw new IllegalStateException("operand past end at " + pc);
		return (progrm[pc] & 0xff) | (progrm[pc + 1] & 0xff) << 8 | (progrm[pc + 2] & 0xff) << 16
				| (progrm[pc + 3] & 0xff) << 24;
	}

	private static void push(int v) {
		stack[sp++] = v;
	}

	/**
	 * Pops never reach into the globals: sp at or below the global count counts as underflow.
	 */
	private static int pop() {
		if (sp <= initStack.length)
			throw new IllegalStateException("stack underflow");
		return stack[--sp];
	}

	private static void pushF(float f) {
		push(Float.floatToIntBits(f));
	}

	private static float popF() {
		return Float.intBitsToFloat(pop());
	}

	/**
	 * Every pushed string is appended as a new table entry and its index is pushed, so equal
	 * strings get separate entries.
	 */
	private static void pushS(String s) {
		strings.add(s == null ? "" : s);
		push(strings.size() - 1);
	}

	private static String popS() {
		return strings.get(pop());
	}

	private static void exec(int pc) {
		// The call stack lives only for this exec, so each run starts at depth zero.
		int[] calls = new int[CALL_DEPTH];
		int depth = 0;
		int a, b;
		float fa, fb;
		String key;
		for (int steps = 0; steps < MAX_STEPS; steps++) {
			// Running off either end of the program ends the procedure normally, like HALT.
			if (pc < 0 || pc >= progrm.length)
				return;
			int op = progrm[pc++] & 0xff;
			switch (op) {
			case NOP: break;
			case PUSH: push(operand(pc)); pc += 4; break;
			case POP: pop(); break;
			case DUP: a = pop(); push(a); push(a); break;
			// With 1 and then 2 pushed, SWAP leaves 1 on top and 2 below it.
			case SWAP: a = pop(); b = pop(); push(a); push(b); break;
			// LOAD and STORE address stack slots by absolute index, which is how scripts reach
			// their globals in slots 0 to n-1.
			case LOAD: push(stack[operand(pc)]); pc += 4; break;
			case STORE: stack[operand(pc)] = pop(); pc += 4; break;
			// strings.get checks the index, so a string number outside the table throws before
			// anything is pushed.
			case STR: a = operand(pc); pc += 4; strings.get(a); push(a); break;
			// Binary operators pop the right operand first: pushing 7, then 3, then running SUB
			// leaves 4.
			case ADD: b = pop(); a = pop(); push(a + b); break;
			case SUB: b = pop(); a = pop(); push(a - b); break;
			case MUL: b = pop(); a = pop(); push(a * b); break;
			// Integer division truncates toward zero; a zero divisor throws ArithmeticException,
			// which run() logs.
			case DIV: b = pop(); a = pop(); push(a / b); break;
			case MOD: b = pop(); a = pop(); push(a % b); break;
			case NEG: push(-pop()); break;
			case FADD: fb = popF(); fa = popF(); pushF(fa + fb); break;
			case FSUB: fb = popF(); fa = popF(); pushF(fa - fb); break;
			case FMUL: fb = popF(); fa = popF(); pushF(fa * fb); break;
			case FDIV: fb = popF(); fa = popF(); pushF(fa / fb); break;
			case FNEG: pushF(-popF()); break;
			case I2F: pushF(pop()); break;
			// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
			case F2I: push(Math.round(popF())); break;
			case EQ: b = pop(); a = pop(); push(a == b ? 1 : 0); break;
			case NE: b = pop(); a = pop(); push(a != b ? 1 : 0); break;
			case LT: b = pop(); a = pop(); push(a < b ? 1 : 0); break;
			case LE: b = pop(); a = pop(); push(a <= b ? 1 : 0); break;
			case GT: b = pop(); a = pop(); push(a > b ? 1 : 0); break;
			case GE: b = pop(); a = pop(); push(a >= b ? 1 : 0); break;
			case FEQ: fb = popF(); fa = popF(); push(fa == fb ? 1 : 0); break;
			case FNE: fb = popF(); fa = popF(); push(fa != fb ? 1 : 0); break;
			case FLT: fb = popF(); fa = popF(); push(fa < fb ? 1 : 0); break;
			case FLE: fb = popF(); fa = popF(); push(fa <= fb ? 1 : 0); break;
			case FGT: fb = popF(); fa = popF(); push(fa > fb ? 1 : 0); break;
			case FGE: fb = popF(); fa = popF(); push(fa >= fb ? 1 : 0); break;
			// Logical operators take any non-zero word as true and push 1 or 0.
			case AND: b = pop(); a = pop(); push(a != 0 && b != 0 ? 1 : 0); break;
			case OR: b = pop(); a = pop(); push(a != 0 || b != 0 ? 1 : 0); break;
			case NOT: push(pop() == 0 ? 1 : 0); break;
			case JMP: pc = operand(pc); break;
			// Conditional jumps always pop the condition; when not taken, pc skips the 4-byte
			// target.
			case JZ: a = operand(pc); pc = (pop() == 0) ? a : pc + 4; break;
			case JNZ: a = operand(pc); pc = (pop() != 0) ? a : pc + 4; break;
			case CALL:
				if (depth == CALL_DEPTH)
					throw new IllegalStateException("call depth");
				// The return address is the byte after the target operand.
				calls[depth++] = pc + 4;
				pc = operand(pc);
				break;
			case RET:
				// RET with no pending CALL ends the procedure.
				if (depth == 0)
					return;
				pc = calls[--depth];
				break;
			// The top string is the right part: pushing "ab" and then "cd" gives "abcd".
			case CONCAT: String sb = popS(); pushS(popS() + sb); break;
			case I2S: pushS(String.valueOf(pop())); break;
			// The US locale keeps a point as the separator, and there are always two decimals: 3.5
			// becomes "3.50".
			case F2S: pushS(String.format(Locale.US, "%.2f", popF())); break;
			// Внешние переменные: операнд - номер строки с именем, ключ ("" - без ключа) на стеке
			// под записываемым значением
			case RDI: key = popS(); push(extReadWriter == null ? 0 : extReadWriter.onReadI(strings.get(operand(pc)), key)); pc += 4; break;
			case RDF: key = popS(); pushF(extReadWriter == null ? 0 : extReadWriter.onReadF(strings.get(operand(pc)), key)); pc += 4; break;
			case RDS: key = popS(); pushS(extReadWriter == null ? "" : extReadWriter.onReadS(strings.get(operand(pc)), key)); pc += 4; break;
			// For writes the value is on top and the key below it.
			case WRI: a = pop(); key = popS(); if (extReadWriter != null) extReadWriter.onWriteI(strings.get(operand(pc)), key, a); pc += 4; break;
			case WRF: fa = popF(); key = popS(); if (extReadWriter != null) extReadWriter.onWriteF(strings.get(operand(pc)), key, fa); pc += 4; break;
			case WRS: String v = popS(); key = popS(); if (extReadWriter != null) extReadWriter.onWriteS(strings.get(operand(pc)), key, v); pc += 4; break;
			case HALT: return;
			default:
				throw new IllegalStateException("bad opcode " + op + " at " + (pc - 1));
			}
		}
		// Reached only when MAX_STEPS instructions ran without HALT, RET or leaving the program.
		throw new IllegalStateException("too many steps");
	}
}
