/*
 * Writes category-tagged debug lines and hex dumps to standard output, gated by a BitSet of
 * enabled categories indexed by the OPTS_ constants. The static initializer builds a message table
 * and a per-category label table, then reads the debug property once into a static field. Each
 * instance either takes a caller's BitSet or parses that property in loadOptions. The out methods
 * check on(category), prefix the label and thread name, and flush. Any exception during output
 * replaces the bits with an empty set, so that instance stays silent afterwards.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Category based debug output to the standard output. The enabled categories
 * are either passed in or read from the debug property.
 */
public class Debug {
	/**
	 * Category numbers are both bit positions in options and indexes into categoryNames; OPTS_ALL
	 * enables everything in on(int), while OPTS_OFF is never stored as a bit and only acts as a
	 * command to set and unset.
	 */
	public static final int OPTS_ALL = 1;
	public static final int OPTS_OFF = 2;
	public static final int OPTS_CAT_APPLICATION = 3;
	public static final int OPTS_CAT_CONTEXT = 4;
	public static final int OPTS_CAT_CREDENTIAL = 5;
	public static final int OPTS_CAT_MARSHAL = 6;
	public static final int OPTS_CAT_MIC = 7;
	public static final int OPTS_CAT_PROVIDER = 8;
	public static final int OPTS_CAT_WRAP = 9;
	public static final int OPTS_CAT_UNMARSHAL = 10;
	public static final int OPTS_CAT_QOP = 11;
	/**
	 * Sizes each fresh BitSet and matches the twelve labels in categoryNames, so valid categories
	 * run from 0 to 11.
	 */
	private final int optionCount = 12;

	private BitSet options = new BitSet(optionCount);
	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
	 * Read once during class initialization and shared by every instance; null leads loadOptions
	 * to enable only the application category.
	 */
	private static String debugProperty;
	/**
	 * Printed just before loadOptions ends the process on its matching token.
	 */
	private static String lastSection;

