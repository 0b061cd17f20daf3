/* Stand-in for the maker's util library: only the members this project calls. */
package com.telmerex.util;

/**
 * Base64 with the standard alphabet, '=' padding and no line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * Lenient decoding: characters outside the Base64 alphabet are skipped; never throws.
     */
    public static byte[] decode(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] clean = new byte[data.length];
        int n = 0;
        for (byte b : data) {
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+' || b == '/') {
                clean[n++] = b;
            }
        }
        // A single leftover character carries no whole byte; drop it.
        if (n % 4 == 1) {
            n--;
        }
        byte[] trimmed = new byte[n];
        System.arraycopy(clean, 0, trimmed, 0, n);
        return java.util.Base64.getDecoder().decode(padded(trimmed));
    }

    private static byte[] padded(byte[] data) {
        int rest = data.length % 4;
        if (rest == 0) {
            return data;
        }
        byte[] result = new byte[data.length + 4 - rest];
        System.arraycopy(data, 0, result, 0, data.length);
        for (int i = data.length; i < result.length; i++) {
            result[i] = '=';
        }
        return result;
    }
}
