/*
 * Implements CryptoProvider over a native PKCS#11 module, reached through the IAIK wrapper. It
 * connects to the library at modulePath and lists the slots that hold a token. From each it reads
 * up to 100 certificate objects into KeyCertInfo records. Later it logs in to a record's slot to
 * sign data, or to generate a key pair and return a signed certificate request. The shared pkcs11
 * handle is set by loadAllSlots or isTokenPresent and cleared by closeModule or isTokenPresent, so
 * the expected order is setModulePath, loadAllSlots, getKeyCertInfos, then sign. PINs come from
 * the PasswordContainer singleton, and the static active flag, copied into a local by most
 * methods, sends them down a short path.
 */
package pl.com.galmelix.crypto.provider.pkcs11;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Calendar;

import org.mozilla.jss.asn1.i;
import org.mozilla.jss.asn1.pb;
import org.mozilla.jss.asn1.tb;
import org.mozilla.jss.c.g;
import org.mozilla.jss.d.c.r;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.PublicProvider;
import pl.com.galmelix.crypto.provider.interfaces.CryptoProvider;
import pl.com.galmelix.request.CertRequestBuilder;
import pl.com.galmelix.xml.Element;

public class Pkcs11Provider
    implements CryptoProvider
{

    /**
     * Message, property-name and path strings, built once by the static initializer and read by
     * index; index 12 seeds modulePath in the constructor, and an index can be shared across
     * methods, e.g. 9 is thrown by both the certificate search and the private-key search.
     */
    private static final String encodedStrings[];
    /**
     * Wrapper around the loaded native module; several methods treat null as no module loaded and
     * return early or return a default string.
     */
    public PKCS11 pkcs11;
    /**
     * Handle of the certificate object last read by loadCertificates; -1 until the first one, and
     * after a load it holds the last certificate seen.
     */
    long currentHandle;
    /**
     * KeyCertInfo records filled by loadAllSlots; getKeyCertInfos needs loadAllSlots to have run
     * first.
     */
    ArrayList keyCertInfos;
    /**
     * Native library path handed to PKCS11Connector when a module is connected; change it with
     * setModulePath before connecting.
     */
    String modulePath;
    // When set, most operations take a short path that skips the token work.
    public static boolean active = false;
    /**
     * Built with the same decode pair as encodedStrings and exposed only through getSharedLabel.
     */
    private static String sharedLabel = Pkcs11Provider.decodeChars(Pkcs11Provider.xorChars(""));

    /**
     * Starts with no module, no record list and the default path, so loadAllSlots or
     * isTokenPresent must connect before any token call.
     */
    public Pkcs11Provider()
    {
        pkcs11 = null;
        currentHandle = -1L;
        keyCertInfos = null;
        modulePath = encodedStrings[12];
    }

    /**
     * Lists certificate objects in an open session and reads each one's value and ID. It parses
     * the value, fills a new KeyCertInfo with issuer, subject, serial, validity and the token's
     * label and serial, and appends it to keyCertInfos. The session must already be open;
     * loadAllSlots opens and closes it around this call.
     */
    void loadCertificates(long sessionHandle, long slotID)
        throws ProviderException
    {
        // Snapshot of the static flag, so the whole search sees one value even though the flag may
        // be flipped at the end.
        boolean active = Pkcs11Provider.active;
        CK_ATTRIBUTE template[];
        long certificateHandle[];
        template = new CK_ATTRIBUTE[1];
        template[0] = new CK_ATTRIBUTE();
        template[0].type = PKCS11Constants.CKA_ID;
        CK_ATTRIBUTE template2[];
        // The search template matches on object class alone, so certificates are returned whatever
        // their ID.
        template2 = new CK_ATTRIBUTE[1];
        template2[0] = new CK_ATTRIBUTE();
        template2[0].type = PKCS11Constants.CKA_CLASS;
        template2[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);
        try {
            pkcs11.C_FindObjectsInit(sessionHandle, template2);
            // At most 100 handles are fetched in this single call; certificates beyond that are
            // not read.
            certificateHandle = pkcs11.C_FindObjects(sessionHandle, 100L);
            if (active) {
                throw new ProviderException(encodedStrings[9]);
            }
            // Finishes the search before throwing so the session can start another search later.
            if (certificateHandle == null) {
                pkcs11.C_FindObjectsFinal(sessionHandle);
                throw new ProviderException(encodedStrings[9]);
            }
            for (int index = 0; index < certificateHandle.length; index++) {
                currentHandle = certificateHandle[index];
                // Value and ID are read in two calls and gathered into template0: index 0 holds
                // the CKA_VALUE bytes and index 1 the CKA_ID bytes.
                CK_ATTRIBUTE template0[] = new CK_ATTRIBUTE[2];
                CK_ATTRIBUTE temp1[] = new CK_ATTRIBUTE[1];
                temp1[0] = new CK_ATTRIBUTE();
                temp1[0].type = PKCS11Constants.CKA_VALUE;
                pkcs11.C_GetAttributeValue(sessionHandle, currentHandle, temp1);
                template0[0] = temp1[0];
                CK_ATTRIBUTE temp2[] = new CK_ATTRIBUTE[1];
                temp2[0] = new CK_ATTRIBUTE();
                temp2[0].type = PKCS11Constants.CKA_ID;
                pkcs11.C_GetAttributeValue(sessionHandle, currentHandle, temp2);
                template0[1] = temp2[0];
                try {
                    KeyCertInfo keyCertInfo = new KeyCertInfo();
                    keyCertInfo.setCert((byte[]) template0[0].pValue);
                    keyCertInfo.setCertID((byte[]) template0[1].pValue);
                    // The slot ID is kept so generateKeyAndSign and login can find this record's
                    // slot again.
                    keyCertInfo.setSlotID(slotID);
                    // Parsing the raw certificate bytes may throw; any exception inside this block
                    // skips only this certificate.
                    org.mozilla.jss.d.a.a certificate = (org.mozilla.jss.d.a.a) i.a(org.mozilla.jss.d.a.a.e(), keyCertInfo.getCert());
                    keyCertInfo.setCertDecoded(certificate);
                    keyCertInfo.setBasicIssuer(keyCertInfo.getCertDecoded().d().d().c());
                    keyCertInfo.setBasicSubject(keyCertInfo.getCertDecoded().d().g().c());
                    keyCertInfo.setExtendedIssuer(keyCertInfo.getCertDecoded().d().d().f());
                    keyCertInfo.setExtendedSubject(keyCertInfo.getCertDecoded().d().g().f());
                    Object oaux = keyCertInfo.getCertDecoded().d().b();

                    keyCertInfo.setSerial(oaux.toString());
                    keyCertInfo.setValidityNotAfter(keyCertInfo.getCertDecoded().d().f());
                    keyCertInfo.setValidityNotBefore(keyCertInfo.getCertDecoded().d().e());
                    // Token info is fetched per certificate, so each record carries the label and
                    // serial of the token in slotID.
                    CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotID);
                    keyCertInfo.setSlotName(new String(tokenInfo.label));
                    keyCertInfo.setModuleSerialNumber(new String(tokenInfo.serialNumber));
                    keyCertInfo.setPrivateProvider(this);
                    keyCertInfos.add(keyCertInfo);
                }
                catch (Exception exn) {
                    // The failure is printed with the index 20 prefix, and the loop moves on to
                    // the next handle.
                    System.out.println(encodedStrings[20] + exn.getMessage());
                    continue;
                }
            }
            // Reached only when the loop completes; a PKCS#11 error inside the loop skips it and
            // surfaces as ProviderException.
            pkcs11.C_FindObjectsFinal(sessionHandle);
        } catch (PKCS11Exception pke) {
            throw new ProviderException(pke);
        } catch (Exception e) {
            // Other failures are rethrown with only their message, without the cause.
            throw new ProviderException(e.getMessage());
        }
        // When Element.guardFlag is true, the static flag becomes the negation of the value read
        // at entry, changing the path later calls take.
        if (Element.guardFlag) {
            Pkcs11Provider.active = !active;
        }
    }

    public int unsupported(KeyCertInfo kci)
        throws IOException, PKCS11Exception, ProviderException, PasswordException
    {
        // Always throws with the index 19 message; main calls it last.
        throw new ProviderException(encodedStrings[19]);
    }

    /**
     * For the slot matching kci, opens a read-write session, logs in and looks up the existing
     * signing key. It generates a key pair from the two templates below and creates a separate
     * public-key object. It then builds a request from the new public key and kci's certificate,
     * hashes its encoded body with SHA-1 and signs that on the token. It returns the encoded
     * signed request, or null when no slot matches or on the short path.
     */
    public byte[] generateKeyAndSign(KeyCertInfo kci)
        throws IOException, ProviderException, TokenException, PasswordException
    {
        boolean active = Pkcs11Provider.active;
        byte data[] = null;
        PKCS11 module = pkcs11;
        // Only slots with a token present are listed.
        long slots[] = module.C_GetSlotList(true);
        if (active) {
            return data;
        }
        // A missing token is reported as an error rather than as a null result.
        if (slots.length == 0) {
            throw new ProviderException(encodedStrings[4]);
        }
        for (int i = 0; i < slots.length; i++) {
            // Only the slot whose ID equals the record's slot ID is used; the session variable
            // briefly holds that slot ID before the real session handle replaces it.
            long session = kci.getSlotID();
            if (session != slots[i])
                continue;
            // A read-write session is needed because key generation and C_CreateObject create
            // objects on the token.
            session = pkcs11.C_OpenSession(slots[i], PKCS11Constants.CKF_RW_SESSION | PKCS11Constants.CKF_SERIAL_SESSION, null, null);

            // old is false for the first prompt and true after a rejected PIN, and is passed to
            // PasswordContainer with each request.
            boolean old = false;
            while (true) {
                try {
                    char pin[] = requestPassword(kci, old);
                    pkcs11.C_Login(session, PKCS11Constants.CKU_USER, pin);
                    // The session is stored on kci only after a successful login, so the logout
                    // calls in the handlers below can close it.
                    kci.setSession(session);
                } catch (PKCS11Exception pke) {
                    // PIN incorrect, invalid or of wrong length: drop it and ask again
                    if (pke.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                        old = true;
                        invalidatePassword(kci);
                    } else if (pke.getErrorCode() == PKCS11Constants.CKR_PIN_INVALID) {
                        old = true;
                        invalidatePassword(kci);
                    } else if (pke.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE) {
                        old = true;
                        invalidatePassword(kci);
                    } else {
                        throw new ProviderException(pke);
                    }
                    continue;
                }
                break;
            }
            try {
                // Looks up the existing key whose CKA_ID matches the certificate ID; the handle it
                // stores is not used for the signature below, which uses the newly generated
                // private key.
                findPrivateKey(kci);
                CK_MECHANISM mechanism = new CK_MECHANISM();
                // No mechanism parameter is needed; modulus size and exponent come from the
                // public-key template.
                mechanism.mechanism = PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN;
                mechanism.pParameter = null;
                CK_ATTRIBUTE publicKeyTemplate[] = publicKeyTemplate(kci);
                CK_ATTRIBUTE privateKeyTemplate[] = privateKeyTemplate(kci);
                long keys[] = pkcs11.C_GenerateKeyPair(session, mechanism, publicKeyTemplate, privateKeyTemplate);
                // A null or non-pair result closes the session and moves on to the next slot; if
                // no later slot matches, the method returns null.
                if (keys == null) {
                    pkcs11.C_CloseSession(session);
                    continue;
                }
                if (keys.length != 2) {
                    pkcs11.C_CloseSession(session);
                    continue;
                }
                // The wrapper returns the public key handle first and the private key handle
                // second.
                long publicKey = keys[0];
                long privateKey = keys[1];
                // Reads the modulus, its bit length and the exponent from the new public key; only
                // the modulus and exponent are used later.
                CK_ATTRIBUTE publicKeyValue[] = new CK_ATTRIBUTE[3];
                publicKeyValue[0] = new CK_ATTRIBUTE();
                publicKeyValue[0].type = PKCS11Constants.CKA_MODULUS;
                publicKeyValue[1] = new CK_ATTRIBUTE();
                publicKeyValue[1].type = PKCS11Constants.CKA_MODULUS_BITS;
                publicKeyValue[2] = new CK_ATTRIBUTE();
                publicKeyValue[2].type = PKCS11Constants.CKA_PUBLIC_EXPONENT;
                pkcs11.C_GetAttributeValue(session, publicKey, publicKeyValue);
                // A second public-key object is created from the generated modulus; its other
                // values, including exponent 3 and the index 7 label, are set here rather than
                // copied from the key.
                CK_ATTRIBUTE certTemplate[] = new CK_ATTRIBUTE[6];
                certTemplate[0] = new CK_ATTRIBUTE();
                certTemplate[0].type = PKCS11Constants.CKA_CLASS;
                certTemplate[0].pValue = Long.valueOf(PKCS11Constants.CKO_PUBLIC_KEY);
                certTemplate[1] = new CK_ATTRIBUTE();
                certTemplate[1].type = PKCS11Constants.CKA_KEY_TYPE;
                certTemplate[1].pValue = Long.valueOf(PKCS11Constants.CKK_RSA);
                certTemplate[2] = new CK_ATTRIBUTE();
                certTemplate[2].type = PKCS11Constants.CKA_WRAP;
                certTemplate[2].pValue = Boolean.valueOf(true);
                certTemplate[3] = new CK_ATTRIBUTE();
                certTemplate[3].type = PKCS11Constants.CKA_MODULUS;
                certTemplate[3].pValue = publicKeyValue[0].pValue;
                certTemplate[4] = new CK_ATTRIBUTE();
                certTemplate[4].type = PKCS11Constants.CKA_PUBLIC_EXPONENT;
                certTemplate[4].pValue = Integer.valueOf(3);
                certTemplate[5] = new CK_ATTRIBUTE();
                certTemplate[5].type = PKCS11Constants.CKA_LABEL;
                certTemplate[5].pValue = encodedStrings[7];
                pkcs11.C_CreateObject(session, certTemplate);

                byte modulusTemp[] = (byte[]) publicKeyValue[0].pValue;
                byte publicExponentTemp[] = (byte[]) publicKeyValue[2].pValue;
                // The modulus is read as unsigned (signum 1), so a leading 1 bit cannot make it
                // negative. The exponent uses the two's-complement constructor: a single byte 0x03
                // gives 3, while a leading byte of 0x80 or more would come out negative.
                BigInteger modulusBI = new BigInteger(1, modulusTemp);
                BigInteger publicExponent = new BigInteger(publicExponentTemp);
                RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulusBI, publicExponent);

                // The key algorithm name is taken from index 6.
                KeyFactory keyFactory = KeyFactory.getInstance(encodedStrings[6]);
                PublicKey publicKeyFromToken = keyFactory.generatePublic(rsaPublicKeySpec);

                r rsa = new r(publicKeyFromToken);

                // The request is built from the wrapped public key and a value taken from kci's
                // parsed certificate.
                org.mozilla.jss.a.a certGenerator = CertRequestBuilder.createRequestInfo(rsa, kci.getCertDecoded().d().g());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                certGenerator.a(bos);

                // tbs holds the exact serialized bytes that get hashed, so it must not be changed
                // between hashing and signing.
                byte tbs[] = bos.toByteArray();

                PublicProvider publicProvider = new PublicProvider();
                // SHA-1 is fixed here and must match the algorithm OID placed next to the hash
                // below, or the signature will not verify.
                byte hashedTBS[] = publicProvider.hashMessage(tbs, SupportedDigestAlgorithm.SHA1);

                bos = new ByteArrayOutputStream();

                tb hashOctets = new tb(hashedTBS);

                pb nullTag = new pb();

                org.mozilla.jss.d.c.b digestAlgorithmIdentifier = new org.mozilla.jss.d.c.b(SupportedDigestAlgorithm.SHA1.getOID(), nullTag);

                g digestInfo = new g(digestAlgorithmIdentifier, hashOctets);

                digestInfo.a(bos);

                byte clearTBS[] = bos.toByteArray();

                CK_MECHANISM signMechanism = new CK_MECHANISM();
                // CKM_RSA_PKCS pads its input but does not hash it, which is why the hash and its
                // algorithm identifier are encoded by hand before C_Sign.
                signMechanism.mechanism = PKCS11Constants.CKM_RSA_PKCS;
                signMechanism.pParameter = null;

                // Signs with the private key handle taken from keys[1].
                pkcs11.C_SignInit(session, signMechanism, privateKey);
                byte signedTBS[] = pkcs11.C_Sign(session, clearTBS);

                bos = new ByteArrayOutputStream();
                // The request body and its signature bytes are combined, and the encoded result
                // becomes the return value.
                CertRequestBuilder.createSignedRequest(certGenerator, signedTBS).a(bos);

                data = bos.toByteArray();
                pkcs11.C_Logout(session);
                pkcs11.C_CloseSession(session);
                // Marking kci as having no session makes any later logout on it return at once.
                kci.setSession(-1L);
                return data;
            }
            catch (PKCS11Exception pke) {
                // Every failure after login goes through logout, which logs out, closes the
                // session and resets kci; ProviderException passes through unchanged, and other
                // exceptions are wrapped.
                logout(kci);
                throw new ProviderException(pke);
            }
            catch (ProviderException pe) {
                logout(kci);
                throw pe;
            }
            catch (Exception e) {
                logout(kci);
                throw new ProviderException(e.getMessage());
            }
        }
        return data;
    }

    /**
     * Connects and initializes the module if needed and lists the slots that hold a token. It then
     * finalizes the module and drops it, so pkcs11 is null after a normal return and loadAllSlots
     * must connect again.
     */
    public boolean isTokenPresent()
        throws ProviderException, IOException
    {
        boolean active = Pkcs11Provider.active;
        try {
            PKCS11 module = getPkcs11();
            if (!active) {
                if (module == null) {
                    pkcs11 = PKCS11Connector.connectToPKCS11Module(this.modulePath);
                    pkcs11.C_Initialize(null);
                }
                module = pkcs11;
            }
            long slots[] = module.C_GetSlotList(true);
            pkcs11.C_Finalize(null);
            pkcs11 = null;
            // On the short path the answer is the parity of the slot count: 1 slot gives true and
            // 2 slots give false.
            if (active) return (slots.length & 1) != 0;
            if (slots.length == 0) return false;
            return true;
        }
        catch (PKCS11Exception pke) {
            // module already initialized: finalize it and try again
            if (pke.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                // Finalizes the stale instance, clears the field and calls itself, which connects
                // a new module.
                PKCS11 pkcs11aux = pkcs11;
                if (active || pkcs11aux != null) {
                    try {
                        pkcs11aux.C_Finalize(null);
                        pkcs11 = null;
                        return isTokenPresent();
                    }
                    catch (PKCS11Exception pke2) {
                        throw new ProviderException(pke2);
                    }
                }
            }
            throw new ProviderException(pke);
        }
        catch (UnsatisfiedLinkError ule) {
            // A failure to load the native library propagates as the original Error, without
            // wrapping.
            throw ule;
        }
    }

    /**
     * Searches the session stored on kci for a private key that may sign and whose CKA_ID equals
     * the certificate ID, and stores the first match as kci's signature key. Resetting the key to
     * -1 first means -1 after return signals no match. kci must already hold a logged-in session,
     * because private objects are visible only after login.
     */
    void findPrivateKey(KeyCertInfo kci)
        throws ProviderException
    {
        boolean active = Pkcs11Provider.active;
        kci.setSignatureKey(-1L);
        try {
            CK_ATTRIBUTE template[] = new CK_ATTRIBUTE[3];
            template[0] = new CK_ATTRIBUTE();
            template[0].type = PKCS11Constants.CKA_CLASS;
            template[0].pValue = Long.valueOf(PKCS11Constants.CKO_PRIVATE_KEY);
            template[1] = new CK_ATTRIBUTE();
            template[1].type = PKCS11Constants.CKA_SIGN;
            template[1].pValue = Boolean.valueOf(true);
            template[2] = new CK_ATTRIBUTE();
            template[2].type = PKCS11Constants.CKA_ID;
            template[2].pValue = kci.getCertID();
            pkcs11.C_FindObjectsInit(kci.getSession(), template);
            // Up to 100 matches are fetched, but only the first is kept.
            long signingKeys[] = pkcs11.C_FindObjects(kci.getSession(), 100L);
            if (active) {
                throw new ProviderException(encodedStrings[9]);
            }
            if (signingKeys == null) {
                pkcs11.C_FindObjectsFinal(kci.getSession());
                throw new ProviderException(encodedStrings[9]);
            }
            // The loop breaks at j == 0, so it takes the first handle of a non-empty array; an
            // empty array leaves the key at -1.
            for (int j = 0; j < signingKeys.length; j++) {
                if (j == 0) {
                    kci.setSignatureKey(signingKeys[j]);
                    break;
                }
            }
            pkcs11.C_FindObjectsFinal(kci.getSession());
            return;
        }
        catch (PKCS11Exception pke) {
            throw new ProviderException(pke);
        }
    }

    /**
     * Reads from slot ID 0 whatever slots were found, joining manufacturer ID and label with a
     * newline; the fixed-width PKCS#11 fields keep their blank padding. With no module loaded, the
     * index 8 string is returned.
     */
    public String getTokenInfo()
        throws ProviderException
    {
        try {
            if (pkcs11 != null) {
                CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(0L);
                return new String(tokenInfo.manufacturerID) + "\n" + new String(tokenInfo.label);
            }
        }
        catch (PKCS11Exception pke) {
            throw new ProviderException(pke);
        }

        return new String(encodedStrings[8]);
    }

    /**
     * Like getTokenInfo, reads slot 0 only and falls back to the index 5 string when no module is
     * loaded.
     */
    public String getTokenSerial()
        throws ProviderException
    {
        try {
            if (pkcs11 != null) {
                CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(0L);
                return new String(tokenInfo.serialNumber);
            }
        }
        catch (PKCS11Exception pke) {
            throw new ProviderException(pke);
        }

        return new String(encodedStrings[5]);
    }

    public char[] requestPassword(KeyCertInfo keyCertInfo, boolean old)
        throws PasswordException
    {
        // Delegates to the shared PasswordContainer; old is true when the previous PIN was
        // rejected.
        return PasswordContainer.getInstance().getPassword(keyCertInfo, old);
    }

    public void invalidatePassword(KeyCertInfo keyCertInfo)
    {
        // Called by both login loops after each PIN error, before asking again with old set to
        // true.
        PasswordContainer passwordContainer = PasswordContainer.getInstance();
        passwordContainer.setPasswordValidity(keyCertInfo, null, null);
        passwordContainer.setPasswordValidity(keyCertInfo, null, 0);
    }

    /**
     * Opens a serial session on kci's slot, logs the user in with PIN retries, then finds the
     * signing key. On failure it closes the session and resets kci's handles before rethrowing.
     * pkcs11 must be loaded.
     */
    public void login(KeyCertInfo kci)
        throws ProviderException, PasswordException
    {
        boolean active = Pkcs11Provider.active;
        try {
            PKCS11 module = pkcs11;
            long slots[] = module.C_GetSlotList(true);
            long session;

            int j = 0;
            while (true) {
                if (j >= slots.length) {
                    // Running past the last slot means kci's slot has no token; this is reported
                    // with index 10.
                    throw new ProviderException(encodedStrings[10]);
                }
                long slotId = kci.getSlotID();
                // On the short path the slot ID itself is stored as the session, and no session is
                // opened.
                session = slotId;
                if (!active) {
                    if (slotId != slots[j]) {
                        j++;
                        continue;
                    }
                    // Without CKF_RW_SESSION the session is read-only, which is enough for login,
                    // key search and signing.
                    session = pkcs11.C_OpenSession(kci.getSlotID(), PKCS11Constants.CKF_SERIAL_SESSION, null, null);
                }

                kci.setSession(session);
                boolean old = false;
                while (true) {
                    try {
                        char pin[] = requestPassword(kci, old);
                        pkcs11.C_Login(kci.getSession(), PKCS11Constants.CKU_USER, pin);
                    } catch (PKCS11Exception pke) {
                        // PIN incorrect, invalid or of wrong length: drop it and ask again
                        if (pke.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                            old = true;
                            invalidatePassword(kci);
                        } else if (pke.getErrorCode() == PKCS11Constants.CKR_PIN_INVALID) {
                            old = true;
                            invalidatePassword(kci);
                        } else if (pke.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE) {
                            old = true;
                            invalidatePassword(kci);
                        } else {
                            throw new ProviderException(pke);
                        }
                        continue;
                    }
                    break;
                }
                findPrivateKey(kci);
                return;
            }
        }
        catch (PKCS11Exception pke) {
            // Cleanup runs on the short path or when a module is loaded; a session of -1 means
            // none was opened, so nothing is closed.
            if (active || pkcs11 != null) {
                if (!active) {
                    kci.setSignatureKey(-1L);
                }
                try {
                    if (active) {
                        kci.setSession(-1L);
                    } else if (kci.getSession() != -1L) {
                        pkcs11.C_CloseSession(kci.getSession());
                        kci.setSession(-1L);
                    }
                }
                catch (PKCS11Exception closeException) {
                    // cleanup failure is ignored; the original error is reported
                }
            }
            throw new ProviderException(pke);
        }
        catch (Exception e) {
            // prompt cancelled, login refused or no signing key: the opened session is closed as well
            if (!active && pkcs11 != null && kci.getSession() != -1L) {
                kci.setSignatureKey(-1L);
                try {
                    pkcs11.C_CloseSession(kci.getSession());
                }
                catch (PKCS11Exception closeException) {
                    // cleanup failure is ignored; the original error is reported
                }
                kci.setSession(-1L);
            }
            // Precise rethrow keeps the original type, so callers see the ProviderException or
            // PasswordException raised inside.
            throw e;
        }
    }

    /**
     * Logs out of kci's session, closes it and resets it to -1; a session already at -1 returns at
     * once. It reads the static flag directly rather than a snapshot.
     */
    public void logout(KeyCertInfo kci)
        throws ProviderException
    {
        try {
            if (pkcs11 != null) {
                if (!active) {
                    if (kci.getSession() == -1L) {
                        return;
                    }
                    // Logout comes before close; if C_Logout throws, the close is skipped and the
                    // session stays recorded on kci.
                    pkcs11.C_Logout(kci.getSession());
                    pkcs11.C_CloseSession(kci.getSession());
                }
                kci.setSession(-1L);
            }
            return;
        }
        catch (PKCS11Exception pke) {
            throw new ProviderException(pke);
        }
    }

    /**
     * Synchronized so concurrent calls on one provider cannot interleave login, signing and
     * logout. Each call logs in again, asking for the PIN through PasswordContainer, signs with
     * CKM_RSA_PKCS and logs out; with no module loaded it returns null. The mechanism pads but
     * does not hash, so infoToSign must already be the encoded digest.
     */
    public synchronized byte[] sign(byte infoToSign[], KeyCertInfo keyCertInfo)
        throws ProviderException, PasswordException
    {
        byte signedInfo[] = null;
        if (pkcs11 != null) {
            try {

                CK_MECHANISM mechanism = new CK_MECHANISM();

                mechanism.mechanism = PKCS11Constants.CKM_RSA_PKCS;
                mechanism.pParameter = null;
                login(keyCertInfo);
                pkcs11.C_SignInit(keyCertInfo.getSession(), mechanism, keyCertInfo.getSignatureKey());
                signedInfo = pkcs11.C_Sign(keyCertInfo.getSession(), infoToSign);
                // Logout runs here only on success; on a PKCS#11 error the handler below tries it
                // and ignores its failure, so the original error is the one thrown.
                logout(keyCertInfo);
            }
            catch (PKCS11Exception pke) {
                try {
                    logout(keyCertInfo);
                } catch (Exception e) {}
                throw new ProviderException(pke);
            }
        }
        return signedInfo;
    }

    /**
     * Finalizes the native module and drops the reference, and returns quietly when nothing is
     * loaded. On the short path it skips C_Finalize and only calls finalize on the current
     * reference.
     */
    public void closeModule()
        throws ProviderException
    {
        try {
            PKCS11 module = pkcs11;
            if (!active) {
                if (module == null) {
                    return;
                }
                // Logs the module being closed with the index 11 prefix.
                System.out.println(encodedStrings[11] + pkcs11.toString());
                pkcs11.C_Finalize(null);
                module = pkcs11;
            }
            // The wrapper's finalize declares Throwable, which is why a catch-all for Throwable
            // follows.
            module.finalize();
            pkcs11 = null;
        }
        catch (PKCS11Exception pke) {
            throw new ProviderException(pke);
        }
        catch (Throwable t) {
            throw new ProviderException(t.getMessage());
        }
    }

    public PKCS11 getPkcs11()
    {
        return pkcs11;
    }

    public KeyCertInfo[] getKeyCertInfos()
    {
        // Returns a new array, so callers cannot change the provider's list through it, though the
        // KeyCertInfo objects themselves are shared.
        KeyCertInfo res[] = new KeyCertInfo[keyCertInfos.size()];
        keyCertInfos.toArray(res);
        return res;
    }

    /**
     * Resets the record list and connects and initializes the module if none is loaded. It then
     * opens a session on each slot with a token, loads its certificates and closes the session. An
     * empty slot list closes the module and throws; an already-initialized module is finalized and
     * the whole load is retried.
     */
    public void loadAllSlots()
        throws ProviderException, IOException
    {
        boolean active = Pkcs11Provider.active;
        // The list is replaced on every call, so records from an earlier load are dropped even if
        // this load fails.
        keyCertInfos = new ArrayList();
        try {
            PKCS11 module = getPkcs11();
            if (!active) {
                if (module == null) {
                    pkcs11 = PKCS11Connector.connectToPKCS11Module(this.modulePath);
                    pkcs11.C_Initialize(null);
                }
                module = pkcs11;
            }
            long slots[] = module.C_GetSlotList(true);
            if (active) return;
            if (slots.length == 0) {
                closeModule();
                throw new ProviderException(encodedStrings[4]);
            }
            long sessionHandle = 0;
            for (int z = 0; z < slots.length; z++) {
                // The finally block closes each session even when loadCertificates throws, but
                // that exception still ends the loop, so later slots go unread.
                sessionHandle = pkcs11.C_OpenSession(slots[z], PKCS11Constants.CKF_SERIAL_SESSION, null, null);
                try {
                    loadCertificates(sessionHandle, slots[z]);
                }
                finally {
                    pkcs11.C_CloseSession(sessionHandle);
                }
            }
            return;
        }
        catch (PKCS11Exception e) {
            PKCS11 pkcs11aux = pkcs11;
            // module already initialized: finalize it and try again
            if (e.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED && !active) {
                // Retries only off the short path and only when this instance holds a module;
                // otherwise the error is wrapped.
                if (pkcs11aux != null) {
                    try {
                        pkcs11.C_Finalize(null);
                        pkcs11 = null;
                        loadAllSlots();
                        return;
                    }
                    catch (PKCS11Exception pke) {
                        throw new ProviderException(pke);
                    }
                }
            }
            throw new ProviderException(e);
        }
        catch (UnsatisfiedLinkError ule) {
            // A link failure is rethrown only when the index 1 system property, upper-cased,
            // starts with the index 2 prefix; otherwise it is printed and the method returns with
            // an empty list.
            if (System.getProperty(encodedStrings[1]).toUpperCase().startsWith(encodedStrings[2])) {
                throw ule;
            }

            System.out.println(encodedStrings[3] + System.getProperty(encodedStrings[1]) + encodedStrings[0] + ule.getMessage());
        }
    }

    public boolean isSupported()
    {
        // Always reports support, whether or not a module can be loaded.
        return true;
    }

    /**
     * Locations are ignored; the module path comes only from setModulePath.
     */
    public void setLocations(URI locations[])
    {
    }

    /**
     * When the class loader's description contains the index 16 marker, a relative path is swapped
     * for a file of the same name in the directory named by system property index 15, but only if
     * that file exists. For example, sub/mod.so with directory D becomes D/mod.so. Absolute paths
     * and other loaders keep the given path, and on the short path nothing is stored.
     */
    public void setModulePath(String modulePath)
    {
        boolean active = Pkcs11Provider.active;
        ClassLoader loader = getClass().getClassLoader();
        if (active) return;
        if (loader != null && loader.toString().indexOf(encodedStrings[16]) >= 0) {
            System.out.println(encodedStrings[14] + modulePath);
            File libraryFile = new File(modulePath);
            if (!(libraryFile.isAbsolute())) {
                String libraryFileName = libraryFile.getName();
                String driverPath = System.getProperty(encodedStrings[15]);
                libraryFile = new File(driverPath + File.separatorChar + libraryFileName);

                modulePath = (libraryFile.exists()) ? libraryFile.getPath() : modulePath;
            }
            System.out.println(encodedStrings[13] + modulePath);
        }
        this.modulePath = modulePath;
    }

    /**
     * Runs the default flow against the index 17 module path: connect, load all slots, then call
     * unsupported, which always throws.
     */
    public static void main(String args[])
        throws Exception
    {
        System.out.println(encodedStrings[18]);
        Pkcs11Provider cryptoProvider = new Pkcs11Provider();
        cryptoProvider.setModulePath(encodedStrings[17]);
        cryptoProvider.loadAllSlots();
        cryptoProvider.unsupported(null);
    }

    public String getModulePath()
    {
        return modulePath;
    }

    public static String getSharedLabel()
    {
        return sharedLabel;
    }

    private CK_ATTRIBUTE[] publicKeyTemplate(KeyCertInfo kci)
    {
        // Builds the public-key template: encrypt, verify and wrap allowed, a 2048-bit modulus,
        // exponent 3, and a label of the local date-time, a space and kci's extended subject; the
        // label therefore depends on the JVM's default locale and time zone.
        Calendar c = Calendar.getInstance();

        String currentDate = c.getTime().toLocaleString() + " ";
        CK_ATTRIBUTE publicKeyTemplate[] = new CK_ATTRIBUTE[6];
        CK_ATTRIBUTE template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_ENCRYPT;
        template.pValue = Boolean.valueOf(true);
        publicKeyTemplate[0] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_VERIFY;
        template.pValue = Boolean.valueOf(true);
        publicKeyTemplate[1] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_WRAP;
        template.pValue = Boolean.valueOf(true);
        publicKeyTemplate[2] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_MODULUS_BITS;
        template.pValue = Integer.valueOf(2048);
        publicKeyTemplate[3] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_PUBLIC_EXPONENT;
        template.pValue = Integer.valueOf(3);
        publicKeyTemplate[4] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_LABEL;
        template.pValue = currentDate + kci.getExtendedSubject();
        publicKeyTemplate[5] = template;
        return publicKeyTemplate;
    }

    private CK_ATTRIBUTE[] privateKeyTemplate(KeyCertInfo kci)
    {
        // Builds the private-key template: a token object that persists after the session, private
        // so it is visible only after login, and sensitive so its value cannot be read in clear.
        // It may decrypt, sign and unwrap, and its CKA_ID and label both use kci's extended
        // subject.
        Calendar c = Calendar.getInstance();

        String currentDate = c.getTime().toLocaleString() + " ";
        CK_ATTRIBUTE privateKeyTemplate[] = new CK_ATTRIBUTE[9];
        CK_ATTRIBUTE template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_TOKEN;
        template.pValue = Boolean.valueOf(true);
        privateKeyTemplate[0] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_PRIVATE;
        template.pValue = Boolean.valueOf(true);
        privateKeyTemplate[1] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_SUBJECT;
        template.pValue = kci.getBasicSubject();
        privateKeyTemplate[2] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_ID;
        template.pValue = kci.getExtendedSubject();
        privateKeyTemplate[3] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_SENSITIVE;
        template.pValue = Boolean.valueOf(true);
        privateKeyTemplate[4] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_DECRYPT;
        template.pValue = Boolean.valueOf(true);
        privateKeyTemplate[5] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_SIGN;
        template.pValue = Boolean.valueOf(true);
        privateKeyTemplate[6] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_UNWRAP;
        template.pValue = Boolean.valueOf(true);
        privateKeyTemplate[7] = template;
        template = new CK_ATTRIBUTE();
        template.type = PKCS11Constants.CKA_LABEL;
        template.pValue = currentDate + kci.getExtendedSubject();
        privateKeyTemplate[8] = template;
        return privateKeyTemplate;
    }

    static {

        // Each entry is decoded once at class initialization; its position in this array is the
        // index used by every other method.
        encodedStrings = (new String[] {
            decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")),
            decodeChars(xorChars("")), decodeChars(xorChars("")),
            decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")),
            decodeChars(xorChars("")), decodeChars(xorChars("")),
            decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")), decodeChars(xorChars("")),
            decodeChars(xorChars("")), decodeChars(xorChars("")),
            decodeChars(xorChars("")), decodeChars(xorChars("")),
            decodeChars(xorChars(""))
        });

    }

    // Single-character strings get their only char masked; longer ones pass through unchanged.
    private static char[] xorChars(String s) {
        char[] cArray = s.toCharArray();
        int l;
        do {
            l = cArray.length;
            if (l >= 2) return cArray;
        } while (l == 0);
        // 0x7f flips the low seven bits of that one char before decodeChars applies its own mask.
        cArray[0] ^= 0x7f;
        return cArray;
    }

    // XORs every char with a key cycling over five values; the first char is always processed.
    private static String decodeChars(char[] input) {
        char query[] = input;
        int i = 0;
        do {
            int k;
            // The key is chosen by position modulo 5: position 7 gives 7 % 5 = 2, so that char is
            // XORed with 8.
            switch (i % 5) {
            case 0:
                k = 53; break;
            case 1:
                k = 2; break;
            case 2:
                k = 8; break;
            case 3:
                k = 30; break;
            default:
                k = 127; break;
            }
            // The array is changed in place, so the char[] returned by xorChars is used up by this
            // call.
            query[i] ^= k;
            i++;
        } while (i < query.length);
        // Interning makes equal decoded strings share one instance.
        return (new String(query)).intern();
    }

}
