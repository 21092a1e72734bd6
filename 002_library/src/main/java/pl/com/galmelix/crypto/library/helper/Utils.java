/*
 * Turns signature verification results into Swing tree models and display text, and offers small
 * styling helpers for the JLabels used as tree nodes. buildTreeModel walks a VerificationResult
 * group by group and hangs an opaque JLabel-backed TaskListTreeNode under a common root for each
 * signature and each of its items. describeSignature concatenates the fields of one
 * SignatureWrapper into a single string. Every fixed text is taken from the private strings table,
 * either directly or as a key passed to MessageManagerLib.getMessage. The static initializer fills
 * that table when the class is initialized, before any of these static methods can run.
 */
package pl.com.galmelix.crypto.library.helper;

import java.awt.Color;
import java.awt.Font;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.tree.DefaultTreeModel;

import pl.com.galmelix.crypto.common.utils.DateUtils;
import pl.com.galmelix.crypto.common.utils.UriUtils;
import pl.com.galmelix.crypto.library.SupportedCertificateType;
import pl.com.galmelix.crypto.library.gui.icons.IconFactory;
import pl.com.galmelix.crypto.library.c.MessageManagerLib;
import pl.com.galmelix.crypto.library.wrappers.ReferenceWrapper;
import pl.com.galmelix.crypto.library.wrappers.SignatureWrapper;
import pl.com.galmelix.crypto.library.wrappers.TimeStampWrapper;
import pl.com.galmelix.xml.model.BaselineReference;
import pl.com.galmelix.xml.model.BaselineSignature;
import pl.com.galmelix.xml.model.CadesSignature;
import pl.com.galmelix.xml.model.CadesSigner;
import pl.com.galmelix.xml.model.CertificateEntry;
import pl.com.galmelix.xml.model.CertificateList;
import pl.com.galmelix.xml.model.PropertyElement;
import pl.com.galmelix.xml.model.ReferenceData;
import pl.com.galmelix.xml.model.SignedItem;
import pl.com.galmelix.xml.model.SignerAttribute;
import pl.com.galmelix.xml.model.SignerData;
import pl.com.galmelix.xml.model.VerificationResult;
import pl.com.galmelix.xml.model.XadesReference;
import pl.com.galmelix.xml.model.XadesSignature;
import pl.com.galmelix.xml.model.archive.ArchiveSignature;
import pl.com.galmelix.xml.model.archive.ArchiveTimeStamp;
import pl.com.galmelix.xml.model.archive.CertificateValue;
import pl.com.galmelix.xml.model.archive.CertificateValueData;
import pl.com.galmelix.xml.model.archive.TimeStampData;
import pl.com.galmelix.xml.model.objects.ObjectData;
import pl.com.galmelix.xml.model.objects.SignatureObject;
import pl.com.galmelix.xml.model.properties.PropertyItem;
import pl.com.galmelix.xml.model.properties.PropertyValue;
import pl.com.galmelix.xml.model.properties.SignatureProperty;

public class Utils {

