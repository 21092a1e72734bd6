package pl.com.galmelix.crypto.library.properties;

import java.net.URI;
import java.util.List;

import pl.com.galmelix.crypto.library.CommitmentType;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.interfaces.CryptoProvider2;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.transport.DataSource;
import pl.com.galmelix.transport.Proxy;
import pl.com.galmelix.xml.Element;
import pl.com.galmelix.xml.pdf.model.PdfProperties;
import pl.com.galmelix.xml.xades.ClaimedRole;
import pl.com.galmelix.xml.xades.SignatureProductionPlace;

/**
 * Klasa definiuje w³aœciwoœci potrzebne do sk³adania podpisu
 */
public class SigningProperties {
    private final static String defaultEncoding = decode("");
    private CryptoProvider2 publicProvider;
    private KeyCertInfo keyCertInfo;
    private LocalStore localStore;
    private Proxy proxyProperties;
    private boolean timeStampInputData = false;
    private SignatureType signatureType;
    private boolean parallelSignature;
    private SupportedDigestAlgorithm digestAlgorithm = SupportedDigestAlgorithm.SHA1;
    private boolean eDeklaracja = false;
    private CommitmentType commitmentType = CommitmentType.NOT_SET;
    private boolean enveloped = false;
    private PdfProperties pdfProperties;
    private TimeStampingProperties timeStampingProperties;
    private boolean dataAttach = false;
    private boolean encodeToBase64 = true;
    private SignatureProductionPlace signatureProductionPlace = null;
    private ClaimedRole claimedRole = null;
    private boolean counterSignature = false;
    private boolean removeExistedSignature = false;
    private pl.com.galmelix.transport.DataSource contentTimeStamp = null;
    private String encoding = defaultEncoding;
    private URI dataLocation = null;
    private List<URI> attachments;

    /**
     * Odkodowuje napis zaszyfrowany XOR-em z kluczem zaleznym od pozycji znaku
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public SigningProperties() {
        boolean shared = TimeStampingProperties.sharedFlag;
        if (shared) {
            Element.flowFlag = !Element.flowFlag;
        }
    }

    /**
     * Zwraca profil podpisywania (zobowiazanie)
     * @return profil podpisywania
     */
    public CommitmentType getCommitmentType() {
        return commitmentType;
    }

    /**
     * Ustawia profil podpisywania(zobowi¹zanie)
     * @param commitmentType profil podpisywania
     */
    public void setCommitmentType(CommitmentType commitmentType) {
        this.commitmentType = commitmentType;
    }

    public void setEnveloped(boolean enveloped) {
        this.enveloped=enveloped;
    }

    public boolean isEnveloped() {
        return enveloped;
    }

    /**
     * Zwraca informacje o pliku PDF podpisywanym i polu podpisu
     * @return struktura PDFProperties
     */
    public PdfProperties getPdfProperties() {
        return pdfProperties;
    }

    /**
     * Ustala informacje o pliku PDF podpisywanym i polu podpisu
     * @param pdfProperties struktura PDFProperties
     */
    public void setPdfProperties(PdfProperties pdfProperties) {
        this.pdfProperties = pdfProperties;
    }

    /**
     * Ustala ³onê do pliku podpisywanego
     * @param uri ³onê do pliku
     */
    public void setDataLocation(URI uri) {
        this.dataLocation = uri;
    }

    /**
     * Pobiera ³onê do pliku podpisywanego
     * @return ³onê do pliku
     */
    public URI getDataLocation() {
        return dataLocation;
    }

    /**
     * Zwraca listê za³¹czników do formatu
     * @return lista ³on do za³¹czników
     */
    public List<URI> getAttachments() {
        return attachments;
    }

    /**
     * Ustawia listê za³¹czników
     * @param attachments lista ³on do za³¹czników
     */
    public void setAttachments(List<URI> attachments) {
        this.attachments = attachments;
    }

    public pl.com.galmelix.transport.DataSource getContentTimeStamp() {
        return contentTimeStamp;
    }

    public void setContentTimeStamp(pl.com.galmelix.transport.DataSource contentTimeStamp) {
        this.contentTimeStamp = contentTimeStamp;
    }

    /**
     * Czy ma byc zlozony podpis typu kontrasygnata
     * @return true jesli kontrasygnata, false - inny typ
     */
    public boolean isCounterSignature() {
        return counterSignature;
    }

    /**
     * Ustawia flage zlozenia kontrasygnaty
     * @param counterSignature true jesli kontrasygnata, false - inny typ
     */
    public void setCounterSignature(boolean counterSignature) {
        this.counterSignature = counterSignature;
    }

    public ClaimedRole getClaimedRole() {
        return claimedRole;
    }

    public void setClaimedRole(ClaimedRole claimedRole) {
        this.claimedRole = claimedRole;
    }

    public boolean isDataAttach() {
        return dataAttach;
    }

    public void setDataAttach(boolean dataAttach) {
        this.dataAttach = dataAttach;
    }

    /**
     * Zwraca obiekt reprezentujacy miejsce zlozenia podpisu
     * @return obiekt SignatureProductionPlace z adresem
     */
    public SignatureProductionPlace getSignatureProductionPlace() {
        return signatureProductionPlace;
    }

