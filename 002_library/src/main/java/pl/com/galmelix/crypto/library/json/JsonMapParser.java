/*
 * Turns a JSON text into a flat Hashtable from key to string by walking streaming parser events:
 * each KEY_NAME is remembered, and the next scalar value is stored under it. Booleans become
 * "true" or "false". Strings are stored as they are, except that a value whose key contains
 * strings[0] is base64-decoded by PublicProvider and then URL-decoded. The strings table used for
 * these choices is unpacked once in the static initializer.
 */
package pl.com.galmelix.crypto.library.json;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Hashtable;

import javax.json.Json;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParserFactory;

import pl.com.galmelix.crypto.library.TaskProcessor;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;

public class JsonMapParser {
	/**
	 * Returns null when the provider throws, after printing the stack trace.
	 */
	private static String fromBase64(String encodedString) {
		try {
			PublicProvider provider = new PublicProvider();
			byte[] bytes = provider.b64ToBin(encodedString);
			return new String(bytes, Charset.forName(strings[2]));
		} catch (ProviderException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static Hashtable<String, String> parseToMap(String str) {
		Hashtable<String, String> map = new Hashtable<String, String>();
		String key = null;

		JsonSupport.getFlags();
		JsonParserFactory factory = Json.createParserFactory(null);
		
		JsonParser parser = null;
		try {
			// Nesting is not tracked, so keys at every depth land in the same map, and a later
			// duplicate key overwrites an earlier one.
			parser = factory.createParser(new StringReader(str));
			while (parser.hasNext()) {
				JsonParser.Event event = parser.next();

				switch (event) {
				case KEY_NAME:
					key = parser.getString();
					continue;
				case VALUE_FALSE:
					map.put(key, Boolean.toString(false));
					key = null;
					continue;
				case VALUE_NULL:
					map.put(key, null);
					key = null;
					continue;
				case VALUE_TRUE:
					map.put(key, Boolean.toString(true));
					key = null;
					continue;
				case VALUE_STRING:
					break;
				// Numbers and the start or end of objects and arrays are skipped, and a number
				// leaves key set until the next KEY_NAME replaces it.
				default:
					continue;
				}
				String value = parser.getString();
				if (key.contains(strings[0])) {
					value = URLDecoder.decode(fromBase64(value), strings[1]);
				}
				map.put(key, value);
				key = null;
			}
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding name ends the whole parse, and the method then returns null
			// rather than a partial map.
			map = null;
			e.printStackTrace();
		} finally {
			// The parser is closed even when an exception leaves the loop.
			if (parser != null)
				parser.close();
		}

		// After parsing, when TaskProcessor.getFlag() returns 0, JsonSupport is given a new
		// zero-filled array of three flags.
		if (TaskProcessor.getFlag() == 0) {
			JsonSupport.setFlags(new int[3]);
		}

		return map;
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// The first segment is three characters long, and each later length comes from the
		// character after the previous segment. The loop ends once pos reaches the end of packed.
		int partLength = 3;
		int pos = -1;

		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int n = 0;
			do {
				int key;
				switch (n % 7) {
				case 0:
					key = 34;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 92;
					break;
				case 4:
					key = 91;
					break;
				case 5:
					key = 45;
					break;
				default:
					key = 57;
					break;
				}
				// Each character is XORed with the fixed value 116 combined with one of seven
				// values chosen by its position modulo 7.
				chars[n] = (char) (chars[n] ^ (116 ^ key));
				n++;
			} while (n < chars.length);

			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if (pos >= packedLength) {
				break;
			}
			partLength = packed.charAt(pos);
		}
		strings = decoded;
	}
}
