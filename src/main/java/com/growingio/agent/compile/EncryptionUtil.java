/*
 * Maps the right-hand name of each line in a mapping file to an encoded form of its left-hand name
 * and lets callers query that table. The encoding takes the first seven uppercase hex digits of
 * the name's SHA-256 digest, encrypts them with AES in ECB mode under a 16-character key built
 * from the configured rules, and returns URL-safe Base64. setEncodeRules must be called before
 * initMappings, because entries are encoded while the file is read. Without rules, every stored
 * value is null.
 */
package com.growingio.agent.compile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {

    private static String vdsAgentVersion           = null;
    private static String gradlePluginVersion           = null;
    private static String packageName               = null;
    private static String versionCode               = null;
    private static String encodeRules               = null;
    /**
     * Keyed by the text after the arrow in each mapping line and valued by the encoded text before
     * it; each initMappings call replaces it entirely.
     */
    private static Map<String, String> mappings = new HashMap<>();

    public static final String MAPPING_PATH_KEY = "com.growingio.mappingpath";

    /**
     * Any failure prints a message and yields null, and a null result is stored as that mapping's
     * value.
     */
    private static String AESEncode(String content) {
        try {
            String digestPrefix = encryptSHA256(content);
            return ecbEncrypt(digestPrefix.getBytes(), encodeRules);
        } catch (Exception e) {
            System.out.println("Encode Failed");
            return null;
        }
    }

    public static void initMappings(String path) {
        // If the file is missing, a notice is printed and the map stays empty, so every later
        // lookup misses.
        mappings = new HashMap<>();
        try {
            try (Stream<String> stream = Files.lines(Paths.get(path))) {
                stream.forEach(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        String[] strings = s.split("---->");
                        mappings.put(strings[1].trim(), AESEncode(strings[0].trim()));
                    }
                });
            }
        } catch (IOException e) {
            System.out.println("encryption file not found: 未加密");
        }
    }

    public static boolean containProguardClassName(String proguardName) {
        return mappings == null ? false : mappings.containsKey(proguardName);
    }

    /**
     * Returns the encoded value stored for the name, not a decoded one, or null for an unknown
     * name.
     */
    public static String getOriginalClassName(String proguardName) {
        return mappings == null ? null : mappings.get(proguardName);
    }

    public static Map<String, String> getMap() {
        return mappings;
    }

    public static void setVdsAgentVersion(String version) {
        vdsAgentVersion = version;
    }

    public static void setGioGradlePluginVersion(String version) {
        gradlePluginVersion = version;
    }

    public static void setEncodeRules(String rules){
        if (rules == null || rules.length() == 0){
            encodeRules = null;
            return;
        }

        // Repeats the rules until they reach at least 16 characters, then cuts the result to
        // exactly 16. For "abc", times is 16/3+1 = 6, giving 18 characters cut to 16. A
        // 20-character rule gives times 1 and is simply truncated. A null or empty rule clears the
        // key instead.
        int times = 16 / rules.length() + 1;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < times; i++) {
            builder.append(rules);
        }
        encodeRules = builder.toString().substring(0, 16);
    }

    private static String encryptSHA256(String content) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] result = digest.digest(content.getBytes());
            for (byte b : result) {
                sb.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            // 如果没有这个加密算法, 使用hash code长度为7
            return String.valueOf(content.hashCode()).substring(0, 7);
        }
        // The 64-character hex digest is uppercased and cut to its first 7 characters. If SHA-256
        // is unavailable, the first 7 characters of the decimal hashCode are used instead.
        return sb.toString().toUpperCase().substring(0, 7);
    }

    public static void setPackageName(String userPackageName) {
        packageName = userPackageName;
    }

    public static void setVersionCode(String userVersionCode) {
        versionCode = userVersionCode;
    }

    private static String ecbEncrypt(byte[] src, String key) throws Exception {
        if (key == null) {
            return null;
        }
        // 判断Key长度是否为16的倍数
        if (key.length() % 16 != 0) {
            return null;
        }
        byte[] raw = key.getBytes("UTF-8");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        // PKCS5 padding turns the 7-byte digest prefix into one 16-byte block, which URL-safe
        // Base64 with padding renders as 24 characters.
        byte[] encrypted = cipher.doFinal(src);
        byte[] encodedBytes = Base64.getUrlEncoder().encode(encrypted);
        return new String(encodedBytes, "UTF-8");
    }

}
