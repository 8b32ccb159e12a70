/*
 * Thin wrappers that convert byte arrays to and from hex text and decode Base64 text through the
 * project's utility classes.
 */
package kz.dorrelio.clientloader;

import kz.dorrelio.clientloader.utils.Base64;
import kz.dorrelio.clientloader.utils.Hex;

public class Encoders {
    public static String encodeHex(byte[] data) {
        return new String(Hex.encode(data));
    }

    /**
     * getBytes uses the platform charset, which matters only for non-ASCII input.
     */
    public static byte[] decodeHex(String hex) {
        return Hex.decode(hex.getBytes());
    }

    public static byte[] decodeBase64(String base64) throws Exception {
        return Base64.decode(base64);
    }
}
