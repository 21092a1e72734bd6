/*
 * Reads certificate-related structures through the org.mozilla.jss classes and turns them into
 * trust decisions, issuer chains, raw bytes or files, and readable text for display fields or a
 * report. parseCertificate is the main path: it parses the input, picks the carried certificate
 * with findIssuerCertificate, builds its chain root-first through buildChain, addChain and
 * isSelfSigned against a LocalStore, and collects its attributes with parseAttributes. The trust
 * checks walk the same LocalStore. describeField and writeAttributes turn single extensions and
 * attribute lists into labelled text whose labels come from MessageManager. Every literal text
 * comes from TEXTS, decoded when the class is initialised, and many methods follow their regular
 * branches only while the shared static flag is zero.
 */
package pl.com.galmelix.cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Date;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.ac;
import org.mozilla.jss.asn1.bc;
import org.mozilla.jss.asn1.i;
import org.mozilla.jss.asn1.lc;
import org.mozilla.jss.asn1.pb;
import org.mozilla.jss.asn1.rb;
import org.mozilla.jss.asn1.tb;
import org.mozilla.jss.asn1.vc;
import org.mozilla.jss.asn1.xb;
import org.mozilla.jss.d.b.a;

import pl.com.galmelix.cert.policy.NoticeReference;
import pl.com.galmelix.cert.policy.PolicyInformation;
import pl.com.galmelix.cert.policy.PolicyQualifier;
import pl.com.galmelix.cert.policy.PolicyQualifierInfo;
import pl.com.galmelix.cert.policy.UserNotice;
import pl.com.galmelix.crypto.common.utils.CertificateField;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.common.utils.CryptoFileUtils;
import pl.com.galmelix.crypto.common.utils.CryptoUtils;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.library.wrappers.CertificateAttribute;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfo;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapper;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.format.CertificateEncoder;
import pl.com.galmelix.format.report.ReportSection;
import pl.com.galmelix.format.report.ReportWriter;
import pl.com.galmelix.localstore.CaCertEntry;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.transport.DataSource;
import pl.com.galmelix.validation.SignatureChecker;
import pl.com.galmelix.validation.ValidationException;

/**
 * Every member is static, so trustedNames, flag and TEXTS are shared by all callers in the
 * process; the methods keep no state between calls beyond those fields.
 */
