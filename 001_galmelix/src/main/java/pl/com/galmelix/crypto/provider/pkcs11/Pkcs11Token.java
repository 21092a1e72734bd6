/*
 * A CryptoProvider that signs with RSA (CKM_RSA_PKCS) keys on PKCS#11 tokens through the IAIK
 * wrapper. initialize connects to modulePath, lists the slots that have a token and, through a
 * short session per slot, turns each certificate object into a KeyCertInfo. Each one carries its
 * DER bytes, CKA_ID, decoded issuer, subject, serial and validity, and the token's label and
 * serial number. sign calls login, which opens a fresh session and asks PasswordContainer for a
 * PIN until the token accepts it. login then finds the private key whose CKA_ID matches the
 * certificate; sign signs, logs out and closes the session. The public pkcs11 field is the shared
 * module handle, which closeModule finalizes and hasTokens sets up and tears down on its own.
 */
package pl.com.galmelix.crypto.provider.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.mozilla.jss.asn1.i;

import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.interfaces.CryptoProvider;

/**
 * Implementation of Pkcs11 protocol.
 *
 */
public class Pkcs11Token implements CryptoProvider {
    private static final String[] encryptedStrings = {
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars("")),
            decryptToString(decryptToChars(""))
    };

    static {
        defaultModulePath = decryptToString(decryptToChars(""));
    }

    /**
     * The static block above assigns this field before its declaration. Static initializers run in
     * text order, and a declaration without an initializer does not reset the value, so the
     * assigned value stands.
     */
    private static String defaultModulePath;

    /**
     * The default module; setModulePath must be called before initialize or hasTokens for a
     * different module to be used.
     */
    private String modulePath = encryptedStrings[5];
    /**
     * Null means no module is connected: sign returns null, and the token-info methods return
     * their fallback strings.
     */
    public PKCS11 pkcs11 = null;
    /**
     * Instance field holding the handle of the certificate object loadCertificates is currently
     * reading.
     */
    long currentObject = -1;
    /**
     * Raw list of KeyCertInfo that stays null until initialize runs, so getKeyCertInfos needs
     * initialize first.
     */
    ArrayList keyCertInfos = null;

    public PKCS11 getPkcs11() {
        return pkcs11;
    }

    public KeyCertInfo[] getKeyCertInfos() {
        // Copies into a new array; changing that array does not change the list.
        KeyCertInfo[] kcis = new KeyCertInfo[keyCertInfos.size()];
        keyCertInfos.toArray(kcis);
        return kcis;
    }

    /**
     * Searches for certificates on token and adds them to keyCertInfos.
     *
     * @param slotID
     * @throws ProviderException
     */
    private void loadCertificates(long session, long slotID) throws ProviderException {
        boolean flag = Pkcs11Provider.flowFlag;
        CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
        CK_ATTRIBUTE[] attributes;

        template[0] = new CK_ATTRIBUTE();
        template[0].type = PKCS11Constants.CKA_ID;

        try {
            template = new CK_ATTRIBUTE[1];
            template[0] = new CK_ATTRIBUTE();
            // Matches every object whose class is certificate.
            template[0].type = PKCS11Constants.CKA_CLASS;
            template[0].pValue = new Long(PKCS11Constants.CKO_CERTIFICATE);

            pkcs11.C_FindObjectsInit(session, template);
            // A single call returns at most 100 handles and no further call is made, so a token
            // with more certificates yields only the first 100.
            long foundObjects[] = pkcs11.C_FindObjects(session, 100);

            if (!flag) {
                if (foundObjects != null) {
                    for (int index = 0; index < foundObjects.length; index++) {
                        currentObject = foundObjects[index];

                        attributes = new CK_ATTRIBUTE[2];
                        attributes[0] = new CK_ATTRIBUTE();
                        attributes[0].type = PKCS11Constants.CKA_VALUE;
                        attributes[1] = new CK_ATTRIBUTE();
                        attributes[1].type = PKCS11Constants.CKA_ID;

                        // One call reads both the DER certificate value and its CKA_ID.
                        pkcs11.C_GetAttributeValue(session, currentObject, attributes);
                        try {
                            KeyCertInfo keyCertInfo = new KeyCertInfo();
                            keyCertInfo.setCert((byte[]) attributes[0].pValue);
                            // This ID is what findSigningKey later uses to pick the matching
                            // private key.
                            keyCertInfo.setCertID((byte[]) attributes[1].pValue);
                            keyCertInfo.setSlotID(slotID);
                            keyCertInfo.setCertDecoded((org.mozilla.jss.d.a.a) i.a(org.mozilla.jss.d.a.a.e(), keyCertInfo.getCert()));
                            keyCertInfo.setBasicIssuer(keyCertInfo.getCertDecoded().d().d().c());
                            keyCertInfo.setBasicSubject(keyCertInfo.getCertDecoded().d().g().c());
                            keyCertInfo.setExtendedIssuer(keyCertInfo.getCertDecoded().d().d().f());
                            keyCertInfo.setExtendedSubject(keyCertInfo.getCertDecoded().d().g().f());
                            keyCertInfo.setSerial(keyCertInfo.getCertDecoded().d().b().toString());

                            keyCertInfo.setValidityNotAfter(keyCertInfo.getCertDecoded().d().f());
                            keyCertInfo.setValidityNotBefore(keyCertInfo.getCertDecoded().d().e());

                            // Token info is read again for each certificate, always for this
                            // certificate's own slot.
                            CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(slotID);
                            keyCertInfo.setSlotName(new String(tokenInfo.label));
                            keyCertInfo.setModuleSerialNumber(new String(tokenInfo.serialNumber));
                            keyCertInfo.setPrivateProvider(this);
                            keyCertInfos.add(keyCertInfo);
                        } catch (Exception x) {
                            System.out.println(encryptedStrings[0] + x.getMessage());
                            if (flag)
                                break;
                            continue;
                        }

                        if (flag)
                            return;
                    }
                    // The search is finalized before returning; an empty handle array returns here
                    // with nothing added.
                    pkcs11.C_FindObjectsFinal(session);
                    return;
                }
                // A null handle array finalizes the search and then falls through to the exception
                // below.
                pkcs11.C_FindObjectsFinal(session);
            }
            throw new ProviderException(encryptedStrings[1]);
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        } catch (Exception e) {
            throw new ProviderException(e.getMessage());
        }
    }

    /**
     * Find signature Key for giver certificate.
     *
     * @param keyCertInfo
     * @throws ProviderException
     */
    private void findSigningKey(KeyCertInfo keyCertInfo) throws ProviderException {
        boolean flag = Pkcs11Provider.flowFlag;
        // Reset first so that a failed search leaves no stale key handle.
        keyCertInfo.setSignatureKey(-1);
        try {
            // Matches a private key that may sign and whose CKA_ID equals the certificate's ID.
            CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[3];
            template[0] = new CK_ATTRIBUTE();
            template[0].type = PKCS11Constants.CKA_CLASS;
            template[0].pValue = new Long(PKCS11Constants.CKO_PRIVATE_KEY);
            template[1] = new CK_ATTRIBUTE();
            template[1].type = PKCS11Constants.CKA_SIGN;
            template[1].pValue = new Boolean(true);
            template[2] = new CK_ATTRIBUTE();
            template[2].type = PKCS11Constants.CKA_ID;
            template[2].pValue = keyCertInfo.getCertID();

            pkcs11.C_FindObjectsInit(keyCertInfo.getSession(), template);
            long foundObjects[] = pkcs11.C_FindObjects(keyCertInfo.getSession(), 100);

            if (!flag) {
                if (foundObjects != null) {
                    // With the flag false, only the first handle is taken and the loop stops, so
                    // among several matches the first wins. An empty array leaves the key at -1
                    // and returns normally.
                    for (int i = 0; i < foundObjects.length; i++) {
                        if (flag)
                            return;
                        if (i == 0) {
                            keyCertInfo.setSignatureKey(foundObjects[i]);
                            if (!flag)
                                break;
                        }
                        if (flag)
                            break;
                    }
                    pkcs11.C_FindObjectsFinal(keyCertInfo.getSession());
                    return;
                }
                pkcs11.C_FindObjectsFinal(keyCertInfo.getSession());
            }
            throw new ProviderException(encryptedStrings[1]);
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        }

    }

    /**
     * Token description (manufacturer, label) is returned
     *
     * @return description of token
     * @throws ProviderException
     */
    public String getTokenDescription() throws ProviderException {
        try {
            if (pkcs11 != null) {
                // Slot 0 is queried whatever slots initialize found.
                CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(0);
                // CK_TOKEN_INFO text fields are fixed-length and padded with blanks, so the result
                // keeps trailing spaces.
                return new String(tokenInfo.manufacturerID) + "\n" + new String(tokenInfo.label);
            }
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        }
        return new String(encryptedStrings[2]);
    }

    /**
     * Returns token's serial number
     *
     * @return token's serial number
     * @throws ProviderException
     */
    public String getSerialNumber() throws ProviderException {
        try {
            if (pkcs11 != null) {
                CK_TOKEN_INFO tokenInfo = pkcs11.C_GetTokenInfo(0);
                return new String(tokenInfo.serialNumber);
            }
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        }
        return new String(encryptedStrings[3]);
    }

    /**
     * Requests password from password instance.
     *
     * @param keyCertInfo
     * @param incorrectPassword
     * @return password
     * @throws PasswordException
     */
    public char[] requestPassword(KeyCertInfo keyCertInfo, boolean incorrectPassword) throws PasswordException {
        // The boolean tells the container that the previous PIN was rejected.
        return PasswordContainer.getInstance().getPassword(keyCertInfo, incorrectPassword);
    }

    /**
     * Invalidates password saved in password container.
     *
     * @param keyCertInfo
     */
    public void invalidatePassword(KeyCertInfo keyCertInfo) {
        PasswordContainer passwordContainer = PasswordContainer.getInstance();
        passwordContainer.setPasswordValidity(keyCertInfo, null, null);
        passwordContainer.setPasswordValidity(keyCertInfo, null, 0);
    }

    /**
     * Logs on pkcs#11 device
     *
     * @param keyCertInfo
     * @throws ProviderException
     * @throws PasswordException
     */
    public void login(KeyCertInfo keyCertInfo) throws ProviderException, PasswordException {
        boolean flag = Pkcs11Provider.flowFlag;
        long slotIDs[];
        try {
            // The slot list is read again on each call, so a token removed since initialize is not
            // found and the call ends in the exception below.
            slotIDs = pkcs11.C_GetSlotList(true);
            for (int i = 0; i < slotIDs.length; i++) {
                long session = keyCertInfo.getSlotID();
                if (!flag) {
                    // Only the slot holding this certificate is used. Each call opens a new
                    // session there, which logout or the catch blocks close.
                    if (keyCertInfo.getSlotID() != slotIDs[i])
                        continue;
                    session = pkcs11.C_OpenSession(keyCertInfo.getSlotID(), PKCS11Constants.CKF_SERIAL_SESSION, null, null);
                }
                keyCertInfo.setSession(session);

                boolean incorrectPassword = false;
                while (true) {
                    try {
                        char[] password = requestPassword(keyCertInfo, incorrectPassword);
                        if (!flag) {
                            // A PIN longer than the token's maximum is treated as incorrect
                            // without being sent, so it takes the same re-prompt path.
                            if (password.length > pkcs11.C_GetTokenInfo(keyCertInfo.getSlotID()).ulMaxPinLen)
                                throw new PKCS11Exception(PKCS11Constants.CKR_PIN_INCORRECT);
                            pkcs11.C_Login(keyCertInfo.getSession(), PKCS11Constants.CKU_USER, password);
                        }
                    } catch (PKCS11Exception e) {
                        // A PIN error invalidates the stored PIN and prompts again; any other
                        // token error aborts the login.
                        if (!flag && (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT || e.getErrorCode() == PKCS11Constants.CKR_PIN_INVALID
                                || e.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE)) {
                            invalidatePassword(keyCertInfo);
                            continue;
                        } else {
                            throw new ProviderException(e);
                        }
                    }
                    findSigningKey(keyCertInfo);
                    return;
                }
            }
            throw new ProviderException(encryptedStrings[4]);
        } catch (PKCS11Exception pe) {
            // On a PKCS#11 failure, the key handle is cleared and any session opened here is
            // closed and set to -1 before the error is wrapped.
            if (flag || pkcs11 != null) {
                if (!flag)
                    keyCertInfo.setSignatureKey(-1);
                try {
                    if (!flag) {
                        if (keyCertInfo.getSession() != -1) {
                            pkcs11.C_CloseSession(keyCertInfo.getSession());
                            keyCertInfo.setSession(-1);
                        }
                    } else {
                        keyCertInfo.setSession(-1);
                    }
                } catch (PKCS11Exception ex) {
                }
            }
            throw new ProviderException(pe);
        } catch (Exception e) {
            // prompt cancelled, login refused or no signing key: the opened session is closed as well
            if (!flag && pkcs11 != null && keyCertInfo.getSession() != -1) {
                keyCertInfo.setSignatureKey(-1);
                try {
                    pkcs11.C_CloseSession(keyCertInfo.getSession());
                } catch (PKCS11Exception ex) {
                }
                keyCertInfo.setSession(-1);
            }
            // The original exception is rethrown unchanged after cleanup.
            throw e;
        }
    }

    /**
     * Logs out pkcs#11 device
     *
     * @param keyCertInfo
     * @throws ProviderException
     */
    public void logout(KeyCertInfo keyCertInfo) throws ProviderException {
        try {
            if (pkcs11 != null) {
                if (!Pkcs11Provider.flowFlag) {
                    if (keyCertInfo.getSession() == -1)
                        return;

                    // Logs out and closes the session, so each sign starts from a session freshly
                    // opened by login.
                    pkcs11.C_Logout(keyCertInfo.getSession());
                    pkcs11.C_CloseSession(keyCertInfo.getSession());
                }
                keyCertInfo.setSession(-1);
            }
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Signs message with signing key from given KeyCertInfo.
     *
     * @param message
     * @param keyCertInfo
     * @return signed message
     * @throws ProviderException
     * @throws PasswordException
     */
    public synchronized byte[] sign(byte[] message, KeyCertInfo keyCertInfo)
            throws ProviderException, PasswordException {

        if (pkcs11 == null)
            return null;

        byte[] signature;
        try {
            CK_MECHANISM mechanism = new CK_MECHANISM();
            mechanism.mechanism = PKCS11Constants.CKM_RSA_PKCS;
            mechanism.pParameter = null;
            // login opens the session, signing runs on it, and logout closes it again.
            login(keyCertInfo);
            pkcs11.C_SignInit(keyCertInfo.getSession(), mechanism, keyCertInfo.getSignatureKey());
            signature = pkcs11.C_Sign(keyCertInfo.getSession(), message);
            logout(keyCertInfo);
        } catch (PKCS11Exception e) {
            // Cleanup failures are ignored so that the signing error is the one reported. A
            // ProviderException from login is not caught here; login cleans up its own session.
            try {
                logout(keyCertInfo);
            } catch (Exception qe) {
            }
            throw new ProviderException(e);
        }
        return signature;
    }

    /**
     * Finalizes the pkcs#11 module.
     *
     * @throws ProviderException
     */
    public void closeModule() throws ProviderException {
        try {
            PKCS11 pkcs11lib = pkcs11;
            if (!Pkcs11Provider.flowFlag) {
                if (pkcs11lib == null)
                    return;
                System.out.println(encryptedStrings[12] + pkcs11.toString());
                pkcs11lib = pkcs11;
            }
            // After finalizing, the handle is nulled, so sign returns null and initialize
            // reconnects.
            pkcs11lib.C_Finalize(null);
            pkcs11 = null;
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        }
    }

    /**
     * Initializes token.
     *
     * @throws ProviderException
     * @throws IOException
     */
    public void initialize() throws ProviderException, IOException {
        boolean flag = Pkcs11Provider.flowFlag;
        try {
            keyCertInfos = new ArrayList<>();

            // This local shadows the field; with the flag false, it is pointed at the field once a
            // connection exists.
            PKCS11 pkcs11 = getPkcs11();
            if (!flag) {
                if (pkcs11 == null) {
                    this.pkcs11 = PKCS11Connector.connectToPKCS11Module(modulePath);
                    this.pkcs11.C_Initialize(null);
                }
                pkcs11 = this.pkcs11;
            }

            long[] slotIds = pkcs11.C_GetSlotList(true);
            // With the flag false, start becomes 0 after the empty check, so every slot is
            // scanned. With the flag true, it stays at the slot count and the loop body never
            // runs.
            int start = slotIds.length;
            if (!flag) {
                if (start == 0)
                    throw new ProviderException(encryptedStrings[10]);
                start = 0;
            }

            for (int i = start; i < slotIds.length; i++) {
                long session = pkcs11.C_OpenSession(slotIds[i], PKCS11Constants.CKF_SERIAL_SESSION, null, null);
                try {
                    loadCertificates(session, slotIds[i]);
                } finally {
                    // The scanning session is closed even when loadCertificates throws.
                    pkcs11.C_CloseSession(session);
                }
                if (flag)
                    break;
            }
        } catch (PKCS11Exception e) {
            PKCS11 pkcs11 = this.pkcs11;
            if (!flag && pkcs11 != null)
                try {
                    if (this.pkcs11 != null) ;
                } catch (Exception ex) {
                }
            throw new ProviderException(e);
        } catch (UnsatisfiedLinkError err) {

            // A link failure is rethrown only when the system property named by
            // encryptedStrings[9] starts with encryptedStrings[6]. Otherwise it is printed and
            // initialize returns normally.
            String libPath = System.getProperty(encryptedStrings[9]);
            if (libPath.toUpperCase().startsWith(encryptedStrings[6])) {
                throw err;
            }
            System.out.println(encryptedStrings[7] + System.getProperty(encryptedStrings[9]) + encryptedStrings[8] + err.getMessage());
        }
    }

    public boolean isAvailable() {
        return true;
    }

    public void setUris(URI[] uris) {
    }

    public void setModulePath(String modulePath) {
        this.modulePath = modulePath;
    }

    public static String getDefaultModulePath() {
        return Pkcs11Token.defaultModulePath;
    }

    public String getModulePath() {
        return modulePath;
    }

    public boolean hasTokens() throws ProviderException, IOException {
        boolean flag = Pkcs11Provider.flowFlag;
        try {
            PKCS11 pkcs11 = getPkcs11();
            if (!flag) {
                if (pkcs11 == null) {
                    this.pkcs11 = PKCS11Connector.connectToPKCS11Module(modulePath);
                    this.pkcs11.C_Initialize(null);
                }
                pkcs11 = this.pkcs11;
            }
            // The module is always finalized and the handle cleared after listing, so calling
            // hasTokens after initialize tears down that connection.
            long[] slotIds = pkcs11.C_GetSlotList(true);
            this.pkcs11.C_Finalize(null);
            this.pkcs11 = null;
            if (!flag) {
                if (slotIds.length != 0)
                    return true;
                return false;
            }
            // With the flag true, the result is true only for an odd slot count, for example 3 & 1
            // = 1.
            return (slotIds.length & 1) != 0;
        } catch (PKCS11Exception e) {
            // On an already-initialized module, the held handle is finalized and the check is
            // retried; with no handle held there is nothing to finalize, so the error is thrown.
            if (e.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                PKCS11 pkcs11 = this.pkcs11;
                if (!flag && pkcs11 == null)
                    throw new ProviderException(e);
                try {
                    pkcs11.C_Finalize(null);
                    this.pkcs11 = null;
                    return hasTokens();
                } catch (PKCS11Exception pe) {
                    throw new ProviderException(pe);
                }
            }
            throw new ProviderException(e);
        } catch (UnsatisfiedLinkError e) {
            throw e;
        }
    }

    public byte[] exportKey(KeyCertInfo keyCertInfo) throws ProviderException {
        // Key export always fails with a ProviderException.
        throw new ProviderException(encryptedStrings[11]);
    }

    // Single-character strings get their first character XOR-ed with a fixed key
    private static char[] decryptToChars(String s) {
        char[] buffer = s.toCharArray();
        int length;
        do {
            length = buffer.length;
            // Strings of two or more characters come back unchanged; a one-character string leaves
            // the loop.
            if (length >= 2)
                return buffer;
        } while (length == 0);
        // Example: 'A' (65) XOR 9 gives 72.
        buffer[0] = (char) (buffer[0] ^ 9);
        return buffer;
    }

    // XOR-decodes every character with a key cycling through five values
    private static String decryptToString(char[] charArray) {
        int len = charArray.length;
        int start = 0;
        char[] buffer = charArray;
        do {
            // The key cycles 26, 100, 61, 121, 9 by index modulo 5. For example, index 6 gives 6 %
            // 5 = 1, so that character is XOR-ed with 100.
            buffer[start] = (char) (buffer[start] ^ (start % 5 == 0 ? 26 : start % 5 == 1 ? 100 : start % 5 == 2 ? 61 : start % 5 == 3 ? 121 : 9));
            start++;
        } while (start < len);
        return new String(buffer).intern();
    }
}