    /**
     * Builds a tree model of TaskListTreeNode nodes from the given verification results.<br>
     * Every group of results gets its own child node of the root, with one child node per entry.
     *
     * @param results Results to be shown in the tree.<br>
     * @param rootNodeColor Background color of the labels in the new tree.
     * @return Created tree model.<br>
     * @throws java.net.URISyntaxException
     */
    public static DefaultTreeModel buildTreeModel(final VerificationResult results, Color rootNodeColor) throws URISyntaxException {
        // Every label in the tree is made opaque because a JLabel paints no background by default,
        // so without this the rootNodeColor would not show.
        JLabel rootLabel = new JLabel();
        rootLabel.setText(MessageManagerLib.getMessage(strings[24]));
        rootLabel.setOpaque(true);
        rootLabel.setIcon(IconFactory.getIcon(strings[37]));
        rootLabel.setBackground(rootNodeColor);

        // The arrays and lists read here must not be null; an empty one just adds no group nodes.
        // Groups are added to the root in this order: XAdES, CAdES, archive, signed items,
        // certificate lists, baseline.
        XadesSignature[] verifiedXAdES = results.getXadesSignatures();
        CadesSignature[] verifiedCAdES = results.getCadesSignatures();
        ArchiveSignature[] verifiedArchiveSig = results.getArchiveSignatures();
        SignedItem[] signedItems = results.getSignedItems();
        List signingCertificates = results.getCertificateLists();
        List baselineSignatures = results.getBaselineSignatures();
        // The root wraps the label built above; all group nodes are added to it as children.
        TaskListTreeNode tasksRootNode = new TaskListTreeNode(rootLabel);

        // Each XAdES signature gets one group node, whose children are its references, then its
        // properties, then its objects, in array order.
        for (int i = 0; i < verifiedXAdES.length; i++) {
            XadesSignature xadesSignature = verifiedXAdES[i];

            JLabel xadesSignatureLabel = new JLabel();
            xadesSignatureLabel.setText(MessageManagerLib.getMessage(strings[47]));
            xadesSignatureLabel.setOpaque(true);
            xadesSignatureLabel.setBackground(rootNodeColor);
            TaskListTreeNode xadesNode = new TaskListTreeNode(xadesSignatureLabel);
            tasksRootNode.add(xadesNode);
            for (int k = 0; k < xadesSignature.getReferences().length; k++) {
                XadesReference ref = xadesSignature.getReferences()[k];
                String tooltip;
                JLabel refLbl = new JLabel();
                ReferenceData refData = ref.getData();
                // Non-null content means the data is held in memory, so a fixed message is used
                // for both label and tooltip and no icon is set; otherwise the source name is
                // shown and an icon is chosen from its extension.
                if (refData.getContent() != null) {
                    tooltip = MessageManagerLib.getMessage(strings[50]);
                    refLbl.setText(tooltip);
                } else {
                    String refDataName = ref.getData().getSource().getName();
                    // The extension is the last three characters of the name: "doc.xml" gives
                    // "xml", and a name shorter than three characters, such as "ab", is taken
                    // whole because the start is clamped to 0.
                    String extension = refDataName.substring(Math.max(refDataName.length() - 3, 0), refDataName.length());
                    tooltip = refDataName;

                    refLbl.setText(refDataName);
                    Icon fileIcon = IconFactory.getIcon(extension);
                    refLbl.setIcon(fileIcon);
                }
                refLbl.setOpaque(true);
                refLbl.setBackground(rootNodeColor);
                TaskListTreeNode refNode = new TaskListTreeNode(refLbl);
                refNode.setTooltip(tooltip);
                // The node keeps the owning signature together with the reference, so a handler
                // holding only the node can reach both.
                refNode.setTaskData(xadesSignature, ref);
                xadesNode.add(refNode);
            }

            // Property labels are built by appending to propType, which starts with a localized
            // prefix and a table entry.
            for (int k1 = 0; k1 < xadesSignature.getProperties().length; k1++) {
                SignatureProperty prop = xadesSignature.getProperties()[k1];

                JLabel propLbl = new JLabel();
                String propType = MessageManagerLib.getMessage(strings[55]) + strings[38];
                String tooltip;
                PropertyValue propertyValue = prop.getValue();
                // A property value carries either an item or a holder; the holder branch is taken
                // whenever the item is null, so the holder and its element must then be present.
                if (propertyValue.getItem() != null) {
                    tooltip = MessageManagerLib.getMessage(strings[3]);
                    PropertyItem propertyItem = prop.getValue().getItem();
                    if (propertyItem.getContent() != null) {
                        propType += MessageManagerLib.getMessage(strings[51]);
                    } else {
                        String propertyItemName = prop.getValue().getItem().getSource().getName();
                        // For a file-backed item, the tooltip and the appended label text are the
                        // source name followed by a localized suffix, replacing the default
                        // tooltip set above.
                        tooltip = propertyItemName + MessageManagerLib.getMessage(strings[13]);
                        propType += tooltip;
                    }
                    propLbl.setText(propType);
                } else {
                    PropertyElement propertyElement = prop.getValue().getHolder().getElement();
                    if (propertyElement.getContent() != null) {
                        tooltip = MessageManagerLib.getMessage(strings[2]);
                        propType += tooltip;
                    } else {
                        tooltip = propertyElement.getSource().getName();
                        // Here the tooltip holds only the element's source name, while the label
                        // also gets a localized text before that name.
                        propType += MessageManagerLib.getMessage(strings[57]) + tooltip;
                    }
                    propLbl.setText(propType);
                }
                propLbl.setOpaque(true);
                propLbl.setBackground(rootNodeColor);

                TaskListTreeNode propNode = new TaskListTreeNode(propLbl);
                propNode.setTooltip(tooltip);
                propNode.setTaskData(xadesSignature, prop);
                xadesNode.add(propNode);
            }

            for (int k2 = 0; k2 < xadesSignature.getObjects().length; k2++) {
                SignatureObject signatureObject = xadesSignature.getObjects()[k2];
                String objectText = MessageManagerLib.getMessage(strings[5]) + strings[12];
                JLabel objectLbl = new JLabel();
                String tooltip;
                ObjectData objectData = signatureObject.getData();
                // Embedded object data shows a fixed message; file-backed data shows the source
                // name in both label and tooltip. No icon is set for objects.
                if (objectData.getContent() != null) {
                    objectText += MessageManagerLib.getMessage(strings[66]);
                    tooltip = MessageManagerLib.getMessage(strings[2]);
                } else {
                    String objectName = signatureObject.getData().getSource().getName();
                    tooltip = objectName;
                    objectText += objectName;
                }
                objectLbl.setText(objectText);
                objectLbl.setOpaque(true);
                objectLbl.setBackground(rootNodeColor);

                TaskListTreeNode objectNode = new TaskListTreeNode(objectLbl);
                objectNode.setTooltip(tooltip);
                objectNode.setTaskData(xadesSignature, signatureObject);
                xadesNode.add(objectNode);
            }
        }

        // Each CAdES signature gets a group node with one child per signer, and each signer node
        // has one child per signed attribute.
        for (int i = 0; i < verifiedCAdES.length; i++) {
            CadesSignature cadesSignature = verifiedCAdES[i];
            JLabel cadesLabel = new JLabel();
            cadesLabel.setText(MessageManagerLib.getMessage(strings[0]));
            cadesLabel.setOpaque(true);
            cadesLabel.setBackground(rootNodeColor);
            TaskListTreeNode cadesNode = new TaskListTreeNode(cadesLabel);
            tasksRootNode.add(cadesNode);

            for (int k = 0; k < cadesSignature.getSigners().length; k++) {
                CadesSigner signer = cadesSignature.getSigners()[k];
                String signerLabelText;
                JLabel signerLabel = new JLabel();
                SignerData signerData = signer.getData();
                if (signerData.getContent() != null) {
                    signerLabelText = MessageManagerLib.getMessage(strings[2]);
                    signerLabel.setText(signerLabelText);
                } else {
                    // Unlike the other branches, the signer's text is the path that
                    // UriUtils.toPath derives from the source URI rather than the source name.
                    String signerDataName = UriUtils.toPath(signer.getData().getSource().getUri());
                    int separatorIndex = signerDataName.lastIndexOf("");

                    String extension = signerDataName.substring(separatorIndex != -1 ? separatorIndex : 0, signerDataName.length());
                    signerLabelText = signerDataName;

                    signerLabel.setText(signerLabelText);
                    Icon fileIcon = IconFactory.getIcon(extension);
                    signerLabel.setIcon(fileIcon);
                }

                signerLabel.setOpaque(true);
                signerLabel.setBackground(rootNodeColor);

                TaskListTreeNode signerNode = new TaskListTreeNode(signerLabel);
                // The signer's tooltip is reused for all of its attribute nodes.
                String tooltip = signerLabelText;
                signerNode.setTooltip(tooltip);
                signerNode.setTaskData(cadesSignature, signer);
                cadesNode.add(signerNode);
                for (int l = 0; l < signer.getAttributes().length; l++) {
                    SignerAttribute attribute = signer.getAttributes()[l];
                    // Attribute text joins the attribute type name, a table entry, a localized
                    // message and the attribute value.
                    String message = attribute.getType().getName() + strings[12] + MessageManagerLib.getMessage(strings[40]) + attribute.getValue();
                    JLabel attributeLabel = new JLabel(message);
                    attributeLabel.setOpaque(true);
                    attributeLabel.setBackground(rootNodeColor);

                    TaskListTreeNode attributeNode = new TaskListTreeNode(attributeLabel);
                    // Attribute nodes carry three pieces of task data: the signature, the signer
                    // and the attribute.
                    attributeNode.setTaskData(cadesSignature, signer, attribute);
                    attributeNode.setTooltip(tooltip);
                    signerNode.add(attributeNode);
                }
            }
        }

        // Archive, signed-item, certificate and baseline labels take their texts straight from the
        // table without going through MessageManagerLib.
        for (int i = 0; i < verifiedArchiveSig.length; i++) {
            ArchiveSignature archiveSig = verifiedArchiveSig[i];
            JLabel archiveLabel = new JLabel();
            archiveLabel.setText(strings[21]);
            archiveLabel.setOpaque(true);
            archiveLabel.setBackground(rootNodeColor);
            TaskListTreeNode archiveNode = new TaskListTreeNode(archiveLabel);
            tasksRootNode.add(archiveNode);
            // Time stamps are listed before certificate values under each archive node; both use
            // the same embedded versus file-backed choice and the three-character extension rule.
            for (int l = 0; l < archiveSig.getTimeStamps().length; l++) {
                ArchiveTimeStamp signatureTimeStamp = archiveSig.getTimeStamps()[l];
                String tsText = strings[32];
                String tooltip;
                JLabel tslabel = new JLabel();
                TimeStampData timeStampData = signatureTimeStamp.getData();
                if (timeStampData.getContent() != null) {
                    tooltip = strings[60];
                    tslabel.setText(tsText + tooltip);
                } else {
                    String tsFileName = signatureTimeStamp.getData().getSource().getName();
                    String extension = tsFileName.substring(Math.max(tsFileName.length() - 3, 0), tsFileName.length());
                    tooltip = tsFileName;

                    tslabel.setText(tsText + tsFileName);
                    Icon fileIcon = IconFactory.getIcon(extension);
                    tslabel.setIcon(fileIcon);
                }
                tslabel.setOpaque(true);
                tslabel.setBackground(rootNodeColor);
                TaskListTreeNode tsNode = new TaskListTreeNode(tslabel);
                tsNode.setTooltip(tooltip);
                tsNode.setTaskData(archiveSig, signatureTimeStamp);
                archiveNode.add(tsNode);
            }
            for (int m = 0; m < archiveSig.getCertificateValues().length; m++) {
                CertificateValue certificateValue = archiveSig.getCertificateValues()[m];
                String cvText = strings[20];
                String tooltip;
                JLabel cvLabel = new JLabel();
                CertificateValueData certificateValueData = certificateValue.getData();
                if (certificateValueData.getContent() != null) {
                    tooltip = strings[41];
                    cvLabel.setText(cvText + tooltip);
                } else {
                    String certificateValueName = certificateValue.getData().getSource().getName();
                    String extension = certificateValueName.substring(Math.max(certificateValueName.length() - 3, 0), certificateValueName.length());
                    tooltip = certificateValueName;

                    cvLabel.setText(cvText + certificateValueName);
                    Icon fileIcon = IconFactory.getIcon(extension);
                    cvLabel.setIcon(fileIcon);
                }
                cvLabel.setOpaque(true);
                cvLabel.setBackground(rootNodeColor);
                TaskListTreeNode cvNode = new TaskListTreeNode(cvLabel);
                cvNode.setTooltip(tooltip);
                cvNode.setTaskData(archiveSig, certificateValue);
                archiveNode.add(cvNode);
            }
        }

        // Each signed item gets its own group node with exactly one child, which carries the item
        // and its document but no tooltip.
        for (int i = 0; i < signedItems.length; i++) {
            SignedItem signedItem = signedItems[i];
            JLabel ospLabel = new JLabel();
            ospLabel.setText(strings[58]);
            ospLabel.setOpaque(true);
            ospLabel.setBackground(rootNodeColor);
            TaskListTreeNode ospNode = new TaskListTreeNode(ospLabel);
            tasksRootNode.add(ospNode);
            JLabel ospItemLabel = new JLabel();
            ospItemLabel.setText(strings[18]);
            ospItemLabel.setOpaque(true);
            ospItemLabel.setBackground(rootNodeColor);
            TaskListTreeNode ospItemNode = new TaskListTreeNode(ospItemLabel);
            ospItemNode.setTaskData(signedItem, signedItem.getDocument());
            ospNode.add(ospItemNode);
        }

        // The lists are untyped, so each element is cast; an element of any other type stops the
        // build with a ClassCastException.
        Iterator signingCertificatesIterator = signingCertificates.iterator();
        while (signingCertificatesIterator.hasNext()) {
            CertificateList signingCertificatesData = (CertificateList) signingCertificatesIterator.next();
            JLabel signingCertLabel = new JLabel();
            signingCertLabel.setText(strings[14]);
            signingCertLabel.setOpaque(true);
            signingCertLabel.setBackground(rootNodeColor);
            TaskListTreeNode signingCertNode = new TaskListTreeNode(signingCertLabel);
            tasksRootNode.add(signingCertNode);
            // Entries are read by index with get(j), so the cost per call depends on the list
            // implementation behind getCertificates().
            for (int j = 0; j < signingCertificatesData.getCertificates().size(); j++) {
                CertificateEntry certificateEntry = (CertificateEntry) signingCertificatesData.getCertificates().get(j);
                String fileName = strings[44];
                String tooltip;
                JLabel sigCerLabel = new JLabel();
                if (certificateEntry.getData().getContent() != null) {
                    tooltip = strings[41];
                    sigCerLabel.setText(fileName + tooltip);
                } else {
                    String refDataName = certificateEntry.getData().getSource().getName();
                    String extension = refDataName.substring(Math.max(refDataName.length() - 3, 0), refDataName.length());
                    tooltip = refDataName;
                    sigCerLabel.setText(fileName + refDataName);

                    Icon fileIcon = IconFactory.getIcon(extension);
                    sigCerLabel.setIcon(fileIcon);
                }
                sigCerLabel.setOpaque(true);
                sigCerLabel.setBackground(rootNodeColor);
                TaskListTreeNode sigCerNode = new TaskListTreeNode(sigCerLabel);
                sigCerNode.setTooltip(tooltip);
                sigCerNode.setTaskData(signingCertificatesData, certificateEntry);
                signingCertNode.add(sigCerNode);
            }
        }

        // Baseline signatures follow the same pattern: one group node each, with one child per
        // reference.
        Iterator xadesBaselineListIterator = baselineSignatures.iterator();
        while (xadesBaselineListIterator.hasNext()) {
            BaselineSignature baselineSignature = (BaselineSignature) xadesBaselineListIterator.next();
            JLabel baselineLbl = new JLabel();
            baselineLbl.setText(strings[22]);
            baselineLbl.setOpaque(true);
            baselineLbl.setBackground(rootNodeColor);
            TaskListTreeNode baselineNode = new TaskListTreeNode(baselineLbl);
            tasksRootNode.add(baselineNode);
            for (int l = 0; l < baselineSignature.getReferences().size(); l++) {
                BaselineReference ref = (BaselineReference) baselineSignature.getReferences().get(l);
                String refFileName = strings[26];
                String tooltip;
                JLabel refLbl = new JLabel();
                if (ref.getData().getContent() != null) {
                    tooltip = strings[41];
                    refLbl.setText(refFileName + tooltip);
                } else {
                    String relatedRef = ref.getData().getSource().getName();
                    String extension = relatedRef.substring(Math.max(relatedRef.length() - 3, 0), relatedRef.length());
                    tooltip = relatedRef;
                    refLbl.setText(refFileName + relatedRef);

                    Icon fileIcon = IconFactory.getIcon(extension);
                    refLbl.setIcon(fileIcon);
                }
                refLbl.setOpaque(true);
                refLbl.setBackground(rootNodeColor);
                TaskListTreeNode refNode = new TaskListTreeNode(refLbl);
                refNode.setTooltip(tooltip);
                refNode.setTaskData(baselineSignature, ref);
                baselineNode.add(refNode);
            }
        }

        // The model is built over a fully populated root; nothing is added to it after this point.
        return new DefaultTreeModel(tasksRootNode);
    }

