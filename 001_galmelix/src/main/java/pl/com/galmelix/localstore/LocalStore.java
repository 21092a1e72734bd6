package pl.com.galmelix.localstore;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.i;
import org.mozilla.jss.asn1.rb;
import org.mozilla.jss.asn1.tb;
import org.mozilla.jss.d.a.f;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.pki.CrlInfo;
import pl.com.galmelix.cert.Extension;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.common.utils.CryptoFileUtils;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.interfaces.CryptoProvider2;
import pl.com.galmelix.xml.ByteWriter;
import pl.com.galmelix.xml.xades.CRLRef;
import pl.com.galmelix.xml.xades.CRLValues;
import pl.com.galmelix.xml.xades.Cert;
import pl.com.galmelix.xml.xades.CertRefs;
import pl.com.galmelix.xml.xades.CertificateValues;
import pl.com.galmelix.xml.xades.CompleteCertificateRefs;
import pl.com.galmelix.xml.xades.CompleteRevocationRefs;
import pl.com.galmelix.xml.xades.EncapsulatedCRLValue;
import pl.com.galmelix.xml.xades.EncapsulatedX509Certificate;
import pl.com.galmelix.xml.xades.QualifyingProperties;
import pl.com.galmelix.xml.xades.RevocationValues;
import pl.com.galmelix.xml.xades.UnsignedProperties;
import pl.com.galmelix.xml.xades.UnsignedSignatureProperties;
import pl.com.galmelix.xml.xades.extended.TimeStampValidationData;

/**
 * Lokalny magazyn certyfikatów. Przechowuje listę elementów
 * {@link CaCertEntry}.
 * <p>
 * Flaga <code>discStore</code> określa rodzaj magazynu; od niej zależą
 * komunikat i kod błędu zgłaszane, gdy certyfikatu nie ma w magazynie.
 * Magazyn może zostać zbudowany z niepodpisanych właściwości podpisu XAdES
 * (patrz {@link #prepareLocalStore}).
 *
 * @see pl.com.galmelix.localstore.CaCertEntry
 */
public class LocalStore {

    /**
     * Rodzaj magazynu; domyślnie magazyn dyskowy.
     * @see #setDiscStore(boolean)
     */
    private boolean discStore = true;

    /**
     * @return Informacja czy magazyn jest magazynem dyskowym.
     */
    public boolean isDiscStore() {
        return discStore;
    }

    /**
     * Pozwala ustawić flagę discStore dla magazynu.
     *
     * @param discStore Flaga dla discStore
     */
    public void setDiscStore(boolean discStore) {
        this.discStore = discStore;
    }

    /**
     * Konstruktor domyślny magazynu certyfikatów. Odczytuje z konfiguracji
     * identyfikatory certyfikatów CA oznaczanych jako zaufane.
     */
    public LocalStore() {
        elements=new Vector();
        primaryCaId=CryptoFileUtils.hexToBytes(bundle.getString(encodedStrings[5]));
        secondaryCaId=CryptoFileUtils.hexToBytes(bundle.getString(encodedStrings[4]));
        setDiscStore(true);
    }
    /**
     * Zwraca listę z elementami
     * {@link CaCertEntry}.
     * @return Lista elementów
     */
    public Vector getElements() {
        return elements;
    }

    /**
     * Ustawia listę elementów
     * {@link CaCertEntry}.
     * @param elements Lista elementów
     */
    public void setElements(Vector elements) {
        this.elements = elements;
    }

    /**
     * Dodanie nowego certyfikatu do magazynu. Certyfikat o tym samym aliasie
     * i tych samych danych nie jest dodawany ponownie.
     *
     * @param caEntry
     *            Właśnie dodawany certyfikat
     */
    public void addCACert(CaCertEntry caEntry) {
        boolean flag=false;
        for (int i = 0; i < elements.size(); i++) {
            final CaCertEntry caEntry1 = (CaCertEntry)(elements.get(i));
            flag=caEntry1.getAlias().equalsIgnoreCase(caEntry.getAlias());
            if(flag && CryptoFileUtils.bytesEqual(caEntry1.getEncoded(),caEntry.getEncoded()) ){
                return;
            }
        }
        // certyfikaty zgodne z identyfikatorami z konfiguracji są oznaczane jako zaufane
        flag=CryptoFileUtils.bytesEqual(caEntry.getEncoded(),primaryCaId);
        if(flag){
            caEntry.setTrusted(true);
            elements.add(caEntry);
            return;
        }
        flag=CryptoFileUtils.bytesEqual(caEntry.getEncoded(),secondaryCaId);
        if(flag){
            caEntry.setTrusted(true);
        }
        elements.add(caEntry);
        return;
    }

