/*
 * Builds a Swing tree model that mirrors a parsed signature structure and turns the details of a
 * signature wrapper into descriptive text. It also has small helpers that restyle tree labels and
 * one that reads an attribute from the jar manifest. createTreeModel walks each section kind of
 * the structure in a fixed order. It hangs one node per section under a root and one child per
 * entry, and tags each child with its section and entry. Label text comes from a static string
 * table filled once by the static initializer; an entry is either used as is or passed as a key to
 * MessageManagerLib.
 */
package pl.com.galmelix.crypto.library.helper;

import java.awt.Color;
import java.awt.Font;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JLabel;
import javax.swing.tree.DefaultTreeModel;

import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.common.utils.TextUtils;
import pl.com.galmelix.crypto.library.SupportedCertificateType;
import pl.com.galmelix.crypto.library.gui.icons.IconLoader;
import pl.com.galmelix.crypto.library.messages.MessageManagerLib;
import pl.com.galmelix.crypto.library.wrappers.ReferenceWrapper;
import pl.com.galmelix.crypto.library.wrappers.SignatureWrapper;
import pl.com.galmelix.crypto.library.wrappers.TimeStampWrapper;
import pl.com.galmelix.xml.structure.DataReference;
import pl.com.galmelix.xml.structure.DataSection;
import pl.com.galmelix.xml.structure.Location;
import pl.com.galmelix.xml.structure.ObjectSection;
import pl.com.galmelix.xml.structure.Reference;
import pl.com.galmelix.xml.structure.SignatureStructure;
import pl.com.galmelix.xml.structure.SignatureTimestampEntry;
import pl.com.galmelix.xml.structure.SignatureTimestampSection;
import pl.com.galmelix.xml.structure.SignedInfoSection;
import pl.com.galmelix.xml.structure.TimestampEntry;
import pl.com.galmelix.xml.structure.TimestampSection;
import pl.com.galmelix.xml.structure.Transform;
import pl.com.galmelix.xml.structure.certificates.CertificateEntry;
import pl.com.galmelix.xml.structure.certificates.CertificateSection;
import pl.com.galmelix.xml.structure.certificates.RevocationEntry;
import pl.com.galmelix.xml.structure.identifiers.Identifier;
import pl.com.galmelix.xml.structure.manifest.ManifestReference;

/**
 * Helpers for building the signature tree view and describing signatures.
 */
public class Utils {

