/*
 * Supplies the library's text lookups: getMessage reads a resource bundle named after this class
 * and falls back to a fixed entry of keys, while keyIndex maps a key to a small integer by
 * comparing it with entries of keys. The keys table is built once by the static initializer, which
 * also switches lookup on.
 */
package pl.com.galmelix.crypto.library.c;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageManagerLib {

	public static String getMessage(String key) {
		try {
			String path = MessageManagerLib.class.getName();
			ResourceBundle bundle = ResourceBundle.getBundle(path);
			return bundle.getString(key);
		} catch (MissingResourceException mre) {
		}

		// Reached when the bundle or the key is missing, so callers get a fixed fallback string
		// instead of an exception.
		return keys[5];
	}

	public static int keyIndex(String key) {
		// With lookup off, only keys[3] is recognised (it returns 1) and every other key gives 0;
		// a null key throws NullPointerException in either branch.
		if (isLookupOff()) {
			return key.equals(keys[3]) ? 1 : 0;
		}

		// Several keys share a result, for example keys[3], keys[8] and keys[10] all give 0, and
		// -1 marks a key outside the table.
		if (key.equals(keys[3]))
			return 0;
		else if (key.equals(keys[6]))
			return 1;
		else if (key.equals(keys[8]))
			return 0;
		else if (key.equals(keys[7]))
			return 1;
		else if (key.equals(keys[1]))
			return 2;
		else if (key.equals(keys[9]))
			return 3;
		else if (key.equals(keys[0]))
			return 4;
		else if (key.equals(keys[4]))
			return 2;
		else if (key.equals(keys[10]))
			return 0;
		else if (key.equals(keys[2]))
			return 1;
		else
			return -1;
	}

	/**
	 * Shared by every caller of keyIndex, and the static initializer sets it to true.
	 */
	private static boolean lookupEnabled;

	public static void setLookupEnabled(boolean lookupEnabled) {
		MessageManagerLib.lookupEnabled = lookupEnabled;
	}

	public static boolean isLookupEnabled() {
		return lookupEnabled;
	}

	public static boolean isLookupOff() {
		return !isLookupEnabled();
	}

	/*
	 * Encrypted strings
	 */
	private static final String[] keys;

	static {
		String[] decoded = new String[11];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		setLookupEnabled(true);
		int partLength = 16;
		int pos = -1;
		int mask = 109;
		boolean secondPart = false;

		while (true) {
			pos++;
			// Each pass reads one segment, and pos has just moved past the length character that
			// set partLength.
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int n = 0;
			do {
				int key;
				switch (n % 7) {
				case 0:
					key = 39;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 49;
					break;
				case 3:
					key = 17;
					break;
				case 4:
					key = 32;
					break;
				case 5:
					key = 90;
					break;
				default:
					key = 36;
					break;
				}
				// Each character is XORed with the block mask combined with one of seven values
				// chosen by its position modulo 7.
				chars[n] = (char) (chars[n] ^ (mask ^ key));
				n++;
			} while (n < chars.length);

			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < packedLength) {
				// The character right after a segment holds the next segment's length.
				partLength = packed.charAt(pos);
			} else if (!secondPart) {
				// the remaining strings come from a second block with another mask
				packed = "";
				packedLength = packed.length();
				partLength = 17;
				pos = -1;
				mask = 53;
				secondPart = true;
			} else {
				break;
			}
		}
		keys = decoded;
	}
}
