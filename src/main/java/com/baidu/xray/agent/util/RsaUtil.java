package com.baidu.xray.agent.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Wraps the per-upload AES key with the project's RSA public key for the Encrypt-Data header.
 */
public class RsaUtil {
    /**
     * The project's RSA-2048 public key, X.509 in Base64. Its private half is kept only with the
     * upload-server stand-in in stubs/host.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAniNIVV6/wL+lZVKeHF6v2twh/Py7SDeM2jI3bVNZZuZVrTvRT1H9Zd5qmpljb3cxjtHeZNWq4HPC0sk5h/ojwoWu7oP7mMaCSrhUOTwTrKrCt1QYhfc9UT57i36A0mrFq+264GChig905cAKafQWMmwWulikWanzW1djhlASKI4sYFmxWmD834S3pkMqw0t8jjS/b8g9i1H5MewhmsbddQDJn5ZTq9GgAFsQOTmFEf+MYqg3Wy4OClZMlAm+j0dRz4E8GsIVnqalP6XbCH3/YHz1EeB5kv7ww8sYzNKzUPirO1GnCJ3wfm5kkCz/EMt2b6L3HOtFMTvlt6b+MDP19wIDAQAB";

    /**
     * RSA/ECB/PKCS1Padding over the UTF-8 bytes, Base64 without line breaks; null on failure.
     */
    public static String encrypt(String data) {
        try {
            // Decoded and parsed on every call; nothing is cached between uploads.
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            // PKCS#1 v1.5 padding takes at most the key length in bytes minus 11; longer data
            // makes doFinal throw, and this returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // NO_WRAP keeps the value on one line, as an HTTP header value needs; a null data also
            // ends in the catch and returns null.
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("RSA encrypt error!", e);
            return null;
        }
    }
}
