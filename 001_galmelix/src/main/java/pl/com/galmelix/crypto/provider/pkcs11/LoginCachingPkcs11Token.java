/*
 * Signs with keys on PKCS#11 tokens. It remembers, for each certificate ID, the PIN the session
 * was last logged in with, so repeated signatures skip C_Login when the same PIN comes back.
 * initialize connects to the module at defaultModulePath and reads certificates from every slot
 * that has a token, using one short-lived session per slot. It then opens one long-lived session
 * for each loaded KeyCertInfo. sign calls login before C_SignInit and C_Sign, and logout and
 * closeModule drop cache entries. The cache and the pkcs11 handle are shared state, so initialize
 * must run before login or sign.
 */
package pl.com.galmelix.crypto.provider.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;

public class LoginCachingPkcs11Token extends Pkcs11Provider {

    /**
     * Filled only by initialize from C_GetSlotList(true), so it holds only slots with a token
     * present.
     */
    private long[] slotIds = null;

    private static String libraryPath;

    /**
     * Maps a certificate ID to the PIN that the session is logged in with; a null value means no
     * cached login. Java arrays use identity equals and hashCode, so a lookup matches only the
     * same byte[] instance that was stored.
     */
    private HashMap<byte[], char[]> passwordCache;

    private static final String[] encryptedStrings = {
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars(""))};

    static {
        libraryPath = decodeChars(xorChars(""));
    }

    /**
     * Returns the library path.
     *
     * @return path to library
     */
    public static String getLibraryPath() {
        return libraryPath;
    }

    /**
     * Searches for all token present in computer and inits PKCS11 sessions.
     *
     * @throws ProviderException
     * @throws IOException
     */
    @Override
    public void initialize() throws ProviderException, IOException {
        // Read once so that every branch in this call sees the same value.
        boolean flag = Pkcs11Provider.flowFlag;
        try {
            // Re-running initialize discards earlier KeyCertInfos and all cached PINs.
            keyCertInfos = new ArrayList<>();
            passwordCache = new HashMap<byte[], char[]>();
            if (!flag) {
                // An existing module connection is reused; only a missing one is connected and
                // passed to C_Initialize.
                if (getPkcs11() == null) {
                    pkcs11 = PKCS11Connector.connectToPKCS11Module(defaultModulePath);
                    pkcs11.C_Initialize(null);
                }
                slotIds = pkcs11.C_GetSlotList(true);
            }
            int slotCount = slotIds.length;
            // Fails before any session is opened when no slot has a token.
            if (!flag && slotCount == 0) {
                throw new ProviderException(encryptedStrings[2]);
            }
            {
                // When the flag is false, i starts at 0 and walks every slot. When it is true, i
                // starts at slotCount and the body never runs.
                int i = flag ? slotCount : 0;
                while (i < slotIds.length) {
                    long session = pkcs11.C_OpenSession(slotIds[i], PKCS11Constants.CKF_SERIAL_SESSION, null, null);
                    try {
                        loadCertificates(session, slotIds[i]);
                    } finally {
                        // The scanning session is closed even if loadCertificates throws, so no
                        // slot keeps a stray session.
                        pkcs11.C_CloseSession(session);
                    }
                    i++;
                    if (flag)
                        break;
                }
            }
            {
                int i = 0;
                // Second pass: each KeyCertInfo gets its own session on its slot, used later by
                // login and sign. These sessions stay open until closeModule.
                while (i < keyCertInfos.size()) {
                    KeyCertInfo keyCertInfo = (KeyCertInfo) keyCertInfos.get(i);
                    keyCertInfo.setSession(pkcs11.C_OpenSession(keyCertInfo.getSlotID(), PKCS11Constants.CKF_SERIAL_SESSION, null, null));
                    i++;
                    if (flag)
                        break;
                }
            }
        } catch (PKCS11Exception e) {
            // The module was already initialized elsewhere: finalize it, drop the handle and rerun
            // initialize from the start, which reconnects.
            if (e.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                if (!flag && pkcs11 != null) {
                    try {
                        pkcs11.C_Finalize(null);
                        pkcs11 = null;
                        initialize();
                        return;
                    } catch (PKCS11Exception e2) {
                        throw new ProviderException(e2);
                    }
                }
            }
            if (!flag && pkcs11 != null)
                try {
                    if (pkcs11 != null) ;
                } catch (Exception ex) {
                }
            throw new ProviderException(e);
        } catch (UnsatisfiedLinkError err) {
            // Link failures are rethrown only when the system property named by
            // encryptedStrings[1] starts with encryptedStrings[4]. Otherwise the error is printed
            // and initialize returns normally, with no certificates loaded.
            String libPath = System.getProperty(encryptedStrings[1]);
            if (libPath.toUpperCase().startsWith(encryptedStrings[4])) {
                throw err;
            }
            System.out.println(encryptedStrings[3] + System.getProperty(encryptedStrings[1]) + encryptedStrings[0] + err.getMessage());
        }
    }

    @Override
    public synchronized byte[] sign(byte[] message, KeyCertInfo keyCertInfo)
            throws ProviderException, PasswordException {

        // With no module connected, the caller gets null rather than an exception.
        if (pkcs11 == null)
            return null;

        try {
            CK_MECHANISM mechanism = new CK_MECHANISM();
            mechanism.mechanism = PKCS11Constants.CKM_RSA_PKCS;
            mechanism.pParameter = null;
            // login may return at once, keeping the session and signature key from an earlier
            // login, when the supplied PIN equals the cached one.
            login(keyCertInfo);
            pkcs11.C_SignInit(keyCertInfo.getSession(), mechanism, keyCertInfo.getSignatureKey());
            return pkcs11.C_Sign(keyCertInfo.getSession(), message);
        } catch (PKCS11Exception e) {
            try {
                // drop the cached login so that login() really logs in again instead of recursing without bound
                passwordCache.put(keyCertInfo.getCertID(), null);
                login(keyCertInfo);
                // The retry goes through sign again, so it repeats the login and the full signing
                // sequence.
                return sign(message, keyCertInfo);
            } catch (Exception ex) {
                // If the new login or the retried sign fails, the session is logged out and the
                // first PKCS#11 error is reported.
                logout(keyCertInfo);
                throw new ProviderException(e);
            }
        }
    }

    /**
     * Logs on to Pkcs11 device
     *
     * @param keyCertInfo
     * @throws ProviderException
     * @throws PasswordException
     */
    @Override
    public void login(KeyCertInfo keyCertInfo) throws ProviderException, PasswordException {
        boolean flag = Pkcs11Provider.flowFlag;
        int incorrectPassword = 0;
        while (true) {
            try {
                // The second argument becomes true after a rejected PIN, so the prompt can say the
                // previous one was wrong.
                char[] password = requestPassword(keyCertInfo, incorrectPassword != 0);
                char[] cachedPass = passwordCache.get(keyCertInfo.getCertID());
                if (!flag) {
                    // Same PIN as cached: already logged in, return without calling
                    // findSigningKey. A different PIN: log out first, which also clears the entry,
                    // and then log in again.
                    if (cachedPass != null) {
                        if (Arrays.equals(password, cachedPass))
                            return;
                        logout(keyCertInfo);
                    }
                    pkcs11.C_Login(keyCertInfo.getSession(), PKCS11Constants.CKU_USER, password);
                    // Only a PIN the token accepted is cached.
                    passwordCache.put(keyCertInfo.getCertID(), password);
                }
            } catch (PKCS11Exception e) {
                if (!flag && (e.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT
                        || e.getErrorCode() == PKCS11Constants.CKR_PIN_INVALID
                        || e.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE)) {
                    // A rejected PIN is forgotten in both the container and the cache, and the
                    // loop prompts again.
                    incorrectPassword = 1;
                    invalidatePassword(keyCertInfo);
                    passwordCache.put(keyCertInfo.getCertID(), null);
                    continue;
                }
                // Any other token error also clears the cache entry, so the next call logs in
                // afresh.
                passwordCache.put(keyCertInfo.getCertID(), null);
                throw new ProviderException(e);
            }
            // Reached after a new C_Login. It looks up the private key matching this certificate's
            // ID.
            findSigningKey(keyCertInfo);
            return;
        }
    }


    /**
     * Logs out pkcs#11 device
     *
     * @param keyCertInfo
     * @throws ProviderException
     */
    @Override
    public void logout(KeyCertInfo keyCertInfo) throws ProviderException {
        try {
            if (pkcs11 != null) {
                if (!Pkcs11Provider.flowFlag) {
                    // A session of -1 means none is open; nothing is cleared or logged out.
                    if (keyCertInfo.getSession() == -1)
                        return;
                    passwordCache.put(keyCertInfo.getCertID(), null);
                }

                // Only logs out. The session stays open for the next login, because initialize
                // opened it for the lifetime of the module.
                pkcs11.C_Logout(keyCertInfo.getSession());
            }
        } catch (PKCS11Exception e) {
            passwordCache.put(keyCertInfo.getCertID(), null);
            throw new ProviderException(e);
        }
    }

    /**
     * Finalizes pkcs#11 sessions.
     *
     * @throws ProviderException
     */
    @Override
    public void closeModule() throws ProviderException {
        boolean flag = Pkcs11Provider.flowFlag;
        try {
            if (pkcs11 != null) {
                int i = 0;
                while (true) {
                    // With the flag false, the loop closes every KeyCertInfo session and then
                    // calls C_Finalize once. The cache is cleared inside the loop, so it is
                    // cleared only when at least one KeyCertInfo exists.
                    if (i < keyCertInfos.size()) {
                        passwordCache.clear();
                        pkcs11.C_CloseSession(((KeyCertInfo) keyCertInfos.get(i)).getSession());
                        i++;
                        if (!flag)
                            continue;
                        else
                            break;
                    }
                    pkcs11.C_Finalize(null);
                    break;
                }
                // A null handle makes later sign calls return null until initialize reconnects.
                pkcs11 = null;
            }
        } catch (PKCS11Exception e) {
            throw new ProviderException(e);
        }
    }

    // Single-character strings get their first character XOR-ed with a fixed key
    private static char[] xorChars(String s) {
        char[] buffer = s.toCharArray();
        int length;
        do {
            // Strings of two or more characters come back unchanged; a one-character string leaves
            // the loop.
            length = buffer.length;
            if (length >= 2)
                return buffer;
        } while (length == 0);
        // Example: 'A' (65) XOR 73 gives 8.
        buffer[0] = (char) (buffer[0] ^ 73);
        return buffer;
    }

    // XOR-decodes every character with a key cycling through five values
    private static String decodeChars(char[] charArray) {
        int len = charArray.length;
        int start = 0;
        char[] buffer = charArray;
        do {
            // The key depends on the index modulo 5. For example, index 7 gives 7 % 5 = 2, so that
            // character is XOR-ed with 101.
            buffer[start] = (char) (buffer[start] ^ (start % 5 == 0 ? 27 : start % 5 == 1 ? 61 : start % 5 == 2 ? 101 : start % 5 == 3 ? 66 : 73));
            start++;
        } while (start < len);
        // intern returns the JVM's canonical instance of the decoded text.
        return new String(buffer).intern();
    }
}
