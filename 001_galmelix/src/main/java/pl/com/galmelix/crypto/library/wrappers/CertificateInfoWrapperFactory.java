package pl.com.galmelix.crypto.library.wrappers;

import java.util.HashMap;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.localstore.LocalStore;

/**
 * Fabryka do wytwarzania i cache'owania opisow certyfikatów
 */
public class CertificateInfoWrapperFactory {
    private HashMap<String, CertificateInfoWrapper> cache = new HashMap<String, CertificateInfoWrapper>();

    /**
     * tworzy obiekt na podstawie certyfikatu
     * @param signerCertDer certyfikat podpisujacego
     * @param localStore miejsce gdzie sa zdefiniowane certyfikaty
     * @throws InvalidBERException
     * @throws NoSuchFieldException
     * @throws CryptoException 
     */
    public CertificateInfoWrapper createCertificateInfoWrapper(org.mozilla.jss.d.a.a signerCertDer, LocalStore localStore) throws InvalidBERException, NoSuchFieldException, CryptoException {
        if (cache == null) {
            return new CertificateInfoWrapper(signerCertDer, localStore);
        }
        String key = signerCertDer.d().d().c() + signerCertDer.d().g().c() + signerCertDer.d().b().toString();
        CertificateInfoWrapper result = cache.get(key);
        if (result == null) {
            result = new CertificateInfoWrapper(signerCertDer, localStore);
            cache.put(key, result);
        }
        return result;
    }

    /**
     * Tworzy obiekt na podstawie posiadanego KeyCertInfo
     * @param cert certyfikat, który bêdzie przechowywaæ
     * @param cacheResult czy zapisac utworzony obiekt w pamieci podrecznej
     * @throws InvalidBERException
     */
    public CertificateInfoWrapper createCertificateInfoWrapper(KeyCertInfo cert, boolean cacheResult) throws InvalidBERException {
        if (cache == null) {
            if (!cert.isLocked())
                return new CertificateInfoWrapper(cert);
            else
                return new CertificateInfoWrapper(true);
        }
        String key = null;
        CertificateInfoWrapper result = null;
        try {
            if (!cert.isLocked()) {
                key = cert.getCertDecoded().d().d().c() + cert.getCertDecoded().d().g().c() + cert.getCertDecoded().d().b().toString();
                result = cache.get(key);
            }
        }
        catch (Exception e) {
        }
        if (result == null) {
            if (!cert.isLocked())
                result = new CertificateInfoWrapper(cert);
            else
                result = new CertificateInfoWrapper(true);
            if (cacheResult && key != null)
                cache.put(key, result);
        }

        return result;
    }

}
