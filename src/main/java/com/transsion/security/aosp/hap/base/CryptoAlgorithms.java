/*
 * Singleton holding fixed Java cryptography algorithm and cipher transformation names as private
 * constants, filled once by the static initializer; only the AES/CBC transformation is readable
 * through a getter.
 */
package com.transsion.security.aosp.hap.base;

public final class CryptoAlgorithms {
    public static final CryptoAlgorithms instance;
    private static final String aesCbcTransform;
    private static final String aesGcmTransform;
    private static final String rsaOaepSha1Transform;
    private static final String rsaOaepSha256Transform;
    private static final String hmacSha256Algorithm;
    private static final String sha256WithRsaAlgorithm;
    private static final String sha256WithEcdsaAlgorithm;
    
    static {
        instance = new CryptoAlgorithms();
        aesCbcTransform = "AES/CBC/PKCS7Padding";
        aesGcmTransform = "AES/GCM/NoPadding";
        rsaOaepSha1Transform = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
        rsaOaepSha256Transform = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
        hmacSha256Algorithm = "HmacSHA256";
        sha256WithRsaAlgorithm = "SHA256withRSA";
        sha256WithEcdsaAlgorithm = "SHA256withECDSA";
    }
    
    /**
     * Private, so instance stays the only object of this class.
     */
    private CryptoAlgorithms() {
    }
    
    /**
     * Returns an algorithm/mode/padding string in the form accepted by javax.crypto.Cipher.
     */
    public final String getAesCbcTransform() {
        return aesCbcTransform;
    }
}
