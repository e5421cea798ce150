package oracle.cloud.cpi.agent.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Downloads the certificate chain that OIC presents, once the JVM's trust store has verified it,
 * and stores it as trusted certificates in the agent keystore.
 */
public class CertDownloader {
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    /**
     * @param hostAndPort  OIC host and SSL port, as host:port
     * @param keystorePath JKS keystore to store the certificates in; made when missing
     * @param proxyHost    proxy to connect through, or null
     * @param proxyPort    port of the proxy, or null
     */
    public static void certExtract(String hostAndPort, String keystorePath, String proxyHost, String proxyPort)
            throws Exception {
        Proxy proxy = Proxy.NO_PROXY;
        // Both proxy values are needed; with either one null the connection goes direct. A port
        // that is not a number throws NumberFormatException.
        if (proxyHost != null && proxyPort != null) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
        }

        // Only a chain that the JVM's trust store (cacerts, or javax.net.ssl.trustStore) trusts is stored
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, null, null);

        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + hostAndPort).openConnection(proxy);
        conn.setSSLSocketFactory(ctx.getSocketFactory());
        conn.setConnectTimeout(JerseyClientEx.getConnectTimeout());
        Certificate[] chain;
        try {
            conn.connect();
            // Read before disconnect, because the certificates can only be read while connected.
            chain = conn.getServerCertificates();
        } finally {
            conn.disconnect();
        }

        File keystoreFile = new File(keystorePath);
        KeyStore keyStore;
        if (keystoreFile.exists()) {
            keyStore = MyX509TrustManager.loadKeyStore(keystorePath, KEYSTORE_PASSWORD);
        } else {
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null, KEYSTORE_PASSWORD);
            // The path is made absolute first, because a bare file name has no parent.
            // FileOutputStream fails when the folder is missing.
            keystoreFile.getAbsoluteFile().getParentFile().mkdirs();
        }
        // "oic.example.com:443" gives the aliases oic.example.com-1, -2, ... in chain order, leaf
        // first. A rerun overwrites the same aliases.
        String host = hostAndPort.split(":")[0];
        for (int i = 0; i < chain.length; i++) {
            keyStore.setCertificateEntry(host + "-" + (i + 1), chain[i]);
        }
        try (OutputStream out = new FileOutputStream(keystoreFile)) {
            keyStore.store(out, KEYSTORE_PASSWORD);
        }
        System.out.println("Added " + chain.length + " certificate(s) of " + hostAndPort + " to " + keystorePath);
    }
}
