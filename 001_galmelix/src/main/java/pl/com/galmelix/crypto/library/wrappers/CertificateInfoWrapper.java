/*
 * Holds a fixed summary of one certificate: subject and issuer names in two forms, serial number,
 * validity dates, a qualified flag, the encoded bytes and subject name parts. The package-private
 * constructor reads these from a decoded certificate and asks CertificateUtils whether its chain
 * is trusted in the given LocalStore. A public constructor copies them from a KeyCertInfo, and a
 * third builds a locked placeholder with filler text and no dates, bytes or flag. Equality rests
 * on the extended names, the serial number and the qualified flag, while the hash uses only the
 * serial number. The first two constructors also read and update static fields held by
 * SignatureWrapper and Element.
 */
package pl.com.galmelix.crypto.library.wrappers;

import java.io.Serializable;
import java.util.Date;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.i;

import pl.com.galmelix.cert.CertificateUtils;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.util.AuditLogger;
import pl.com.galmelix.util.CertificateEncoder;
import pl.com.galmelix.util.NullSafeComparator;
import pl.com.galmelix.xml.Element;

/**
 * Klasa zawierajaca podstawowe informacje w certyfikacie
 */
public class CertificateInfoWrapper implements Serializable {
    /**
     * Built once at class load through decode: entry 0 is the label passed to AuditLogger, and
     * entry 1 fills the five text fields of the locked placeholder.
     */
    private final static String[] stringTable = new String[] {
            decode(""),
            decode("")
    };
    /**
     * A fixed id keeps serialized instances readable for as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -775916614838551558L;
    private String basicSubject = null;
    private String basicIssuer = null;
    private String extendedSubject = null;
    private String extendedIssuer = null;
    private String serialNumber = null;
    /**
     * Boxed so that null can mean the trust check was never made; it stays null in the locked
     * placeholder.
     */
    private Boolean qualified = null;
    private byte[] buffer = null;
    private Date validityNotBefore = null;
    private Date validityNotAfter = null;
    /**
     * Only the boolean constructor and setLocked set this; the other two constructors leave it
     * false.
     */
    private boolean locked = false;
    private String subjectCommonName = null;
    private String subjectGivenName = null;
    private String subjectSurName = null;

    /**
     * Odkodowuje napis zaszyfrowany XOR-em z kluczem zaleznym od pozycji znaku
     */
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5, so index 7 uses key
        // 111 and index 10 wraps back to key 71; empty input yields an empty result.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * tworzy obiekt na podstawie certyfikatu
     * @param signerCertDer certyfikat podpisujacego
     * @param localStore magazyn do okreslania czy sa to wartosci zaufania
     * @throws InvalidBERException 
     * @throws NoSuchFieldException 
     * @throws CryptoException 
     */
    CertificateInfoWrapper(org.mozilla.jss.d.a.a signerCertDer, LocalStore localStore) throws InvalidBERException, NoSuchFieldException, CryptoException {
        // Read before any field is filled; if it was nonzero on entry, Element.flowFlag is flipped
        // once all fields are set.
        int state = SignatureWrapper.flowState;
        // The certificate is logged before any of its values are read, so it is logged even when a
        // later read throws.
        AuditLogger.log(stringTable[0], signerCertDer);
        this.basicSubject = signerCertDer.d().g().c();
        this.basicIssuer = signerCertDer.d().d().c();
        this.extendedSubject = signerCertDer.d().g().f();
        this.extendedIssuer = signerCertDer.d().d().f();
        this.serialNumber = signerCertDer.d().b().toString();
        this.buffer = i.a(signerCertDer);
        this.validityNotBefore = signerCertDer.d().e();
        this.validityNotAfter = signerCertDer.d().f();
        // The trust check runs against localStore on every call of this constructor, which is why
        // the factory caches wrappers by issuer, subject and serial.
        this.qualified = new Boolean(CertificateUtils.isTrustedChain(signerCertDer, localStore));
        this.subjectCommonName = signerCertDer.d().g().g();
        this.subjectGivenName = signerCertDer.d().g().i();
        this.subjectSurName = signerCertDer.d().g().h();
        if (state != 0) {
            Element.flowFlag = !Element.flowFlag;
        }
    }

    /**
     * Tworzy wrapper bez certyfikatu z wartosciami domyslnymi
     * @param locked czy wrapper jest zablokowany
     */
    public CertificateInfoWrapper(boolean locked) {
        // Buffer, dates, qualified and the three subject name parts stay null, so callers of those
        // getters must handle null for a placeholder.
        this.locked = locked;
        this.basicSubject = stringTable[1];
        this.basicIssuer = stringTable[1];
        this.extendedSubject = stringTable[1];
        this.extendedIssuer = stringTable[1];
        this.serialNumber = stringTable[1];
    }

