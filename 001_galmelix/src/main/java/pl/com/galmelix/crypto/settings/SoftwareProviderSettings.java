/*
 * Holds one software provider entry, made of a name and any number of key storage titles, and
 * converts it between a DOM node and serialized bytes. It mirrors HardwareProviderSettings, except
 * that parse collects every child matching the key storage tag name in document order instead of
 * keeping only the last one. serialize writes the first tagNames entry, then the name followed by
 * each title, inside an element named softwareTagName.
 */
package pl.com.galmelix.crypto.settings;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.items.Title;

public class SoftwareProviderSettings extends Element {
	
	public static String softwareTagName = unscrambleChars(xorChars(""));

	private NameSettings providerName = null;
	/**
	 * Null until it is set or parsed; parse always sets an array, which may be empty.
	 */
	private Title[] keyStorages = null;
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

	public Title[] getKeyStorages() {
		return keyStorages;
	}

	public void setKeyStorages(Title[] keyStorages) {
		this.keyStorages = keyStorages;
	}

	
	
	public byte[] serialize(String linePrefix, String lineSuffix) {
		ByteWriter bw = new ByteWriter(linePrefix, lineSuffix);
		bw.write(tagNames[0], true);
		bw.openTag(softwareTagName, tagOption);

		// providerName must be set here, because a parsed node without a name child leaves it
		// null.
		bw.append(providerName.serialize(linePrefix + "", lineSuffix));
		for (int i = 0; i < keyStorages.length; i++) {
			bw.append(keyStorages[i].serialize(linePrefix + "", lineSuffix));
		}

		bw.closeTag(softwareTagName);
		return bw.toByteArray();
	}

	public static SoftwareProviderSettings parse(
		Node providerNode)
		throws pl.com.galmelix.xml.XmlException {

		SoftwareProviderSettings provider = new SoftwareProviderSettings();

		provider.readNode(providerNode);

		// Titles gather here so that every repeated key storage child is kept, in the order it
		// appears.
		ArrayList titles = new ArrayList();

		NodeList list = providerNode.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getLocalName() != null &&
				list.item(i).getLocalName().equals(NameSettings.nameTagName)) {
				provider.setProviderName(NameSettings.parse(list.item(i)));
			} else if (list.item(i).getLocalName() != null &&
				list.item(i).getLocalName().equals(tagNames[1])) {
				titles.add(Title.parse(list.item(i)));
			}
		}

		provider.setKeyStorages(
			(Title[]) titles.toArray(new Title[titles.size()]));

		return provider;
	}


	/**
	 * For input shorter than two chars, XORs the first char with 'a'; otherwise returns the array
	 * untouched.
	 */
	private static char[] xorChars(String s) {
		char[] ca = s.toCharArray();
		char[] result = ca;
		if (ca.length < 2) {
			result = ca;
			result[0] ^= 'a';
		}
		return result;
	}




	/**
	 * Cycling XOR keys 90, 78, 29, 10 and 97 by index mod 5; for example, index 3 uses 10 and
	 * index 5 wraps back to 90.
	 */
	private static String unscrambleChars(char[] input) {
		for (int i = 0; i < input.length; i++)
			input[i] ^= (i%5==0)?90:((i%5==1)?78:((i%5==2)?29:((i%5==3)?10:97)));
		return new String(input).intern();
	}

}