    public static String describeSignature(SignatureWrapper signatureWrapper) {

        // The text is assembled by plain string concatenation of table entries, localized messages
        // and wrapper values, in a fixed order of sections.
        String text = strings[39] + strings[25] + MessageManagerLib.getMessage(strings[33]) + strings[27];

        // An in-memory signature buffer gets a fixed message; otherwise the file URI is read, so
        // it must be set whenever the buffer is null.
        if (signatureWrapper.getSignatureBuffer() != null) {
            text += MessageManagerLib.getMessage(strings[29]);
        } else {
            URI signatureFile = signatureWrapper.getSignatureFile();
            String uriFilePathString = ("");

            // A URI whose scheme is present and differs, ignoring case, from table entry 64 is
            // shown whole; a URI with no scheme or that scheme shows only its path.
            if ((signatureFile.getScheme() != null) && (!signatureFile.getScheme().equalsIgnoreCase(strings[64]))) {
                uriFilePathString = signatureFile.toString();
            } else {
                uriFilePathString = signatureWrapper.getSignatureFile().getPath();
                if (uriFilePathString.startsWith("")) {
                    uriFilePathString = uriFilePathString.substring(1, uriFilePathString.length());
                }
            }

            // The signature element is appended after the location, so the file branch shows both
            // where the signature lives and which element it is.
            text += uriFilePathString + strings[65] + signatureWrapper.getSignatureElement();
        }

        text += strings[48];
        // The certificate section, with subject and type, is added only when there is a signing
        // certificate.
        if (signatureWrapper.getSigningCertificate() != null) {
            text += strings[42]
                    + MessageManagerLib.getMessage(strings[53])
                    + strings[45] + signatureWrapper.getCertificateSubject() + strings[49];
            // NON_DETERMINED and QUALIFIED_NON_CONFIRMED share one text; NONQUALIFIED,
            // NONQUALIFIED_OSOBISTY and QUALIFIED each get their own, and any other type falls to
            // the last branch.
            if (signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.NON_DETERMINED
                    || signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.QUALIFIED_NON_CONFIRMED) {
                text += strings[59] + MessageManagerLib.getMessage(strings[43]) + strings[54];
            } else if (signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.NONQUALIFIED) {
                text += strings[16] + MessageManagerLib.getMessage(strings[34]) + strings[30];
            } else if (signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.NONQUALIFIED_OSOBISTY) {
                text += strings[63] + MessageManagerLib.getMessage(strings[61]) + strings[30];
            } else if (signatureWrapper.getSigningCertificate().getCertificateType() == SupportedCertificateType.QUALIFIED) {
                text += strings[10] + MessageManagerLib.getMessage(strings[67]) + strings[30];
            } else {
                text += strings[9] + MessageManagerLib.getMessage(strings[19]) + strings[30];
            }
            text += strings[17];
        }
        // Signing time and archive time stamp are optional sections that are left out entirely
        // when null.
        if (signatureWrapper.getSigningTime() != null) {
            text += strings[35] + MessageManagerLib.getMessage(strings[7])
                    + strings[31] + DateUtils.format(signatureWrapper.getSigningTime())
                    + strings[23];
        }
        TimeStampWrapper archiveTimeStamp = signatureWrapper.getArchiveTimeStamp();
        if (archiveTimeStamp != null) {
            text += strings[49] + MessageManagerLib.getMessage(strings[62])
                    + strings[36] + DateUtils.format(archiveTimeStamp.getTimeStampTime())
                    + strings[23];
        }
        // The signature time stamp section is always written; it holds the formatted time, or a
        // localized message when there is no time stamp.
        text += strings[49] + MessageManagerLib.getMessage(strings[52]) + strings[6];
        if (signatureWrapper.getSignatureTimeStamp() != null) {
            text += DateUtils.format(signatureWrapper.getSignatureTimeStamp().getTimeStampTime());
        } else {
            text += MessageManagerLib.getMessage(strings[46]);
        }
        // Each reference adds one line: a message for data inside the signature, another message
        // when there is no data key, and otherwise the data key itself.
        Iterator iterator = signatureWrapper.getReferenceWrappers().iterator();

        while (iterator.hasNext()) {
            ReferenceWrapper reference = (ReferenceWrapper) iterator.next();
            text += strings[23] + strings[49]
                    + MessageManagerLib.getMessage(strings[8])
                    + strings[6];
            if (reference.isDataInside()) {
                text += MessageManagerLib.getMessage(strings[56]);
            } else if (reference.getDataKey() == null) {
                text += MessageManagerLib.getMessage(strings[1]);
            } else {
                text += reference.getDataKey();
            }
        }
        // A closing table entry ends the text after the last reference, or after the time stamp
        // section if there are no references.
        text += strings[15];
        return text;
    }

