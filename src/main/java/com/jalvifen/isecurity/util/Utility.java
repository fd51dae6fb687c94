package com.jalvifen.isecurity.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class Utility {
    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * The layout of the objects sent to the server (as FEDICertInfo.getBytes): per field a 4-byte
     * length, then its bytes; null is length 0.
     */
    public static byte[] pack(byte[][] fields) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            for (int i = 0; i < fields.length; i++) {
                int len = fields[i] == null ? 0 : fields[i].length;
                dataOut.writeInt(len);
                dataOut.write(fields[i] == null ? new byte[0] : fields[i], 0, len);
            }
        } catch (IOException ex) {}
        return byteOut.toByteArray();
    }

    /**
     * Reads n fields of the pack layout; a length 0, or a field past the data's end, is null.
     */
    public static byte[][] unpack(byte[] data, int n) {
        byte[][] fields = new byte[n][];
        ByteBuffer in = ByteBuffer.wrap(data);
        for (int i = 0; i < n && in.remaining() >= 4; i++) {
            int len = in.getInt();
            if (len > 0) {
                fields[i] = new byte[len];
                in.get(fields[i]);
            }
        }
        return fields;
    }

    public static byte[] bytes(String s) {
        return s == null ? null : s.getBytes();
    }

    public static String text(byte[] b) {
        return b == null ? null : new String(b);
    }
}
