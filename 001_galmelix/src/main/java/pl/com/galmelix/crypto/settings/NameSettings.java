/*
 * Wraps a single text value as the name element. serialize hands the work to
 * Component.serializeValue under nameTagName, and parse checks the node's local name, reads the
 * node through readNode, and decodes the text of its first child through Encoding.decode.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;

import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.values.Component;
import pl.com.galmelix.xml.Encoding;

public class NameSettings extends Component {
	
	public static String nameTagName = unscrambleChars(xorChars(""));
	
	private final static String[] tagNames =
		new String[] {
			unscrambleChars(xorChars("")),
			unscrambleChars(xorChars(""))
		};
		
	public byte[] serialize(String linePrefix, String lineSuffix) {
		return serializeValue(nameTagName, linePrefix, lineSuffix);
	}

	public static NameSettings parse(Node nameNode)
		throws XmlException {

		// A node with any other local name raises an XmlException whose message joins the two
		// tagNames entries around nameTagName.
		if (nameNode.getLocalName().equals(nameTagName)) {

			NameSettings n = new NameSettings();

			n.readNode(nameNode);

			// Only the first child node is read, so the element's text must be its first child.
			n.setValue(Encoding.decode(nameNode.getChildNodes().item(0).getNodeValue()));

			return n;
		} else {
			throw new XmlException(
				tagNames[0] + nameTagName + tagNames[1]);
		}
	}


	/**
	 * For input shorter than two chars, XORs the first char with '5'; otherwise returns the array
	 * untouched.
	 */
	private static char[] xorChars(String s) {
		char[] ca = s.toCharArray();
		char[] result = ca;
		if (ca.length < 2) {
			result = ca;
			result[0] ^= '5';
		}
		return result;
	}


	/**
	 * Uses the same five-key cycling XOR as the sibling settings classes, here with the keys 114,
	 * 26, 23, 16 and 53.
	 */
	private static String unscrambleChars(char[] input) {
		for (int i = 0; i < input.length; i++)
			input[i] ^= (i%5==0)?114:((i%5==1)?26:((i%5==2)?23:((i%5==3)?16:53)));
		return new String(input).intern();
	}

}
