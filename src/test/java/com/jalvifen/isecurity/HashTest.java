/*
 * Checks SecurityUtil.hash against JDK digests of a slice of the input and the refusal of an
 * unsupported algorithm name. It also checks hex conversion in both directions.
 */
package com.jalvifen.isecurity;

import static com.jalvifen.isecurity.CertificateProcTest.fails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class HashTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void hashesTheSelectedBytes() throws Exception {
        // Start 2 and length 5 select "hello" out of "xxhello world"; the name "md5" in lower case
        // is accepted, while "SHA256" is refused.
        byte[] data = "xxhello world".getBytes();
        byte[] part = Arrays.copyOfRange(data, 2, 7);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(part), SecurityUtil.hash("SHA1", data, 2, 5));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(part), SecurityUtil.hash("md5", data, 2, 5));
        fails(ISecurityAlgorithmException.class, () -> SecurityUtil.hash("SHA256", data, 0, data.length));
    }

    @Test
    public void hexRoundTrip() {
        // bin2Hex writes two upper-case digits per byte, including "00" for a zero byte.
        byte[] bin = {0x3C, (byte) 0xFF, 0x00, (byte) 0xA5};
        assertEquals("3CFF00A5", new String(SecurityUtil.bin2Hex(bin)));
        assertArrayEquals(bin, SecurityUtil.hex2Bin("3CFF00A5".getBytes()));
    }
}
