// Stand-in for the Keyczar library (org.keyczar, not on Maven Central): not the real library.
// Same API as Keyczar's Crypter, but its own cipher text format (AES-GCM), so it only reads what
// this stand-in wrote.
package org.keyczar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Keyczar's Crypter: encrypts and decrypts strings with the AES key set given by a
 * {@link KeyczarReader}.
 * <p>
 * Key set layout read here: the metadata is
 * {@code {"name":…, "purpose":"DECRYPT_AND_ENCRYPT", "type":"AES", "encrypted":false,
 * "versions":[{"versionNumber":1, "status":"PRIMARY", "exportable":false}]}} and each key version
 * is {@code {"aesKeyString":<web-safe base64 of the raw key>, "size":<bits>, "mode":"GCM"}}.
 * <p>
 * Cipher text: web-safe base64 without padding of
 * {@code [0x00][first 4 bytes of SHA-1 of the key][12-byte IV][AES-GCM cipher text + 16-byte tag]}.
 * Encryption uses the primary key; decryption picks the key by the 4-byte hash, so older versions
 * still decrypt.
 */
public class Crypter {

    private static final byte FORMAT_VERSION = 0;
    private static final int KEY_HASH_SIZE = 4;
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;
    private static final int HEADER_SIZE = 1 + KEY_HASH_SIZE;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<Integer, SecretKeySpec> keysByHash = new HashMap<>();
    private SecretKeySpec primaryKey;
    private byte[] primaryHash;

    public Crypter(KeyczarReader reader) throws KeyczarException {
        try {
            // Only versions, versionNumber, status and aesKeyString are read here; purpose, type,
            // size, mode and encrypted are ignored, whereas Keyczar's Crypter rejects a key set
            // whose purpose is not DECRYPT_AND_ENCRYPT.
            JsonObject meta = JsonParser.parseString(reader.getMetadata()).getAsJsonObject();
            for (JsonElement element : meta.getAsJsonArray("versions")) {
                JsonObject version = element.getAsJsonObject();
                JsonObject key = JsonParser.parseString(
                        reader.getKey(version.get("versionNumber").getAsInt())).getAsJsonObject();
                byte[] raw = Base64.getUrlDecoder().decode(key.get("aesKeyString").getAsString());
                SecretKeySpec spec = new SecretKeySpec(raw, "AES");
                byte[] hash = keyHash(raw);
                keysByHash.put(ByteBuffer.wrap(hash).getInt(), spec);
                if ("PRIMARY".equals(version.get("status").getAsString())) {
                    primaryKey = spec;
                    primaryHash = hash;
                }
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            throw new KeyczarException("Invalid key set", e);
        }
    }

    public String encrypt(String input) throws KeyczarException {
        if (primaryKey == null) {
            throw new KeyczarException("No primary key");
        }
        byte[] iv = new byte[IV_SIZE];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, primaryKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
            ByteBuffer out = ByteBuffer.allocate(HEADER_SIZE + IV_SIZE + encrypted.length);
            out.put(FORMAT_VERSION).put(primaryHash).put(iv).put(encrypted);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out.array());
        } catch (GeneralSecurityException e) {
            throw new KeyczarException("Unable to encrypt", e);
        }
    }

    public String decrypt(String ciphertext) throws KeyczarException {
        byte[] data;
        try {
            data = Base64.getUrlDecoder().decode(ciphertext);
        } catch (IllegalArgumentException e) {
            throw new KeyczarException("Invalid base64 cipher text", e);
        }
        if (data.length < HEADER_SIZE + IV_SIZE + TAG_BITS / 8) {
            throw new KeyczarException("Cipher text too short");
        }
        if (data[0] != FORMAT_VERSION) {
            throw new KeyczarException("Bad cipher text version: " + data[0]);
        }
        SecretKeySpec key = keysByHash.get(ByteBuffer.wrap(data, 1, KEY_HASH_SIZE).getInt());
        if (key == null) {
            throw new KeyczarException("Key not found");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(TAG_BITS, data, HEADER_SIZE, IV_SIZE));
            byte[] plain = cipher.doFinal(data, HEADER_SIZE + IV_SIZE,
                    data.length - HEADER_SIZE - IV_SIZE);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new KeyczarException("Unable to decrypt", e);
        }
    }

    private static byte[] keyHash(byte[] raw) throws GeneralSecurityException {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(raw), KEY_HASH_SIZE);
    }
}