	/**
	 * Builds the whole tree in one pass and returns a new model; the caller's color becomes the
	 * opaque background of every label, so all nodes share one background until a helper such as
	 * darken changes a label. Section groups go under the root in this order: signed info, data,
	 * certificates, objects, timestamps, signature timestamps. Within each group, nodes follow the
	 * order the structure returns, and an empty array or list adds nothing for that kind.
	 */
	public static DefaultTreeModel createTreeModel (SignatureStructure signatureStructure, Color color ) throws URISyntaxException
	{
		// We create chapters nodes ...
		JLabel rootLabel = new JLabel();
		rootLabel.setText(MessageManagerLib.getMessage(strings[34]));
		rootLabel.setOpaque(true);
		rootLabel.setIcon(IconLoader.getIcon(strings[44]));
		rootLabel.setBackground(color);
		SignedInfoSection[] signedSections = signatureStructure.getSignedInfoSections();
		DataSection[] dataSections = signatureStructure.getDataSections();
		CertificateSection[] certificateSections = signatureStructure.getCertificateSections();
		ObjectSection[] objectSections = signatureStructure.getObjectSections();
		// Timestamp sections come back as raw Lists, so their items are cast below; an item of
		// another type would throw ClassCastException.
		List timestampSections = signatureStructure.getTimestampSections();
		List signatureTimestampSections = signatureStructure.getSignatureTimestampSections();
		TaskListTreeNode rootNode = new TaskListTreeNode(rootLabel);
				
		// Each signed-info section gets its own group node holding its references, then its
		// manifest references, then its identifiers.
		for (SignedInfoSection signerInformation : signedSections){ 
			JLabel sectionLabel = new JLabel();
			
			sectionLabel.setText(MessageManagerLib.getMessage(strings[16]));
			sectionLabel.setOpaque(true);				
			sectionLabel.setBackground(color);
			TaskListTreeNode sectionNode = new TaskListTreeNode(sectionLabel);
			rootNode.add(sectionNode);
			
		for (Reference reference : signerInformation.getReferences()){
			String displayName;
			JLabel label = null;
			
			// A target with an internal part gets a fixed localized name and no icon. Otherwise
			// the external file name is shown and its last three characters select the icon:
			// "report.pdf" gives "pdf", while a two-character name "ab" starts at max(-1, 0) = 0
			// and stays "ab" whole.
			if (reference.getTarget().getInternal() != null) {
				displayName = MessageManagerLib.getMessage(strings[6]);
				label = new JLabel();
				label.setText(displayName);
			}
			else {
				displayName = reference.getTarget().getExternal().getName();
				String extension = displayName.substring(Math.max(displayName.length() - 3, 0), displayName.length());				
				label = new JLabel();
				label.setText(displayName);
				label.setIcon(IconLoader.getIcon(extension));
			}
			
			label.setOpaque(true);			
			label.setBackground(color);
			TaskListTreeNode referenceNode = new TaskListTreeNode(label);
			referenceNode.setDisplayName(displayName);
			// setElement pairs the node with its section and the entry it shows; displayName stays
			// the short name even where the label text is longer.
			referenceNode.setElement(signerInformation, reference);			
			sectionNode.add(referenceNode);			
		}	
		for (ManifestReference manifestReference : signerInformation.getManifestReferences()){
			// Manifest labels start with a localized prefix plus a table fragment, and the
			// branches below append a target description, so label text and displayName differ
			// here.
			String content = MessageManagerLib.getMessage(strings[42]) + strings[29];
			String displayName;
			JLabel label = null;
			if (manifestReference.getTarget().getInternal() != null) {
				displayName = MessageManagerLib.getMessage(strings[31]);
				label = new JLabel();
				// Inside an internal target, a nested internal part only adds a fixed message to
				// the label. A nested external part makes displayName the file name plus a
				// localized suffix, which is appended to the label too.
				if (manifestReference.getTarget().getInternal().getInternal() != null) {
					content += MessageManagerLib.getMessage(strings[28]);
				}
				else {
					displayName = manifestReference.getTarget().getInternal().getExternal().getName() + MessageManagerLib.getMessage(strings[56]);
					content += displayName;
				}
				label.setText(content);
			}
			else {
				// External targets are described through their location: an internal location
				// gives a fixed name, and an external location gives the file name after a
				// localized separator.
				Location location = manifestReference.getTarget().getExternal().getLocation();
				label = new JLabel();
				if (location.getInternal() != null){				
					displayName = MessageManagerLib.getMessage(strings[57]);
					content += displayName;
				}
				else{
					displayName = location.getExternal().getName();
					content += MessageManagerLib.getMessage(strings[36]) + displayName;
				}
				label.setText(content);
			}										
			label.setOpaque(true);				
			label.setBackground(color);
			TaskListTreeNode manifestNode = new TaskListTreeNode(label);
			manifestNode.setDisplayName(displayName);
			manifestNode.setElement(signerInformation, manifestReference);
			sectionNode.add(manifestNode);
		}
		// Identifier labels follow the same prefix-then-target scheme; an internal target appends
		// one message to the label but uses a different one as displayName.
		for (Identifier signerIdentifier : signerInformation.getIdentifiers()){		
			String content = MessageManagerLib.getMessage(strings[21]) + strings[62];				
			JLabel label = new JLabel();
			String displayName;
			
			if (signerIdentifier.getTarget().getInternal() != null){
				content += MessageManagerLib.getMessage(strings[65]);
				displayName = MessageManagerLib.getMessage(strings[57]);
			}
			else{
				String name = signerIdentifier.getTarget().getExternal().getName();

				displayName = name;
				content += name;
			}
			label.setText(content);
		
			label.setOpaque(true);			
			label.setBackground(color);
			TaskListTreeNode identifierNode = new TaskListTreeNode(label);
			identifierNode.setDisplayName(displayName);
			identifierNode.setElement(signerInformation, signerIdentifier);
			sectionNode.add(identifierNode);		
		}
	}
		for (DataSection dataSection : dataSections){
			JLabel sectionLabel = new JLabel();
			sectionLabel.setText(MessageManagerLib.getMessage(strings[46]));
			sectionLabel.setOpaque(true);				
			sectionLabel.setBackground(color);
			TaskListTreeNode sectionNode = new TaskListTreeNode(sectionLabel);
			rootNode.add(sectionNode);										
			for (DataReference dataReference : dataSection.getReferences()){
				String displayName;
				JLabel label = null;
				if (dataReference.getTarget().getInternal() != null) {
					displayName = MessageManagerLib.getMessage(strings[57]);
					label = new JLabel();
					label.setText(displayName);
				}
				else {
					// External data references are named by their URI converted with TextUtils,
					// and a suffix of that text is used as the icon key.
					displayName = TextUtils.toText(dataReference.getTarget().getExternal().getUri());
					int extensionIndex = displayName.lastIndexOf("");
					if(extensionIndex==-1){
						extensionIndex=0;
					}
					String extension = displayName.substring(extensionIndex, displayName.length());				
					label = new JLabel();
					label.setText(displayName);
					label.setIcon(IconLoader.getIcon(extension));
				}
				label.setOpaque(true);				
				label.setBackground(color);
				TaskListTreeNode referenceNode = new TaskListTreeNode(label);
				referenceNode.setDisplayName(displayName);
				referenceNode.setElement(dataSection, dataReference);
				sectionNode.add(referenceNode);				
				// Transforms hang under their reference node rather than the section node, and
				// each inherits the reference's displayName; setElement takes three arguments
				// here: section, reference and transform.
				for (Transform transform : dataReference.getTransforms()){

					// The label reads the transform type name, a separator, a localized caption
					// and then the transform value.
					String content = transform.getType().getName() + strings[62] + MessageManagerLib.getMessage(strings[0]) + transform.getValue();
					
					JLabel transformLabel = new JLabel(content);
					transformLabel.setOpaque(true);				
					transformLabel.setBackground(color);
					TaskListTreeNode transformNode = new TaskListTreeNode(transformLabel);
					transformNode.setElement(dataSection, dataReference, transform);
					transformNode.setDisplayName(displayName);
					referenceNode.add(transformNode);						
				}
			}
		}
		// Certificate, object, timestamp and signature timestamp groups use table entries directly
		// as label text, without a MessageManagerLib lookup.
		for (CertificateSection certificateSection : certificateSections){
			JLabel sectionLabel = new JLabel();
			sectionLabel.setText(strings[22]);
			sectionLabel.setOpaque(true);				
			sectionLabel.setBackground(color);
			TaskListTreeNode sectionNode = new TaskListTreeNode(sectionLabel);
			rootNode.add(sectionNode);
			// Certificates are listed before revocation entries in the same group; both use the
			// internal/external naming and the three-character icon rule used for references.
			for (CertificateEntry certificateEntry : certificateSection.getCertificates()){
				String content = strings[40];
				JLabel label = null;
				String displayName;

				if (certificateEntry.getTarget().getInternal() != null) {
					displayName = strings[32];
					label = new JLabel();
					label.setText(content + displayName);
				}
				else{
					displayName = certificateEntry.getTarget().getExternal().getName();
					String extension = displayName.substring(Math.max(displayName.length() - 3, 0), displayName.length());				
					label = new JLabel();
					label.setText(content + displayName);
					label.setIcon(IconLoader.getIcon(extension));
				}
				label.setOpaque(true);				
				label.setBackground(color);
				TaskListTreeNode certNode = new TaskListTreeNode(label);
				certNode.setDisplayName(displayName);
				certNode.setElement(certificateSection, certificateEntry);
				sectionNode.add(certNode);
			}
			for (RevocationEntry revocationEntry : certificateSection.getRevocations()){
				String content = strings[61];
				JLabel label = null;
				String displayName;

				if (revocationEntry.getTarget().getInternal() != null) {
					displayName = strings[9];
					label = new JLabel();
					label.setText(content + displayName);
				}
				else{
					displayName = revocationEntry.getTarget().getExternal().getName();
					String extension = displayName.substring(Math.max(displayName.length() - 3, 0), displayName.length());				
					label = new JLabel();
					label.setText(content + displayName);
					label.setIcon(IconLoader.getIcon(extension));
				}
				label.setOpaque(true);				
				label.setBackground(color);
				TaskListTreeNode revocationNode = new TaskListTreeNode(label);
				revocationNode.setDisplayName(displayName);
				revocationNode.setElement(certificateSection, revocationEntry);
				sectionNode.add(revocationNode);
			}
		}
		// An object section always gets exactly one child, linked to the section's content, and no
		// displayName is set on it.
		for (ObjectSection objectSection : objectSections){
			JLabel sectionLabel = new JLabel();
			sectionLabel.setText(strings[14]);
			sectionLabel.setOpaque(true);				
			sectionLabel.setBackground(color);
			TaskListTreeNode sectionNode = new TaskListTreeNode(sectionLabel);
			rootNode.add(sectionNode);
			String content = strings[47];
			JLabel contentLabel = new JLabel();
			contentLabel.setText(content);
			contentLabel.setOpaque(true);				
			contentLabel.setBackground(color);
			TaskListTreeNode contentNode = new TaskListTreeNode(contentLabel);
			contentNode.setElement(objectSection, objectSection.getContent());
			sectionNode.add(contentNode);					
		}
		
		for (Object timestampItem : timestampSections){
			TimestampSection timestampSection = (TimestampSection) timestampItem;
		
			JLabel sectionLabel = new JLabel();
			sectionLabel.setText(strings[66]);
			sectionLabel.setOpaque(true);				
			sectionLabel.setBackground(color);
			TaskListTreeNode sectionNode = new TaskListTreeNode(sectionLabel);
			rootNode.add(sectionNode);
			
		    // Entries are fetched by index from the raw list and cast, so each element must be a
		    // TimestampEntry.
		    for (int index = 0; index < timestampSection.getEntries().size(); index++){
				TimestampEntry entry = (TimestampEntry) timestampSection.getEntries().get(index);

				String content = strings[49];
				JLabel label = null;
				String displayName;

				if (entry.getTarget().getInternal() != null) {
					displayName = strings[9];
					label = new JLabel();
					label.setText(content + displayName);
				}
				else{
					displayName = entry.getTarget().getExternal().getName();
					String extension = displayName.substring(Math.max(displayName.length() - 3, 0), displayName.length());				
					label = new JLabel();
					label.setText(content + displayName);
					label.setIcon(IconLoader.getIcon(extension));
				}
				label.setOpaque(true);				
				label.setBackground(color);
				TaskListTreeNode entryNode = new TaskListTreeNode(label);
				entryNode.setDisplayName(displayName);
				entryNode.setElement(timestampSection, entry);
				sectionNode.add(entryNode);										
			}			
		}
		
		for (Object signatureTimestampItem : signatureTimestampSections){
			SignatureTimestampSection signatureTimestampSection = (SignatureTimestampSection) signatureTimestampItem;
			JLabel sectionLabel = new JLabel();
			sectionLabel.setText(strings[38]);
			sectionLabel.setOpaque(true);				
			sectionLabel.setBackground(color);
			TaskListTreeNode sectionNode = new TaskListTreeNode(sectionLabel);
			rootNode.add(sectionNode);		
			// Same pattern as the timestamp loop; each element here must be a
			// SignatureTimestampEntry.
			for (int index = 0; index < signatureTimestampSection.getEntries().size(); index++){
				SignatureTimestampEntry entry = (SignatureTimestampEntry) signatureTimestampSection.getEntries().get(index);

				String content = strings[27];
				JLabel label = null;
				String displayName;

				if (entry.getTarget().getInternal() != null) {
					displayName = strings[9];
					label = new JLabel();
					label.setText(content + displayName);
				}
				else{
					displayName = entry.getTarget().getExternal().getName();
					String extension = displayName.substring(Math.max(displayName.length() - 3, 0), displayName.length());				
					label = new JLabel();
					label.setText(content + displayName);
					label.setIcon(IconLoader.getIcon(extension));
				}			
				label.setOpaque(true);				
				label.setBackground(color);
				TaskListTreeNode entryNode = new TaskListTreeNode(label);
				entryNode.setDisplayName(displayName);
				entryNode.setElement(signatureTimestampSection, entry);
				sectionNode.add(entryNode);										
			}
		}
		
		// The model is created with default settings, so a node counts as a leaf when it has no
		// children.
		return new DefaultTreeModel(rootNode);
	}
	
