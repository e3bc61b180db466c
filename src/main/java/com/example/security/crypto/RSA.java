/*
 * Applies RSA with PKCS#1 v1.5 padding to messages longer than one RSA block. encrypt cuts the
 * input into chunks, encrypts each chunk on its own and concatenates the results. The string
 * overload appends a random salt to the token and to the account, encrypts both and returns them
 * as Base64 text.
 */
package com.example.security.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class RSA
{
    public static final String ALG = "RSA/None/PKCS1Padding";


    /**
     * Returns 32 fresh random bytes on each call.
     */
    public static byte[] getSalt()
    {
        final byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);

        return salt;
    }

    public static KeyPair buildKeyPair()
            throws NoSuchAlgorithmException
    {
        final int keySize = 2048;

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(keySize);

        return keyPairGenerator.genKeyPair();
    }

    public static byte[] encrypt(PublicKey publicKey, byte[] message)
            throws Exception
    {
        Cipher cipher = Cipher.getInstance(ALG);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        int read = 0;

        // The chunk size comes from the cipher itself. Each chunk produces one full RSA block of
        // output, so the result grows by one block per chunk.
        final int blockSize = cipher.getBlockSize();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // encrypt the message block by block
        while (read < message.length)
        {
            // The last chunk is cut short at the end of the message. With a chunk size of 245 and
            // a 500-byte message, the chunks cover 0..244, 245..489 and 490..499.
            outputStream.write(cipher.doFinal(
                    Arrays.copyOfRange(message,
                            read,
                            message.length >= (read + blockSize) ? read + blockSize : message.length)
                    )
            );

            read += blockSize;
        }

        return outputStream.toByteArray();
    }

    public static Map<String, String> encrypt(PublicKey publicKey, String token, String account)
            throws Exception
    {
        final byte[] salt = getSalt();

        final byte[] tokenBytes = token.getBytes();
        final byte[] accountBytes = account.getBytes();

        // Here the salt goes after the value, whereas CryptoProvider puts it first. getBytes uses
        // the platform default charset.
        final byte[] saltedToken = ByteBuffer
                .allocate(tokenBytes.length + salt.length)
                .put(tokenBytes)
                .put(salt)
                .array();

        final byte[] saltedAccount = ByteBuffer
                .allocate(accountBytes.length + salt.length)
                .put(accountBytes)
                .put(salt)
                .array();


        final Map<String, String> result = new HashMap<>();
        // Base64.DEFAULT inserts line breaks into long output.
        result.put("token", Base64.encodeToString(encrypt(publicKey, saltedToken), Base64.DEFAULT));
        result.put("account", Base64.encodeToString(encrypt(publicKey, saltedAccount), Base64.DEFAULT));

        return result;
    }

}
