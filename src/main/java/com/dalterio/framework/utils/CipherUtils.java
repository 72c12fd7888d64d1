/*
 * Encrypts and decrypts text with AES in CBC mode for exchange with the server. encryptParams does
 * the work and throws on error, while encrypt wraps it and yields an empty string on failure.
 * decrypt reverses the layout, taking the first 16 bytes as the IV, and also yields an empty
 * string on any failure. Both directions hash the text key with SHA-256 and keep its first 16
 * bytes, so both sides only need to agree on the key string.
 */
package com.dalterio.framework.utils;

import android.content.Context;
import android.util.Base64;

import com.dalterio.framework.config.AccountPrefs;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC 加解密，密文为 Base64(随机 IV + 密文)；秘钥取文本秘钥 SHA-256 的前 16 字节
 */
public class CipherUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** 加密，失败时抛出异常 */
    public static String encryptParams(String text, String key) throws Exception {
        // A fresh random IV on every call makes the same text and key encrypt differently each
        // time; the IV is sent ahead of the ciphertext so decrypt can recover it.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(text.getBytes(UTF8));
        // Output layout is bytes 0-15 for the IV and the rest for the ciphertext; for example, a
        // 5-byte text pads to one 16-byte block, giving 32 bytes before Base64.
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** 加密，失败时返回空串 */
    public static String encrypt(String text, String key) {
        try {
            return encryptParams(text == null ? "" : text, key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** 解密，失败时返回空串 */
    public static String decrypt(String text, String key) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input shorter than 16 bytes, or a wrong key that breaks the padding, throws here and
            // becomes an empty string, so an empty result stands for both failure and an empty
            // plaintext.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
        } catch (Exception e) {
            return "";
        }
    }

    /** 用游戏的秘钥解密服务端下发的内容 */
    public static String decrypt(Context context, String text) {
        return decrypt(text, AccountPrefs.getCipherKey(context));
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // String.valueOf turns a null key into the text "null", so a null key still produces a key
        // here instead of throwing.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(UTF8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