	/**
	 * Switches the label to a bold variant of its current font, keeping family and size; the text
	 * is set again and revalidate is called so layout is recomputed for the new font.
	 */
	public static void makeBold(JLabel jTreeLabel){
		Font font = jTreeLabel.getFont().deriveFont(Font.BOLD);
		jTreeLabel.setFont(font);
		jTreeLabel.setText(jTreeLabel.getText());
		jTreeLabel.revalidate();
	}

	/**
	 * Inverse of makeBold; the font is derived from the current one, so its size is kept.
	 */
	public static void makePlain(JLabel jTreeLabel){
		Font font = jTreeLabel.getFont().deriveFont(Font.PLAIN);
		jTreeLabel.setFont(font);
		jTreeLabel.setText(jTreeLabel.getText());
		jTreeLabel.revalidate();
	}

	/**
	 * Lowers each background channel by 55 and clamps at 0, so (200, 100, 30) becomes (145, 45,
	 * 0). Repeated calls keep darkening down to black, and the new Color is fully opaque.
	 */
	public static void darken(JLabel jTreeLabel){
		int rdelta = 55;
		int gdelta = 55;
		int bdelta = 55;		
		int red = jTreeLabel.getBackground().getRed() - rdelta;
		if (red < 0) red = 0;
		int green = jTreeLabel.getBackground().getGreen() - gdelta;
		if (green < 0) green = 0;
		int blue = jTreeLabel.getBackground().getBlue() - bdelta;
		if (blue < 0) blue = 0;				
		jTreeLabel.setBackground(new Color (red, green, blue));

	}
	
