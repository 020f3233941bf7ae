package com.welletro.pocketcloudfull.secure;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored passwords with AES. The key is derived once from the device id and the package
 * name, so the text stored in wyse.db is of no use on another device. Output is Base64 of a random
 * IV followed by the cipher text; null in gives null out.
 */
public class Crypto {
    private static Crypto INSTANCE = null;
    private final SecretKeySpec key;

    private Crypto(Context context) throws Exception {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String identity = context.getPackageName() + ":" + deviceId;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the 32 digest bytes are kept, giving a 128-bit AES key.
        key = new SecretKeySpec(digest, 0, 16, "AES");
    }

    public static synchronized Crypto getObfuscatorInstance(Context context) {
        if (INSTANCE == null) {
            try {
                INSTANCE = new Crypto(context);
            } catch (Exception e) {
                // A failed build leaves INSTANCE null, so the next call tries again.
                throw new IllegalStateException("No key for stored passwords", e);
            }
        }
        return INSTANCE;
    }

    private static Crypto get() throws Exception {
        if (INSTANCE == null) {
            throw new Exception("Crypto must be initialized with a context first");
        }
        return INSTANCE;
    }

    public static String encrypt(String plain) throws Exception {
        if (plain == null) {
            return null;
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, get().key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Example: a 3-byte password pads to one 16-byte block, so out is 32 bytes and its Base64
        // text is 44 characters.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws Exception {
        if (encrypted == null) {
            return null;
        }
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 decoded bytes are the IV; if fewer than 16 bytes decode, the IV spec throws
        // before any decryption.
        cipher.init(Cipher.DECRYPT_MODE, get().key, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
