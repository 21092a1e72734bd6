package pl.com.galmelix.crypto.library.properties;

import java.net.URI;
import java.util.Date;
import java.util.Map;

import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.localstore.LocalStore;
import pl.com.galmelix.transport.Proxy;
import pl.com.galmelix.xml.Element;

/**
 * Wlasciwosci do weryfikacji podpisow XAdES oraz PKCS#7
 */
public class VerifyingProperties {
    private Proxy proxyProperties;
    private LocalStore localStore;
    private boolean verifyWithRevocationValues;
    private SignatureType newSignatureType;
    private Date verifyingDate;
    private String timeStampId;
    private TimeStampingProperties timeStampingProperties;
    private URI p7DataFileName;
    private byte[] signedDataBuffer;
    private String signatureFileLocation;
    private URI xadesDataFileName;
    private SupportedDigestAlgorithm digestAlgorithm = SupportedDigestAlgorithm.SHA1;
    private boolean envelopedSignature = false;
    private Map<URI, URI> attachments;
    private boolean verifyOnCRL;

    public VerifyingProperties() {
        boolean shared = TimeStampingProperties.sharedFlag;
        verifyOnCRL = true;
        if (Element.flowFlag) {
            TimeStampingProperties.sharedFlag = !shared;
        }
    }

    public boolean isEnvelopedSignature() {
        return envelopedSignature;
    }

    public void setEnvelopedSignature(boolean envelopedSignature) {
        this.envelopedSignature = envelopedSignature;
    }

    /**
     * Mapa, ktora przechowuje zalaczniki
     * @param attachments mapa zalacznikow
     */
    public void setAttachments(Map<URI, URI> attachments) {
        this.attachments = attachments;
    }

    /**
     * Zwraca liste zalacznikow
     * @return mapa zalacznikow
     */
    public Map<URI, URI> getAttachments() {
        return attachments;
    }

    /**
     * Zwraca bufor podpisanych danych
     * @return
     */
    public byte[] getSignedDataBuffer() {
        return signedDataBuffer;
    }

    /**
     * Ustawia bufor podpisanych danych
     * @param signedDataBuffer podpisane dane
     */
    public void setSignedDataBuffer(byte[] signedDataBuffer) {
        this.signedDataBuffer = signedDataBuffer;
    }

    /**
     * Zwraca adnotacje czasowe (o ile istnieja)
     * @return obiekt TimeStampingProperties
     */
    public TimeStampingProperties getTimeStampingProperties() {
        return timeStampingProperties;
    }

    /**
     * Ustawia adnotacje czasowe
     * @param timeStampingProperties  obiekt TimeStampingProperties
     */
    public void setTimeStampingProperties(TimeStampingProperties timeStampingProperties) {
        this.timeStampingProperties = timeStampingProperties;
    }

    /**
     * Zwraca nowy typ podpisu
     * @return obiekt SignatureType
     */
    public SignatureType getNewSignatureType() {
        return newSignatureType;
    }

    /**
     * Ustawia nowy typ podpisu
     * @param newSignatureType obiekt SignatureType
     */
    public void setNewSignatureType(SignatureType newSignatureType) {
        this.newSignatureType = newSignatureType;
    }

    /**
     * Czy weryfikowac wraz z notatkami rewokacyjnymi
     * @return czy weryfikowac wraz z notkami rewokacyjnymi
     */
    public boolean isVerifyWithRevocationValues() {
        return verifyWithRevocationValues;
    }

    /**
     * Ustawia flage czy weryfikowac wraz z notatkami rewokacyjnymi
     * @param verifyWithRevocationValues czy weryfikowac wraz z notkami rewokacyjnymi
     */
    public void setVerifyWithRevocationValues(boolean verifyWithRevocationValues) {
        this.verifyWithRevocationValues = verifyWithRevocationValues;
    }

    /**
     * Zwraca datê na która nale¿y przeprowadziæ weryfikacje podpisu
     * @return data weryfikacji
     */
    public Date getVerifyingDate() {
        return verifyingDate;
    }

    /**
     * Ustala datê na która nale¿y przeprowadziæ weryfikacje podpisu
     * @param verifyingDate
     */
    public void setVerifyingDate(Date verifyingDate) {
        this.verifyingDate = verifyingDate;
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

    /**
     * Zwraca identyifikator znacznika czasowego
     * @return identyifikator znacznika czasowego
     */
    public String getTimeStampId() {
        return timeStampId;
    }

    /**
     * Ustawia identyifikator znacznika czasowego
     * @param timeStampId identyifikator znacznika czasowego
     */
    public void setTimeStampId(String timeStampId) {
        this.timeStampId = timeStampId;
    }

    /**
     * Zwraca laczenie do pliku danych weryfikowanego podpisu
     * @return laczenie do pliku podpisanego
     */
    public URI getP7DataFileName() {
        return p7DataFileName;
    }

    /**
     * Ustawia nazwe pliku danych P7
     * @param p7DataFileName nazwa pliku (pelna)
     */
    public void setP7DataFileName(URI p7DataFileName) {
        this.p7DataFileName = p7DataFileName;
    }

    public String getSignatureFileLocation() {
        return signatureFileLocation;
    }

    public void setSignatureFileLocation(String signatureFileLocation) {
        this.signatureFileLocation = signatureFileLocation;
    }

    public boolean isVerifyOnCRL() {
        return verifyOnCRL;
    }

    /**
     * Ustawia flage czy weryfikowac na podstawie CRL
     * @param verifyOnCRL
     */
    public void setVerifyOnCRL(boolean verifyOnCRL) {
        this.verifyOnCRL = verifyOnCRL;
    }

    public URI getXAdESDataFileName() {
        return xadesDataFileName;
    }

    public void setXAdESDataFileName(URI xadesDataFileName) {
        this.xadesDataFileName = xadesDataFileName;
    }

    public SupportedDigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(SupportedDigestAlgorithm digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }
}
