package com.growingio.agent.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionUtilTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String mapping() throws Exception {
        File mapping = temp.newFile("mapping.txt");
        FileUtils.writeStringToFile(mapping, "com.example.app.MainActivity ----> a.a\n"
                + "com.example.app.ExampleService ----> a.b\n", StandardCharsets.UTF_8);
        return mapping.getPath();
    }

    @Test
    public void obfuscatedNamesGetCodesKeyedByTheVersionName() throws Exception {
        EncryptionUtil.setEncodeRules("1.2");
        EncryptionUtil.initMappings(mapping());
        assertEquals(2, EncryptionUtil.getMap().size());
        assertTrue(EncryptionUtil.containProguardClassName("a.a"));
        assertFalse(EncryptionUtil.containProguardClassName("com.example.app.MainActivity"));

        // AES, keyed by the versionName repeated to 16 characters, of the name's digest prefix.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.example.app.MainActivity".getBytes());
        // %064x pads the digest to 64 hex digits, so leading zero bytes keep their place before
        // the first seven digits are taken.
        String prefix = String.format("%064x", new BigInteger(1, digest)).substring(0, 7).toUpperCase();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Example: "1.2" repeated gives "1.21.21.21.21.21", which is 16 bytes, an AES-128 key.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("1.21.21.21.21.21".getBytes(), "AES"));
        assertEquals(Base64.getUrlEncoder().encodeToString(cipher.doFinal(prefix.getBytes())),
                EncryptionUtil.getOriginalClassName("a.a"));
    }

    @Test
    public void noVersionNameGivesNoCodesAndNoFileNoNames() throws Exception {
        EncryptionUtil.setEncodeRules("");
        EncryptionUtil.initMappings(mapping());
        assertTrue(EncryptionUtil.containProguardClassName("a.b"));
        assertNull(EncryptionUtil.getOriginalClassName("a.b"));

        // Loading again replaces the earlier map instead of adding to it: after two good loads, a
        // missing file leaves the map empty.
        EncryptionUtil.initMappings(new File(temp.getRoot(), "missing.txt").getPath());
        assertTrue(EncryptionUtil.getMap().isEmpty());
    }
}
