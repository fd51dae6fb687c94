package com.jalvifen.isecurity;

import com.jalvifen.isecurity.util.Utility;

/**
 * An RSA public key: modulus and public exponent, big-endian. modulus is null when the server
 * holds no such key.
 */
public class RSAKeyValue {
    public byte[] modulus;
    public byte[] exponent;

    public RSAKeyValue(byte[] data) {
        byte[][] f = Utility.unpack(data, 2);
        modulus = f[0];
        exponent = f[1];
    }

    public byte[] getBytes() {
        return Utility.pack(new byte[][] {modulus, exponent});
    }
}
