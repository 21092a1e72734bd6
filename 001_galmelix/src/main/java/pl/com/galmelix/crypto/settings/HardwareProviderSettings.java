/*
 * Holds one hardware provider entry, made of a name and a single key storage title, and converts
 * it between a DOM node and serialized bytes. parse reads the element itself through readNode,
 * then scans its child elements, keeping the name child and the child whose local name matches the
 * second tagNames entry. serialize writes the first tagNames entry, opens the element, appends the
 * name and the key storage, and closes it, so both fields must be set before it is called.
 */
package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.items.Title;

public class HardwareProviderSettings extends Element {

	/**
	 * Local name that ProvidersSettings.parse matches to route a child node here; serialize also
	 * opens and closes the element under this name.
	 */
	public static String hardwareTagName = unscrambleChars(xorChars(""));
	
	private NameSettings providerName = null;
	private Title keyStorage = null;

	private final static String[] tagNames =
		new String[] {
			unscrambleChars(xorChars("")),
			unscrambleChars(xorChars(""))
		};
	
	
	
	
public NameSettings getProviderName() {
		return providerName;
	}




	public void setProviderName(NameSettings providerName) {
		this.providerName = providerName;
	}




	public Title getKeyStorage() {
		return keyStorage;
	}




	public void setKeyStorage(Title keyStorage) {
		this.keyStorage = keyStorage;
	}




public byte[] serialize(String linePrefix, String lineSuffix) {
		ByteWriter bw = new ByteWriter(linePrefix, lineSuffix);
		bw.write(tagNames[0], true);
		bw.openTag(hardwareTagName, tagOption);
		
		// Both providerName and keyStorage must be non-null here, because a node parsed without
		// either child leaves that field null.
		bw.append(providerName.serialize(linePrefix + "", lineSuffix));
		bw.append(keyStorage.serialize(linePrefix + "", lineSuffix));
		bw.closeTag(hardwareTagName);
		return bw.toByteArray();
	}


public static HardwareProviderSettings parse(Node providerNode) throws pl.com.galmelix.xml.XmlException {

	HardwareProviderSettings provider = new HardwareProviderSettings();

	provider.readNode(providerNode);

	NodeList list = providerNode.getChildNodes();
	// Children such as text nodes have a null local name and are skipped; if a child repeats, the
	// later one overwrites the earlier one.
	for (int i = 0; i < list.getLength(); i++) {
		if (list.item(i).getLocalName() != null &&
			list.item(i).getLocalName().equals(NameSettings.nameTagName)) {
			provider.setProviderName(NameSettings.parse(list.item(i)));
		} else if (list.item(i).getLocalName() != null &&
			list.item(i).getLocalName().equals(tagNames[1])) {
			provider.setKeyStorage(Title.parse(list.item(i)));
		}
	}
	
	return provider;
}



	/**
	 * Returns the same array it receives; only an array shorter than two chars has its first char
	 * XORed with '9', and longer arrays pass through unchanged.
	 */
	private static char[] xorChars(String s) {
		char[] ca = s.toCharArray();
		char[] result = ca;
		if (ca.length < 2) {
			result = ca;
			result[0] ^= '9';
		}
		return result;
	}




	/**
	 * Changes the array in place, XORing each char with a key picked by index mod 5 (index 0 uses
	 * 30, index 6 uses 49), then interns the result so equal names share one String instance.
	 */
	private static String unscrambleChars(char[] input) {
		for (int i = 0; i < input.length; i++)
			input[i] ^= (i%5==0)?30:((i%5==1)?49:((i%5==2)?45:((i%5==3)?17:57)));
		return new String(input).intern();
	}


}
