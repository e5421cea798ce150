/*
 * Builds a key manager from the JKS keystore at a given path and passes every X509KeyManager call
 * straight to it, so alias choice and key lookup follow the JDK's default behaviour. The keystore
 * is read once, in the constructor, through MyX509TrustManager.loadKeyStore, so keys added to the
 * file afterwards are seen only by a new instance.
 */
package oracle.cloud.cpi.agent.install;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Offers the keys in the agent keystore.
 */
public class MyX509KeyManager implements X509KeyManager {
    private final X509KeyManager keyManager;

    public MyX509KeyManager(String keystorePath, char[] password) throws GeneralSecurityException, IOException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password opens the keystore and recovers its private keys, so every key entry
        // must be protected by the keystore's own password or init fails.
        factory.init(MyX509TrustManager.loadKeyStore(keystorePath, password), password);
        // The cast relies on the factory's first manager being an X509KeyManager, as with the
        // JDK's default factory; any other kind would throw ClassCastException here.
        keyManager = (X509KeyManager) factory.getKeyManagers()[0];
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return keyManager.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }
}
