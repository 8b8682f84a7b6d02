/*
 * Provides AES/CBC/NoPadding encryption and decryption with Base64 for transport, plus an MD5
 * helper. Methods taking a key string use its first 16 characters as the AES key and its last 16
 * as the IV, while decryptDefault gets both from the built-in builders. Plaintext is zero-padded
 * to a whole number of blocks before encryption, and decrypted text is trimmed to strip that
 * padding. Failures are printed and returned as null rather than thrown to the caller.
 */
package com.baidu.xray.agent.util;

import android.util.Base64;

import java.security.Key;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 对字符串或字节进行加解密
 */
public class CryptoUtil {

    /**
     * Appends Integer.toHexString of each char with no zero padding, so "A" gives "41"; with
     * isReverse the whole hex string is reversed, giving "14".
     */
    private static String toHex(String str, boolean isReverse) {
        char[] charList = str.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < charList.length; i++) {
            sb.append(Integer.toHexString(charList[i]));
        }
        return isReverse ? sb.reverse().toString() : sb.toString();
    }

    /**
     * Key bytes come from the platform default charset; AES accepts only 16, 24 or 32 bytes, so
     * any other length fails when the cipher is initialised. The exception is printed and rethrown
     * to the caller's own catch.
     */
    private static Key createKey(String keyStr) {
        try {
            return new SecretKeySpec(keyStr.getBytes(), "AES");
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            throw e;
        }
    }

    /**
     * Combines buildKey, cipherTransformation and buildIv; returns null for input that is not
     * valid Base64 or not a whole number of 16-byte blocks, because decode or doFinal throws.
     */
    public static String decryptDefault(String data) {
        byte[] result = null;
        try {
            Key key = createKey(buildKey());
            Cipher cipher = Cipher.getInstance(cipherTransformation());
            IvParameterSpec iv = new IvParameterSpec(buildIv().getBytes());
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            result = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
        // trim removes the trailing zero bytes left by the padding, and also any leading or
        // trailing whitespace of the real text.
        return new String(result).trim();
    }

    public static byte[] encrypt(byte[] dataBytes, String keyStr) {
        byte[] result = null;
        try {
            // keyStr must have at least 16 characters or substring throws and null is returned;
            // with exactly 16, key and IV are the same characters.
            String skey = keyStr.substring(0, 16);
            String sIv = keyStr.substring(keyStr.length() - 16, keyStr.length());
            Key key = createKey(skey);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            // 补全16byte的正整数倍
            int blockSize = cipher.getBlockSize();

            int plaintextLength = dataBytes.length;

            // Rounds up to the next block multiple: 20 bytes become 20 + (16 - 4) = 32, and the
            // extra bytes stay zero from the new array.
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
            IvParameterSpec iv = new IvParameterSpec(sIv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            result = cipher.doFinal(plaintext);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * 解密的Key.
     */
    private static String buildKey() {
        Random random = new Random();
        return (new StringBuffer()
                .append(toHex("W", false))
                .append(toHex("9", true))
                .append(random.nextInt(1) + 1).append(toHex("Y", true))
                .append("abe").append(toHex("y", true)).append("1a88")).toString();
    }

    /**
     * 默认的解密算法.
     */
    private static String cipherTransformation() {
        return "AES/CBC/NoPadding";
    }

    /**
     * 默认的iv.
     */
    private static String buildIv() {
        // Appends the digits 1 through 8 and doubles the result, giving 16 characters, which
        // matches the 16-byte IV that AES/CBC needs.
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < 9; i++) {
            sb.append(String.valueOf(i));
        }
        String _sb = sb.toString();
        return _sb + _sb;
    }

    /**
     * md5使用两个字符串
     */
    public static String md5OfConcat(String prefix, String suffix) {
        // An empty concatenation yields "N/A" from md5String, and a failing digest yields the
        // concatenated text itself.
        return UrlUtils.md5String(prefix + suffix);
    }

    /**
     * AES加密
     *
     * @param content 待加密内容
     * @param keyStr  加密的密钥
     * @return 加密后的字节
     */
    private static byte[] encryptText(String content, String keyStr) {
        byte[] result = null;
        try {
            String skey = keyStr.substring(0, 16);
            String sIv = keyStr.substring(keyStr.length() - 16, keyStr.length());
            Key key = createKey(skey);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            // 补全16byte的正整数倍
            int blockSize = cipher.getBlockSize();
            // Uses the platform default charset, so the ciphertext for non-ASCII text depends on
            // the device setting.
            byte[] dataBytes = content.getBytes();

            int plaintextLength = dataBytes.length;

            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }
            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);
            IvParameterSpec iv = new IvParameterSpec(sIv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            result = cipher.doFinal(plaintext);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return result;
    }

    /**
     * AES加密为base 64 code
     *
     * @param content 待加密内容
     * @param keyStr  加密的密钥
     * @return 加密后的base 64 code
     */
    public static String encryptToBase64(String content, String keyStr) {
        // Base64.DEFAULT inserts line breaks into long output; decoding with the same flag in
        // decryptFromBase64 skips them.
        return Base64.encodeToString(encryptText(content, keyStr), Base64.DEFAULT);
    }

    /**
     * AES解密为base 64 code
     *
     * @param encryptedContent 待解密的base 64 code
     * @param keyStr           加密的密钥
     * @return 解密后的string
     */
    public static String decryptFromBase64(String encryptedContent, String keyStr) {
        byte[] result = null;
        try {
            String skey = keyStr.substring(0, 16);
            String sIv = keyStr.substring(keyStr.length() - 16, keyStr.length());
            Key key = createKey(skey);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(sIv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            result = cipher.doFinal(Base64.decode(encryptedContent, Base64.DEFAULT));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // A failed decrypt leaves result null, which is returned as is; otherwise trim strips the
        // zero padding.
        if (result == null) {
            return null;
        }
        return new String(result).trim();
    }
}
