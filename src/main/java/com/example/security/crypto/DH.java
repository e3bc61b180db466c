/*
 * Performs Diffie-Hellman key agreement over one fixed group built into the class, using the BC
 * provider. A caller makes a key pair with getKeyPair, or rebuilds a private key from a stored
 * exponent with getPrivateKey. It then parses the peer's encoded public key with getPublicKey and
 * passes both keys to getSharedSecret. Because every key uses the same prime and generator, the
 * secret agrees only with peers using this group. getSha256 gives a hex digest of any bytes.
 */
package com.example.security.crypto;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;

public class DH
{
    private static final String ALGORITHM = "DH";
    private static final String PROVIDER = "BC";


    private static final String prime = "28934413033520066219261415379912180622024249768252558487268197554625359623941047483342170537502613429716654580559314300614774039715434892543965876798484662860112809065575213787122559058953717400379944658685887016180746609778272809507303792907236390021708216635964693657045833369762132697469169156394429420679638771076140915033197598531435033641946295768012707264213262797046315523227951215825047358966741940116718651927444357661863098532050994553616070413424840404680636869085723667057685863599436880466259383296161946771834487375866867594702711316044026860676058254099049647408036664288799138128595504424029596062889";
    private static final String generator = "5705161577722173201715802935534633282311901923133788118356143568547140254705358265060643677529901063499813643212234439982430482070765433539416993155643698770261520595185974492441050175081385060532260286576918051424552640610360207686687770161095711719616746031837270491723571730606998674258457978853916790605877587689507873481355798944215563132566093560288802942231249378267405294088521867192578541519355252238616902816273268561007293763228847273481393012174766967714454975896559902645095200160578538443921996512466069067063853123305487599100236508555979819946173176065958270306446838288759355165899794694446110710178";
    /**
     * Length in bits of the private exponent that key generation draws.
     */
    private static final int privateValueLength = 2047;

    /**
     * Built once when the class loads; both getKeyPair and getSharedSecret reuse it.
     */
    private static DHParameterSpec dhSpec = new DHParameterSpec(new BigInteger(prime), new BigInteger(generator), privateValueLength);


    public static KeyPair getKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException
    {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM, PROVIDER);
        keyGen.initialize(dhSpec);

        return keyGen.generateKeyPair();
    }

    /**
     * Rebuilds a private key from its exponent x with the fixed prime and generator, so a key
     * saved as its number can be used again for agreement.
     */
    public static PrivateKey getPrivateKey(BigInteger x) throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException
    {
        DHPrivateKeySpec privateKeySpec = new DHPrivateKeySpec(x, new BigInteger(prime), new BigInteger(generator));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM, PROVIDER);

        return keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * Despite the parameter name, y must be an X.509 SubjectPublicKeyInfo encoding, such as a
     * peer's PublicKey.getEncoded(), not the bare public value.
     */
    public static PublicKey getPublicKey(byte[] y) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException
    {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM, PROVIDER);

        EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(y);

        return keyFactory.generatePublic(publicKeySpec);
    }

    public static byte[] getSharedSecret(PrivateKey privateKey, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException
    {

        KeyAgreement keyAgree = KeyAgreement.getInstance(ALGORITHM, PROVIDER);
        keyAgree.init(privateKey, dhSpec);
        // true marks this as the last phase, since two-party agreement has only one.
        // generateSecret then returns the raw shared value.
        keyAgree.doPhase(publicKey, true);

        return keyAgree.generateSecret();
    }

    public static String getSha256(byte[] bytes)
    {
        try
        {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256", PROVIDER);
            digest.update(bytes);
            final byte[] hash = digest.digest();

            // Signum 1 keeps the value positive. The hex string drops leading zero digits, so a
            // digest starting with byte 0x0a yields a string beginning with "a" that is shorter
            // than 64 characters.
            return new BigInteger(1, hash).toString(16);


        } catch (Exception e)
        {
            // Only the message is kept, not the cause, so callers get an unchecked exception
            // without the underlying stack trace.
            throw new RuntimeException(e.getMessage());
        }
    }


}
