/*
 * Handles PKI key and certificate requests on a background worker and answers each caller through
 * a ResultReceiver. A caller uses a companion wrapper, which puts a typed receiver and a
 * RequestCode into an Intent and starts the service. onStartCommand builds PKITools over the app's
 * files directory and an X.509 CertificateFactory, then queues the intent. onHandleIntent switches
 * on the code, converts between Base64 strings and certificate or key objects, and sends OK or
 * ERROR with a Bundle whose keys are the companion constants.
 */
package com.example.security.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.util.Base64
import com.example.security.PKITools
import com.example.security.service.receiver.CertAndKeyReceiver
import com.example.security.service.receiver.GetRootCertReceiver
import com.example.security.service.receiver.HasCertReceiver
import com.example.security.service.receiver.OperationCompleteReceiver
import com.example.security.service.receiver.PrivateKeyReceiver
import com.example.security.service.receiver.PublicKeyReceiver
import com.example.security.service.receiver.SubCertReceiver
import java.io.ByteArrayInputStream
import java.io.Serializable
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date

/**
 * As an IntentService, it runs every queued intent on one worker thread, one at a time in arrival
 * order, and stops itself once the queue is empty.
 */
class PKIService : IntentService("javaClass") {
    /**
     * Assigned in onStartCommand before the intent is queued, so onHandleIntent always finds it
     * set; it is rebuilt on every start request.
     */
    private lateinit var pkiTools: PKITools
    private lateinit var certFactory: CertificateFactory

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The app-private internal files directory; its absolute path is the folder PKITools is
        // built over.
        val signingFile = applicationContext.filesDir
        val signingFolder = signingFile.absolutePath

        // initialize dependencies
        pkiTools = PKITools(signingFolder)
        certFactory = CertificateFactory.getInstance("X.509")

