package pl.com.galmelix.crypto.library.properties;

import pl.com.galmelix.crypto.library.SupportedDigestAlgorithm;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.interfaces.CryptoProvider2;
import pl.com.galmelix.transport.Proxy;

/**
 * Informacje potrzebne do dopisania do podpisu dodatkowego znacznika czasowego.
 */
public class TimeStampingProperties {
    private Proxy proxyProperties;
    private KeyCertInfo keyCertInfo;
    private CryptoProvider2 publicProvider;
    private String timeStampHost;
    private String policy;

    private boolean authorisation;

    private SupportedDigestAlgorithm digestAlgorithm = SupportedDigestAlgorithm.SHA1;

    public static boolean sharedFlag = false;

    public boolean isAuthorisation() {
        return authorisation;
    }

    public void setAuthorisation(boolean authorisation) {
        this.authorisation = authorisation;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    /**
     * Zwraca provider kryptograficzny
     * @return obiekt CryptoProvider2
     */
    public CryptoProvider2 getPublicProvider() {
        return publicProvider;
    }

    /**
     * Ustawia provider kryptograficzny
     * @param publicProvider obiekt CryptoProvider2
     */
    public void setPublicProvider(CryptoProvider2 publicProvider) {
        this.publicProvider = publicProvider;
    }

    /**
     * Zwraca identut TSA
     * @return obiekt KeyCertInfo
     */
    public KeyCertInfo getKeyCertInfo() {
        return keyCertInfo;
    }

    /**
     * Ustawia identut TSA
     * @param keyCertInfo obiekt KeyCertInfo
     */
    public void setKeyCertInfo(KeyCertInfo keyCertInfo) {
        this.keyCertInfo = keyCertInfo;
    }

    /**
     * Zwraca informacje o proxy
     * @return obiekt Proxy
     */
    public Proxy getProxyProperties() {
        return proxyProperties;
    }

    /**
     * Ustawia informacje o proxy
     * @param proxyProperties obiekt Proxy
     */
    public void setProxyProperties(Proxy proxyProperties) {
        this.proxyProperties = proxyProperties;
    }

    /**
     * Zwraca adres TSA
     * @return adres TSA
     */
    public String getTimeStampHost() {
        return timeStampHost;
    }

    /**
     * Ustawia adres TSA
     * @param timeStampHost adres TSA
     */
    public void setTimeStampHost(String timeStampHost) {
        this.timeStampHost = timeStampHost;
    }

    /**
     * Zwraca algorytm skrotu do ktorego podpisywany jest skrot
     * @return obiekt SupportedDigestAlgorithm
     */
    public SupportedDigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Ustawia algorytm skrotu do ktorego podpisywany jest skrot
     * @param digestAlgorithm obiekt SupportedDigestAlgorithm
     */
    public void setDigestAlgorithm(SupportedDigestAlgorithm digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

}