	/**
	 * Only the text color changes; background and font stay as they were.
	 */
	public static void makeRed(JLabel jTreeLabel){		
		jTreeLabel.setForeground(Color.RED);
	}

	public static void makeGreen(JLabel jTreeLabel){
		int rdelta = 55;
		int gdelta = 55;
		int bdelta = 55;		
		int red = Color.GREEN.getRed() - rdelta;
		if (red < 0) red = 0;		
		int green = Color.GREEN.getGreen() - gdelta;
		if (green < 0) green = 0;
		int blue = Color.GREEN.getBlue() - bdelta;
		if (blue < 0) blue = 0;		
		jTreeLabel.setForeground( new Color (red, green, blue));
		jTreeLabel.setForeground( Color.GREEN);				
	}
	
	/**
	 * Replaces the node's user object instead of editing it, so the user object must be a JLabel
	 * or the cast throws ClassCastException. Only icon, text and background carry over. The bold
	 * font is derived from the new label's default font, so a font or foreground set on the old
	 * label is dropped.
	 */
	public static void makeNodeBold(TaskListTreeNode node){
		JLabel currentLabel = (JLabel)node.getUserObject();
		JLabel newLabel = new JLabel();
		newLabel.setIcon(currentLabel.getIcon());
		newLabel.setFont((newLabel.getFont()).deriveFont(Font.BOLD));
		newLabel.setText(currentLabel.getText());
		newLabel.setBackground(currentLabel.getBackground());
		newLabel.setOpaque(true);
		node.setUserObject(newLabel);
	}