    /**
     * Tworzy obiekt na podstawie posiadanego KeyCertInfo
     * @param keyCertInfo poiadany przez nas obiekt z certyfikatem
     * @throws InvalidBERException
     */
    public CertificateInfoWrapper(KeyCertInfo keyCertInfo) throws InvalidBERException {
        // A local copy is taken on entry; when Element.flowFlag is set at the end, flowState
        // becomes that copy plus one, so 0 becomes 1.
        int state = SignatureWrapper.flowState;
        this.basicSubject = keyCertInfo.getBasicSubject();
        this.basicIssuer = keyCertInfo.getBasicIssuer();
        this.extendedSubject = keyCertInfo.getExtendedSubject();
        this.extendedIssuer = keyCertInfo.getExtendedIssuer();
        this.serialNumber = keyCertInfo.getSerial();
        this.buffer = CertificateEncoder.copy(keyCertInfo.getCert());
        this.validityNotBefore = keyCertInfo.getValidityNotBefore();
        this.validityNotAfter = keyCertInfo.getValidityNotAfter();
        this.qualified = keyCertInfo.getQualified();
        // The name parts come from the decoded certificate, while every other field comes from a
        // KeyCertInfo getter.
        this.subjectCommonName = keyCertInfo.getCertDecoded().d().g().g();
        this.subjectGivenName = keyCertInfo.getCertDecoded().d().g().i();
        this.subjectSurName = keyCertInfo.getCertDecoded().d().g().h();
        if (Element.flowFlag) {
            state++;
            SignatureWrapper.flowState = state;
        }
    }

    public String getBasicSubject() {
        return basicSubject;
    }

    public String getBasicIssuer() {
        return basicIssuer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte[] getBuffer() {
        return CertificateEncoder.copy(buffer);
    }

    /**
     *
     * @return data, od której certyfikat jest wa¿ny
     */
    public Date getValidityNotBefore() {
        return validityNotBefore;
    }

    /**
     *
     * @return data, po której certyfikat przestaje byî wa¿ny
     */
    public Date getValidityNotAfter() {
        return validityNotAfter;
    }

    /**
     * Czy certyfikat pochodzi z zaufanego CA
     * @return null w przypadku, gdy nie sprawdzano, lub true/false
     */
    public Boolean getQualified() {
        return qualified;
    }

    @Override
    public boolean equals(Object obj) {
        // Null or a non-wrapper gives false; the checks run in order and stop at the first
        // mismatch.
        if (obj instanceof CertificateInfoWrapper) {
            CertificateInfoWrapper other = (CertificateInfoWrapper) obj;
            if (!NullSafeComparator.areEqual(this.extendedSubject, other.extendedSubject, false)) {
                return false;
            }
            if (!NullSafeComparator.areEqual(this.extendedIssuer, other.extendedIssuer, false)) {
                return false;
            }
            if (!NullSafeComparator.areEqual(this.serialNumber, other.serialNumber, false)) {
                return false;
            }
            // Two wrappers that were never checked, both null, match here, but null against false
            // does not.
            if (!nullSafeEquals(this.qualified, other.qualified))
                return false;
            else
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Wrappers that differ only in names or flag share a hash; a null serial hashes to 0.
        return serialNumber == null ? 0 : serialNumber.hashCode();

    }

    /**
     * Null matches only null; otherwise Boolean.equals decides.
     */
    private boolean nullSafeEquals(Boolean s1, Boolean s2) {
        if (s1 == null) {
            return s2 == null;
        }
        if (s2 == null) {
            return false;
        }
        return s1.equals(s2);
    }

    /**
     * Zwraca extended issuer
     * @return extended issuer (wystawca)
     */
    public String getExtendedIssuer() {
        return extendedIssuer;
    }

    /**
     * Zwraca extended subject
     * @return extended subject (podmiot)
     */
    public String getExtendedSubject() {
        return extendedSubject;
    }

    /**
     * Changing the flag after construction neither fills nor clears any other field.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Zwraca pole CN w subject
     * @return pole CN w subject
     */
    public String getSubjectCommonName() {
        return subjectCommonName;
    }

    /**
     * Zwraca imie z subject
     * @return imie
     */
    public String getSubjectGivenName() {
        return subjectGivenName;
    }

    /**
     * Zwraca nazwisko z subject
     * @return nazwisko
     */
    public String getSubjectSurName() {
        return subjectSurName;
    }

}
