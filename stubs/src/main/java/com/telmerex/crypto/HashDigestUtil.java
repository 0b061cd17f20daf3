/* Stand-in for the maker's crypto library: only the members this project calls. */
package com.telmerex.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import com.telmerex.util.Base64;

/**
 * Keyed message digests.
 */
public final class HashDigestUtil {

    private HashDigestUtil() {
    }

    /**
     * Computes the MAC of the data with the key's algorithm (e.g. HmacSHA256).
     *
     * @return the MAC as standard Base64 with '=' padding and no line breaks
     */
    public static String calculateDigest(SecretKey key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(key.getAlgorithm());
        mac.init(key);
        return new String(Base64.encode(mac.doFinal(data)), java.nio.charset.StandardCharsets.US_ASCII);
    }
}
