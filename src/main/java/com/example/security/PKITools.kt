/*
 * Keeps this device's keys and certificates in a keystore file under filesDir. On construction it
 * loads that file, or starts an empty store, and creates a self-signed RSA identity under the self
 * alias if none exists. The setters can add a root certificate, a subscription chain that reuses
 * the self private key, or a new certificate for the self key. Each setter rewrites the whole file
 * through save(). getCertAndKey returns the subscription entry while its certificate is unexpired,
 * and otherwise returns the self entry.
 */
package com.example.security

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder

class PKITools(private var filesDir: String) {
    /**
     * This single protection object guards every entry read and write, and it uses the same
     * password as the file itself.
     */
    private val passwordProtection = KeyStore.PasswordProtection(privateKeyPassword.toCharArray())

    private lateinit var keyStore: KeyStore

    var rootCert: X509Certificate? = null
        private set

    /**
     * The root certificate is stored under its own alias and written to disk immediately.
     */
    fun setRootCert(rootCert: X509Certificate) {
        this.rootCert = rootCert
        keyStore.setCertificateEntry(rootCertAlias, this.rootCert)
        save()
    }

    private lateinit var selfEntry: KeyStore.PrivateKeyEntry

    init {
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // The path is built by plain concatenation, so a filesDir of "/data/files" gives
            // "/data/files/keystore".
            val keyStoreFilePath = filesDir + keyStorePath
            val keyStoreFile = File(keyStoreFilePath)
            if (keyStoreFile.exists()) {
                val fis = FileInputStream(keyStoreFile)
                val bis = BufferedInputStream(fis)
                // Closing the buffered stream through use also closes the underlying
                // FileInputStream.
                bis.use { keyStore.load(it, privateKeyPassword.toCharArray()) }
            } else {
                // Loading from a null stream initializes an empty keystore so that entries can be
                // added.
                keyStore.load(null)
            }
            // The key pair is generated only on the first run; later constructions reuse the
            // stored key.
            if (!keyStore.containsAlias(selfAlias)) {
                val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
                keyPairGenerator.initialize(2048, SecureRandom())
                val keyPair = keyPairGenerator.generateKeyPair()
                val owner = X500Name("CN=peer")
                // Issuer and subject are the same name, so the certificate is self-signed.
                val issuer = owner
                val serialNumber = BigInteger.ONE
                val notBefore = Date(System.currentTimeMillis())
                // Self-signed certificate valid for 20 years
                val notAfter = Date(System.currentTimeMillis() + 20 * 365 * 24 * 60 * 60 * 1000L)
                val subject = owner
                val subjectPublicKeyInfo = keyPair.public
                val certificateBuilder =
                    JcaX509v3CertificateBuilder(issuer, serialNumber, notBefore, notAfter, subject, subjectPublicKeyInfo)
                val contentSigner = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
                val certHolder = certificateBuilder.build(contentSigner)
                val cert = JcaX509CertificateConverter().getCertificate(certHolder)
                val entry =
                    KeyStore.PrivateKeyEntry(keyPair.private, arrayOf(cert))
                keyStore.setEntry(selfAlias, entry, passwordProtection)
                save()
            }
            // The cast is to a nullable type, so rootCert stays null until a root certificate is
            // stored.
            rootCert = keyStore.getCertificate(rootCertAlias) as X509Certificate?
            selfEntry = keyStore.getEntry(
                selfAlias,
                passwordProtection
            ) as KeyStore.PrivateKeyEntry
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This reads the self alias, so after setRegisteredCert it returns the registered
     * certificate's key.
     */
    fun getPublicKey(): PublicKey = keyStore.getCertificate(selfAlias).publicKey

    /**
     * Returns null when no subscription entry exists.
     */
    fun getPrivateKeyEntry(): KeyStore.PrivateKeyEntry? =
        keyStore.getEntry(subsAlias, passwordProtection) as KeyStore.PrivateKeyEntry?

    fun setSubscriptionCert(certChain: Array<Certificate>) {
        val selfEntry =
            keyStore.getEntry(selfAlias, passwordProtection) as KeyStore.PrivateKeyEntry
        // The subscription entry reuses the self private key and pairs it with the supplied chain.
        val entry = KeyStore.PrivateKeyEntry(selfEntry.privateKey, certChain)
        keyStore.setEntry(subsAlias, entry, passwordProtection)
        save()
    }

    fun removeSubscriptionCert() {
        keyStore.deleteEntry(subsAlias)
        save()
    }

    fun getCertAndKey() : KeyStore.PrivateKeyEntry {
        if (keyStore.containsAlias(subsAlias)) {
            val e =
                keyStore.getEntry(subsAlias, passwordProtection) as KeyStore.PrivateKeyEntry
            // The certificate of an entry is the first certificate in its chain.
            val cert = e.certificate as X509Certificate
            val notAfter = cert.notAfter
            // Fall back to the self-signed entry once the subscription certificate has expired
            return if (notAfter.time >= System.currentTimeMillis()) {
                e
            } else {
                selfEntry
            }
        }
        return selfEntry
    }

    fun getSubCert(): X509Certificate? {
        return if(keyStore.containsAlias(subsAlias)){
            (keyStore.getEntry(subsAlias, passwordProtection) as KeyStore.PrivateKeyEntry).certificate as X509Certificate
        } else {
            null
        }
    }

    private fun save() {
        // The whole store is written each time, replacing the previous file.
        val fos: OutputStream = FileOutputStream(filesDir + keyStorePath)
        fos.use { keyStore.store(it, privateKeyPassword.toCharArray()) }
    }

    fun setRegisteredCert(cert: Certificate) {
        val selfEntry =
            keyStore.getEntry(selfAlias, passwordProtection) as KeyStore.PrivateKeyEntry
        val entry = KeyStore.PrivateKeyEntry(selfEntry.privateKey, arrayOf(cert))
        keyStore.setEntry(selfAlias, entry, passwordProtection)
        // Updates the cached entry so that getCertAndKey returns the new certificate without
        // reloading.
        this.selfEntry = entry
        save()
    }

}

private const val keyStorePath = "/keystore"

private const val privateKeyPassword = "qwerty"

private const val rootCertAlias = "root"

private const val selfAlias = "self"

private const val subsAlias = "subs"
