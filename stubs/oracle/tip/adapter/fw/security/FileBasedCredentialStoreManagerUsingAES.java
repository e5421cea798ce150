/*
 * Stand-in for Oracle's adapter framework file based credential store (oracle.tip.adapter.fw.security),
 * which no registry serves: the credential maps, serialized and encrypted with AES (CBC) under the
 * IV and key given to init, in one file.
 */
package oracle.tip.adapter.fw.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class FileBasedCredentialStoreManagerUsingAES {
    private static final FileBasedCredentialStoreManagerUsingAES INSTANCE = new FileBasedCredentialStoreManagerUsingAES();

    private Path file;
    private byte[] iv;
    private SecretKey key;

    private FileBasedCredentialStoreManagerUsingAES() {
    }

    public static FileBasedCredentialStoreManagerUsingAES getInstance() {
        return INSTANCE;
    }

    public synchronized void init(String file, byte[] iv, SecretKey key) {
        this.file = Paths.get(file);
        this.iv = iv.clone();
        this.key = key;
    }

    synchronized HashMap<String, HashMap<String, HashMap>> read() throws Exception {
        if (!Files.exists(file)) {
            return new HashMap<>();
        }
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Files.readAllBytes(file));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain))) {
            return (HashMap<String, HashMap<String, HashMap>>) in.readObject();
        }
    }

    synchronized void write(HashMap<String, HashMap<String, HashMap>> maps) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(maps);
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.write(file, cipher(Cipher.ENCRYPT_MODE).doFinal(bytes.toByteArray()));
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }
}
