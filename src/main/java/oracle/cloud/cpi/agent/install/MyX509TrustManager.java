/*
 * Builds a trust manager from the certificates in a JKS keystore and delegates every check to it.
 * Whether a peer's chain is accepted therefore depends on the entries in that file rather than on
 * the JVM's default trust store. The keystore is read once, in the constructor, so certificates
 * stored later need a new instance. loadKeyStore is also used by MyX509KeyManager and
 * CertDownloader.
 */
package oracle.cloud.cpi.agent.install;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates in the agent keystore, the ones that CertDownloader stores.
 */
public class MyX509TrustManager implements X509TrustManager {
    private final X509TrustManager trustManager;

    public MyX509TrustManager(String keystorePath, char[] password) throws GeneralSecurityException, IOException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(loadKeyStore(keystorePath, password));
        // The cast relies on the factory's first manager being an X509TrustManager, as with the
        // JDK's default factory.
        trustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    /**
     * A missing file throws FileNotFoundException and a wrong password makes load throw
     * IOException; try-with-resources closes the stream in both cases.
     */
    static KeyStore loadKeyStore(String keystorePath, char[] password) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
