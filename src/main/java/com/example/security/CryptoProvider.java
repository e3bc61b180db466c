/*
 * Takes two byte values, prefixes each with the same random salt and RSA-encrypts them separately
 * under the given public key. Returns the two ciphertexts keyed by the field they came from.
 */
package com.example.security;

import com.example.security.crypto.RSA;

import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CryptoProvider
{
    public enum PurchaseField
    {
        Account,
        Token
    }


    public static Map<PurchaseField, byte[]> encryptPurchaseData(PublicKey publicKey, byte[] account, byte[] token) throws Exception
    {
        final byte[] salt = RSA.getSalt();

        // salt is prepended to each value before encryption
        final byte[] plaintextAccount = Arrays.copyOf(salt, account.length + salt.length);
        // copyOf zero-extends the 32-byte salt to the full length, and arraycopy then fills the
        // tail. For a 10-byte account the array is 42 bytes, with the salt at 0..31 and the
        // account at 32..41.
        System.arraycopy(account, 0, plaintextAccount, salt.length, account.length);

        final byte[] plaintextToken = Arrays.copyOf(salt, token.length + salt.length);
        System.arraycopy(token, 0, plaintextToken, salt.length, token.length);

        final Map<PurchaseField, byte[]> result = new HashMap<>();
        result.put(PurchaseField.Account, RSA.encrypt(publicKey, plaintextAccount));
        result.put(PurchaseField.Token, RSA.encrypt(publicKey, plaintextToken));

        return result;
    }
}
