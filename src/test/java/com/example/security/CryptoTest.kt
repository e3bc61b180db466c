/*
 * Unit tests, run under Robolectric, for the DH, AES and RSA helpers and for purchase-data
 * encryption. Two key pairs must reach the same secret, even when one private key is rebuilt from
 * its stored form. AES output must decrypt back to the input and reject any change. Each encrypted
 * purchase field, once decrypted, must start with the same 32 bytes followed by the plain data.
 */
package com.example.security

import com.example.security.crypto.AES
import com.example.security.crypto.DH
import com.example.security.crypto.RSA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger
import java.security.PrivateKey
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.interfaces.DHPrivateKey

/** Runs with the security providers the app has under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class CryptoTest {

    @Test
    fun dhKeyPairsAgreeOnOneSecret() {
        val alice = DH.getKeyPair()
        val bob = DH.getKeyPair()
        // The private value is kept as a decimal string and the public key as its encoding, as the messenger stores them.
        val bobPrivate = DH.getPrivateKey(BigInteger((bob.private as DHPrivateKey).x.toString()))

        val aliceSecret = DH.getSharedSecret(alice.private, DH.getPublicKey(bob.public.encoded))
        val bobSecret = DH.getSharedSecret(bobPrivate, DH.getPublicKey(alice.public.encoded))
        assertArrayEquals(aliceSecret, bobSecret)
        assertEquals(DH.getSha256(aliceSecret), DH.getSha256(bobSecret))
        // A third, fresh key pair must not give the same secret with the same public key.
        assertFalse(aliceSecret.contentEquals(DH.getSharedSecret(DH.getKeyPair().private, bob.public)))
    }

    @Test
    fun aesDecryptsWhatItEncryptedAndRejectsChanges() {
        // Any DH secret will do as AES key material here; both key pairs are new for this test.
        val secret = DH.getSharedSecret(DH.getKeyPair().private, DH.getKeyPair().public)
        val message = "a message for the backup".toByteArray()

        val encrypted = AES.encrypt(message, AES.getSharedKey(secret))
        // The output is 16 bytes longer than the message on each side; for this 24-byte message
        // that is 56 bytes.
        assertEquals(16 + message.size + 16, encrypted.size)
        assertArrayEquals(message, AES.decrypt(encrypted, AES.getSharedKey(secret)))

        // Byte 20 lies past the first 16 bytes, inside the encrypted message, so the change must
        // make the authentication check fail.
        encrypted[20] = (encrypted[20] + 1).toByte()
        try {
            AES.decrypt(encrypted, AES.getSharedKey(secret))
            // Reaching this line means decryption accepted the changed data, so the test fails;
            // only AEADBadTagException counts as a pass.
            throw AssertionError("changed ciphertext accepted")
        } catch (expected: AEADBadTagException) {
        }
    }

    private fun decrypt(privateKey: PrivateKey, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(RSA.ALG)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        // The ciphertext is split into 256-byte blocks, each block is decrypted alone, and the
        // plaintexts are joined. A 400-byte token thus spans several blocks.
        return data.toList().chunked(256).flatMap { cipher.doFinal(it.toByteArray()).toList() }.toByteArray()
    }

    @Test
    fun purchaseDataDecryptsToSaltAndData() {
        val keys = RSA.buildKeyPair()
        val account = "someone@example.com".toByteArray()
        // Longer than one RSA block, so it is encrypted block by block.
        val token = ByteArray(400) { it.toByte() }

        val result = CryptoProvider.encryptPurchaseData(keys.public, account, token)
        val plainAccount = decrypt(keys.private, result.getValue(CryptoProvider.PurchaseField.Account))
        val plainToken = decrypt(keys.private, result.getValue(CryptoProvider.PurchaseField.Token))

        // The account decrypts to 32 extra bytes followed by the plain account.
        assertEquals(32 + account.size, plainAccount.size)
        assertArrayEquals(account, plainAccount.copyOfRange(32, plainAccount.size))
        assertArrayEquals(token, plainToken.copyOfRange(32, plainToken.size))
        // Both fields begin with the same 32 bytes, so one salt is shared per call.
        assertArrayEquals(plainAccount.copyOf(32), plainToken.copyOf(32))
    }
}