	/**
	 * Builds the description by appending table fragments and localized messages around values
	 * from the wrapper. The certificate, signing time and archive time stamp parts appear only
	 * when those values are present. The signature time stamp part always appears, as does one
	 * part per reference.
	 */
	public static String describeSignature(SignatureWrapper signatureWrapper) 
	{

		StringBuilder sb = new StringBuilder();
		sb.append(strings[54]);
		sb.append(strings[1]);
		sb.append(MessageManagerLib.getMessage(strings[48]));
		sb.append(strings[50]);
		// A signature held in a buffer is shown with a fixed message; only file-based signatures
		// report their location and signature element.
		if (signatureWrapper.getSignatureBuffer() != null) 
			{
				sb.append(MessageManagerLib.getMessage(strings[13]));
			}		
		else 
		{			
			URI signatureFile = signatureWrapper.getSignatureFile();
			String path = "";
			// A URI whose scheme differs from the one compared here is shown in full; with no
			// scheme, or with that scheme, only the path part is used.
			if (signatureFile.getScheme() != null 
					&& !signatureFile.getScheme().equalsIgnoreCase(strings[63]))
			{			
				path = signatureFile.toString();
			}
			else
			{
				path = signatureWrapper.getSignatureFile().getPath();
				if(path.startsWith("")){
					path = path.substring(1, path.length());
				}
			}
			sb.append(path);
			sb.append(strings[5]);
			sb.append(signatureWrapper.getSignatureElement());
		}
		sb.append(strings[18]);
			
		if (signatureWrapper.getSigningCertificate() != null)
		{
			sb.append(strings[41]);
			sb.append(MessageManagerLib.getMessage(strings[3]));
			sb.append(strings[53]);
			sb.append(signatureWrapper.getCertificateSubject());
			sb.append(strings[30]);
			// NON_DETERMINED and QUALIFIED_NON_CONFIRMED share one text, while NONQUALIFIED,
			// NONQUALIFIED_OSOBISTY and QUALIFIED each get their own. Any other type falls to the
			// last branch. Every branch but the first closes with the same fragment.
			if (signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.NON_DETERMINED
					|| signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.QUALIFIED_NON_CONFIRMED)
			{
				sb.append(strings[17]);
				sb.append(MessageManagerLib.getMessage(strings[7]));
				sb.append(strings[24]);
			}
			else if (signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.NONQUALIFIED)
			{
				sb.append(strings[2]);
				sb.append(MessageManagerLib.getMessage(strings[52]));
				sb.append(strings[59]);
			}
			else if (signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.NONQUALIFIED_OSOBISTY)
			{
				sb.append(strings[20]);
				sb.append(MessageManagerLib.getMessage(strings[23]));
				sb.append(strings[59]);
			}
			else if (signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.QUALIFIED)
			{
				sb.append(strings[4]);
				sb.append(MessageManagerLib.getMessage(strings[8]));
				sb.append(strings[59]);
			}
			else
			{
				sb.append(strings[45]);
				sb.append(MessageManagerLib.getMessage(strings[26]));				
				sb.append(strings[59]);
			}			
			sb.append(strings[37]);
		}					
		
		if (signatureWrapper.getSigningTime() != null)
		{
			sb.append(strings[19]);
			sb.append(MessageManagerLib.getMessage(strings[51]));
			sb.append(strings[39]);
			sb.append(DateUtils.format(signatureWrapper.getSigningTime()));
			sb.append(strings[58]);
		}
		
		TimeStampWrapper archiveTimeStampWrapper = signatureWrapper.getArchiveTimeStamp();
		if (archiveTimeStampWrapper != null)
		{
			sb.append(strings[30]);
			sb.append(MessageManagerLib.getMessage(strings[11]));	
			sb.append(strings[60]);	
			sb.append(DateUtils.format(archiveTimeStampWrapper.getTimeStampTime()));
			sb.append(strings[58]);
		}
		sb.append(strings[30]);
		sb.append(MessageManagerLib.getMessage(strings[35]));	
		sb.append(strings[15]);
		
		// When no signature time stamp exists, a localized fallback takes the date's place, so the
		// caption is always followed by a value.
		if (signatureWrapper.getSignatureTimeStamp() != null)
		{

			sb.append(DateUtils.format(signatureWrapper.getSignatureTimeStamp().getTimeStampTime()));
		}
		else{
			sb.append(MessageManagerLib.getMessage(strings[55]));	
		};		
		// The double cast turns the unchecked list into a typed one; each element is cast as it is
		// iterated, so an element of another type would throw ClassCastException.
		for (ReferenceWrapper referenceWrapper : (List<ReferenceWrapper>) (List) signatureWrapper.getReferenceWrappers())
		{
			sb.append(strings[58]);
			sb.append(strings[30]);
			sb.append(MessageManagerLib.getMessage(strings[64]));	
			sb.append(strings[15]);

			// Embedded data gets a fixed message; otherwise the data key is shown, or a fallback
			// message when the key is null.
			if (referenceWrapper.isDataInside())
			{
				sb.append( MessageManagerLib.getMessage(strings[25]));
			}
			else
			{
				if (referenceWrapper.getDataKey() == null)
					{
					sb.append(MessageManagerLib.getMessage(strings[33]));
					}
				else
					{
				sb.append(referenceWrapper.getDataKey());
					}
			}
		}
		sb.append(strings[43]);
		return sb.toString();
	}
	