    /**
     * Reads a main attribute from the manifest of the jar that contains the given class.
     *
     * @return attribute value, or an empty string if it cannot be read
     */
    public static String getManifestVersion(Class cls) {

        // This lookup runs before the try block, so a failure here propagates to the caller
        // instead of producing an empty string.
        URL url = cls.getProtectionDomain().getCodeSource().getLocation();

        try {
            // The class's code location is wrapped between two table entries to form a URL whose
            // connection must be a JarURLConnection, or the cast below fails.
            url = new URL(strings[11] + url.toString() + strings[4]);

            URLConnection urlConnection = url.openConnection();
            java.util.jar.Manifest manifest = ((JarURLConnection) urlConnection).getManifest();
            java.util.jar.Attributes attributes = manifest.getMainAttributes();

            // Attributes.getValue returns null when the attribute is absent, so the result may be
            // null as well as empty.
            return attributes.getValue(strings[28]);

        } catch (Exception e) {
            // Any exception inside the try, including a failed cast, an I/O error or a null
            // manifest, is turned into an empty string.
            return "";
        }

    }

    /**
     * Method makes labels from JLabels bold.<br>
     * 
     * @param labelToMakeBoldFont JLabel to be painted by bold font.<br>
     */
    public static void makeBold(JLabel labelToMakeBoldFont) {
        // deriveFont(int) keeps the current size and family and changes only the style.
        labelToMakeBoldFont.setFont(labelToMakeBoldFont.getFont().deriveFont(Font.BOLD));
        labelToMakeBoldFont.setText(labelToMakeBoldFont.getText());
        // revalidate lets the layout recompute the label size, since bold text is usually wider.
        labelToMakeBoldFont.revalidate();
    }

