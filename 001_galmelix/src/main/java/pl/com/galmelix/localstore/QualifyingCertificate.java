package pl.com.galmelix.localstore;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.cert.CertificateUtils;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.interfaces.QualifyingCertificateChecker;

/**
 * Obiekt służy do sprawdzania czy ścieżka certyfikacji certyfikatu
 * jest zaufana względem podanego magazynu certyfikatów.
 * @see pl.com.galmelix.crypto.provider.interfaces.QualifyingCertificateChecker
 */
public class QualifyingCertificate implements QualifyingCertificateChecker {
	
	/**
	 * Magazyn certyfikatów wykorzystywany przy sprawdzaniu czy certyfikat
	 * jest kwalifikowany.
	 */
	private LocalStore store = null;
    private static final String nullStoreMessage=decodeString("");
    
	public QualifyingCertificate(LocalStore store) {
        if(LocalStore.mode==0){
            if(store==null){
                throw new IllegalArgumentException(nullStoreMessage);
            }
            this.store = store;
        }
	}

	/**
	 * Analizuje ścieżkę certyfikacji z magazynu i sprawdza czy łańcuch certyfikacji jest
	 * zaufany.
	 * @param certificate Badany certyfikat
	 * @return true jeżeli certyfikat jest certyfikatem zaufanym
	 * @throws InvalidBERException W przypadku problemów z dekodowaniem certyfikatu
	 * @throws NoSuchFieldException W przypadku błędu weryfikacji łańcucha
	 */
	public boolean isQualifyingCertificicate(KeyCertInfo certificate)
			throws InvalidBERException, NoSuchFieldException {
		try {
			return CertificateUtils.isTrustedChain(certificate.getCertDecoded(),store);
		} catch (CryptoException e) {
			throw new NoSuchFieldException(e.getMessage());
		}
	}

    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        int index = 0;
        do {
            int xorByte;
            if (index % 5 == 0) {
                xorByte = 82;
            } else if (index % 5 == 1) {
                xorByte = 44;
            } else if (index % 5 == 2) {
                xorByte = 95;
            } else if (index % 5 == 3) {
                xorByte = 102;
            } else {
                xorByte = 103;
            }
            chars[index] ^= xorByte;
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