    /**
     * Dodaje certyfikat do magazynu
     *
     * @param data
     *            Dane certyfikatu
     * @param alias
     *            Alias certyfikatu
     * @param comments
     *            komentarze
     * @throws Exception
     *             W razie problemów
     */
    public void addCACert(byte[] data, String alias, ArrayList<String> comments)
            throws Exception {
        addCACert(CaCertEntry.create(data, alias, comments));
    }

    /**
     * Dodaje certyfikat do magazynu.
     *
     * @param data
     *            Certyfikat
     * @param alias
     *            Alias certyfikatu
     * @throws Exception
     *             w razie jakichkolwiek problemów
     */
    public void addCACert(byte[] data, String alias) throws Exception {
        this.addCACert(CaCertEntry.create(data, alias, null));
    }

    /**
     * Dodaje nowy certyfikat wraz z danymi CRL.
     *
     * @param data
     *            dane certyfikatu
     * @param crl
     *            dane CRL
     * @throws Exception
     *             w razie problemów
     */
    public void addCACert(byte[] data, byte[] crl) throws Exception {
        addCACert(CaCertEntry.create(data, crl));
    }

    public void addCACert(org.mozilla.jss.d.a.a certificate, byte[] crl)
            throws CertificateException, CRLException, InvalidBERException,
            ProviderException {
        addCACert(CaCertEntry.create(certificate, crl));
    }

    /**
     * Pobiera element z aliasem.
     *
     * @param alias
     *            Alias certyfikatu
     * @param publicKey
     *            Klucz publiczny
     * @return Powiązanie
     * @throws NoSuchFieldException
     *             Nie znaleziono klucza w magazynie
     */
    public CaCertEntry getCACert(String alias, byte[] publicKey)
            throws NoSuchFieldException {
        boolean flag=false;
        for (int i = 0; i < elements.size(); i++) {
            final CaCertEntry caEntry1 = (CaCertEntry) elements.get(i);
            flag=caEntry1.getAlias().equalsIgnoreCase(alias);
            if(flag){
                if (CryptoFileUtils.bytesEqual(caEntry1.getEncoded(), publicKey)) {
                    return caEntry1;
                }
            }
        }
        flag=isDiscStore();
        if(flag){
            throw new NoSuchFieldException(MessageFormat.format(MessageManager.getMessage(encodedStrings[1]),
                    new Object[] { alias }));
        }else{
            throw new NoSuchFieldException(MessageFormat.format(MessageManager.getMessage(encodedStrings[0]),
                    new Object[] { alias }));
        }

    }

    /**
     * Pobiera element z magazynu na podstawie certyfikatu.
     *
     * @param certificate
     *            Certyfikat
     * @return Element
     * @throws InvalidBERException
     * @throws CryptoException
     *             Jeżeli certyfikatu nie ma w magazynie
     */
    public CaCertEntry getCACert(org.mozilla.jss.d.a.a certificate)
            throws InvalidBERException, CryptoException {
        String alias = certificate.d().d().b();
        byte[] publicKey = null;

        final f extensionOctet=certificate.d().b(new rb(encodedStrings[6]));

        if(extensionOctet!=null){
            final Extension extension=(Extension)i.a(Extension.getTemplate(),
                    extensionOctet.c().a_3());
            tb key=extension.getKeyIdentifier();
            if(key!=null){
                key=extension.getKeyIdentifier();
                publicKey = key.a_3();
            }
        }

        boolean flag=false;
        for (int i = 0; i < elements.size(); i++) {
            final CaCertEntry caEntry = (CaCertEntry) elements.get(i);
            flag=caEntry.getAlias().equalsIgnoreCase(alias);
            if(flag){
                // bez identyfikatora wystarcza zgodność aliasu
                if(publicKey==null){
                    return caEntry;
                }
                if(CryptoFileUtils.bytesEqual(caEntry.getEncoded(),publicKey)){
                    return caEntry;
                }
            }
        }
        flag=isDiscStore();
        if (flag) {
            throw new CryptoException(MessageFormat.format(MessageManager
                    .getMessage(encodedStrings[1]), new Object[] { alias }),
                    1036);
        }
        throw new CryptoException(MessageFormat.format(MessageManager
                .getMessage(encodedStrings[0]), new Object[] { alias }),
                1037);
    }

