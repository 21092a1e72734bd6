/*
 * Keeps an in-memory list of CaCertEntry objects. On insert it filters out repeats and flags as
 * trusted any entry whose encoded bytes match one of two identifiers read from a resource bundle.
 * Lookups match by alias ignoring case plus a byte comparison, and on a miss they report an error
 * whose text and code depend on the disc-store flag. The static factories fill a non-disc store
 * from XAdES unsigned signature properties, pairing each embedded certificate with a CRL found
 * either through CRL references with digest checks or by issuer name. A store can be written to
 * XML and rebuilt from a DOM node, and rebuilding goes through addCACert again.
 */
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
        // The vector must exist before anything calls addCACert, since every add and lookup walks
        // it.
        elements=new Vector();
        // The trusted identifiers come from hex values under the configuration keys held in
        // encodedStrings[5] and [4]. ResourceBundle.getString throws MissingResourceException if a
        // key is absent, so construction fails rather than leaving an identifier unset.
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
        // Returns the live vector, not a copy, so elements added through it skip the duplicate
        // check and trust marking in addCACert.
        return elements;
    }

    /**
     * Ustawia listę elementów
     * {@link CaCertEntry}.
     * @param elements Lista elementów
     */
    public void setElements(Vector elements) {
        // Stores the given reference as is, so the caller's vector becomes the store's list. A
        // null argument makes later adds and lookups throw NullPointerException.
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
        // Linear scan where a match needs both an alias equal ignoring case and identical encoded
        // bytes. The same certificate under a different alias, or a different certificate under
        // the same alias, is therefore still added.
        for (int i = 0; i < elements.size(); i++) {
            final CaCertEntry entry = (CaCertEntry)(elements.get(i));
            if(entry.getAlias().equalsIgnoreCase(caEntry.getAlias()) && CryptoFileUtils.bytesEqual(entry.getEncoded(),caEntry.getEncoded()) ){
                return;
            }
        }
        // certyfikaty zgodne z identyfikatorami z konfiguracji są oznaczane jako zaufane
        if(CryptoFileUtils.bytesEqual(caEntry.getEncoded(),primaryCaId)){
            caEntry.setTrusted(true);
            elements.add(caEntry);
            return;
        }
        // Reached only when the primary identifier did not match. Either way the entry is appended
        // exactly once, with the trust flag set only on a byte match against one of the two
        // identifiers.
        if(CryptoFileUtils.bytesEqual(caEntry.getEncoded(),secondaryCaId)){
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
        // Delegates to CaCertEntry.create and then to the entry-based add, so duplicate filtering
        // and trust marking apply, and parsing exceptions propagate unchanged.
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
        // Same as the three-argument form with no comments list.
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
        // Builds the entry from certificate and CRL bytes; prepareLocalStore uses this for
        // certificates whose CRL was found by issuer name.
        addCACert(CaCertEntry.create(data, crl));
    }

    /**
     * Variant taking an already decoded JSS certificate together with raw CRL bytes.
     * prepareLocalStore uses it for certificates matched through CompleteCertificateRefs, and a
     * failure building the entry is thrown as one of the declared exceptions.
     */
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
        // Returns the first entry whose alias matches ignoring case and whose encoded bytes equal
        // publicKey; entries matching only by alias are skipped.
        for (int i = 0; i < elements.size(); i++) {
            final CaCertEntry entry = (CaCertEntry) elements.get(i);
            if(entry.getAlias().equalsIgnoreCase(alias)){
                if (CryptoFileUtils.bytesEqual(entry.getEncoded(), publicKey)) {
                    return entry;
                }
            }
        }
        // The miss is reported with the message chosen by the disc-store flag, encodedStrings[1]
        // for a disc store and encodedStrings[0] otherwise, each formatted with the alias.
        if(isDiscStore()){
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
        // The alias is read from the certificate and later compared ignoring case with each
        // entry's alias.
        String alias = certificate.d().d().b();
        byte[] publicKey = null;

        // The value returned for the identifier built from encodedStrings[6] may be null. In that
        // case publicKey stays null and matching falls back to the alias alone.
        final f extensionOctet=certificate.d().b(new rb(encodedStrings[6]));

        if(extensionOctet!=null){
            // The extension bytes are decoded with Extension's template, and only a present key
            // identifier becomes the value compared with entries.
            final Extension extension=(Extension)i.a(Extension.getTemplate(),
                    extensionOctet.c().a_3());
            tb keyIdentifier=extension.getKeyIdentifier();
            if(keyIdentifier!=null){
                publicKey = keyIdentifier.a_3();
            }
        }

        for (int i = 0; i < elements.size(); i++) {
            final CaCertEntry caEntry = (CaCertEntry) elements.get(i);
            if(caEntry.getAlias().equalsIgnoreCase(alias)){
                // bez identyfikatora wystarcza zgodność aliasu
                if(publicKey==null){
                    return caEntry;
                }
                // With a key identifier, an alias match whose encoded bytes differ is skipped and
                // the scan continues, so a later entry with the same alias can still match.
                if(CryptoFileUtils.bytesEqual(caEntry.getEncoded(),publicKey)){
                    return caEntry;
                }
            }
        }
        // Disc stores report error code 1036 with message encodedStrings[1]. Other stores, such as
        // those built by prepareLocalStore, report 1037 with encodedStrings[0].
        if (isDiscStore()) {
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
    public static byte[] getCRLFromRevocationValues(CompleteRevocationRefs revocationRefs, RevocationValues revocationValues,
                                                    String issuerName,CryptoProvider2 provider)
            throws ProviderException, NoSuchFieldException {
        // Walks the CRL references in order, and the first reference whose issuer, URI and digest
        // all line up decides the result.
        for (int i = 0; i < revocationRefs.getCRLRefs().getCRLRefList().size(); i++) {
            final CRLRef revocation = (CRLRef) revocationRefs.getCRLRefs()
                    .getCRLRefList().get(i);
            // The issuer comparison is exact string equality, so any difference in how the name is
            // written means no match.
            if (revocation.getCRLIdentifier().getIssuer().getValue().equals(issuerName)) {
                final String crlUri = revocation.getCRLIdentifier()
                        .getUri().toString();
                final CRLValues crlValues = revocationValues.getCRLValues();
                for (int j = 0; j < crlValues.getEncapsulatedCRLValues().size(); j++) {
                    final EncapsulatedCRLValue crlValue = (EncapsulatedCRLValue) crlValues.getEncapsulatedCRLValues().get(j);
                    // String concatenation turns a null identifier into the text null instead of
                    // throwing, so such a value simply fails to match the reference URI.
                    final String uri = "" + crlValue.getId();
                    if(uri.equals(crlUri)){
                        // The reference carries the expected digest in Base64 and names the digest
                        // method by its XML-DSig identifier, which is mapped to a
                        // SupportedDigestAlgorithm.
                        final byte[] digestFromMessage = provider
                                .b64ToBin(revocation.getDigestAlgAndValue().getDigestValue().getValue());
                        final SupportedDigestAlgorithm algorithm = SupportedDigestAlgorithm
                                .getFromXMLDSIGConstant(revocation.getDigestAlgAndValue().getDigestMethod().getValue());

                        // The CRL value is decoded and hashed with the reference's algorithm. For
                        // a reference with URI u and values with identifiers a and u, only the
                        // value with identifier u is hashed and compared.
                        final byte[] crlBytes = provider.b64ToBin(crlValue.getValue());
                        final byte[] localDigest = provider
                                .hashMessage(crlBytes, algorithm);
                        // Only byte-equal digests return the decoded CRL. A value with the right
                        // identifier but a different digest is skipped and the search continues.
                        if(CryptoFileUtils.bytesEqual(localDigest,
                                digestFromMessage)){
                            return crlBytes;
                        }
                    }
                }
            }
        }
        // Thrown when no reference yields a match, including when no reference names the issuer;
        // prepareLocalStore lets this propagate.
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

    public static byte[] getCRLFromRevocationValues(RevocationValues revocationValues,
                                                    org.mozilla.jss.d.a.a certificate, CryptoProvider2 provider) {
        // Null revocation values mean no CRL, reported as null rather than as an exception.
        if (revocationValues == null) {
            return null;
        }
        final CRLValues crlValues=revocationValues.getCRLValues();
        try {
            // This certificate value is compared below with each CRL's issuer.
            final String ca = certificate.d().g().c();

            for (int i = 0; i < crlValues.getEncapsulatedCRLValues().size(); i++) {

                final EncapsulatedCRLValue crlValue = (EncapsulatedCRLValue) crlValues.getEncapsulatedCRLValues().get(i);
                // Each encapsulated value is Base64-decoded and parsed only to read its issuer.
                // The first CRL whose issuer string equals the certificate's is returned without
                // any digest check.
                final byte[] crlBytes = provider.b64ToBin(crlValue.getValue());
                final String crlIssuer = CrlInfo.decode(crlBytes).getIssuer();
                if(crlIssuer.equals(ca)){
                    return crlBytes;
                }
            }
            return null;

        } catch (Exception e) {
            // Any exception ends the whole search with null, including a null CRL list or one CRL
            // that fails to decode, so later CRLs in the list are not tried.
            return null;
        }

    }

    /**
     * Tworzy magazyn certyfikatów na podstawie niepodpisanych właściwości
     * podpisu XAdES.
     *
     * @param signerInfo
     *            Właściwości podpisu
     * @param provider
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
                                               CryptoProvider2 provider) throws ProviderException,
            InvalidBERException, CertificateException, CRLException,
            NoSuchFieldException {

        // A fresh store still loads the trusted identifiers from configuration, so matching
        // certificates found in the signature are flagged trusted.
        LocalStore localStore =new LocalStore();

        // Marks the store as built from signature data, so lookups that miss report code 1037 and
        // message encodedStrings[0].
        localStore.setDiscStore(false);

        UnsignedProperties unsignedProperties = signerInfo.getUnsignedProperties();
        // Missing unsigned properties is an error, while missing unsigned signature properties
        // below just yields an empty store.
        if(unsignedProperties==null){
            throw new NoSuchFieldException(MessageManager
                    .getMessage(encodedStrings[2]));
        }

        UnsignedSignatureProperties signatureProperties=unsignedProperties.getUnsignedSignatureProperties();
        if(signatureProperties==null){
            return localStore;
        }

        // certyfikaty i CRL z elementów TimeStampValidationData
        if(signatureProperties.getTimeStampValidationData()!=null){
            // Each timestamp validation data entry is processed on its own. An exception is
            // printed and the loop moves to the next entry, dropping any remaining certificates of
            // the failed one.
            final ArrayList certsList= signerInfo.getUnsignedProperties().getUnsignedSignatureProperties()
                    .getTimeStampValidationData();
            for (int index = 0; index < certsList.size(); index++) {
                try {
                    final TimeStampValidationData timeStampData = (TimeStampValidationData) certsList.get(index);
                    // Stays null when the entry has no revocation values. The issuer-based lookup
                    // then returns null, and no certificate from this entry is added.
                    RevocationValues timeStampRevocations = null;
                    if(timeStampData.getRevocationValues()!=null){
                        timeStampRevocations = timeStampData.getRevocationValues();
                    }
                    if(timeStampData.getCertificateValues()!=null
                            && timeStampData.getCertificateValues().getEncapsulatedX509Certificates()!=null){
                        for (int j = 0; j < timeStampData.getCertificateValues().getEncapsulatedX509Certificates().size(); j++) {
                            final byte[] certBytes = provider.b64ToBin(((EncapsulatedX509Certificate) timeStampData
                                    .getCertificateValues().getEncapsulatedX509Certificates().get(j)).getValue());
                            provider.hashMessage(certBytes, digestAlgorithm);
                            // The certificate bytes are parsed into a JSS certificate only to find
                            // a CRL by issuer name, and a certificate with no matching CRL is not
                            // added.
                            final byte[] crlByte = getCRLFromRevocationValues(timeStampRevocations,
                                    (org.mozilla.jss.d.a.a) org.mozilla.jss.d.a.a.e()
                                            .a(new ByteArrayInputStream(certBytes)), provider);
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

        // If CompleteCertificateRefs is present, the method returns after this block and the
        // CertificateValues fallback further down never runs.
        final CompleteCertificateRefs completeCertRefs = signatureProperties
                .getCompleteCertificateRefs();
        if(completeCertRefs!=null){
            final CertRefs certRefs = completeCertRefs.getCertRefs();
            if(certRefs!=null){
                // certList and certHashList are parallel lists: index j holds a decoded
                // certificate and its SHA-1 digest, computed once up front.
                final ArrayList certList = new ArrayList();
                final ArrayList certHashList = new ArrayList();
                // pobieranie certyfikatów i skrótów
                final CertificateValues certs = signerInfo.getUnsignedProperties()
                        .getUnsignedSignatureProperties().getCertificateValues();
                if(certs!=null){
                    // If CertificateValues is absent, both lists stay empty and no reference can
                    // match, so only timestamp certificates end up in the store.
                    for (int j = 0; j < certs.getEncapsulatedX509Certificates().size(); j++) {
                        final EncapsulatedX509Certificate encapsulatedCert = (EncapsulatedX509Certificate) certs
                                .getEncapsulatedX509Certificates().get(j);
                        final byte[] cert = provider.b64ToBin(encapsulatedCert.getValue());
                        final byte[] certHash = provider.hashMessage(cert,
                                digestAlgorithm);
                        certList.add(cert);
                        certHashList.add(certHash);
                    }
                }

                // dla każdego odwołania szukany jest certyfikat o zgodnym skrócie
                for (int index = 0; index < certRefs.getCerts().size(); ++index) {
                    // Each reference holds an expected digest in Base64 and the XML-DSig method
                    // that names its algorithm.
                    final Cert certRef = (Cert) certRefs.getCerts().get(index);
                    final byte[] digestFromReference = provider.b64ToBin(certRef.getCertDigest()
                            .getDigestValue().getValue());
                    final SupportedDigestAlgorithm refAlgorithm = SupportedDigestAlgorithm
                            .getFromXMLDSIGConstant(certRef.getCertDigest().getDigestMethod().getValue());
                    for (int j = 0; j < certHashList.size(); j++) {
                        // The precomputed SHA-1 digest is reused when the reference uses the same
                        // algorithm; otherwise the certificate is hashed again. For example, a
                        // SHA-256 reference makes every certificate be rehashed with SHA-256 for
                        // that reference.
                        final byte[] certHash = refAlgorithm == digestAlgorithm ? (byte[]) certHashList.get(j)
                                : provider.hashMessage((byte[]) certList.get(j), refAlgorithm);
                        if(!CryptoFileUtils.bytesEqual(digestFromReference,
                                certHash)){
                            continue;
                        }
                        // On a digest match, the certificate is decoded with the JSS template so
                        // it can be passed to the entry-based add.
                        final byte[] certBytes = (byte[]) certList.get(j);
                        final org.mozilla.jss.d.a.a certificate = (org.mozilla.jss.d.a.a) i.a(
                                org.mozilla.jss.d.a.a.e(), certBytes);
                        // Both CompleteRevocationRefs and RevocationValues must be present for the
                        // certificate to be added; otherwise the scan goes on to the next
                        // certificate.
                        final CompleteRevocationRefs revocationRefs = signerInfo.getUnsignedProperties()
                                .getUnsignedSignatureProperties().getCompleteRevocationRefs();
                        if(revocationRefs!=null){
                            final RevocationValues validationData = signerInfo.getUnsignedProperties()
                                    .getUnsignedSignatureProperties().getRevocationValues();
                            if(validationData!=null){
                                // The CRL lookup runs outside any try block. A certificate whose
                                // issuer has no matching, digest-verified CRL therefore makes the
                                // whole method throw NoSuchFieldException.
                                localStore.addCACert(
                                        certificate,
                                        getCRLFromRevocationValues(
                                                revocationRefs,
                                                validationData,
                                                certificate.d().g().c(),
                                                provider));
                                // Stops after the first added certificate for this reference, so
                                // among certificates sharing a digest only the first is added per
                                // reference.
                                break;
                            }
                        }
                    }
                }
            }
            // Returned even when certRefs is null, in which case the store holds only certificates
            // from timestamp validation data.
            return localStore;
        }

        // bez CompleteCertificateRefs: certyfikaty z CertificateValues i CRL z RevocationValues
        try {
            // Fallback for signatures without CompleteCertificateRefs. Certificates and revocation
            // values must both be present, and CRLs are matched to certificates by issuer name
            // only.
            final CertificateValues certs = signerInfo.getUnsignedProperties()
                    .getUnsignedSignatureProperties().getCertificateValues();
            final RevocationValues validationData = signerInfo.getUnsignedProperties()
                    .getUnsignedSignatureProperties().getRevocationValues();
            if(certs!=null && validationData!=null){
                for (int index = 0; index < certs.getEncapsulatedX509Certificates().size(); index++) {
                    final EncapsulatedX509Certificate encapsulatedCert = (EncapsulatedX509Certificate) certs
                            .getEncapsulatedX509Certificates().get(index);
                    final byte[] certBytes = provider.b64ToBin(encapsulatedCert.getValue());
                    provider.hashMessage(certBytes, digestAlgorithm);
                    // A certificate whose issuer has no CRL in RevocationValues is skipped rather
                    // than added.
                    final byte[] crlByte = getCRLFromRevocationValues(validationData,
                            (org.mozilla.jss.d.a.a) org.mozilla.jss.d.a.a.e()
                                    .a(new ByteArrayInputStream(certBytes)), provider);
                    if(crlByte!=null){
                        localStore.addCACert(certBytes, crlByte);
                    }
                }
            }
        } catch (Exception e2) {
            // Any exception here, such as a certificate that fails to parse, is printed and stops
            // the remaining certificates. The store built so far is still returned.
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
        // The writer produces a single root element named by rootElement.
        final ByteWriter writer = new ByteWriter("", encoding);
        writer.startElement(rootElement, true);

        // Entries are written in list order, each as the bytes of its own toXML in the same
        // encoding.
        for (int i = 0; i < this.elements.size(); i++) {
            final CaCertEntry entry = (CaCertEntry) elements
                    .get(i);
            writer.write(entry.toXML(encoding));
        }
        writer.endElement(rootElement);
        return writer.toByteArray();

    }

    public static LocalStore decode(Node element) throws Exception {

        // Rebuilt stores are disc stores with the trusted identifiers loaded from configuration.
        final LocalStore localstore = new LocalStore();
        final NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            // Text and comment nodes have a null local name and are skipped, and only element
            // children named by encodedStrings[7] become entries.
            String name = list.item(i).getLocalName();
            if(name!=null){
                if(name.equals(encodedStrings[7])){
                    // Goes through addCACert, so duplicate entries in the XML are dropped and
                    // entries matching a configured identifier are flagged trusted.
                    localstore.addCACert(CaCertEntry.create(list.item(i)));
                }
            }
        }

        return localstore;
    }

    /**
     * Wektor przechowujący informacje o elementach {@link pl.com.galmelix.localstore.CaCertEntry}.
     */
    private Vector elements = null;

    /**
     * Encoded-byte identifiers compared in addCACert, where a match on either marks the entry as
     * trusted.
     */
    private byte[] primaryCaId = null;
    private byte[] secondaryCaId=null;

    /**
     * SHA-1 is used for the digests precomputed in prepareLocalStore, and references using another
     * algorithm trigger rehashing.
     */
    private static SupportedDigestAlgorithm digestAlgorithm=SupportedDigestAlgorithm.SHA1;
    /**
     * Root element name used by toXML.
     */
    public static final String rootElement=decodeString(decodeChars(""));
    /**
     * Loaded at class initialisation, so if the bundle cannot be found the class fails to
     * initialise and no store can be created.
     */
    private static ResourceBundle bundle=ResourceBundle.getBundle(decodeString(decodeChars("")));
    /**
     * Filled by the static block with the configuration keys, message keys, extension identifier
     * and entry element name used throughout the class.
     */
    private static final String[] encodedStrings=new String[8];
    /**
     * Flaga sprawdzana w konstruktorze {@link QualifyingCertificate}.
     */
    public static int mode;
    /**
     * Arrays of two or more characters are returned unchanged, while a one-character array has its
     * only character XORed with 7 first.
     */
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
    /**
     * XORs each character in place with a key that repeats every five positions: positions 0 and 5
     * use 66, positions 1 and 6 use 19, and so on. The passed-in array itself is modified.
     */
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
        // Interning makes each resulting string the canonical instance for its text.
        return new String(array).intern();
    }
    static {
        // Runs after the static field initialisers above, so all eight entries are set before any
        // constructor or method reads encodedStrings.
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
