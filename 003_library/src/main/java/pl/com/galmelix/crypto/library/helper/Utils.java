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

	public static DefaultTreeModel createTreeModel (SignatureStructure signatureXAdES, Color color ) throws URISyntaxException
	{
		// We create chapters nodes ...
		JLabel jLabel = new JLabel();
		jLabel.setText(MessageManagerLib.getMessage(strings[34]));
		jLabel.setOpaque(true);
		jLabel.setIcon(IconLoader.getIcon(strings[44]));
		jLabel.setBackground(color);
		SignedInfoSection[] signedSections = signatureXAdES.getSignedInfoSections();
		DataSection[] dataSections = signatureXAdES.getDataSections();
		CertificateSection[] certificateSections = signatureXAdES.getCertificateSections();
		ObjectSection[] objectSections = signatureXAdES.getObjectSections();
		List timestampSections = signatureXAdES.getTimestampSections();
		List signatureTimestampSections = signatureXAdES.getSignatureTimestampSections();
		TaskListTreeNode objectNode = new TaskListTreeNode(jLabel);
				
		for (SignedInfoSection signerInformation : signedSections){ 
			JLabel jLabel3 = new JLabel();
			
			jLabel3.setText(MessageManagerLib.getMessage(strings[16]));
			jLabel3.setOpaque(true);				
			jLabel3.setBackground(color);
			TaskListTreeNode node3 = new TaskListTreeNode(jLabel3);
			objectNode.add(node3);
			
		for (Reference cert : signerInformation.getReferences()){
			String certCN;
			JLabel enabler = null;
			
			if (cert.getTarget().getInternal() != null) {
				certCN = MessageManagerLib.getMessage(strings[6]);
				enabler = new JLabel();
				enabler.setText(certCN);
			}
			else {
				certCN = cert.getTarget().getExternal().getName();
				String postFix = certCN.substring(Math.max(certCN.length() - 3, 0), certCN.length());				
				enabler = new JLabel();
				enabler.setText(certCN);
				enabler.setIcon(IconLoader.getIcon(postFix));
			}
			
			enabler.setOpaque(true);			
			enabler.setBackground(color);
			TaskListTreeNode cert2 = new TaskListTreeNode(enabler);
			cert2.setDisplayName(certCN);
			cert2.setElement(signerInformation, cert);			
			node3.add(cert2);			
		}	
		for (ManifestReference caCert : signerInformation.getManifestReferences()){
			String content = MessageManagerLib.getMessage(strings[42]) + strings[29];
			String caCertCN;
			JLabel enabler = null;
			if (caCert.getTarget().getInternal() != null) {
				caCertCN = MessageManagerLib.getMessage(strings[31]);
				enabler = new JLabel();
				if (caCert.getTarget().getInternal().getInternal() != null) {
					content += MessageManagerLib.getMessage(strings[28]);
				}
				else {
					caCertCN = caCert.getTarget().getInternal().getExternal().getName() + MessageManagerLib.getMessage(strings[56]);
					content += caCertCN;
				}
				enabler.setText(content);
			}
			else {
				Location subjectDN = caCert.getTarget().getExternal().getLocation();
				enabler = new JLabel();
				if (subjectDN.getInternal() != null){				
					caCertCN = MessageManagerLib.getMessage(strings[57]);
					content += caCertCN;
				}
				else{
					caCertCN = subjectDN.getExternal().getName();
					content += MessageManagerLib.getMessage(strings[36]) + caCertCN;
				}
				enabler.setText(content);
			}										
			enabler.setOpaque(true);				
			enabler.setBackground(color);
			TaskListTreeNode signer = new TaskListTreeNode(enabler);
			signer.setDisplayName(caCertCN);
			signer.setElement(signerInformation, caCert);
			node3.add(signer);
		}
		for (Identifier signerIdentifier : signerInformation.getIdentifiers()){		
			String content3 = MessageManagerLib.getMessage(strings[21]) + strings[62];				
			JLabel enabler = new JLabel();
			String certCN;
			
			if (signerIdentifier.getTarget().getInternal() != null){
				content3 += MessageManagerLib.getMessage(strings[65]);
				certCN = MessageManagerLib.getMessage(strings[57]);
			}
			else{
				String iss = signerIdentifier.getTarget().getExternal().getName();

				certCN = iss;
				content3 += iss;
			}
			enabler.setText(content3);
		
			enabler.setOpaque(true);			
			enabler.setBackground(color);
			TaskListTreeNode signer = new TaskListTreeNode(enabler);
			signer.setDisplayName(certCN);
			signer.setElement(signerInformation, signerIdentifier);
			node3.add(signer);		
		}
	}
		for (DataSection myData : dataSections){
			JLabel jLabel2 = new JLabel();
			jLabel2.setText(MessageManagerLib.getMessage(strings[46]));
			jLabel2.setOpaque(true);				
			jLabel2.setBackground(color);
			TaskListTreeNode node2 = new TaskListTreeNode(jLabel2);
			objectNode.add(node2);										
			for (DataReference dataReference : myData.getReferences()){
				String certCN;
				JLabel enabler = null;
				if (dataReference.getTarget().getInternal() != null) {
					certCN = MessageManagerLib.getMessage(strings[57]);
					enabler = new JLabel();
					enabler.setText(certCN);
				}
				else {
					certCN = TextUtils.toText(dataReference.getTarget().getExternal().getUri());
					int beginIndexPKIX = certCN.lastIndexOf("");
					if(beginIndexPKIX==-1){
						beginIndexPKIX=0;
					}
					String postFix = certCN.substring(beginIndexPKIX, certCN.length());				
					enabler = new JLabel();
					enabler.setText(certCN);
					enabler.setIcon(IconLoader.getIcon(postFix));
				}
				enabler.setOpaque(true);				
				enabler.setBackground(color);
				TaskListTreeNode ref = new TaskListTreeNode(enabler);
				ref.setDisplayName(certCN);
				ref.setElement(myData, dataReference);
				node2.add(ref);				
				for (Transform transforms : dataReference.getTransforms()){

					String content2 = transforms.getType().getName() + strings[62] + MessageManagerLib.getMessage(strings[0]) + transforms.getValue();
					
					JLabel jLabel3 = new JLabel(content2);
					jLabel3.setOpaque(true);				
					jLabel3.setBackground(color);
					TaskListTreeNode node3 = new TaskListTreeNode(jLabel3);
					node3.setElement(myData, dataReference, transforms);
					node3.setDisplayName(certCN);
					ref.add(node3);						
				}
			}
		}
		for (CertificateSection certificateSection : certificateSections){
			JLabel jLabel_3 = new JLabel();
			jLabel_3.setText(strings[22]);
			jLabel_3.setOpaque(true);				
			jLabel_3.setBackground(color);
			TaskListTreeNode node3 = new TaskListTreeNode(jLabel_3);
			objectNode.add(node3);
			for (CertificateEntry certificateEntry : certificateSection.getCertificates()){
				String content3 = strings[40];
				JLabel enabler = null;
				String certCN;

				if (certificateEntry.getTarget().getInternal() != null) {
					certCN = strings[32];
					enabler = new JLabel();
					enabler.setText(content3 + certCN);
				}
				else{
					certCN = certificateEntry.getTarget().getExternal().getName();
					String postFix = certCN.substring(Math.max(certCN.length() - 3, 0), certCN.length());				
					enabler = new JLabel();
					enabler.setText(content3 + certCN);
					enabler.setIcon(IconLoader.getIcon(postFix));
				}
				enabler.setOpaque(true);				
				enabler.setBackground(color);
				TaskListTreeNode certNode = new TaskListTreeNode(enabler);
				certNode.setDisplayName(certCN);
				certNode.setElement(certificateSection, certificateEntry);
				node3.add(certNode);
			}
			for (RevocationEntry revocationEntry : certificateSection.getRevocations()){
				String content3 = strings[61];
				JLabel enabler = null;
				String revocationCN;

				if (revocationEntry.getTarget().getInternal() != null) {
					revocationCN = strings[9];
					enabler = new JLabel();
					enabler.setText(content3 + revocationCN);
				}
				else{
					revocationCN = revocationEntry.getTarget().getExternal().getName();
					String postFix = revocationCN.substring(Math.max(revocationCN.length() - 3, 0), revocationCN.length());				
					enabler = new JLabel();
					enabler.setText(content3 + revocationCN);
					enabler.setIcon(IconLoader.getIcon(postFix));
				}
				enabler.setOpaque(true);				
				enabler.setBackground(color);
				TaskListTreeNode revocationNode = new TaskListTreeNode(enabler);
				revocationNode.setDisplayName(revocationCN);
				revocationNode.setElement(certificateSection, revocationEntry);
				node3.add(revocationNode);
			}
		}
		for (ObjectSection xadesObjectAdES : objectSections){
			JLabel jLabel_3 = new JLabel();
			jLabel_3.setText(strings[14]);
			jLabel_3.setOpaque(true);				
			jLabel_3.setBackground(color);
			TaskListTreeNode node3 = new TaskListTreeNode(jLabel_3);
			objectNode.add(node3);
			String content3 = strings[47];
			JLabel jLabel2 = new JLabel();
			jLabel2.setText(content3);
			jLabel2.setOpaque(true);				
			jLabel2.setBackground(color);
			TaskListTreeNode node2 = new TaskListTreeNode(jLabel2);
			node2.setElement(xadesObjectAdES, xadesObjectAdES.getContent());
			node3.add(node2);					
		}
		
		for (Object timestampItem : timestampSections){
			TimestampSection timestampAdES = (TimestampSection) timestampItem;
		
			JLabel jLabel_3 = new JLabel();
			jLabel_3.setText(strings[66]);
			jLabel_3.setOpaque(true);				
			jLabel_3.setBackground(color);
			TaskListTreeNode node3 = new TaskListTreeNode(jLabel_3);
			objectNode.add(node3);
			
		    for (int index = 0; index < timestampAdES.getEntries().size(); index++){
				TimestampEntry c14nElement = (TimestampEntry) timestampAdES.getEntries().get(index);

				String content3 = strings[49];
				JLabel enabler = null;
				String canonCN;

				if (c14nElement.getTarget().getInternal() != null) {
					canonCN = strings[9];
					enabler = new JLabel();
					enabler.setText(content3 + canonCN);
				}
				else{
					canonCN = c14nElement.getTarget().getExternal().getName();
					String postFix = canonCN.substring(Math.max(canonCN.length() - 3, 0), canonCN.length());				
					enabler = new JLabel();
					enabler.setText(content3 + canonCN);
					enabler.setIcon(IconLoader.getIcon(postFix));
				}
				enabler.setOpaque(true);				
				enabler.setBackground(color);
				TaskListTreeNode canon = new TaskListTreeNode(enabler);
				canon.setDisplayName(canonCN);
				canon.setElement(timestampAdES, c14nElement);
				node3.add(canon);										
			}			
		}
		
		for (Object signatureTimestampItem : signatureTimestampSections){
			SignatureTimestampSection signatureTSAdES = (SignatureTimestampSection) signatureTimestampItem;
			JLabel jLabel_3 = new JLabel();
			jLabel_3.setText(strings[38]);
			jLabel_3.setOpaque(true);				
			jLabel_3.setBackground(color);
			TaskListTreeNode node3 = new TaskListTreeNode(jLabel_3);
			objectNode.add(node3);		
			for (int index = 0; index < signatureTSAdES.getEntries().size(); index++){
				SignatureTimestampEntry c14nElement = (SignatureTimestampEntry) signatureTSAdES.getEntries().get(index);

				String content3 = strings[27];
				JLabel enabler = null;
				String canonCN;

				if (c14nElement.getTarget().getInternal() != null) {
					canonCN = strings[9];
					enabler = new JLabel();
					enabler.setText(content3 + canonCN);
				}
				else{
					canonCN = c14nElement.getTarget().getExternal().getName();
					String postFix = canonCN.substring(Math.max(canonCN.length() - 3, 0), canonCN.length());				
					enabler = new JLabel();
					enabler.setText(content3 + canonCN);
					enabler.setIcon(IconLoader.getIcon(postFix));
				}			
				enabler.setOpaque(true);				
				enabler.setBackground(color);
				TaskListTreeNode canon = new TaskListTreeNode(enabler);
				canon.setDisplayName(canonCN);
				canon.setElement(signatureTSAdES, c14nElement);
				node3.add(canon);										
			}
		}
		
	    DefaultTreeModel treeModel = new DefaultTreeModel(objectNode);		
		return treeModel;	
	}
	
	public static void makeBold(JLabel jTreeLabel){
		Font tahoma = jTreeLabel.getFont().deriveFont(Font.BOLD);
		jTreeLabel.setFont(tahoma);
		jTreeLabel.setText(jTreeLabel.getText());
		jTreeLabel.revalidate();
	}

	public static void makePlain(JLabel jTreeLabel){
		Font tahoma = jTreeLabel.getFont().deriveFont(Font.PLAIN);
		jTreeLabel.setFont(tahoma);
		jTreeLabel.setText(jTreeLabel.getText());
		jTreeLabel.revalidate();
	}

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
	
	public static void makeNodeBold(TaskListTreeNode node){
		JLabel lab = (JLabel)node.getUserObject();
		JLabel myLabel = new JLabel();
		myLabel.setIcon(lab.getIcon());
		myLabel.setFont((myLabel.getFont()).deriveFont(Font.BOLD));
		myLabel.setText(lab.getText());
		myLabel.setBackground(lab.getBackground());
		myLabel.setOpaque(true);
		node.setUserObject(myLabel);
	}

	public static String describeSignature(SignatureWrapper signatureWrapper) 
	{

		StringBuilder sb = new StringBuilder();
		sb.append(strings[54]);
		sb.append(strings[1]);
		sb.append(MessageManagerLib.getMessage(strings[48]));
		sb.append(strings[50]);
		if (signatureWrapper.getSignatureBuffer() != null) 
			{
				sb.append(MessageManagerLib.getMessage(strings[13]));
			}		
		else 
		{			
			URI signatureFile = signatureWrapper.getSignatureFile();
			String path = "";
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
		
		if (signatureWrapper.getSignatureTimeStamp() != null)
		{

			sb.append(DateUtils.format(signatureWrapper.getSignatureTimeStamp().getTimeStampTime()));
		}
		else{
			sb.append(MessageManagerLib.getMessage(strings[55]));	
		};		
		for (ReferenceWrapper referenceWrapper : (List<ReferenceWrapper>) (List) signatureWrapper.getReferenceWrappers())
		{
			sb.append(strings[58]);
			sb.append(strings[30]);
			sb.append(MessageManagerLib.getMessage(strings[64]));	
			sb.append(strings[15]);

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
			String value5 = attributes.getValue(strings[67]);
			return value5;

		} catch (Exception e) {
			// Any failure while reading the manifest yields an empty value
			return ""; 
		}
	}

private static final String[] strings;

// Decodes the class's string table from two length-prefixed encoded blocks
static {
	String[] decoded = new String[68];
	int count = 0;
	String data = "";
	int length = data.length();
	int chunkLength = 19;
	int key = 56;
	boolean secondBlock = false;
	int pos = -1;
	while (true) {
		pos++;
		char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
		int idx = 0;
		do {
			int mask;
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
		decoded[count++] = new String(chars).intern();
		if ((pos += chunkLength) < length) {
			chunkLength = data.charAt(pos);
			continue;
		}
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
