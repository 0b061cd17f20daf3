/*
 * Converts binary variant ids between their Base64-encoded web-service form and a normalized form.
 * Incoming ids go through decodeAndNormalizeWebServiceVariantId: they are decoded from Base64 as
 * UTF-8, then a plain "default", "null" or empty value becomes the marker "[#def#]" and any other
 * value is lower-cased. Outgoing ids take the reverse path through
 * denormalizeAndEncodeWebServiceVariantId. A charset error is logged at warn level, and the id
 * then passes that step unchanged.
 */
package com.telmerex.webservices.odata.util;

import com.telmerex.util.Base64;
import com.telmerex.util.StringUtils;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryVariantUtils {

    private static final Logger LOG = LoggerFactory.getLogger(BinaryVariantUtils.class);
    /**
     * Holds the same "default" text that the methods below use as a literal.
     */
    public static final String DEFAULT_WEB_SERVICE_VARIANT_ID = "default";

    /**
     * The private constructor keeps this static-only helper class from being instantiated.
     */
    private BinaryVariantUtils() {
    }

    private static String normalizeWebServiceVariantId(String variantId) {
        // For example, "default" becomes "[#def#]", while "Mobile" becomes "mobile".
        String normalizedVariantId = "default".equals(variantId) || StringUtils.isEmpty(variantId) || "null".equals(variantId) ? "[#def#]" : variantId.toLowerCase();
        return normalizedVariantId;
    }

    private static String denormalizeWebServiceVariantId(String variantId) {
        // The marker and any value the empty check accepts become "default"; other ids are
        // lower-cased, so "Print" becomes "print".
        String denormalizedVariantId = "[#def#]".equals(variantId) || isEmptyWebServiceVariantId(variantId) ? "default" : variantId.toLowerCase();
        return denormalizedVariantId;
    }

    public static String decodeAndNormalizeWebServiceVariantId(String variantId) {
        // Decoding runs before normalizing so that the "default"/"null" checks and the
        // lower-casing act on decoded text rather than on Base64 characters.
        return normalizeWebServiceVariantId(decodeWebServiceVariantId(variantId));
    }

    public static String denormalizeAndEncodeWebServiceVariantId(String variantId) {
        // This reverses the incoming order: the marker is mapped back to "default" first, and the
        // result is then encoded, so even the default variant leaves in encoded form.
        return encodeWebServiceVariantId(denormalizeWebServiceVariantId(variantId));
    }

    private static String decodeWebServiceVariantId(String variantId) {
        String decodedVariantId = variantId;
        // Ids the empty check accepts, including "default", are returned as they are, without
        // decoding.
        if (!isEmptyWebServiceVariantId(variantId)) {
            try {
                LOG.trace("VariantId before decoding: {}", variantId);
                // Reads the id as ASCII Base64 text and builds a UTF-8 string from the decoded
                // bytes.
                decodedVariantId = new String(Base64.decode(variantId.getBytes("ASCII")), "UTF-8");
                LOG.trace("Decoded variantId: {}", decodedVariantId);
            } catch (UnsupportedEncodingException e) {
                LOG.warn("UTF-8 encoding is not supported, leaving the URL encoded!");
            }
        }
        return decodedVariantId;
    }

    private static String encodeWebServiceVariantId(String variantId) {
        String encodedVariantId = variantId;
        // Unlike decoding, only empty ids skip this step, so the "default" produced by
        // denormalizing is also encoded.
        if (!StringUtils.isEmpty(variantId)) {
            try {
                LOG.trace("VariantId before encoding: {}", variantId);
                encodedVariantId = new String(Base64.encode(variantId.getBytes("UTF-8")), "ASCII");
                LOG.trace("Encoded variantId: {}", encodedVariantId);
            } catch (UnsupportedEncodingException e) {
                LOG.warn("UTF-8 encoding is not supported, leaving the URL not encoded!");
            }
        }
        return encodedVariantId;
    }

    /**
     * Treats "default" in any letter case, an empty value, or the literal text "null" as empty.
     */
    private static boolean isEmptyWebServiceVariantId(String variantId) {
        return "default".equalsIgnoreCase(variantId) || StringUtils.isEmpty(variantId) || "null".equals(variantId);
    }
}