    /**
     * Ustawia miejsce zlozenia podpisu
     * @param signatureProductionPlace obiekt reprezentujacy miejsce zlozenia podpisu z adresem
     */
    public void setSignatureProductionPlace(SignatureProductionPlace signatureProductionPlace) {
        this.signatureProductionPlace = signatureProductionPlace;
    }

    /**
     * Czy usuwac istniejacy podpis
     * @return true jesli istniejacy podpis ma byc usuniety
     */
    public boolean isRemoveExistedSignature() {
        return removeExistedSignature;
    }

    /**
     * Ustawia flage usuwania istniejacego podpisu
     * @param removeExistedSignature true jesli istniejacy podpis ma byc usuniety
     */
    public void setRemoveExistedSignature(boolean removeExistedSignature) {
        this.removeExistedSignature = removeExistedSignature;
    }

    /**
     * Czy podpisywac rownolegle
     * @return true jesli podpis rownolegly
     */
    public boolean isParallelSignature() {
        return parallelSignature;
    }

    /**
     * Ustawia flage mowiaca o sposobie podpisywania
     * @param parallelSignature czy ma podpisywac rownolegle
     */
    public void setParallelSignature(boolean parallelSignature) {
        this.parallelSignature = parallelSignature;
    }

    /**
     * Zwraca wlasciwosci znakowania czasem, przekazujac im ustawienia proxy
     * @return obiekt TimeStampingProperties
     */
    public TimeStampingProperties getTimeStampingProperties() {
        if (!TimeStampingProperties.sharedFlag)
            if (this.timeStampingProperties != null)
                this.timeStampingProperties.setProxyProperties(this.proxyProperties);
        return timeStampingProperties;
    }

    /**
     * Ustawia wlasciwosci znakowania czasem
     * @param timeStampingProperties obiekt TimeStampingProperties
     */
    public void setTimeStampingProperties(TimeStampingProperties timeStampingProperties) {
        this.timeStampingProperties = timeStampingProperties;
    }

    /**
     * Klucz i certyfikat z tego klucza, który ma byc uzyty do
     * zlozenia podpisu elektronicznego
     * @return obiekt KeyCertInfo
     */
    public KeyCertInfo getKeyCertInfo() {
        return keyCertInfo;
    }

    /**
     * Ustawia klucz i certyfikat do podpisywania
     * @param keyCertInfo obiekt KeyCertInfo
     */
    public void setKeyCertInfo(KeyCertInfo keyCertInfo) {
        this.keyCertInfo = keyCertInfo;
    }

    public CryptoProvider2 getPublicProvider() {
        return publicProvider;
    }

    public void setPublicProvider(CryptoProvider2 publicProvider) {
        this.publicProvider = publicProvider;
    }

    public LocalStore getLocalStore() {
        return localStore;
    }

    public void setLocalStore(LocalStore localStore) {
        this.localStore = localStore;
    }

    public Proxy getProxyProperties() {
        return proxyProperties;
    }

    public void setProxyProperties(Proxy proxyProperties) {
        this.proxyProperties = proxyProperties;
    }

    public boolean isTimeStampInputData() {
        return timeStampInputData;
    }

    public void setTimeStampInputData(boolean timeStampInputData) {
        this.timeStampInputData = timeStampInputData;
    }

    /**
     * Zwraca typ podpisu
     * @return obiekt SignatureType
     */
    public SignatureType getSignatureType() {
        return signatureType;
    }

    /**
     * Ustawia typ podpisu
     * @param signatureType obiekt SignatureType
     */
    public void setSignatureType(SignatureType signatureType) {
        this.signatureType = signatureType;
    }

    /**
     * Czy dane w formie binarnej maja byc kodowane Base64
     * @return true jesli kodowac
     */
    public boolean isEncodeToBase64() {
        return encodeToBase64;
    }

    /**
     * Ustawia flage czy kodowac do Base64
     * @param encodeToBase64
     */
    public void setEncodeToBase64(boolean encodeToBase64) {
        this.encodeToBase64 = encodeToBase64;
    }

    /**
     * Zwraca typ kodowania
     * @return
     */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Zwraca typ algorytmu skrotu uzyty do liczenia skrotu
     * @return obiekt SupportedDigestAlgorith
     */
    public SupportedDigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Ustawia algorytm skrotu do liczenia skrotu
     * @param digestAlgorithm obiekt SupportedDigestAlgorith
     */
    public void setDigestAlgorithm(SupportedDigestAlgorithm digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Ustawia flage czy podpisujemy e-Delklaracje. 
     * @param eDeklaracja true - podpisujemy e-Deklaracje, false - podpisujemy cos innego
     */
    public void setEDeklaracja(boolean eDeklaracja) {
        this.eDeklaracja = eDeklaracja;
    }

    /**
     * Czy podpisujemy e-Deklaracje. 
     * @return true jesli podpisujemy e-Deklaracje
     */
    public boolean isEDeklaracja() {
        return this.eDeklaracja;
    }
}
