package com.jalvifen.isecurity;

import com.jalvifen.isecurity.util.Utility;

/**
 * The value of a DES, DES2 or DES3 key (8, 16 or 24 bytes).
 */
public class DESKeyValue {
    public byte[] keyValue;

    public DESKeyValue(byte[] keyValue) {
        this.keyValue = keyValue;
    }

    public byte[] getBytes() {
        return Utility.pack(new byte[][] {keyValue});
    }
}
