/*
 * Encrypts and decrypts byte messages with AES in GCM mode through the BC provider. encrypt draws
 * a random 16-byte IV and returns it followed by the ciphertext and tag. decrypt expects exactly
 * that layout and splits off the first 16 bytes as the IV. getSharedKey turns a longer secret into
 * the key that both calls take.
 */
package com.example.security.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES
{
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final String PROVIDER = "BC";


    public static SecretKeySpec getSharedKey(byte[] sharedSecret)
    {
        // Only the first 16 bytes are used, giving an AES-128 key. SecretKeySpec throws
        // IllegalArgumentException if the secret is shorter than 16 bytes.
        return new SecretKeySpec(sharedSecret, 0, 16, "AES");
    }

    public static byte[] encrypt(byte[] plaintextMessage, Key sharedKey)
            throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, InvalidAlgorithmParameterException,
            NoSuchPaddingException,
            NoSuchAlgorithmException, NoSuchProviderException
    {
        // Get Cipher Instance
        Cipher cipher = Cipher.getInstance(ALGORITHM, PROVIDER);

        // Initialise Cipher for Encryption with the 16-byte IV that decrypt reads back
        final byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // 128 is the GCM tag length in bits. decrypt passes the same value; if the two differed,
        // authentication would fail.
        cipher.init(Cipher.ENCRYPT_MODE, sharedKey, new GCMParameterSpec(128, iv));

        // Peform Encryption
        final byte[] ciphertextMessage = cipher.doFinal(plaintextMessage);

        //prepend iv to ciphertext
        final byte[] result = new byte[plaintextMessage.length + 32];
        // The buffer is the plaintext length plus 32 because GCM output is the plaintext plus a
        // 16-byte tag, and the IV adds 16 more. A 4-byte message gives 16 IV + 4 ciphertext + 16
        // tag = 36 bytes.
        System.arraycopy(iv, 0, result, 0, 16);
        System.arraycopy(ciphertextMessage, 0, result, 16, ciphertextMessage.length);

        return result;
    }

    /**
     * Reverses encrypt, so the input must hold at least the 16-byte IV plus the tag. A wrong key
     * or any altered byte makes doFinal throw AEADBadTagException instead of returning data.
     */
    public static byte[] decrypt(byte[] ciphertextMessage, Key sharedKey)
            throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, InvalidAlgorithmParameterException,
            NoSuchPaddingException, NoSuchAlgorithmException,
            NoSuchProviderException
    {
        // Get Cipher Instance
        Cipher cipher = Cipher.getInstance(ALGORITHM, PROVIDER);

        // Extract Initialization Vector from ciphertext
        final byte[] iv = Arrays.copyOfRange(ciphertextMessage, 0, 16);
        final byte[] ciphertextBytes = Arrays.copyOfRange(ciphertextMessage, 16, ciphertextMessage.length);

        // Initialise Cipher for Decryption
        cipher.init(Cipher.DECRYPT_MODE, sharedKey, new GCMParameterSpec(128, iv));

        // Perform Decryption
        return cipher.doFinal(ciphertextBytes);
    }


    /**
     * Round-trips a short message under a fresh 256-bit key as a self-check. The decrypted result
     * is discarded, and any exception is only printed.
     */
    public static void test()
    {
        try
        {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            final SecretKey testKey = keyGenerator.generateKey();

            final SecretKeySpec secretKeySpec = new SecretKeySpec(testKey.getEncoded(), "AES");

            final String msg = "test";
            final byte[] encrypted = encrypt(msg.getBytes(), secretKeySpec);
            decrypt(encrypted, secretKeySpec);

        } catch (Exception e)
        {
            e.printStackTrace();
        }


    }
}