    /**
     * Method makes labels from JLabels plain.<br>
     * <br>
     * @param labelToMakePlainFont JLabel to be painted by plain font.<br>
     * 
     */
    public static void makePlain(JLabel labelToMakePlainFont) {
        // Same steps as makeBold, with the style set back to plain.
        labelToMakePlainFont.setFont(labelToMakePlainFont.getFont().deriveFont(Font.PLAIN));
        labelToMakePlainFont.setText(labelToMakePlainFont.getText());
        labelToMakePlainFont.revalidate();
    }

    /**
     * Makes background of JLabel darker by 55 on each RGB channel, not going below 0.
     * @param lbl JLabel to be painted by darker background.<br>
     */
    public static void darkenBackground(JLabel lbl) {
        // Each channel is lowered by 55 and clamped at 0, so a background of (200, 40, 100)
        // becomes (145, 0, 45).
        int changeColor = 55;
        int redColor = lbl.getBackground().getRed() - changeColor;
        if (redColor < 0) {
            redColor = 0;
        }
        int greenColor = lbl.getBackground().getGreen() - changeColor;
        if (greenColor < 0) {
            greenColor = 0;
        }
        int blueColor = lbl.getBackground().getBlue() - changeColor;
        if (blueColor < 0) {
            blueColor = 0;
        }
        // A new Color is built from the clamped channels; its alpha defaults to opaque.
        lbl.setBackground(new Color(redColor,
                greenColor,
                blueColor));
    }

