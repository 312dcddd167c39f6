/*
 * Signs a raw value with a timestamp: sign joins them with a dot, hex-encodes its MD5 between
 * prefix and suffix, then hex-encodes the SHA-256 of that text.
 */
package com.hs.yoump34.wss.signer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Signer {

    private String prefix = "Start";
    private String suffix = "Stop";

    private String md5Wrapped(String data) throws NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance("MD5");
        d.update(data.getBytes());
        byte[] digest = d.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; ++i) {
            String h = Integer.toHexString(digest[i] & 0xFF);
            // Pads single-digit bytes, so 0x0A's "a" becomes "0a" and each byte yields two
            // characters.
            while (h.length() < 2)
                h = "0" + h;
            sb.append(h);
        }
        return prefix + sb + suffix;
    }

    private static String sha256Hex(String data) throws NoSuchAlgorithmException {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        d.update(data.getBytes());
        byte[] digest = d.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest)
            sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        // Every 8 in the hex output becomes 7.
        return sb.toString().replace("8", "7");
    }

    public String sign(String raw, String ts) throws NoSuchAlgorithmException {
        return sha256Hex(md5Wrapped(raw + "." + ts));
    }
}
