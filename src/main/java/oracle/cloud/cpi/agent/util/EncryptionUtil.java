/*
 * Encrypts text with AES-GCM under a 128-bit key, using a fresh random 12-byte IV and a 128-bit
 * tag on every call, so the same input gives different output each time. decrypt splits the
 * decoded bytes the same way: the first 12 bytes are the IV and the rest is cipher text with the
 * tag. A changed text or another key makes doFinal throw AEADBadTagException. Deleting the key
 * file means a new key is made on next use, and all existing texts can no longer be read.
 */
package oracle.cloud.cpi.agent.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.cloud.cpi.agent.install.InstallerUtils;

/**
 * Encrypts the agent's secrets with AES, under a key kept in agent/cert of the agent home and
 * made on first use. The text is Base64 of the IV followed by the cipher text.
 */
public final class EncryptionUtil {
    private static final String KEY_FILE_NAME = "encryption.key";
    private static final int IV_LENGTH = 12;

    private EncryptionUtil() {
    }

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Example: a 5-byte UTF-8 input gives 5 + 16 tag = 21 cipher bytes; with the IV that makes
        // 33 bytes, which Base64 turns into 44 characters.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    public static String decrypt(String text) throws Exception {
        byte[] data = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // Everything after the IV is passed to doFinal, which checks the tag before returning any
        // plain text.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * Synchronized so that two first calls cannot each generate and write a different key; the
     * file is still read again on every call.
     */
    private static synchronized SecretKey getKey() throws Exception {
        Path keyFile = Paths.get(InstallerUtils.getAgentHome(), "agent", "cert", KEY_FILE_NAME);
        if (!Files.exists(keyFile)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            Files.createDirectories(keyFile.toAbsolutePath().getParent());
            Files.write(keyFile, generator.generateKey().getEncoded());
        }
        return new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
    }
}