public class CertificateUtils extends i {
    /**
     * Names of CA store entries that isTrustedCa accepts; the static block below fills it with
     * four decoded entries, and the shown code only reads it afterwards.
     */
    private static ArrayList<String> trustedNames;
    // Selects between the alternative code paths of the methods below; zero is the regular path.
    public static int flag;
    // Masked texts, decoded once when the class is initialised.
    private static final String[] TEXTS = {decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars("")),
            decodeChars(prepareChars("")), decodeChars(prepareChars(""))};

    static {
        // Runs after the TEXTS initialiser because static initialisers execute in textual order;
        // each entry is decoded the same way as the TEXTS elements.
        trustedNames = new ArrayList<>();
        trustedNames.add(decodeChars(prepareChars("")));
        trustedNames.add(decodeChars(prepareChars("")));
        trustedNames.add(decodeChars(prepareChars("")));
        trustedNames.add(decodeChars(prepareChars("")));
    }

    /**
     * Pairs the algorithm's OID with a new pb, puts data into a tb, combines both in a new a and
     * returns the byte array that i.a yields for it; the data bytes are placed as given, without
     * hashing here.
     */
    public static byte[] wrapDigest(byte[] data, SupportedDigestAlgorithm algorithm) {
        org.mozilla.jss.d.c.b digestInfo = new org.mozilla.jss.d.c.b(algorithm.getOID(), new pb());
        return i.a(new a(digestInfo, new tb(data)));
    }

    /**
     * Maps the reason-code extension of a CRL entry, looked up under TEXTS[9], to a localised
     * message. Codes 1 to 6 and 8 to 10 each pick their own message key, and 0, 7 or any other
     * value fall to the TEXTS[8] message, as does an entry without the extension. For example a
     * code of 4 yields MessageManager.getMessage(TEXTS[7]). Parse failures are not caught and
     * leave as the declared Exception.
     */
    public static String getRevocationReason(X509CRLEntry entry) throws Exception {
        int state = flag;
        String reason = "";
        byte[] extension = entry.getExtensionValue(TEXTS[9]);
        if (extension != null) {
            // X509CRLEntry.getExtensionValue returns the value still wrapped in an outer DER
            // encoding, so that wrapper is parsed first and its contents are parsed again to reach
            // the code.
            tb extensionValue = (tb) i.a(tb.d(), extension);
            vc reasonCode = (vc) i.a(vc.b_3(), extensionValue.a_3());
            if (state == 0) {
                switch ((int) reasonCode.a_3()) {
                    case 1:
                        reason = MessageManager.getMessage(TEXTS[13]);
                        break;
                    case 2:
                        reason = MessageManager.getMessage(TEXTS[5]);
                        break;
                    case 3:
                        reason = MessageManager.getMessage(TEXTS[14]);
                        break;
                    case 4:
                        reason = MessageManager.getMessage(TEXTS[7]);
                        break;
                    case 5:
                        reason = MessageManager.getMessage(TEXTS[10]);
                        break;
                    case 6:
                        reason = MessageManager.getMessage(TEXTS[12]);
                        break;
                    case 8:
                        reason = MessageManager.getMessage(TEXTS[4]);
                        break;
                    case 9:
                        reason = MessageManager.getMessage(TEXTS[6]);
                        break;
                    case 10:
                        reason = MessageManager.getMessage(TEXTS[11]);
                        break;
                    default:
                        reason = MessageManager.getMessage(TEXTS[8]);
                        break;
                }
                return reason;
            }
        }
        // Reached when the entry has no such extension, or when flag is nonzero.
        reason = MessageManager.getMessage(TEXTS[8]);
        return reason;
    }

    /**
     * Chooses one of two tests by whether the extension under TEXTS[89] exists. Without it, the
     * names from d().g() and d().d() must be equal; then the extension under TEXTS[91], if
     * present, is read as BasicConstraints and its CA flag decides, and if absent the
     * certificate's signature is checked against the certificate itself through SignatureChecker.
     * With it, the key identifier of that AuthorityKeyIdentifier must equal, byte for byte, the
     * contents of the extension under TEXTS[90]; a missing TEXTS[90] extension gives false.
     */
    public static boolean isSelfSigned(org.mozilla.jss.d.a.a certificate) throws InvalidBERException {
        int state = flag;
        byte[] extSkiBytes = null;
        org.mozilla.jss.d.a.f authorityExtension = certificate.d().b(new rb(TEXTS[89]));
        org.mozilla.jss.asn1.j authorityValue = authorityExtension;
        if (state == 0) {
            if (authorityValue == null) {
                // The names are compared by their c() string forms, so two encodings that print
                // the same count as equal.
                boolean sameName = certificate.d().g().c().equals(certificate.d().d().c());
                if (state == 0) {
                    if (sameName) {
                        org.mozilla.jss.d.a.f constraintsExtension = certificate.d().b(new rb(TEXTS[91]));
                        org.mozilla.jss.asn1.j constraints = constraintsExtension;
                        if (state == 0) {
                            if (constraints == null) {
                                return SignatureChecker.isSignedBy(certificate, certificate);
                            }
                            constraints = i.a(BasicConstraints.getTemplate(), constraintsExtension.c().a_3());
                        }
                        return ((BasicConstraints) constraints).getCa().a_3();
                    }
                    sameName = false;
                }
                return sameName;
            }
            // The extension value bytes from c().a_3() are parsed with the AuthorityKeyIdentifier
            // template; a malformed value leaves as InvalidBERException.
            authorityValue = i.a(AuthorityKeyIdentifier.getTemplate(), authorityExtension.c().a_3());
        }
        AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) authorityValue;
        tb keyIdentifier = aki.getKeyIdentifier();
        if (state == 0) {
            // The key identifier is optional, so extSkiBytes stays null when it is absent and the
            // final byte comparison is then given null.
            if (keyIdentifier != null) {
                keyIdentifier = aki.getKeyIdentifier();
                extSkiBytes = keyIdentifier.a_3();
            }
        } else {
            extSkiBytes = keyIdentifier.a_3();
        }
        org.mozilla.jss.d.a.f subjectExtension = certificate.d().b(new rb(TEXTS[90]));
        org.mozilla.jss.asn1.j ski = subjectExtension;
        if (state == 0) {
            if (ski == null) {
                return false;
            }
            ski = i.a(tb.d(), subjectExtension.c().a_3());
        }
        return CryptoUtils.bytesEqual(((tb) ski).a_3(), extSkiBytes);
    }

    /**
     * Looks up the store entry for the certificate and accepts it only when the entry's name is in
     * trustedNames; ArrayList.contains matches the name exactly, case included. A
     * NoSuchAlgorithmException raised in the try block counts as untrusted, while CryptoException
     * and InvalidBERException still propagate.
     */
    public static boolean isTrustedCa(org.mozilla.jss.d.a.a certificate, LocalStore ks)
            throws InvalidBERException, CryptoException {
        try {
            String name = ks.getCACert(certificate).getName();
            boolean trusted = trustedNames.contains(name);
            if (flag != 0) {
                return trusted;
            }
            if (!trusted) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Walks up the issuer entries kept in the store: the entry found for cert is tested for
     * self-signed status, and if it passes, that entry's own trusted flag is the answer; otherwise
     * the walk repeats from the issuer. Trust is thus taken only from the first self-signed issuer
     * reached, not from intermediate entries, and the recursion ends only when the store yields a
     * self-signed certificate.
     */
    public static boolean isTrustedChain(org.mozilla.jss.d.a.a cert, LocalStore ks)
            throws InvalidBERException, CryptoException {
        CaCertEntry entry = ks.getCACert(cert);
        boolean result = isSelfSigned(entry.getCertificate());
        if (flag == 0) {
            if (result) {
                return entry.isTrusted();
            }
            result = isTrustedChain(entry.getCertificate(), ks);
        }
        return result;
    }

    /**
     * Parses the encoded bytes with the e() template before the chain walk; malformed input ends
     * in InvalidBERException.
     */
    public static boolean isTrustedCertificate(byte[] certBytes, LocalStore ks)
            throws InvalidBERException, CryptoException {
        org.mozilla.jss.d.a.a certificate = (org.mozilla.jss.d.a.a) i.a(org.mozilla.jss.d.a.a.e(), certBytes);
        return isTrustedChain(certificate, ks);
    }

    /**
     * Returns the chain with the root first and the given certificate last, because addChain
     * prepends each issuer; this overload first parses the wrapper's buffer into a certificate.
     */
    public static CertificateInfoWrapper[] buildChain(CertificateInfoWrapper certificate, LocalStore ks,
            CertificateInfoWrapperFactory factory) throws InvalidBERException, NoSuchFieldException,
            CryptoException {
        org.mozilla.jss.d.a.a cert = (org.mozilla.jss.d.a.a) i.a(org.mozilla.jss.d.a.a.e(),
                certificate.getBuffer());
        ArrayList chain = new ArrayList();
        addChain(cert, chain, ks, factory);
        return (CertificateInfoWrapper[]) chain.toArray(new CertificateInfoWrapper[chain.size()]);
    }

    /**
     * Gives the same result as the wrapper overload but starts from an already-parsed certificate,
     * so no parsing step is needed.
     */
    public static CertificateInfoWrapper[] buildChain(org.mozilla.jss.d.a.a cert, LocalStore ks,
            CertificateInfoWrapperFactory factory) throws InvalidBERException, NoSuchFieldException,
            CryptoException {
        ArrayList chain = new ArrayList();
        addChain(cert, chain, ks, factory);
        return (CertificateInfoWrapper[]) chain.toArray(new CertificateInfoWrapper[chain.size()]);
    }

    // Prepends the certificate and its issuers, stopping after the first self-signed one.
    public static void addChain(org.mozilla.jss.d.a.a cert, ArrayList chain, LocalStore ks,
            CertificateInfoWrapperFactory factory) throws InvalidBERException, NoSuchFieldException,
            CryptoException {
        int state = flag;
        chain.add(0, factory.createCertificateInfoWrapper(cert, ks));
        CaCertEntry entry = ks.getCACert(cert);
        org.mozilla.jss.d.a.a parent = entry.getCertificate();
        if (state == 0) {
            if (isSelfSigned(parent)) {
                // A self-signed issuer is wrapped straight from the entry instead of through
                // another recursion, which would look up its issuer once more.
                chain.add(0, factory.createCertificateInfoWrapper(entry.getCertificate(), ks));
                if (state == 0) {
                    return;
                }
            }
            parent = entry.getCertificate();
        }
        addChain(parent, chain, ks, factory);
    }

    /**
     * Builds one line with two labelled names, taken from d().g() and then d().d(); any exception
     * while reading them replaces the whole text with the TEXTS[20] message, so no partial text is
     * returned.
     */
    public static String describeIssuerSubject(org.mozilla.jss.d.a.a certificate) {
        String subjectAndIssuer = "";
        try {
            subjectAndIssuer = subjectAndIssuer + TEXTS[18] + MessageManager.getMessage(TEXTS[19]) + TEXTS[17]
                    + certificate.d().g().c() + " " + MessageManager.getMessage(TEXTS[19]) + TEXTS[17]
                    + certificate.d().d().c();
        } catch (Exception e) {
            subjectAndIssuer = MessageManager.getMessage(TEXTS[20]);
        }
        return subjectAndIssuer;
    }

    /**
     * Places the CRL issuer's name, as printed by getIssuerDN().getName(), after TEXTS[18], the
     * TEXTS[16] message and TEXTS[17].
     */
    public static String describeCrl(X509CRL crl) {
        return TEXTS[18] + MessageManager.getMessage(TEXTS[16]) + TEXTS[17] + crl.getIssuerDN().getName();
    }

    /**
     * Returns null rather than formatted text when getExpirationDate finds no date.
     */
    public static String formatValidity(org.mozilla.jss.c.w tbsCert) {
        Date date = getExpirationDate(tbsCert);
        if (flag == 0) {
            if (date == null) {
                return null;
            }
        }
        return CryptoUtils.formatTimestamp(date);
    }

    /**
     * Scans the attribute list from tbsCert.e() for the first attribute whose identifier equals
     * TEXTS[23] and turns its first value into a Date through the TimeValue template. A null list,
     * no matching attribute, or any failure while reading the matched value each give null, so
     * callers cannot tell these cases apart. Later attributes with the same identifier are
     * ignored.
     */
    public static Date getExpirationDate(org.mozilla.jss.c.w tbsCert) {
        int state = flag;
        ac attributes = tbsCert.e();
        if (state == 0) {
            if (attributes == null) {
                return null;
            }
        }
        int len = attributes.a_3();
        rb id = new rb(TEXTS[23]);
        int index = 0;
        while (index < len) {
            org.mozilla.jss.c.a attr = (org.mozilla.jss.c.a) attributes.a(index);
            if (state == 0) {
                if (attr.a_3().equals(id)) {
                    ac values = attr.b();
                    values.a_3();
                    org.mozilla.jss.asn1.j value = values.a(0);
                    try {
                        return ((TimeValue) i.a(TimeValue.getTemplate(), i.a(value))).toDate();
                    } catch (Exception e) {
                        return null;
                    }
                }
                index++;
            }
            if (state != 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Reports whether the call chain tbsCert.m().c().c() completes without any exception; the
     * returned value is discarded, so this is only a probe.
     */
    public static boolean isKeyParsable(org.mozilla.jss.c.w tbsCert) {
        try {
            tbsCert.m().c().c();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Finds the first attribute whose identifier equals TEXTS[25], writes its first value to a
     * byte buffer, parses those bytes with the tb.d() template and turns the resulting bytes into
     * a String with the platform default charset. writeAttributes decodes the same attribute with
     * the charset named by TEXTS[42], so the two can differ for non-ASCII content. Returns null
     * when no attribute matches.
     */
    public static String getKeyIdentifier(org.mozilla.jss.c.w tbsCert) throws IOException, InvalidBERException {
        int state = flag;
        rb pkcs9Oid = new rb(TEXTS[25]);
        int index = 0;
        while (index < tbsCert.e().a_3()) {
            org.mozilla.jss.c.a attribute = (org.mozilla.jss.c.a) tbsCert.e().a(index);
            if (state == 0) {
                if (attribute.a_3().equals(pkcs9Oid)) {
                    org.mozilla.jss.asn1.j value = attribute.b().a(0);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // value.a writes into the in-memory stream; closing a ByteArrayOutputStream
                    // has no effect, and toByteArray still works afterwards.
                    value.a(baos);
                    baos.close();
                    tb identifier = (tb) i.a(tb.d(), baos.toByteArray());
                    return new String(identifier.a_3());
                }
                index++;
            }
            if (state != 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Searches the certificate list from tbsCert.m().d() for an entry of type 0 whose d().d() name
     * equals, as a string, the name from tbsCert.b().a_3(), and whose d().b() bytes equal the
     * bytes of tbsCert.b().b(). The first such certificate is returned and entries of other types
     * are skipped. A null list or no match throws CryptoException with code 1035 and the TEXTS[22]
     * message, so a missing match surfaces as an exception, not as null.
     */
    public static org.mozilla.jss.d.a.a findIssuerCertificate(org.mozilla.jss.c.w tbsCert)
            throws InvalidBERException, CryptoException {
        int state = flag;
        ac certificates = tbsCert.m().d();
        if (certificates != null) {
            int index = 0;
            do {
                if (index >= certificates.a_3()) {
                    break;
                }
                CertificateChoice anotherCertificate = (CertificateChoice) certificates.a(index);
                if (state == 0) {
                    if (anotherCertificate.getType() == 0) {
                        org.mozilla.jss.d.a.a anotherCert = anotherCertificate.getCertificate();
                        if (anotherCert.d().d().c().equals(tbsCert.b().a_3().c())) {
                            if (CryptoUtils.bytesEqual(anotherCert.d().b().toByteArray(),
                                    tbsCert.b().b().toByteArray())) {
                                return anotherCert;
                            }
                        }
                    }
                    index++;
                }
            } while (state == 0);
        }
        throw new CryptoException(MessageManager.getMessage(TEXTS[22]), 1035);
    }

    /**
     * Dispatches on the content type from tbsCert.m().c(). For the TEXTS[2] and TEXTS[0] types the
     * content is cast to tb and its bytes are returned; for TEXTS[3] the ContentValue is passed to
     * i.a and that result is returned; any other type throws CryptoException code 1034 with the
     * TEXTS[1] message. getCertificateLocation and extractContent use the same three-way dispatch,
     * and exportToFile accepts only the first two types.
     */
    public static byte[] getPublicKey(org.mozilla.jss.c.w tbsCert) throws CryptoException, InvalidBERException {
        int state = flag;
        org.mozilla.jss.c.c contentInfo = tbsCert.m().c();
        org.mozilla.jss.asn1.j contentType = contentInfo.a_3();
        if (state == 0) {
            if (!((rb) contentType).equals(new rb(TEXTS[2]))) {
                if (!contentInfo.a_3().equals(new rb(TEXTS[0]))) {
                    if (!((rb) contentInfo.a_3()).equals(new rb(TEXTS[3]))) {
                        throw new CryptoException(MessageManager.getMessage(TEXTS[1]), 1034);
                    }
                    return i.a((ContentValue) contentInfo.c());
                }
            }
            contentType = contentInfo.c();
        }
        return ((tb) contentType).a_3();
    }

    /**
     * Uses the same type dispatch as getPublicKey but wraps the result in a DataSource. For the
     * TEXTS[3] type the bytes from i.a become the source. For the other two types, a tb whose b()
     * is false supplies its bytes from a_3(), and one whose b() is true supplies the File from
     * c(), whose URI is given to the DataSource instead of bytes.
     */
    public static DataSource getCertificateLocation(org.mozilla.jss.c.w tbsCert)
            throws CryptoException, InvalidBERException, IOException {
        int state = flag;
        org.mozilla.jss.c.c contentInfo = tbsCert.m().c();
        org.mozilla.jss.asn1.j contentType = contentInfo.a_3();
        if (state == 0) {
            if (!((rb) contentType).equals(new rb(TEXTS[2]))) {
                if (!contentInfo.a_3().equals(new rb(TEXTS[0]))) {
                    if (!((rb) contentInfo.a_3()).equals(new rb(TEXTS[3]))) {
                        throw new CryptoException(MessageManager.getMessage(TEXTS[1]), 1034);
                    }
                    ContentValue content = (ContentValue) contentInfo.c();
                    return new DataSource(i.a(content));
                }
            }
            contentType = contentInfo.c();
        }
        tb data = (tb) contentType;
        if (state == 0) {
            if (!data.b()) {
                byte[] certificateBytes = data.a_3();
                return new DataSource(certificateBytes);
            }
        }
        File cert = data.c();
        return new DataSource(cert.toURI());
    }

    /**
     * Parses data with the org.mozilla.jss.c.c template, casts its content to org.mozilla.jss.c.u,
     * takes that object's inner content info and applies the same three-type dispatch as
     * getPublicKey. An unknown type throws a plain Exception with the TEXTS[21] message rather
     * than CryptoException, and content of another class fails with ClassCastException.
     */
    public static byte[] extractContent(byte[] data) throws Exception {
        int state = flag;
        org.mozilla.jss.c.c contentInfo = ((org.mozilla.jss.c.u) ((org.mozilla.jss.c.c) i.a(org.mozilla.jss.c.c.f(),
                data)).c()).c();
        org.mozilla.jss.asn1.j contentType = contentInfo.a_3();
        if (state == 0) {
            if (!((rb) contentType).equals(new rb(TEXTS[2]))) {
                if (!contentInfo.a_3().equals(new rb(TEXTS[0]))) {
                    if (!((rb) contentInfo.a_3()).equals(new rb(TEXTS[3]))) {
                        throw new Exception(MessageManager.getMessage(TEXTS[21]));
                    }
                    return i.a((ContentValue) contentInfo.c());
                }
            }
            contentType = contentInfo.c();
        }
        return ((tb) contentType).a_3();
    }

    /**
     * Returns a File holding the content and accepts only the TEXTS[2] and TEXTS[0] types; unlike
     * getPublicKey, TEXTS[3] is rejected with CryptoException code 1034. When data.c() already
     * names a file, that File is returned as it is, not copied; otherwise the bytes are written to
     * a new file from CryptoFileUtils.createTempFile.
     */
    public static File exportToFile(org.mozilla.jss.c.w tbsCert) throws CryptoException, InvalidBERException {
        int state = flag;
        org.mozilla.jss.util.e.a(true);
        org.mozilla.jss.c.c contentInfo = tbsCert.m().c();
        org.mozilla.jss.asn1.j contentType = contentInfo.a_3();
        if (state == 0) {
            if (!((rb) contentType).equals(new rb(TEXTS[2]))) {
                if (!contentInfo.a_3().equals(new rb(TEXTS[0]))) {
                    throw new CryptoException(MessageManager.getMessage(TEXTS[1]), 1034);
                }
            }
            contentType = contentInfo.c();
        }
        tb data = (tb) contentType;
        File tempCerFile = null;
        try {
            File location = data.c();
            if (state != 0) {
                return location;
            }
            if (location != null) {
                return data.c();
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data.a_3());
            tempCerFile = CryptoFileUtils.createTempFile();
            // available() on a ByteArrayInputStream is the full remaining length, here all of
            // data.a_3(), and it is passed as the count to copy.
            i.a(bis.available(), bis, tempCerFile);
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempCerFile;
    }

    /**
     * Turns any exception into a display field whose label is the TEXTS[43] message, whose value
     * is the exception's message (null when it has none) and whose detail is the full stack trace.
     * The trace is written with the platform default charset and decoded with the charset named by
     * TEXTS[42]; an unknown charset name throws UnsupportedEncodingException.
     */
    public static CertificateField createErrorInfo(Exception e) throws UnsupportedEncodingException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(os));
        return new CertificateField(MessageManager.getMessage(TEXTS[43]), e.getMessage(),
                new String(os.toByteArray(), TEXTS[42]));
    }

    /**
     * Returns the value bytes of the extension stored under oidName in certificate.d(), or null
     * when the certificate has no such extension.
     */
    public static byte[] getFieldBytes(org.mozilla.jss.d.a.a certificate, String oidName) {
        org.mozilla.jss.d.a.f extension = certificate.d().b(new rb(oidName));
        if (flag == 0) {
            if (extension == null) {
                return null;
            }
        }
        return extension.c().a_3();
    }

    /**
     * Builds a display field for one extension of tbsCertificate, choosing a branch by comparing
     * oidName case-insensitively with TEXTS[63], TEXTS[69], TEXTS[54] and TEXTS[57] in that order.
     * Each branch decodes the value bytes from extension.c() and builds a short description and a
     * detail text. Any exception is turned into a field through createErrorInfo, so parse errors
     * come back as a field rather than being thrown. A missing extension, or an oidName matching
     * none of the four, gives null.
     */
    public static CertificateField describeField(org.mozilla.jss.d.a.c tbsCertificate, String oidName)
            throws UnsupportedEncodingException {
        int state = flag;
        CertificateField info = null;
        org.mozilla.jss.d.a.f extension = tbsCertificate.b(new rb(oidName));
        if (extension == null) {
            return null;
        }
        String description = "";
        tb result = extension.c();
        // matches is reused: each branch that does not apply overwrites it with the test for the
        // next identifier.
        boolean matches = oidName.equalsIgnoreCase(TEXTS[63]);
        fields: {
            if (state == 0) {
                if (matches) {
                    try {
                        boolean[] bits = ((org.mozilla.jss.asn1.k) i.a(org.mozilla.jss.asn1.k.f(),
                                result.a_3())).d();
                        // Example for bits of length 3 with bits 0 and 2 set: index 2 adds the
                        // TEXTS[49] message and, being non-zero, a TEXTS[86] separator; index 1
                        // adds nothing; index 0 adds the TEXTS[60] message with no separator. Only
                        // bits 0 to 8 have messages.
                        int index = bits.length - 1;
                        // Bits are listed from the highest index down, separated, with a trailing separator cut off.
                        while (true) {
                            String trimmed;
                            trim: {
                                boolean current;
                                check: {
                                    if (index > -1) {
                                        current = bits[index];
                                        if (state != 0) {
                                            break check;
                                        }
                                        if (current) {
                                            switch (index) {
                                                case 0:
                                                    description = description + MessageManager.getMessage(TEXTS[60]);
                                                    break;
                                                case 1:
                                                    description = description + MessageManager.getMessage(TEXTS[45]);
                                                    break;
                                                case 2:
                                                    description = description + MessageManager.getMessage(TEXTS[49]);
                                                    break;
                                                case 3:
                                                    description = description + MessageManager.getMessage(TEXTS[55]);
                                                    break;
                                                case 4:
                                                    description = description + MessageManager.getMessage(TEXTS[61]);
                                                    break;
                                                case 5:
                                                    description = description + MessageManager.getMessage(TEXTS[87]);
                                                    break;
                                                case 6:
                                                    description = description + MessageManager.getMessage(TEXTS[84]);
                                                    break;
                                                case 7:
                                                    description = description + MessageManager.getMessage(TEXTS[48]);
                                                    break;
                                                case 8:
                                                    description = description + MessageManager.getMessage(TEXTS[79]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The separator is skipped after index 0, the last one
                                            // visited, but added after every higher set bit, so
                                            // when the lowest set bit is above 0 the text ends
                                            // with a separator that the trim below removes.
                                            if (index != 0 && description.length() > 0) {
                                                description = description + TEXTS[86];
                                            }
                                        }
                                        index--;
                                        continue;
                                    }
                                    trimmed = description;
                                    if (state != 0) {
                                        break trim;
                                    }
                                    current = trimmed.endsWith(TEXTS[86]);
                                }
                                if (!current) {
                                    break;
                                }
                                // Cuts exactly two characters, so it removes the whole separator
                                // only when TEXTS[86] is two characters long; the other branches
                                // rely on the same rule.
                                trimmed = description.substring(0, description.length() - 2);
                            }
                            description = trimmed;
                            break;
                        }
                        // The detail text is the description with every comma turned into a line
                        // break, so a comma inside a message also splits the line.
                        info = new CertificateField(MessageManager.getMessage(TEXTS[88]), description,
                                description.replace(',', '\n'));
                    } catch (Exception e) {
                        info = createErrorInfo(e);
                    }
                    break fields;
                }
                matches = oidName.equalsIgnoreCase(TEXTS[69]);
            }
            if (state == 0) {
                if (matches) {
                    try {
                        // Parses the value as a sequence using the xb template over rb.e(). Each
                        // element is compared with nine known identifiers, and all but three of
                        // the known ones get a MessageManager label followed by TEXTS[40] and the
                        // element's b() text.
                        bc purposeSequence = (bc) i.a(new xb(rb.e()), result.a_3());
                        int index = 0;
                        while (true) {
                            String trimmed;
                            trim: {
                                boolean current;
                                check: {
                                    if (index < purposeSequence.a_3()) {
                                        rb purposeOid = (rb) purposeSequence.a(index);
                                        current = purposeOid.equals(new rb(TEXTS[53]));
                                        if (state != 0) {
                                            break check;
                                        }
                                        if (current) {
                                            description = description + MessageManager.getMessage(TEXTS[47])
                                                    + TEXTS[40] + purposeOid.b() + "";
                                        } else if (purposeOid.equals(new rb(TEXTS[67]))) {
                                            description = description + MessageManager.getMessage(TEXTS[52])
                                                    + TEXTS[40] + purposeOid.b() + "";
                                        } else if (purposeOid.equals(new rb(TEXTS[50]))) {
                                            description = description + MessageManager.getMessage(TEXTS[68])
                                                    + TEXTS[40] + purposeOid.b() + "";
                                        } else if (purposeOid.equals(new rb(TEXTS[77]))) {
                                            description = description + MessageManager.getMessage(TEXTS[59])
                                                    + TEXTS[40] + purposeOid.b() + "";
                                        } else if (purposeOid.equals(new rb(TEXTS[71]))) {
                                            description = description + MessageManager.getMessage(TEXTS[64])
                                                    + TEXTS[40] + purposeOid.b() + "";
                                        } else if (purposeOid.equals(new rb(TEXTS[70]))) {
                                            // These three identifiers take the fixed texts
                                            // TEXTS[81], TEXTS[85] and TEXTS[78] directly, without
                                            // MessageManager or TEXTS[40].
                                            description = description + TEXTS[81] + purposeOid.b() + "";
                                        } else if (purposeOid.equals(new rb(TEXTS[76]))) {
                                            description = description + TEXTS[85] + purposeOid.b() + "";
                                        } else if (purposeOid.equals(new rb(TEXTS[82]))) {
                                            description = description + TEXTS[78] + purposeOid.b() + "";
                                        } else if (purposeOid.equals(new rb(TEXTS[73]))) {
                                            description = description + MessageManager.getMessage(TEXTS[66])
                                                    + TEXTS[40] + purposeOid.b() + "";
                                        } else {
                                            // An unrecognised identifier is still listed, labelled
                                            // with the TEXTS[72] message, so no element is
                                            // dropped.
                                            description = description + MessageManager.getMessage(TEXTS[72])
                                                    + TEXTS[40] + purposeOid.b() + "";
                                        }
                                        // A separator follows every element except the last, so
                                        // with two identifiers the text is entry, separator,
                                        // entry, and the trim below normally finds nothing to cut.
                                        if (description.length() > 0 && index < purposeSequence.a_3() - 1) {
                                            description = description + TEXTS[86];
                                        }
                                        index++;
                                        continue;
                                    }
                                    trimmed = description;
                                    if (state != 0) {
                                        break trim;
                                    }
                                    current = trimmed.endsWith(TEXTS[86]);
                                }
                                if (!current) {
                                    break;
                                }
                                trimmed = description.substring(0, description.length() - 2);
                            }
                            description = trimmed;
                            break;
                        }
                        info = new CertificateField(MessageManager.getMessage(TEXTS[51]), description,
                                description.replace(',', '\n'));
                    } catch (Exception e) {
                        info = createErrorInfo(e);
                    }
                    break fields;
                }
                matches = oidName.equalsIgnoreCase(TEXTS[54]);
            }
            if (state == 0) {
                if (matches) {
                    try {
                        // Parses a sequence of GeneralNameChoice entries and prints each one by
                        // its tag: 1 and 2 by toString, 4 by the directory name from c(), 7 by its
                        // bytes as unsigned decimals, and 8 by the identifier's b() text. Other
                        // tags add no text but still receive a separator.
                        bc aiaSequence = (bc) i.a(new xb(GeneralNameChoice.getTemplate()), result.a_3());
                        int index = 0;
                        while (true) {
                            String trimmed;
                            trim: {
                                if (index < aiaSequence.a_3()) {
                                    GeneralNameChoice generalName = (GeneralNameChoice) aiaSequence.a(index);
                                    int position;
                                    int limit;
                                    if (state == 0) {
                                        int tag = generalName.getTag();
                                        if (tag == 1 || tag == 2) {
                                            description = description
                                                    + ((org.mozilla.jss.asn1.s) generalName.getValue()).toString();
                                        } else if (tag == 4) {
                                            description = description
                                                    + ((org.mozilla.jss.d.c.j) generalName.getValue()).c();
                                        } else if (tag == 7) {
                                            byte[] address = ((tb) generalName.getValue()).a_3();
                                            for (int octetIndex = 0; octetIndex < address.length; octetIndex++) {
                                                // Bytes are signed in Java, so negative values are
                                                // shifted into 0 to 255: a byte of -64 becomes -64 +
                                                // 256 = 192.
                                                int octet = address[octetIndex];
                                                if (octet < 0) {
                                                    octet += 256;
                                                }
                                                description = description + octet;
                                                if (octetIndex < address.length - 1) {
                                                    description = description + "";
                                                }
                                            }
                                        } else if (tag == 8) {
                                            rb address = (rb) generalName.getValue();
                                            description = description + address.b();
                                        }
                                        position = index;
                                        limit = aiaSequence.a_3() - 1;
                                    } else {
                                        description = ((org.mozilla.jss.asn1.s) (org.mozilla.jss.asn1.j) generalName)
                                                .toString();
                                        position = generalName.getTag();
                                        limit = 4;
                                    }
                                    // In the regular path position is the index and limit the last
                                    // index, so every entry except the last is followed by
                                    // TEXTS[86].
                                    if (position < limit) {
                                        description = description + TEXTS[86];
                                    }
                                    index++;
                                    if (state == 0) {
                                        continue;
                                    }
                                }
                                trimmed = description;
                                if (state != 0) {
                                    break trim;
                                }
                                if (!trimmed.endsWith(TEXTS[86])) {
                                    break;
                                }
                                trimmed = description.substring(0, description.length() - 2);
                            }
                            description = trimmed;
                            break;
                        }
                        info = new CertificateField(MessageManager.getMessage(TEXTS[83]), description,
                                description.replace(',', '\n'));
                    } catch (Exception e) {
                        info = createErrorInfo(e);
                    }
                    break fields;
                }
                matches = oidName.equalsIgnoreCase(TEXTS[57]);
            }
            if (matches) {
                try {
                    // Parses a sequence of PolicyInformation entries. For each one, text gains a
                    // TEXTS[74]-labelled line with the policy id and then lines for its
                    // qualifiers: a URI when the qualifier id equals TEXTS[56] and its type is 0,
                    // and the user notice's explicit text, organisation and notice numbers when
                    // the id equals TEXTS[62] and its type is 1. description keeps only the id of
                    // the last policy while text collects all of them, and the field uses text as
                    // its detail, not a comma-split description.
                    bc policySequence = (bc) i.a(new xb(PolicyInformation.getTemplate()), result.a_3());
                    String text = "";
                    int index = 0;
                    outer:
                    while (true) {
                        // current starts each round as the policy index and serves as the loop
                        // bound. It is reused inside the qualifier loop as a 0/1 match flag, but
                        // continue outer resets it before the bound is checked again, so the flag
                        // never changes which policy is read.
                        int current = index;
                        policies:
                        while (current < policySequence.a_3()) {
                            if (index != 0) {
                                text = text + "";
                            }
                            PolicyInformation policy = (PolicyInformation) policySequence.a(index);
                            description = policy.getPolicyId().b();
                            text = text + MessageManager.getMessage(TEXTS[74]) + TEXTS[17] + policy.getPolicyId().b()
                                    + "\n";
                            for (int qualifierIndex = 0; qualifierIndex < policy.getQualifiers().length;
                                    qualifierIndex++) {
                                PolicyQualifierInfo qualifierInfo = policy.getQualifiers()[qualifierIndex];
                                // Identifiers are compared through their b() texts on both sides
                                // rather than as objects.
                                current = qualifierInfo.getQualifierId().b().equals(new rb(TEXTS[56]).b()) ? 1 : 0;
                                if (state != 0) {
                                    continue policies;
                                }
                                if (current != 0) {
                                    if (qualifierInfo.getQualifier().getType() == 0) {
                                        text = text + TEXTS[46] + qualifierInfo.getQualifier().getUri().toString() + "\n";
                                    }
                                }
                                if (qualifierInfo.getQualifierId().b().equals(new rb(TEXTS[62]).b())
                                        && qualifierInfo.getQualifier().getType() == 1) {
                                    PolicyQualifier qualifier = qualifierInfo.getQualifier();
                                    UserNotice notice = qualifier.getUserNotice();
                                    if (notice.getExplicitText() != null) {
                                        text = text + TEXTS[44] + MessageManager.getMessage(TEXTS[80]) + TEXTS[17]
                                                + notice.getExplicitText().toString() + "\n";
                                    }
                                    if (notice.getNoticeReference() != null) {
                                        NoticeReference reference = notice.getNoticeReference();
                                        text = text + TEXTS[44] + MessageManager.getMessage(TEXTS[75]) + TEXTS[17]
                                                + reference.getOrganization().toString() + "\n";
                                        for (int numberIndex = 0; numberIndex < reference.getNoticeNumbers().length;
                                                numberIndex++) {
                                            // Each notice number is prefixed with TEXTS[65] and
                                            // appended without a line break after it.
                                            text = text + TEXTS[65]
                                                    + reference.getNoticeNumbers()[numberIndex].toString();
                                        }
                                    }
                                }
                            }
                            index++;
                            if (state == 0) {
                                continue outer;
                            }
                            break;
                        }
                        // Reached once every policy has been read; an empty sequence gives an
                        // empty description and text.
                        info = new CertificateField(MessageManager.getMessage(TEXTS[58]), description, text);
                        break;
                    }
                } catch (Exception e) {
                    info = createErrorInfo(e);
                }
            }
        }
        if (info == null) {
            return null;
        }
        // Status 2 goes to extensions whose b() is true and 1 to all others; a status is set only
        // on a non-null field, error fields from createErrorInfo included.
        if (extension.b()) {
            info.setStatus(2);
            if (state == 0) {
                return info;
            }
        }
        info.setStatus(1);
        return info;
    }

    /**
     * Converts each attribute in certAttributes into a CertificateAttribute when its identifier
     * equals one of TEXTS[33], TEXTS[35], TEXTS[34], TEXTS[23], TEXTS[25] or TEXTS[28]; other
     * attributes are skipped, whereas writeAttributes lists them too. Each kept entry carries a
     * label built from a message, TEXTS[27] and the identifier's b() text, a readable value, and
     * the whole attribute's encoding as upper-case hex with spaces. A value that fails to parse
     * throws InvalidBERException, and no partial array is returned.
     */
    public static CertificateAttribute[] parseAttributes(ac certAttributes) throws InvalidBERException {
        int state = flag;
        ArrayList objects = new ArrayList();
        int index = 0;
        int count;
        while (true) {
            if (index < certAttributes.a_3()) {
                String attrOidName = null;
                String attrValue = null;
                org.mozilla.jss.c.a attribute = (org.mozilla.jss.c.a) certAttributes.a(index);
                rb oid = attribute.a_3();
                // count first holds a 0/1 match flag for TEXTS[33] and is later reused as the
                // result size.
                count = oid.equals(new rb(TEXTS[33])) ? 1 : 0;
                if (state != 0) {
                    break;
                }
                if (count != 0) {
                    attrOidName = MessageManager.getMessage(TEXTS[30]) + TEXTS[27] + oid.b() + "";
                    // The first value is passed through i.a and parsed with tb.d(); its bytes are
                    // shown as upper-case hex pairs separated by spaces.
                    tb thumb = (tb) i.a(tb.d(), i.a(attribute.b().a(0)));
                    attrValue = CertificateEncoder.toHexString(thumb.a_3(), " ").toUpperCase();
                }
                if (oid.equals(new rb(TEXTS[35]))) {
                    attrOidName = MessageManager.getMessage(TEXTS[37]) + TEXTS[27] + oid.b() + "";
                    // The value is itself an identifier: the TEXTS[2] one gets a message label,
                    // and any other is shown only by its b() text.
                    rb enumOid = (rb) i.a(rb.e(), i.a(attribute.b().a(0)));
                    if (enumOid.equals(new rb(TEXTS[2]))) {
                        attrValue = MessageManager.getMessage(TEXTS[41]) + TEXTS[40] + enumOid.b() + "";
                    } else {
                        attrValue = enumOid.b();
                    }
                }
                if (oid.equals(new rb(TEXTS[34]))) {
                    attrOidName = MessageManager.getMessage(TEXTS[24]) + TEXTS[27] + oid.b() + "";
                    org.mozilla.jss.c.o issuerSerialNumber = (org.mozilla.jss.c.o) i.a(org.mozilla.jss.c.o.c(),
                            i.a(attribute.b().a(0)));
                    // Shows the name from a_3().c() and the number from b(), each with its own
                    // message label, joined by TEXTS[32].
                    attrValue = MessageManager.getMessage(TEXTS[36]) + TEXTS[17] + issuerSerialNumber.a_3().c()
                            + TEXTS[32] + MessageManager.getMessage(TEXTS[38]) + TEXTS[17]
                            + issuerSerialNumber.b().toString();
                }
                if (oid.equals(new rb(TEXTS[23]))) {
                    attrOidName = MessageManager.getMessage(TEXTS[26]) + TEXTS[27] + oid.b() + "";
                    TimeValue dateTime = (TimeValue) i.a(TimeValue.getTemplate(), i.a(attribute.b().a(0)));
                    attrValue = CryptoUtils.formatDate(dateTime.toDate());
                }
                if (oid.equals(new rb(TEXTS[25]))) {
                    attrOidName = MessageManager.getMessage(TEXTS[31]) + TEXTS[27] + oid.b() + "";
                    tb identifier = (tb) i.a(tb.d(), i.a(attribute.b().a(0)));
                    // Bytes become text with the platform default charset, as in getKeyIdentifier.
                    attrValue = new String(identifier.a_3());
                }
                if (oid.equals(new rb(TEXTS[28]))) {
                    attrOidName = MessageManager.getMessage(TEXTS[29]) + TEXTS[27] + oid.b() + "";
                    attrValue = "";
                    SigningCertificateValue signingCertificate = (SigningCertificateValue) i.a(
                            SigningCertificateValue.getTemplate(), i.a(attribute.b().a(0)));
                    attrValue = describeCertificateIds(signingCertificate, attrValue);
                }
                // Identifiers matching none of the six leave attrOidName null, so nothing is added
                // for them.
                if (attrOidName != null) {
                    objects.add(new CertificateAttribute(attrOidName, attrValue,
                            CertificateEncoder.toHexString(i.a(attribute), " ").toUpperCase()));
                }
                index++;
                if (state == 0) {
                    continue;
                }
            }
            count = objects.size();
            break;
        }
        // With flag zero count equals objects.size(), so toArray receives an array of exactly the
        // right length.
        return (CertificateAttribute[]) objects.toArray(new CertificateAttribute[count]);
    }

    // Appends the directory names and serial number of every identified certificate.
    private static String describeCertificateIds(SigningCertificateValue signingCertificate, String attrValue) {
        // For each id that has an IssuerSerial, appends every tag-4 directory name with the
        // TEXTS[39] label, then TEXTS[32] if any text exists so far, then the serial number with
        // the TEXTS[38] label. Ids without an IssuerSerial add nothing. The separator check looks
        // at all text so far, so from the second id on the separator is always added before the
        // serial.
        CertificateId[] ids = signingCertificate.getIds();
        for (int k = 0; k < ids.length; k++) {
            IssuerSerial issuerSerial = ids[k].getIssuerSerial();
            if (issuerSerial == null) {
                continue;
            }
            GeneralNameChoice[] names = issuerSerial.getNames();
            for (int j = 0; j < names.length; j++) {
                if (names[j].getTag() == 4) {
                    org.mozilla.jss.d.c.j directoryName = (org.mozilla.jss.d.c.j) names[j].getValue();
                    attrValue = attrValue + MessageManager.getMessage(TEXTS[39]) + TEXTS[17] + directoryName.c();
                }
            }
            if (attrValue.length() > 0) {
                attrValue = attrValue + TEXTS[32];
            }
            attrValue = attrValue + MessageManager.getMessage(TEXTS[38]) + TEXTS[17]
                    + issuerSerial.getSerialNumber().toString();
        }
        return attrValue;
    }

    /**
     * Parses certBytes, fills a CertificateInfo in a fixed order and returns it. The bytes are
     * tried first as a SignedDataEnvelope and, on InvalidBERException, as an org.mozilla.jss.c.c
     * whose content is taken; if both attempts fail, a ValidationException with code 1024 is
     * thrown. Only the first element of signedData.h() is used.
     */
    public static CertificateInfo parseCertificate(byte[] certBytes, LocalStore ks,
            CertificateInfoWrapperFactory factory) throws ValidationException, InvalidBERException,
            NoSuchFieldException, CryptoException {
        CertificateInfo info = new CertificateInfo();
        org.mozilla.jss.c.u signedData;
        try {
            try {
                signedData = ((SignedDataEnvelope) i.a(SignedDataEnvelope.getTemplate(), certBytes))
                        .getSignedData();
            } catch (InvalidBERException e1) {
                signedData = (org.mozilla.jss.c.u) ((org.mozilla.jss.c.c) i.a(org.mozilla.jss.c.c.f(), certBytes))
                        .c();
            }
        } catch (InvalidBERException e2) {
            // The first attempt's exception is dropped; only the fallback parse's message is
            // reported after TEXTS[15].
            throw new ValidationException(TEXTS[15] + e2.getMessage(), 1024);
        }
        // set is overloaded by argument type; buildChain below is given info.getWrapper(), read
        // after these set calls, so they have to stay before it.
        info.set(SignedDataEnvelope.signerOf(signedData).e().a_3());
        info.set(0);
        org.mozilla.jss.c.w tbsCert = (org.mozilla.jss.c.w) signedData.h().a(0);
        // findIssuerCertificate throws CryptoException when no matching certificate is carried, so
        // no CertificateInfo is returned in that case.
        info.set(findIssuerCertificate(tbsCert));
        info.set(buildChain(info.getWrapper(), ks, factory));
        info.set(parseAttributes(tbsCert.e()));
        return info;
    }

    /**
     * Follows the same sequence as the byte overload for an already-parsed object; pkcs7.c() must
     * be an org.mozilla.jss.c.u, or the cast throws ClassCastException.
     */
    public static CertificateInfo parseCertificate(org.mozilla.jss.c.c pkcs7, LocalStore ks,
            CertificateInfoWrapperFactory factory) throws ValidationException, InvalidBERException,
            NoSuchFieldException, CryptoException {
        CertificateInfo info = new CertificateInfo();
        org.mozilla.jss.c.u signedData = (org.mozilla.jss.c.u) pkcs7.c();
        info.set(SignedDataEnvelope.signerOf(signedData).e().a_3());
        info.set(0);
        org.mozilla.jss.c.w tbsCert = (org.mozilla.jss.c.w) signedData.h().a(0);
        info.set(findIssuerCertificate(tbsCert));
        info.set(buildChain(info.getWrapper(), ks, factory));
        info.set(parseAttributes(tbsCert.e()));
        return info;
    }

    /**
     * Writes one report row per attribute, name then value, inside a section opened with
     * ReportSection(0) and closed by writer.end() after the last row. Known identifiers are
     * described as in parseAttributes, with three differences: the TEXTS[23] date is read through
     * lc rather than TimeValue, the TEXTS[25] bytes are decoded with the TEXTS[42] charset, and
     * identifiers without a description are written too instead of being skipped.
     */
    public static void writeAttributes(ac certAttributes, ReportWriter writer) throws InvalidBERException {
        int state = flag;
        writer.begin(new ReportSection(0));
        int index = 0;
        while (index < certAttributes.a_3()) {
            String attrOidName = null;
            String attrValue = null;
            org.mozilla.jss.c.a attribute = (org.mozilla.jss.c.a) certAttributes.a(index);
            rb oid = attribute.a_3();
            if (state != 0) {
                return;
            }
            if (oid.equals(new rb(TEXTS[33]))) {
                attrOidName = MessageManager.getMessage(TEXTS[30]) + TEXTS[27] + oid.b() + "";
                tb thumb = (tb) i.a(tb.d(), i.a(attribute.b().a(0)));
                attrValue = CertificateEncoder.toHexString(thumb.a_3(), " ").toUpperCase();
            }
            if (oid.equals(new rb(TEXTS[35]))) {
                attrOidName = MessageManager.getMessage(TEXTS[37]) + TEXTS[27] + oid.b() + "";
                rb enumOid = (rb) i.a(rb.e(), i.a(attribute.b().a(0)));
                if (enumOid.equals(new rb(TEXTS[2]))) {
                    attrValue = MessageManager.getMessage(TEXTS[41]) + TEXTS[40] + enumOid.b() + "";
                } else {
                    attrValue = enumOid.b();
                }
            }
            if (oid.equals(new rb(TEXTS[34]))) {
                attrOidName = MessageManager.getMessage(TEXTS[24]) + TEXTS[27] + oid.b() + "";
                org.mozilla.jss.c.o issuerSerialNumber = (org.mozilla.jss.c.o) i.a(org.mozilla.jss.c.o.c(),
                        i.a(attribute.b().a(0)));
                attrValue = MessageManager.getMessage(TEXTS[36]) + TEXTS[17] + issuerSerialNumber.a_3().c()
                        + TEXTS[32] + MessageManager.getMessage(TEXTS[38]) + TEXTS[17]
                        + issuerSerialNumber.b().toString();
            }
            if (oid.equals(new rb(TEXTS[23]))) {
                attrOidName = MessageManager.getMessage(TEXTS[26]) + TEXTS[27] + oid.b() + "";
                lc dateTime = (lc) i.a(lc.a_4(), i.a(attribute.b().a(0)));
                attrValue = CryptoUtils.formatDate(dateTime.a_3());
            }
            if (oid.equals(new rb(TEXTS[25]))) {
                attrOidName = MessageManager.getMessage(TEXTS[31]) + TEXTS[27] + oid.b() + "";
                tb identifier = (tb) i.a(tb.d(), i.a(attribute.b().a(0)));
                try {
                    // Falls back to the default charset only when the charset named by TEXTS[42]
                    // is unsupported.
                    attrValue = new String(identifier.a_3(), TEXTS[42]);
                } catch (UnsupportedEncodingException e) {
                    attrValue = new String(identifier.a_3());
                }
            }
            if (oid.equals(new rb(TEXTS[28]))) {
                attrOidName = MessageManager.getMessage(TEXTS[29]) + TEXTS[27] + oid.b() + "";
                attrValue = "";
                SigningCertificateValue signingCertificate = (SigningCertificateValue) i.a(SigningCertificateValue.getTemplate(),
                        i.a(attribute.b().a(0)));
                attrValue = describeCertificateIds(signingCertificate, attrValue);
            }
            // Attributes without a dedicated description are shown by name with their raw value in hex.
            if (attrOidName == null) {
                attrOidName = OidNames.describe(oid);
                byte[] rawValue;
                try {
                    // The first value is tried as a tb and its inner bytes are shown; if it does
                    // not parse that way, the first value's whole encoding from i.a is shown
                    // instead. This hex is not upper-cased, unlike that of the known attributes.
                    rawValue = ((tb) i.a(tb.d(), i.a(attribute.b().a(0)))).a_3();
                } catch (InvalidBERException e) {
                    rawValue = i.a(attribute.b().a(0));
                }
                attrValue = CertificateEncoder.toHexString(rawValue, " ");
            }
            // In the regular path each attribute yields one row, in list order.
            writer.startRow();
            writer.writeCell(attrOidName);
            writer.writeCell(attrValue.toString());
            writer.endRow();
            index++;
        }
        writer.end();
    }

    /**
     * Writes the whole pkcs7 object through a into an in-memory buffer and returns its bytes; an
     * IOException from the write propagates.
     */
    public static byte[] encodeCertificate(org.mozilla.jss.c.c pkcs7) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        pkcs7.a(os);
        return os.toByteArray();
    }

    /**
     * Returns arrays of two or more chars unchanged; a single char is first XORed with 0x30, so
     * decodeChars then applies a second key to it.
     */
    private static char[] prepareChars(String text) {
        char[] chars = text.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x30;
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5 from the five constants
     * in the switch, so the keys repeat every five chars; for example the char at position 6 uses
     * 6 % 5 = 1, key 117. The result is interned, so equal decoded texts share one String
     * instance.
     */
    private static String decodeChars(char[] chars) {
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