    public Utils() 	{}
	
	/**
	 * Forms a URL by wrapping the class's code source location between two table fragments, opens
	 * it as a JarURLConnection and returns one main attribute from the jar's manifest. Any
	 * exception inside the try yields an empty string, including a connection that is not a
	 * JarURLConnection. An absent attribute yields null from Attributes.getValue. The location
	 * lookup sits outside the try, so failures there propagate.
	 */
	public static String getJarManifestValue(Class clazz) {
		URL resource = clazz.getProtectionDomain()
				.getCodeSource().getLocation();
		// Retrieve the Manifest object
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(strings[12]); 
			sb.append(resource.toString());
			sb.append(strings[10]);
			URL url = new URL(sb.toString());
			JarURLConnection uc = (JarURLConnection) url.openConnection();
			Manifest manifest = uc.getManifest();
			// Attributes are Key-Value pairs defined in the Manifest
			Attributes attributes = manifest.getMainAttributes();
			return attributes.getValue(strings[67]);

		} catch (Exception e) {
			// Any failure while reading the manifest yields an empty value
			return ""; 
		}
	}

/**
 * Table of text fragments and message keys that the methods above read by index; the static
 * initializer fills it once with 68 entries.
 */
private static final String[] strings;

// Decodes the class's string table from two length-prefixed encoded blocks
static {
	// Sized for 68 entries; count tracks the next free slot across both blocks.
	String[] decoded = new String[68];
	int count = 0;
	String data = "";
	int length = data.length();
	// Each block's first chunk has a fixed length, 19 here and 18 for the second block, plus its
	// own key; later chunk lengths are read from the character just after the previous chunk.
	int chunkLength = 19;
	int key = 56;
	boolean secondBlock = false;
	// pos starts at -1 because each pass increments it first, so the first chunk starts at 0.
	// After a chunk, pos lands on the length character, and the next increment skips it.
	int pos = -1;
	while (true) {
		pos++;
		char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
		int idx = 0;
		do {
			int mask;
			// The mask cycles with period 7 over the position in the chunk, so positions 0 and 7
			// share mask 99. Each char is XORed with key ^ mask; for example, key 56 with mask 99
			// gives 91.
			switch (idx % 7) {
				case 0:
					mask = 99;
					break;
				case 1:
					mask = 101;
					break;
				case 2:
					mask = 95;
					break;
				case 3:
					mask = 123;
					break;
				case 4:
					mask = 106;
					break;
				case 5:
					mask = 34;
					break;
				default:
					mask = 78;
					break;
			}
			chars[idx] = (char) (chars[idx] ^ (key ^ mask));
			idx++;
		} while (idx < chars.length);
		// Each decoded chunk is interned, so equal entries share one String instance.
		decoded[count++] = new String(chars).intern();
		// When another chunk follows, its length character sets the next chunk length; otherwise
		// the current block is finished.
		if ((pos += chunkLength) < length) {
			chunkLength = data.charAt(pos);
			continue;
		}
		// After the second block the loop ends; after the first, the state is reset to the second
		// block's data, a first-chunk length of 18 and key 115.
		if (secondBlock) {
			break;
		}
		data = "";
		length = data.length();
		chunkLength = 18;
		key = 115;
		secondBlock = true;
		pos = -1;
	}
	strings = decoded;
}

}
