package com.jalvifen.isecurity;

import com.jalvifen.isecurity.util.Utility;

/**
 * A key held by the key server: keyType "Secure", "Public" or "Private", its algorithm (DES,
 * DES2, DES3, RSA), its length in bits and its label.
 */
public class KeyInfo {
    public String keyType;
    public String algorithm;
    public int keyLength;
    public String keyLabel;

    public KeyInfo() {
    }

    public KeyInfo(byte[] data) {
        byte[][] f = Utility.unpack(data, 4);
        keyType = Utility.text(f[0]);
        algorithm = Utility.text(f[1]);
        keyLength = f[2] == null ? 0 : Integer.parseInt(new String(f[2]));
        keyLabel = Utility.text(f[3]);
    }

    public byte[] getBytes() {
        return Utility.pack(new byte[][] {Utility.bytes(keyType), Utility.bytes(algorithm),
                String.valueOf(keyLength).getBytes(), Utility.bytes(keyLabel)});
    }
}