        // Must come after the two assignments above, because the super call is what hands the
        // intent to the worker that runs onHandleIntent.
        return super.onStartCommand(intent, flags, startId)
    }


    override fun onHandleIntent(intent: Intent?) {
        // Without a receiver there is no channel for a reply, so the request is dropped silently.
        val receiver = intent?.getParcelableExtra<ResultReceiver>(RECEIVER) ?: return

        // A missing request code or a request that throws gets ERROR. Every other handled request
        // replies OK, even where PKITools returned nothing.
        if (intent.hasExtra(REQUEST)) {
            try {
                // A REQUEST extra of another type throws ClassCastException here, which the catch
                // turns into ERROR; the when covers every RequestCode constant.
                when (intent.getSerializableExtra(REQUEST) as RequestCode) {
                    RequestCode.GET_PUBLIC_KEY -> {
                        val publicKey = pkiTools.getPublicKey()
                        val bundle = Bundle()
                        // NO_WRAP yields one line with no line breaks, so the client must decode
                        // with a compatible flag.
                        val pKey = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
                        bundle.putString(PUBLIC_KEY, pKey)
                        receiver.send(OK, bundle)
                    }

                    RequestCode.GET_PRIVATE_KEY -> {
                        // Reads the private key from the same entry GET_CERT_AND_KEY returns, but
                        // sends only the key.
                        val cert = pkiTools.getCertAndKey()
                        val privKey = cert.privateKey
                        val bundle = Bundle()
                        val privKey64 = Base64.encodeToString(privKey.encoded, Base64.NO_WRAP)
                        bundle.putString(PRIVATE_KEY, privKey64)
                        receiver.send(OK, bundle)
                    }

                    RequestCode.SET_SUBSCRIPTION_CERT -> {
                        // A missing extra gives null here, and the map below then throws, which is
                        // reported as ERROR.
                        val certChain64 = intent.getStringArrayExtra(CERT_CHAIN)
                        val certChain = certChain64.map {
                            // Each string is decoded and parsed separately, and the array keeps
                            // the input order: two Base64 strings give a two-element Certificate
                            // array, leaf first if the caller sent it that way.
                            certFactory.generateCertificate(ByteArrayInputStream(Base64.decode(it, Base64.NO_WRAP)))
                        }.toTypedArray()
                        pkiTools.setSubscriptionCert(certChain)
                        receiver.send(OK, Bundle())
                    }

                    RequestCode.SET_REGISTERED_CERT -> {
                        // Despite the CERT_CHAIN key, this is a single Base64 string, and
                        // generateCertificate reads only the first certificate in it.
                        val certChain64 = intent.getStringExtra(CERT_CHAIN)
                        val cert = certFactory.generateCertificate(ByteArrayInputStream(Base64.decode(certChain64,Base64.NO_WRAP)))
                        pkiTools.setRegisteredCert(cert)
                        receiver.send(OK, Bundle())
                    }

                    RequestCode.REMOVE_SUBSCRIPTION_CERT -> {
                        pkiTools.removeSubscriptionCert()
                        receiver.send(OK, Bundle())
                    }

                    RequestCode.SET_ROOT_CERT -> {
                        val certChain64 = intent.getStringExtra(CERT_CHAIN)
                        val cert = certFactory.generateCertificate(ByteArrayInputStream(Base64.decode(certChain64,Base64.NO_WRAP)))
                        // The X.509 factory produces X509Certificate instances, so this cast holds
                        // for any input that parses.
                        pkiTools.setRootCert(cert as X509Certificate)
                        receiver.send(OK, Bundle())
                    }

                    RequestCode.GET_ROOT_CERT -> {
                        val rootCert = pkiTools.rootCert
                        val bundle = Bundle()
                        // Stored as a Serializable object rather than Base64, so the
                        // GetRootCertReceiver side reads it with getSerializable.
                        bundle.putSerializable(ROOT_CERT, rootCert)
                        receiver.send(OK, bundle)
                    }

                    RequestCode.GET_CERT_AND_KEY -> {
                        val certAndKey = pkiTools.getCertAndKey()
                        // Encodes the chain element by element in its stored order; the key and
                        // chain travel together in one Bundle.
                        val certChain64 = certAndKey.certificateChain.map {
                            Base64.encodeToString(it.encoded, Base64.NO_WRAP)
                        }
                        val bundle = Bundle()
                        bundle.putString(PRIVATE_KEY, Base64.encodeToString(certAndKey.privateKey.encoded, Base64.NO_WRAP))
                        bundle.putStringArray(CERT_CHAIN, certChain64.toTypedArray())
                        receiver.send(OK, bundle)
                    }

                    RequestCode.GET_SUB_CERT -> {
                        // With no subscription certificate, SUB_CERT holds an empty string and the
                        // reply is still OK, so callers must test for an empty value rather than
                        // for ERROR.
                        val subCert = pkiTools.getSubCert()?.let {
                            Base64.encodeToString(it.encoded, Base64.NO_WRAP)
                        } ?: ""
                        val bundle = Bundle()
                        bundle.putString(SUB_CERT, subCert)
                        receiver.send(OK, bundle)
                    }

                    RequestCode.HAS_CERT -> {
                        // With no entry, only HAS_CERT = false is sent; CERT_DATE and CERT are
                        // then absent from the Bundle.
                        val privKeyEntry = pkiTools.getPrivateKeyEntry()
                        val bundle = Bundle()
                        val hasCert = if (privKeyEntry != null) {
                            val cert = privKeyEntry.certificate as X509Certificate
                            val certDate = Date()
                            // expiry date and certificate are reported even when the certificate has expired
                            val isValid = certDate < cert.notAfter
                            bundle.putSerializable(CERT_DATE, cert.notAfter)
                            // Certificate already implements Serializable; the cast only selects
                            // the putSerializable overload.
                            bundle.putSerializable(CERT, cert as Serializable)
                            isValid
                        } else {
                            false
                        }
                        bundle.putBoolean(HAS_CERT, hasCert)
                        receiver.send(OK, bundle)
                    }
                }
            } catch (e: Exception) {
                // Such as a certificate that is not Base64 or does not parse.
                val bundle = Bundle()
                // toString gives the exception class name followed by its message, so the caller
                // can tell a parse failure from other failures.
                bundle.putString(ERROR_MESSAGE, e.toString())
                receiver.send(ERROR, bundle)
            }
        } else {
            val bundle = Bundle()
            // Reached only when the intent has no REQUEST extra at all.
            bundle.putString(ERROR_MESSAGE, "Wrong request code")
            receiver.send(ERROR, bundle)
        }
    }

    /**
     * Sent as a Serializable intent extra, so the wrappers and onHandleIntent must use the same
     * enum.
     */
    enum class RequestCode {
        GET_PUBLIC_KEY,
        GET_PRIVATE_KEY,
        SET_SUBSCRIPTION_CERT,
        SET_ROOT_CERT,
        GET_ROOT_CERT,
        GET_CERT_AND_KEY,
        HAS_CERT,
        GET_SUB_CERT,
        REMOVE_SUBSCRIPTION_CERT, SET_REGISTERED_CERT
    }


    //-----------------------------------Wrappers for client code---------------------------------------------------------------------

    companion object {

        /**
         * Private, so other classes attach a request code by calling the wrappers below rather
         * than by building intents themselves.
         */
        private const val REQUEST = "request"
        const val RECEIVER = "receiver"
        /**
         * Result codes passed to ResultReceiver.send; each receiver subclass decides how it maps
         * them onto its callback.
         */
        const val OK = 0
        const val ERROR = 1
        // key for Bundle
        const val ROOT_CERT = "rootCert"
        const val PUBLIC_KEY = "publicKey"
        const val PRIVATE_KEY = "privateKey"
        const val CERT = "cert"
        const val CERT_DATE = "certDate"
        const val SUB_CERT = "subCert"
        const val CERT_CHAIN = "certChain"
        const val ERROR_MESSAGE = "errorMessage"
        const val HAS_CERT = "hasCert"


        /**
         * Each wrapper follows the same pattern: it wraps the callback in a receiver whose Handler
         * uses the main looper, so results are delivered on the main thread, and it returns at
         * once without waiting.
         */
        fun hasCertificate(context: Context, callback: HasCertReceiver.Callback) {
            val receiver = HasCertReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.HAS_CERT)
            // Each call starts or reuses the single service instance; the request waits its turn
            // behind any queued intents.
            context.startService(intent)
        }


        fun getPublicKey(context: Context, callback: PublicKeyReceiver.Callback) {
            val receiver = PublicKeyReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.GET_PUBLIC_KEY)
            context.startService(intent)
        }

        fun getPrivateKey(context: Context, callback: PrivateKeyReceiver.Callback) {
            val receiver = PrivateKeyReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.GET_PRIVATE_KEY)
            context.startService(intent)
        }


        /**
         * Sent as a String array, which matches the getStringArrayExtra call in
         * SET_SUBSCRIPTION_CERT.
         */
        fun setSubscriptionCert(context: Context, certChain: Array<String>, callback: OperationCompleteReceiver.Callback) {
            val receiver = OperationCompleteReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.SET_SUBSCRIPTION_CERT)
                .putExtra(CERT_CHAIN, certChain)
            context.startService(intent)
        }

        /**
         * Sent as a single String, which matches getStringExtra in SET_REGISTERED_CERT; passing an
         * array here would arrive as null.
         */
        fun setRegisteredCert(context: Context, certChain: String, callback: OperationCompleteReceiver.Callback) {
            val receiver = OperationCompleteReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.SET_REGISTERED_CERT)
                .putExtra(CERT_CHAIN, certChain)
            context.startService(intent)
        }

        /**
         * Carries no payload; the reply is OK once PKITools has removed the certificate, or ERROR
         * if that call throws.
         */
        fun removeSubscriptionCert(context: Context, callback: OperationCompleteReceiver.Callback) {
            val receiver = OperationCompleteReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.REMOVE_SUBSCRIPTION_CERT)
            context.startService(intent)
        }

        /**
         * The certificate is stored under CERT_CHAIN because SET_ROOT_CERT reads it back under
         * that key.
         */
        fun setRootCert(context: Context, cert: String, callback: OperationCompleteReceiver.Callback) {
            val receiver = OperationCompleteReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.SET_ROOT_CERT)
                .putExtra(CERT_CHAIN, cert)
            context.startService(intent)
        }

        /**
         * The reply carries the root certificate as a Serializable value under ROOT_CERT.
         */
        fun getRootCert(context: Context, callback: GetRootCertReceiver.Callback) {
            val receiver = GetRootCertReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.GET_ROOT_CERT)
            context.startService(intent)
        }

        /**
         * The reply carries a Base64 private key under PRIVATE_KEY and a Base64 String array under
         * CERT_CHAIN.
         */
        fun getCertAndKey(context: Context, callback: CertAndKeyReceiver.Callback) {
            val receiver = CertAndKeyReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.GET_CERT_AND_KEY)
            context.startService(intent)
        }

        /**
         * The reply carries a Base64 certificate, or an empty string when there is none, under
         * SUB_CERT.
         */
        fun getSubCert(context: Context, callback: SubCertReceiver.Callback) {
            val receiver = SubCertReceiver(Handler(context.mainLooper), callback)
            val intent = Intent(context, PKIService::class.java)
                .putExtra(PKIService.RECEIVER, receiver)
                .putExtra(REQUEST, RequestCode.GET_SUB_CERT)
            context.startService(intent)
        }

    }
}
