package com.jalvifen.isecurity;

/**
 * Base64 text of binary data (certificates, signatures, envelopes).
 */
public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text; PEM header and footer lines ("-----BEGIN ...") and line breaks are
     * skipped.
     */
    public static byte[] decode(String text) {
        StringBuffer body = new StringBuffer();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].trim().startsWith("-----"))
                body.append(lines[i].trim());
        }
        return java.util.Base64.getDecoder().decode(body.toString());
    }
}
