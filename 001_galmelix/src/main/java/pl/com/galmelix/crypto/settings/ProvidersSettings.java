/*
 * Collects hardware and software provider settings under one root element and converts them
 * between DOM nodes, XML bytes and a ProvidersDescription. parse sorts each child element by local
 * name into one of two raw ArrayLists. toXmlBytes writes all hardware entries before all software
 * entries, so a round trip groups them even if the source mixed them. toDescription turns each
 * entry into a HardwareProvider or a SoftwareProvider and resolves its key storage titles to URIs.
 * The getters and setters share the lists by reference.
 */
package pl.com.galmelix.crypto.settings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.provider.HardwareProvider;
import pl.com.galmelix.crypto.provider.ProvidersDescription;
import pl.com.galmelix.crypto.provider.SoftwareProvider;
import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.XmlException;

public class ProvidersSettings extends Element {

	/**
	 * The char array goes straight to unscrambleChars, without the xorChars step the other
	 * settings classes apply.
	 */
	public static String providersTag = unscrambleChars("".toCharArray());

	/**
	 * Raw list that must hold only HardwareProviderSettings, because toHardwareArray copies it
	 * into an array of that type and any other element makes toArray throw ArrayStoreException.
	 */
	private ArrayList hardwareProviders = new ArrayList();
	private ArrayList softwareProviders = new ArrayList();

	/**
	 * @return Returns the hardwareProviders.
	 */
	public ArrayList getHardwareProviders() {
		return hardwareProviders;
	}

	/**
	 * @param hardwareProviders
	 *            The hardwareProviders to set.
	 */
	public void setHardwareProviders(ArrayList hardwareProviders) {
		this.hardwareProviders = hardwareProviders;
	}

	/**
	 * @return Returns the softwareProviders.
	 */
	public ArrayList getSoftwareProviders() {
		return softwareProviders;
	}

	/**
	 * @param softwareProviders
	 *            The softwareProviders to set.
	 */
	public void setSoftwareProviders(ArrayList softwareProviders) {
		this.softwareProviders = softwareProviders;
	}

	public HardwareProviderSettings[] toHardwareArray() {

		// Because the array is sized to the list, toArray fills it in place instead of allocating
		// a new one.
		HardwareProviderSettings[] hps = new HardwareProviderSettings[hardwareProviders
				.size()];

		return (HardwareProviderSettings[]) hardwareProviders.toArray(hps);
	}

	public SoftwareProviderSettings[] toSoftwareArray() {

		SoftwareProviderSettings[] sps = new SoftwareProviderSettings[softwareProviders
				.size()];

		return (SoftwareProviderSettings[]) softwareProviders.toArray(sps);
	}

	private void addSoftwareProvider(SoftwareProviderSettings provider) {
		getSoftwareProviders().add(provider);
	}

	private void addHardwareProvider(HardwareProviderSettings provider) {
		getHardwareProviders().add(provider);
	}

	public byte[] toXmlBytes(String linePrefix) {
		// The linePrefix argument becomes the ByteWriter's suffix, and each child below likewise
		// gets an empty prefix with linePrefix as its suffix.
		ByteWriter bw = new ByteWriter("", linePrefix);
		bw.openTag(providersTag, true);
		byte[] sub;

		// An empty list writes no children, so the output is just the open and close tags.
		if (hardwareProviders.size() > 0) {

			HardwareProviderSettings[] hardTitles = toHardwareArray();

			for (int i = 0; i < hardTitles.length; i++) {

				sub = hardTitles[i].serialize("", linePrefix);

				bw.append(sub);
			}
		}
		if (softwareProviders.size() > 0) {

			SoftwareProviderSettings[] softTitles = toSoftwareArray();

			for (int i = 0; i < softTitles.length; i++) {

				sub = softTitles[i].serialize("", linePrefix);

				bw.append(sub);
			}
		}
		bw.closeTag(providersTag);

		return bw.toByteArray();
	}

	public static ProvidersSettings parse(Node providersNode)
			throws XmlException {

		ProvidersSettings providers = new ProvidersSettings();

		providers.readNode(providersNode);

		NodeList list = providersNode.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			// The software tag is tested first; a child that matches neither tag name, or that has
			// a null local name such as whitespace text, is ignored.
			boolean isSoft = list.item(i).getLocalName() != null
					&& list.item(i).getLocalName().equals(SoftwareProviderSettings.softwareTagName);

			if (isSoft) {
				providers.addSoftwareProvider(SoftwareProviderSettings
						.parse(list.item(i)));
			} else if (list.item(i).getLocalName() != null
					&& list.item(i).getLocalName().equals(HardwareProviderSettings.hardwareTagName)) {
				providers.addHardwareProvider(HardwareProviderSettings
						.parse(list.item(i)));
			}
		}
		return providers;
	}

	/**
	 * Every entry needs a non-null name, and every hardware entry needs a non-null key storage;
	 * URISyntaxException comes from the getUri calls on the titles.
	 */
	public ProvidersDescription toDescription() throws URISyntaxException {
		ProvidersDescription pd = new ProvidersDescription();

		HardwareProviderSettings[] hps = this.toHardwareArray();

		for (int i = 0; i < hps.length; i++) {
			pd.addProvider(new HardwareProvider(hps[i].getProviderName().getValue(),
					hps[i].getKeyStorage().getUri()));
		}

		SoftwareProviderSettings[] sps = this.toSoftwareArray();

		for (int i = 0; i < sps.length; i++) {

			// Holds one URI per key storage title, in parsed order; a software entry with no
			// titles yields an empty array.
			URI[] ksUris = new URI[sps[i].getKeyStorages().length];

			for (int j = 0; j < ksUris.length; j++) {
				ksUris[j] = sps[i].getKeyStorages()[j].getUri();
			}

			pd.addProvider(new SoftwareProvider(sps[i].getProviderName().getValue(),
					ksUris));
		}

		return pd;
	}

	// XOR-decodes an embedded string constant
	private static String unscrambleChars(char[] input) {
		// The key cycles every five chars: index 0 uses 111 and index 7 uses 38.
		for (int i = 0; i < input.length; i++)
			input[i] ^= (i%5==0)?111:((i%5==1)?1:((i%5==2)?38:((i%5==3)?11:43)));
		return new String(input).intern();
	}

}