    /**
     * Pobiera CRL z RevocationValues. Szuka w CompleteRevocationRefs
     * odwołań dla podanego wystawcy, a następnie w CRLValues wartości
     * o zgodnym identyfikatorze i zgodnym skrócie.
     *
     * @param issuerName
     *            Wystawca CRL
     * @return Tablica bajtów z danymi CRL
     * @throws ProviderException
     *             W przypadku błędów dostawcy
     * @throws NoSuchFieldException
     *             Jeżeli nie znaleziono CRL
     */
    public static byte[] getCRLFromRevocationValues(CompleteRevocationRefs revocationValues, RevocationValues validateData,
                                                    String issuerName,CryptoProvider2 providerAlias)
            throws ProviderException, NoSuchFieldException {
        for (int i = 0; i < revocationValues.getCRLRefs().getCRLRefList().size(); i++) {
            final CRLRef revocation = (CRLRef) revocationValues.getCRLRefs()
                    .getCRLRefList().get(i);
            if (revocation.getCRLIdentifier().getIssuer().getValue().equals(issuerName)) {
                final String issuerFromCertificate = revocation.getCRLIdentifier()
                        .getUri().toString();
                final CRLValues refs = validateData.getCRLValues();
                for (int i1 = 0; i1 < refs.getEncapsulatedCRLValues().size(); i1++) {
                    final EncapsulatedCRLValue ref = (EncapsulatedCRLValue) refs.getEncapsulatedCRLValues().get(i1);
                    final String uri = "" + ref.getId();
                    if(uri.equals(issuerFromCertificate)){
                        final byte[] digestFromMessage = providerAlias
                                .b64ToBin(revocation.getDigestAlgAndValue().getDigestValue().getValue());
                        final SupportedDigestAlgorithm algorithm = SupportedDigestAlgorithm
                                .getFromXMLDSIGConstant(revocation.getDigestAlgAndValue().getDigestMethod().getValue());

                        final byte[] crlBytes = providerAlias.b64ToBin(ref.getValue());
                        final byte[] localDigest = providerAlias
                                .hashMessage(crlBytes, algorithm);
                        if(CryptoFileUtils.bytesEqual(localDigest,
                                digestFromMessage)){
                            return crlBytes;
                        }
                    }
                }
            }
        }
        throw new NoSuchFieldException(MessageManager.getMessage(encodedStrings[3]));
    }

    /**
     * Pobiera CRL z RevocationValues, którego wystawca odpowiada wystawcy
     * podanego certyfikatu.
     *
     * @param certificate
     *            Certyfikat
     * @return Tablica bajtów z danymi CRL lub null, gdy nie znaleziono
     */

