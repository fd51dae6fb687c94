/*
 * Encrypts data with two-key triple DES in ECB mode, building the 24-byte DESede key from a
 * 16-byte key.
 */
package com.jalvifen.isecurity.util;

import com.jalvifen.isecurity.ISecurityCryptoException;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Des {
    /**
     * Two-key triple DES (K1, K2, K1), ECB; data is zero-padded to whole 8-byte blocks.
     */
    public static byte[] encrypt(byte[] key16, byte[] data) throws ISecurityCryptoException {
        try {
            byte[] key = new byte[24];
            System.arraycopy(key16, 0, key, 0, 16);
            // The last 8 bytes repeat K1, giving K1,K2,K1; a key16 shorter than 16 bytes fails the
            // copy and surfaces as a crypto exception.
            System.arraycopy(key16, 0, key, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            // Zero-pads to a multiple of 8, e.g. 13 bytes become 16; empty data stays empty.
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (Exception ex) {
            throw new ISecurityCryptoException(ex.toString());
        }
    }
}
