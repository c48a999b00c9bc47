package com.altevan.consumer.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 padding) with the app's 2048-bit public key: encrypts order pieces for the server and
 * decrypts the pieces that the server encrypted with its private key. Every piece is Base64 without
 * line breaks.
 */
public class Rsa {

    // X.509 SubjectPublicKeyInfo, DER, Base64
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw2ZgS6xqxo512OSN2C3U3/XTbsdDLW5RE4qkq0bMvgudBUtyAOIINrLCze474bnmLGb52PqZFjenfrTJu0PTMlWsI1LNXnQKiGvWLiNHuCJALB6hjJyXWkPMRAIwY1EZiTpHSw0pu1ieKA8l6VatKK+kX4DB5tDMI12m9ZOEZLf2oCM9OCYhI9GmzGj0DwW/BrzwdtAfoD+pU7jwFM1TytUcqpDdHu57g55jEcJxuCXiA9oAiUnRr7zd3jp1ok59DXrT4RcsZhLf1Px9GrcBUgY1rofOgJnPQegZy4w4utymS59Eb9FiipQEKkiLbFmQoRPXwvApuQe6exrSj6+zMQIDAQAB";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static String encryptByPublic(String content) {
        byte[] encrypted = doFinal(Cipher.ENCRYPT_MODE, content.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decryptByPublic(String content) {
        byte[] decrypted = doFinal(Cipher.DECRYPT_MODE, Base64.decode(content, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] doFinal(int mode, byte[] input) {
        try {
            byte[] der = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA failed", e);
        }
    }
}