    public static byte[] getCRLFromRevocationValues(RevocationValues validateData,
                                                    org.mozilla.jss.d.a.a certificate, CryptoProvider2 providerAlias) {
        if (validateData == null) {
            return null;
        }
        final CRLValues refs=validateData.getCRLValues();
        try {
            final String ca = certificate.d().g().c();

            for (int i = 0; i < refs.getEncapsulatedCRLValues().size(); i++) {

                final EncapsulatedCRLValue ref = (EncapsulatedCRLValue) refs.getEncapsulatedCRLValues().get(i);
                final byte[] crlBytes = providerAlias.b64ToBin(ref.getValue());
                final String encrypDN = CrlInfo.decode(crlBytes).getIssuer();
                if(encrypDN.equals(ca)){
                    return crlBytes;
                }
            }
            return null;

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Tworzy magazyn certyfikatów na podstawie niepodpisanych właściwości
     * podpisu XAdES.
     *
     * @param signerInfo
     *            Właściwości podpisu
     * @param providerAlias
     *            Dostawca usług kryptograficznych
     * @return Tworzony magazyn certyfikatów
     * @throws NoSuchFieldException
     *             Exception
     * @throws CertificateException
     *             Exception
     * @throws ProviderException
     *             Exception
     * @throws CRLException
     *             Exception
     * @throws InvalidBERException
     *             Exception
     */
    public static LocalStore prepareLocalStore(QualifyingProperties signerInfo,
                                               CryptoProvider2 providerAlias) throws ProviderException,
            InvalidBERException, CertificateException, CRLException,
            NoSuchFieldException {

        LocalStore localStore =new LocalStore();

        localStore.setDiscStore(false);

        UnsignedProperties signerInfoType = signerInfo.getUnsignedProperties();
        if(signerInfoType==null){
            throw new NoSuchFieldException(MessageManager
                    .getMessage(encodedStrings[2]));
        }
        signerInfoType=signerInfo.getUnsignedProperties();

        UnsignedSignatureProperties signatureProperties=signerInfoType.getUnsignedSignatureProperties();
        if(signatureProperties==null){
            return localStore;
        }
        signatureProperties= signerInfo.getUnsignedProperties().getUnsignedSignatureProperties();

        // certyfikaty i CRL z elementów TimeStampValidationData
        if(signatureProperties.getTimeStampValidationData()!=null){
            final ArrayList certsList= signerInfo.getUnsignedProperties().getUnsignedSignatureProperties()
                    .getTimeStampValidationData();
            for (int index = 0; index < certsList.size(); index++) {
                try {
                    final TimeStampValidationData timeStampData = (TimeStampValidationData) certsList.get(index);
                    RevocationValues timeStampRevocations = null;
                    if(timeStampData.getRevocationValues()!=null){
                        timeStampRevocations = timeStampData.getRevocationValues();
                    }
                    if(timeStampData.getCertificateValues()!=null
                            && timeStampData.getCertificateValues().getEncapsulatedX509Certificates()!=null){
                        for (int j = 0; j < timeStampData.getCertificateValues().getEncapsulatedX509Certificates().size(); j++) {
                            final byte[] certBytes = providerAlias.b64ToBin(((EncapsulatedX509Certificate) timeStampData
                                    .getCertificateValues().getEncapsulatedX509Certificates().get(j)).getValue());
                            providerAlias.hashMessage(certBytes, digestAlgorithm);
                            final byte[] crlByte = getCRLFromRevocationValues(timeStampRevocations,
                                    (org.mozilla.jss.d.a.a) org.mozilla.jss.d.a.a.e()
                                            .a(new ByteArrayInputStream(certBytes)), providerAlias);
                            if(crlByte!=null){
                                localStore.addCACert(certBytes, crlByte);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        signatureProperties= signerInfo.getUnsignedProperties().getUnsignedSignatureProperties();

        final CompleteCertificateRefs completeCertValues = signatureProperties
                .getCompleteCertificateRefs();
        if(completeCertValues!=null){
            final CertRefs tvs = completeCertValues.getCertRefs();
            if(tvs!=null){
                final ArrayList certList = new ArrayList();
                final ArrayList certHashList = new ArrayList();
                // pobieranie certyfikatów i skrótów
                final CertificateValues certs = signerInfo.getUnsignedProperties()
                        .getUnsignedSignatureProperties().getCertificateValues();
                if(certs!=null){
                    for (int j = 0; j < certs.getEncapsulatedX509Certificates().size(); j++) {
                        final EncapsulatedX509Certificate altCert = (EncapsulatedX509Certificate) certs
                                .getEncapsulatedX509Certificates().get(j);
                        final byte[] cert = providerAlias.b64ToBin(altCert.getValue());
                        final byte[] certHash = providerAlias.hashMessage(cert,
                                digestAlgorithm);
                        certList.add(cert);
                        certHashList.add(certHash);
                    }
                }

                // dla każdego odwołania szukany jest certyfikat o zgodnym skrócie
                for (int index = 0; index < tvs.getCerts().size(); ++index) {
                    final Cert tv = (Cert) tvs.getCerts().get(index);
                    final byte[] hashFromConfirmaiton = providerAlias.b64ToBin(tv.getCertDigest()
                            .getDigestValue().getValue());
                    final SupportedDigestAlgorithm refAlgorithm = SupportedDigestAlgorithm
                            .getFromXMLDSIGConstant(tv.getCertDigest().getDigestMethod().getValue());
                    for (int j = 0; j < certHashList.size(); j++) {
                        final byte[] certHash = refAlgorithm == digestAlgorithm ? (byte[]) certHashList.get(j)
                                : providerAlias.hashMessage((byte[]) certList.get(j), refAlgorithm);
                        if(!CryptoFileUtils.bytesEqual(hashFromConfirmaiton,
                                certHash)){
                            continue;
                        }
                        final byte[] certBytes = (byte[]) certList.get(j);
                        final org.mozilla.jss.d.a.a cer = (org.mozilla.jss.d.a.a) i.a(
                                org.mozilla.jss.d.a.a.e(), certBytes);
                        final CompleteRevocationRefs revocationRefs = signerInfo.getUnsignedProperties()
                                .getUnsignedSignatureProperties().getCompleteRevocationRefs();
                        if(revocationRefs!=null){
                            final RevocationValues validationData = signerInfo.getUnsignedProperties()
                                    .getUnsignedSignatureProperties().getRevocationValues();
                            if(validationData!=null){
                                localStore.addCACert(
                                        cer,
                                        getCRLFromRevocationValues(
                                                revocationRefs,
                                                validationData,
                                                cer.d().g().c(),
                                                providerAlias));
                                break;
                            }
                        }
                    }
                }
            }
            return localStore;
        }

        // bez CompleteCertificateRefs: certyfikaty z CertificateValues i CRL z RevocationValues
        try {
            final CertificateValues certs = signerInfo.getUnsignedProperties()
                    .getUnsignedSignatureProperties().getCertificateValues();
            final RevocationValues validationData = signerInfo.getUnsignedProperties()
                    .getUnsignedSignatureProperties().getRevocationValues();
            if(certs!=null && validationData!=null){
                for (int index = 0; index < certs.getEncapsulatedX509Certificates().size(); index++) {
                    final EncapsulatedX509Certificate altCert = (EncapsulatedX509Certificate) certs
                            .getEncapsulatedX509Certificates().get(index);
                    final byte[] certbytes = providerAlias.b64ToBin(altCert.getValue());
                    providerAlias.hashMessage(certbytes, digestAlgorithm);
                    final byte[] crlByte = getCRLFromRevocationValues(validationData,
                            (org.mozilla.jss.d.a.a) org.mozilla.jss.d.a.a.e()
                                    .a(new ByteArrayInputStream(certbytes)), providerAlias);
                    if(crlByte!=null){
                        localStore.addCACert(certbytes, crlByte);
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return localStore;

    }

    /**
     * Zwraca cały magazyn certyfikatów w formacie XML.
     *
     * @param encoding
     *            Encoding
     * @return Cały magazyn certyfikatów w formacie XML
     * @throws Exception
     *             W razie problemów
     */
    public byte[] toXML(String encoding) throws Exception {
        final ByteWriter writer = new ByteWriter("", encoding);
        writer.startElement(rootElement, true);

        for (int i = 0; i < this.elements.size(); i++) {
            final CaCertEntry me = (CaCertEntry) elements
                    .get(i);
            writer.write(me.toXML(encoding));
        }
        writer.endElement(rootElement);
        return writer.toByteArray();

    }

    public static LocalStore decode(Node element) throws Exception {

        final LocalStore localstore = new LocalStore();
        final NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            String name = list.item(i).getLocalName();
            if(name!=null){
                Node node = list.item(i);
                name = node.getLocalName();
                if(name.equals(encodedStrings[7])){
                    node = list.item(i);
                    localstore.addCACert(CaCertEntry.create(node));
                }
            }
        }

        return localstore;
    }

    /**
     * Wektor przechowujący informacje o elementach {@link pl.com.galmelix.localstore.CaCertEntry}.
     */
    private Vector elements = null;

    private byte[] primaryCaId = null;
    private byte[] secondaryCaId=null;

    private static SupportedDigestAlgorithm digestAlgorithm=SupportedDigestAlgorithm.SHA1;
    public static final String rootElement=decodeString(decodeChars(""));
    private static ResourceBundle bundle=ResourceBundle.getBundle(decodeString(decodeChars("")));
    private static final String[] encodedStrings=new String[8];
    /**
     * Flaga sprawdzana w konstruktorze {@link QualifyingCertificate}.
     */
    public static int mode;
    private static char[] decodeChars(String str) {
        char[] keys=str.toCharArray();
        int length;
        do{
            length=keys.length;
            if(length>=2){
                return keys;
            }
        }while(length==0);
        keys[0]^=7;
        return keys;
    }
    private static String decodeString(char[] array) {
        int entries_index=0;
        do{
            int xorByte;
            if((entries_index%5)==0)xorByte = 66;
            else if((entries_index%5)==1)xorByte = 19;
            else if((entries_index%5)==2)xorByte = 82;
            else if((entries_index%5)==3)xorByte = 32;
            else xorByte = 7;
            array[entries_index]^=xorByte;
            entries_index++;
        }while(entries_index<array.length);
        return new String(array).intern();
    }
    static {
        encodedStrings[0] = decodeString(decodeChars(""));
        encodedStrings[1] = decodeString(decodeChars(""));
        encodedStrings[2] = decodeString(decodeChars(""));
        encodedStrings[3] = decodeString(decodeChars(""));
        encodedStrings[4] = decodeString(decodeChars(""));
        encodedStrings[5] = decodeString(decodeChars(""));
        encodedStrings[6] = decodeString(decodeChars(""));
        encodedStrings[7] = decodeString(decodeChars(""));
    }
}
