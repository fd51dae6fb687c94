/*
 * Checks PasswordProc against a value computed with the JDK: data decrypted under an 8-byte DES
 * key, turned to hex, then encrypted under a 16-byte DES2 key. Both keys go into the StandIn
 * server through KeyMangProc, first under fresh labels for translate, then under the fixed labels
 * main needs.
 */
package com.jalvifen.isecurity;

import static com.jalvifen.isecurity.KeysTest.K16;
import static com.jalvifen.isecurity.KeysTest.hex;
import static com.jalvifen.isecurity.KeysTest.info;
import static com.jalvifen.isecurity.KeysTest.jdk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** PasswordProc.translate, and PasswordProc.main once ATMTest (DES) and LDAPDES2 (DES2) exist. */
public class PasswordProcTest {
    static final byte[] K8 = hex("133457799BBCDFF1");

    @BeforeClass
    public static void up() throws Exception {
        // Every key load and translation here needs the StandIn server listening, so it starts
        // before any test.
        StandIn.start();
    }

    /** decrypt under the DES key, hex, encrypt under the DES2 key: computed with the JDK. */
    static byte[] expected(byte[] data) throws Exception {
        byte[] plainHex = SecurityUtil.bin2Hex(jdk("ECB/NoPadding", K8, null, false, data));
        return jdk("ECB/NoPadding", K16, null, true, plainHex);
    }

    @Test
    public void translateAndMain() throws Exception {
        KeyMangProc km = new KeyMangProc("", "");
        String des = KeysTest.label("des"), des2 = KeysTest.label("des2");
        km.loadDESKey(info("Secure", "DES", des), new DESKeyValue(K8));
        km.loadDESKey(info("Secure", "DES2", des2), new DESKeyValue(K16));
        byte[] data = "xx12345678yy".getBytes();
        // translate gets offset 2 and length 8, so only "12345678" out of "xx12345678yy" is
        // translated; the expected value comes from the same slice.
        assertArrayEquals(expected(Arrays.copyOfRange(data, 2, 10)),
                PasswordProc.translate(data, "DES", des, "DES2", des2, 2, 8));

        km.loadDESKey(info("Secure", "DES", "ATMTest"), new DESKeyValue(K8));
        km.loadDESKey(info("Secure", "DES2", "LDAPDES2"), new DESKeyValue(K16));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints its result, so stdout is captured; the finally puts System.out back even if
        // main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            PasswordProc.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The printed line must be "result: " plus the hex of the expected bytes for "12345678".
        assertEquals("result: " + new String(SecurityUtil.bin2Hex(expected("12345678".getBytes()))), printed.toString().trim());
    }
}