    /**
     * Sets foreground of JLabel to red<br>
     * <br>
     * @param lbl JLabel to be set with error foreground.<br>
     */
    public static void setErrorColor(JLabel lbl) {
        lbl.setForeground(Color.RED);
    }

    /**
     * Sets foreground of JLabel to green.
     * @param lbl JLabel to be set with not error foreground.<br>
     */
    public static void setGreenText(JLabel lbl) {
        int changeColor = 55;
        int redColor = Color.GREEN.getRed() - changeColor;
        if (redColor < 0) {
            redColor = 0;
        }
        int greenColor = Color.GREEN.getGreen() - changeColor;
        if (greenColor < 0) {
            greenColor = 0;
        }
        int blueColor = Color.GREEN.getBlue() - changeColor;
        if (blueColor < 0) {
            blueColor = 0;
        }
        lbl.setForeground(new Color(redColor,
                greenColor,
                blueColor));
        lbl.setForeground(Color.GREEN);
    }

    /**
     * Replaces the label of the node with a bold copy of it.
     * @param taskNode JTree node to be updated.<br>
     */
    public static void makeNodeBold(TaskListTreeNode taskNode) {
        // The node's user object must be a JLabel, as buildTreeModel creates, or this cast throws
        // ClassCastException.
        JLabel currentLabel = (JLabel) taskNode.getUserObject();
        // A fresh label is built instead of changing the old one; its font comes from the new
        // label's default, not from the current label.
        JLabel newLabel = new JLabel();
        newLabel.setIcon(currentLabel.getIcon());
        newLabel.setFont(newLabel.getFont().deriveFont(Font.BOLD));
        newLabel.setText(currentLabel.getText());
        newLabel.setBackground(currentLabel.getBackground());
        // Opacity and background are set again because the new label starts non-opaque, and the
        // node color would not show otherwise.
        newLabel.setOpaque(true);
        // Only icon, text, background and opacity carry over to the replacement label.
        taskNode.setUserObject(newLabel);
    }