	/**
	 * Reads the enabled categories from the debug property.
	 */
	public Debug() {
		try {
			loadOptions();
		} catch (Exception e) {
			System.out.println(strings[14] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	public Debug(BitSet categories) {
		try {
			// The given BitSet is used as is, not copied, so later set or unset calls change the
			// caller's object until one of them replaces it with a new empty set.
			if (categories != null)
				options = categories;
			else
				loadOptions();
		} catch (Exception e) {
			System.out.println(strings[0] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	public void out(int category, String message) {
		String threadName = Thread.currentThread().getName();
		// The two pseudo-categories are never printed, even when OPTS_ALL is enabled.
		if (category == OPTS_ALL || category == OPTS_OFF)
			return;
		try {
			if (!on(category))
				return;

			// The thread name is left out when the message already contains it past the first
			// position. A null message or an out-of-range category throws into the catch below;
			// for example, with OPTS_ALL set, out(12, text) passes on(12) but fails indexing
			// categoryNames.
			System.out.println(categoryNames[category] + " "
					+ ((message.indexOf(threadName) > 0) ? "" : threadName) + " " + message);
			System.out.flush();
		} catch (Exception e) {
			System.out.println(strings[1] + e.toString());
			// One failing call turns off every category for this instance from then on.
			options = new BitSet(optionCount);
		}
	}

	public void out(int category, byte[] bytes) {
		String threadName = Thread.currentThread().getName();
		if (category == OPTS_ALL || category == OPTS_OFF)
			return;
		try {
			if (!on(category))
				return;
			// A null array prints the label with message entry 15 instead of a dump.
			if (bytes == null) {
				System.out.println(categoryNames[category] + strings[15]);
				System.out.flush();
				return;
			}
			String hexDump = hexEncoder.encodeBuffer(bytes);
			System.out.println(categoryNames[category] + " " + threadName + " " + hexDump);
			System.out.flush();
		} catch (Throwable e) {
			// Catches Throwable, wider than the String variant, and resets the bits without
			// printing anything.
			options = new BitSet(optionCount);
		}
	}

	/**
	 * Each call checks the category on its own; if the label call fails and clears the bits, the
	 * dump is skipped too.
	 */
	void outBytesLabeled(int category, byte[] bytes, String label) {
		out(category, label);
		out(category, bytes);
	}

	public boolean on() {
		// OPTS_OFF and bit 0 are not consulted, so a set holding only those reads as off.
		return options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION) || options.get(OPTS_CAT_CONTEXT)
				|| options.get(OPTS_CAT_CREDENTIAL) || options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
				|| options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP) || options.get(OPTS_CAT_UNMARSHAL)
				|| options.get(OPTS_CAT_QOP);
	}

	public boolean on(int category) {
		// A negative category makes BitSet.get throw, while one beyond the set's bits simply reads
		// false.
		return options.get(category) || options.get(OPTS_ALL);
	}

	public void set(int category) {
		// OPTS_OFF replaces the set instead of clearing it, so a BitSet handed to the constructor
		// is no longer shared afterwards.
		if (category == OPTS_OFF)
			options = new BitSet(optionCount);
		else
			options.set(category);
	}

	public void unset(int category) {
		if (category == OPTS_OFF)
			return;
		// Unsetting OPTS_ALL clears every category, not only the ALL bit.
		if (category == OPTS_ALL)
			options = new BitSet(optionCount);
		else
			options.clear(category);
	}

	@Override
	public String toString() {
		String temp = this.getClass().getName() + "";
		// The all-on and all-off cases each give the class name plus one string looked up through
		// PropertyResource; otherwise one fragment per enabled category is appended in this fixed
		// order, which differs from the constant order.
		if (options.get(OPTS_ALL)) {
			PropertyResource pr = PropertyResource.getGeneralInstance();
			temp += pr.getString(strings[12]) + "";
			return temp;
		} else if (!on()) {
			PropertyResource pr = PropertyResource.getGeneralInstance();
			temp += pr.getString(strings[6]) + "";
			return temp;
		}

		if (options.get(OPTS_CAT_APPLICATION))
			temp += strings[5];
		if (options.get(OPTS_CAT_CONTEXT))
			temp += strings[10];
		if (options.get(OPTS_CAT_CREDENTIAL))
			temp += strings[3];
		if (options.get(OPTS_CAT_MARSHAL))
			temp += strings[9];
		if (options.get(OPTS_CAT_MIC))
			temp += strings[8];
		if (options.get(OPTS_CAT_PROVIDER))
			temp += strings[11];
		if (options.get(OPTS_CAT_WRAP))
			temp += strings[2];
		if (options.get(OPTS_CAT_UNMARSHAL))
			temp += strings[4];
		if (options.get(OPTS_CAT_QOP))
			temp += strings[7];
		temp += "";
		return temp;
	}

	private void loadOptions() {
		if (debugProperty == null) {
			options.set(OPTS_CAT_APPLICATION);
			return;
		}
		// Tokens are split on the delimiter characters in message entry 31 and compared without
		// regard to case.
		StringTokenizer tok = new StringTokenizer(debugProperty, strings[31]);
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			// The off token discards bits set by earlier tokens and returns before the empty check
			// below, so the set stays empty.
			if (token.equalsIgnoreCase(strings[32])) {
				options = new BitSet(optionCount);
				return;
			}
			// The all token keeps earlier bits, adds OPTS_ALL and ignores every token after it.
			if (token.equalsIgnoreCase(strings[20])) {
				options.set(OPTS_ALL);
				return;
			}
			// Several spellings map to the same category; a token matching none of them is skipped
			// silently.
			if (token.equalsIgnoreCase(strings[34]))
				options.set(OPTS_CAT_APPLICATION);
			else if (token.equalsIgnoreCase(strings[37]))
				options.set(OPTS_CAT_APPLICATION);
			else if (token.equalsIgnoreCase(strings[38]))
				options.set(OPTS_CAT_CONTEXT);
			else if (token.equalsIgnoreCase(strings[21]))
				options.set(OPTS_CAT_CONTEXT);
			else if (token.equalsIgnoreCase(strings[35]))
				options.set(OPTS_CAT_WRAP);
			else if (token.equalsIgnoreCase(strings[28]))
				options.set(OPTS_CAT_MIC);
			else if (token.equalsIgnoreCase(strings[17]))
				options.set(OPTS_CAT_MARSHAL);
			else if (token.equalsIgnoreCase(strings[27]))
				options.set(OPTS_CAT_MARSHAL);
			else if (token.equalsIgnoreCase(strings[16]))
				options.set(OPTS_CAT_UNMARSHAL);
			else if (token.equalsIgnoreCase(strings[29]))
				options.set(OPTS_CAT_UNMARSHAL);
			else if (token.equalsIgnoreCase(strings[36]))
				options.set(OPTS_CAT_PROVIDER);
			else if (token.equalsIgnoreCase(strings[33]))
				options.set(OPTS_CAT_PROVIDER);
			else if (token.equalsIgnoreCase(strings[26]))
				options.set(OPTS_CAT_PROVIDER);
			else if (token.equalsIgnoreCase(strings[22]))
				options.set(OPTS_CAT_PROVIDER);
			else if (token.equalsIgnoreCase(strings[24]))
				options.set(OPTS_CAT_CREDENTIAL);
			else if (token.equalsIgnoreCase(strings[18]))
				options.set(OPTS_CAT_CREDENTIAL);
			else if (token.equalsIgnoreCase(strings[30]))
				options.set(OPTS_CAT_CREDENTIAL);
			else if (token.equalsIgnoreCase(strings[19]))
				options.set(OPTS_CAT_CREDENTIAL);
			else if (token.equalsIgnoreCase(strings[25]))
				options.set(OPTS_CAT_QOP);
			else if (token.equalsIgnoreCase(strings[23])) {
				// Ends the whole JVM with status 1 in the middle of option parsing.
				System.out.println(lastSection);
				System.out.flush();
				System.exit(1);
			}
		}

		// If only unknown tokens appeared, fall back to the application category as with a missing
		// property.
		if (options.isEmpty())
			options.set(OPTS_CAT_APPLICATION);
	}

	/**
	 * Returns message entry 13 unless the named class loads and its package reports an
	 * implementation version; any exception, such as a null package or version, keeps that
	 * default.
	 */
	private static String getPackageVersion(String className) {
		String version = strings[13];
		try {
			Class c = Class.forName(className);
			String temp = c.getPackage().getImplementationVersion();
			version = temp.substring(temp.indexOf("") + 1);
		} catch (Exception ex) {
		}
		return version;
	}

	// First step of reversing the string obfuscation.
	private static char[] decodeChars(String input) {
		char[] chars = input.toCharArray();
		// Only a one-character input gets this extra XOR; longer inputs pass to decodeString
		// unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x23;
		}
		return chars;
	}

	// Second step of reversing the string obfuscation.
	private static String decodeString(char[] input) {
		// XORs each character in place with a mask picked by its position modulo 5, so the masks
		// repeat every five characters; the result is interned.
		for (int i = 0, length = input.length; i < length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 48;
				break;
			case 1:
				mask = 103;
				break;
			case 2:
				mask = 16;
				break;
			case 3:
				mask = 48;
				break;
			default:
				mask = 35;
				break;
			}
			input[i] ^= mask;
		}
		return new String(input).intern();
	}

	/**
	 * Message table indexed by the numbers used throughout the class, filled only by the static
	 * initializer.
	 */
	private static final String strings[];

	/**
	 * One label per category, indexed by the OPTS_ constants and printed at the start of each
	 * output line.
	 */
	private static final String categoryNames[];

	static {
		try {
			String dbs[] = new String[39];
			String stringTable[] = null;
			int i = 0;
			String s = "";
			int l = -1;
			// State machine: l starts at -1, so the default case stores the first entry, then
			// states 0 to 37 fill the other 38 slots of the 39-entry message array. State 37 swaps
			// in a 12-entry array for category labels, states 38 to 49 fill it, and state 49
			// leaves the loop.
			l2: for (;;) {
				String s1 = Debug.decodeString(Debug.decodeChars(s));
				switch (l) {
				case 0:
					dbs[i++] = s1;
					s = "";
					l = 1;
					break;
				case 1:
					dbs[i++] = s1;
					s = "";
					l = 2;
					break;
				case 2:
					dbs[i++] = s1;
					s = "";
					l = 3;
					break;
				case 3:
					dbs[i++] = s1;
					s = "";
					l = 4;
					break;
				case 4:
					dbs[i++] = s1;
					s = "";
					l = 5;
					break;
				case 5:
					dbs[i++] = s1;
					s = "";
					l = 6;
					break;
				case 6:
					dbs[i++] = s1;
					s = "";
					l = 7;
					break;
				case 7:
					dbs[i++] = s1;
					s = "";
					l = 8;
					break;
				case 8:
					dbs[i++] = s1;
					s = "";
					l = 9;
					break;
				case 9:
					dbs[i++] = s1;
					s = "";
					l = 10;
					break;
				case 10:
					dbs[i++] = s1;
					s = "";
					l = 11;
					break;
				case 11:
					dbs[i++] = s1;
					s = "";
					l = 12;
					break;
				case 12:
					dbs[i++] = s1;
					s = "";
					l = 13;
					break;
				case 13:
					dbs[i++] = s1;
					s = "";
					l = 14;
					break;
				case 14:
					dbs[i++] = s1;
					s = "";
					l = 15;
					break;
				case 15:
					dbs[i++] = s1;
					s = "";
					l = 16;
					break;
				case 16:
					dbs[i++] = s1;
					s = "";
					l = 17;
					break;
				case 17:
					dbs[i++] = s1;
					s = "";
					l = 18;
					break;
				case 18:
					dbs[i++] = s1;
					s = "";
					l = 19;
					break;
				case 19:
					dbs[i++] = s1;
					s = "";
					l = 20;
					break;
				case 20:
					dbs[i++] = s1;
					s = "";
					l = 21;
					break;
				case 21:
					dbs[i++] = s1;
					s = "";
					l = 22;
					break;
				case 22:
					dbs[i++] = s1;
					s = "";
					l = 23;
					break;
				case 23:
					dbs[i++] = s1;
					s = "";
					l = 24;
					break;
				case 24:
					dbs[i++] = s1;
					s = "";
					l = 25;
					break;
				case 25:
					dbs[i++] = s1;
					s = "";
					l = 26;
					break;
				case 26:
					dbs[i++] = s1;
					s = "";
					l = 27;
					break;
				case 27:
					dbs[i++] = s1;
					s = "";
					l = 28;
					break;
				case 28:
					dbs[i++] = s1;
					s = "";
					l = 29;
					break;
				case 29:
					dbs[i++] = s1;
					s = "";
					l = 30;
					break;
				case 30:
					dbs[i++] = s1;
					s = "";
					l = 31;
					break;
				case 31:
					dbs[i++] = s1;
					s = "";
					l = 32;
					break;
				case 32:
					dbs[i++] = s1;
					s = "";
					l = 33;
					break;
				case 33:
					dbs[i++] = s1;
					s = "";
					l = 34;
					break;
				case 34:
					dbs[i++] = s1;
					s = "";
					l = 35;
					break;
				case 35:
					dbs[i++] = s1;
					s = "";
					l = 36;
					break;
				case 36:
					dbs[i++] = s1;
					s = "";
					l = 37;
					break;
				case 37:
					dbs[i++] = s1;
					// message table complete, continue with the category names
					stringTable = dbs;
					dbs = new String[12];
					i = 0;
					s = "";
					l = 38;
					break;
				case 38:
					dbs[i++] = s1;
					s = "";
					l = 39;
					break;
				case 39:
					dbs[i++] = s1;
					s = "";
					l = 40;
					break;
				case 40:
					dbs[i++] = s1;
					s = "";
					l = 41;
					break;
				case 41:
					dbs[i++] = s1;
					s = "";
					l = 42;
					break;
				case 42:
					dbs[i++] = s1;
					s = "";
					l = 43;
					break;
				case 43:
					dbs[i++] = s1;
					s = "";
					l = 44;
					break;
				case 44:
					dbs[i++] = s1;
					s = "";
					l = 45;
					break;
				case 45:
					dbs[i++] = s1;
					s = "";
					l = 46;
					break;
				case 46:
					dbs[i++] = s1;
					s = "";
					l = 47;
					break;
				case 47:
					dbs[i++] = s1;
					s = "";
					l = 48;
					break;
				case 48:
					dbs[i++] = s1;
					s = "";
					l = 49;
					break;
				case 49:
					dbs[i++] = s1;
					break l2;
				default:
					dbs[i++] = s1;
					s = "";
					l = 0;
					break;
				}
			}
			strings = stringTable;
			categoryNames = dbs;

			try {
				// On failure an error goes to standard error and the null value selects the
				// default category.
				debugProperty = (String) AccessController.doPrivileged(new DebugPropertyAction());
			} catch (Exception e) {
				System.err.println(Debug.decodeString(Debug.decodeChars("")) + e.toString());
				debugProperty = null;
			}

			lastSection = Debug.decodeString(Debug.decodeChars(""));
			// When the property equals one specific value, a class's package version is printed
			// once at class load.
			if (Debug.decodeString(Debug.decodeChars("")).equalsIgnoreCase(debugProperty))
				System.out.println(Debug.decodeString(Debug.decodeChars(""))
						+ getPackageVersion(Debug.decodeString(Debug.decodeChars(""))));
		} catch (Exception e) {
			// Rethrowing here aborts class initialization, leaving Debug unusable in this JVM.
			throw e;
		}
	}
}