    /**
     * Filled once by the static initializer below and indexed by every method above; the indices
     * used there must stay below the table size.
     */
    private static final String[] strings;

    // Decodes the string table: two blocks of length-prefixed entries, each XOR-masked with its own key
    static {
        // N is the number of table slots; entries from both blocks must fit within it.
        int N = 68;
        String[] decodedStrings = new String[N];
        // j runs on across both blocks, so the entries of the second block follow directly after
        // those of the first.
        int j = 0;

        for (int block = 0; block < 2; block++) {
            String input_string = block == 0 ? "" : "";
            int input_string_length = input_string.length();
            // lenght holds the size of the first entry of each block; later sizes are read from
            // the input itself.
            int lenght = block == 0 ? 17 : 20;
            // blockKey is combined with the position key below, so the same character decodes
            // differently in each block.
            int blockKey = block == 0 ? 98 : 15;

            // Starting at -1 lets the i++ at the top of the loop land on 0 for the first entry and
            // skip the length character for each later entry.
            int i = -1;
            while (true) {
                i++;

                String s_to_decrypt = input_string.substring(i, i + lenght);

                char[] array_char_to_decrypt = s_to_decrypt.toCharArray();

                int array_char_length = array_char_to_decrypt.length;

                for (int k = 0; k < array_char_length; k++) {
                    // The position key cycles every seven characters; position 6 keeps the default
                    // of 40.
                    int key = 40;
                    switch (k % 7) {
                        case 0:
                            key = 77;
                            break;
                        case 1:
                            key = 72;
                            break;
                        case 2:
                            key = 84;
                            break;
                        case 3:
                            key = 121;
                            break;
                        case 4:
                            key = 63;
                            break;
                        case 5:
                            key = 103;
                            break;
                    }

                    // Each character is XORed with blockKey XOR the position key; XOR applied
                    // twice with the same mask restores the value.
                    array_char_to_decrypt[k] = (char) (array_char_to_decrypt[k] ^ (blockKey ^ key));
                }

                // intern() makes each entry the canonical instance of its text, so equal entries
                // share one object.
                String decrypted = new String(array_char_to_decrypt).intern();

                decodedStrings[j++] = decrypted;

                // After an entry at i..i+lenght-1, i points to the character that holds the next
                // entry's length; with a first entry of 17 that is index 17, and the next entry
                // starts at 18.
                i += lenght;
                if (i < input_string_length) {
                    // The character's code is used as a number, so it sets the length of the next
                    // entry.
                    lenght = input_string.charAt(i);
                } else {
                    break;
                }
            }
        }
        // The table is published only after both blocks are decoded, which lets the final field be
        // assigned exactly once.
        strings = decodedStrings;
    }

}
