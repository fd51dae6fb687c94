/*
 * Tests SecurityUtil and KeyMangProc against the key server StandIn starts. Each result is checked
 * against the JDK's DES or triple DES through jdk, using the known key values K16 and K24. Keys
 * are loaded or generated under labels made unique with nanoTime, so tests never share or collide
 * on keys. KeyBackupScenario reuses the static helpers here.
 */
package com.jalvifen.isecurity;

import static com.jalvifen.isecurity.CertificateProcTest.fails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** SecurityUtil and KeyMangProc against the key server stand-in. */
public class KeysTest {
    /**
     * A 16-byte two-key triple DES value (K1 K2) and a 24-byte three-key value.
     */
    static final byte[] K16 = hex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] K24 = hex("00112233445566778899AABBCCDDEEFF0011223344556677");

    @BeforeClass
    public static void up() throws Exception {
        StandIn.start();
    }

    @Test
    public void encryptDecryptAndMacByLabelAndByValue() throws Exception {
        SecurityUtil su = new SecurityUtil();
        String k = load("DES2", K16);
        byte[] data = "0123456789abcdef-tail".getBytes();
        byte[] icv = hex("1122334455667788");
        // ECB, zero padding; start/length select data[2, 18)
        byte[] enc = su.encrypt("DES2", k, data, 2, 16);
        // Start 2 and length 16 cover exactly two 8-byte blocks, so no padding is added.
        assertArrayEquals(jdk("ECB/NoPadding", K16, null, true, Arrays.copyOfRange(data, 2, 18)), enc);
        assertArrayEquals(Arrays.copyOfRange(data, 2, 18), su.decrypt("DES2", k, enc, 0, enc.length));
        // CBC with the ICV, data padded with zeros to 24 bytes
        byte[] cbc = su.encrypt(icv, "DES2", k, data, 0, data.length);
        // The 21 data bytes get three zero bytes, making three blocks.
        assertArrayEquals(jdk("CBC/NoPadding", K16, icv, true, Arrays.copyOf(data, 24)), cbc);
        assertArrayEquals(Arrays.copyOf(data, 24), su.decrypt(icv, "DES2", k, cbc, 0, cbc.length));
        byte[] mac = su.dataMAC("DES2", k, icv, data, 0, data.length);
        // The MAC is the last 8-byte block of the CBC ciphertext under the same ICV, bytes 16 to
        // 24.
        assertArrayEquals(Arrays.copyOfRange(cbc, 16, 24), mac);
        // the same by the key's value
        assertArrayEquals(enc, su.encryptByExplictKey("DES2", K16, data, 2, 16));
        assertArrayEquals(Arrays.copyOfRange(data, 2, 18), su.decryptByExplictKey("DES2", K16, enc, 0, 16));
        assertArrayEquals(mac, su.dataMACByExplictKey("DES2", K16, icv, data, 0, data.length));
        // With PKCS5 padding the 21 bytes gain three padding bytes, and decryption strips them,
        // giving back all 21.
        byte[] p5 = su.encryptByExplictKeyPKCS5("DES3", K24, data, 0, data.length);
        assertArrayEquals(jdk("ECB/PKCS5Padding", K24, null, true, data), p5);
        assertArrayEquals(data, su.decryptByExplictKeyPKCS5("DES3", K24, p5, 0, p5.length));

        // Null or empty input is a parameter error whichever entry point is used.
        fails(ISecurityParameterException.class, () -> su.encrypt("DES2", k, null, 0, 0));
        fails(ISecurityParameterException.class, () -> su.encrypt("DES2", k, new byte[0], 0, 0));
        fails(ISecurityParameterException.class, () -> su.decrypt(icv, "DES2", k, null, 0, 0));
        fails(ISecurityParameterException.class, () -> su.decrypt("DES2", k, new byte[0], 0, 0));
        fails(ISecurityKeyNotFoundException.class, () -> su.encrypt("DES2", k + "-none", data, 0, 8));
        // A DES3 request on a 16-byte key is a key length error; loading under a label that exists
        // is refused.
        fails(ISecurityKeyLengthException.class, () -> su.encrypt("DES3", k, data, 0, 8));
        fails(ISecurityKeyExistException.class, () -> new KeyMangProc("", "").loadDESKey(info("Secure", "DES2", k), new DESKeyValue(K16)));
    }

    @Test
    public void keyManagementGenerateWrapUnwrapDelete() throws Exception {
        KeyMangProc km = new KeyMangProc("", "");
        km.openSession("", "");
        String w = load("DES3", K24);
        KeyInfo ki = info("Secure", "DES2", label("gen"));
        km.genDESKey(ki);
        // A generated DES2 key is listed with 128 bits.
        assertTrue(listed(km.getKeyList("Secure", "DES2"), ki.keyLabel, 128));
        assertEquals(16, km.genRandom(128).length);
        byte[] wrapped = km.wrapKey(info("Secure", "DES3", w), ki);
        // The wrapped form decrypts under K24 to the 16-byte DES2 value.
        byte[] value = jdk("ECB/NoPadding", K24, null, false, wrapped);
        assertEquals(16, value.length);
        KeyInfo copy = info("Secure", "DES2", label("unwrapped"));
        km.unWrapKey(info("Secure", "DES3", w), copy, wrapped);
        SecurityUtil su = new SecurityUtil();
        byte[] data = "8 bytes!".getBytes();
        assertArrayEquals(su.encrypt("DES2", ki.keyLabel, data, 0, 8), su.encrypt("DES2", copy.keyLabel, data, 0, 8));
        // Encrypting with that value in the JDK matches the server's copy, so wrapKey exposed the
        // real key.
        assertArrayEquals(jdk("ECB/NoPadding", value, null, true, data), su.encrypt("DES2", copy.keyLabel, data, 0, 8));

        KeyInfo locked = info("Secure", "DES", label("locked"));
        // With false, the key is later refused by both wrapKey and getEncryptedKey with an
        // operation error.
        km.genDESKey(locked, false);
        fails(ISecurityOperationException.class, () -> km.wrapKey(info("Secure", "DES3", w), locked));
        fails(ISecurityOperationException.class, () -> su.getEncryptedKey("DES", locked.keyLabel, w));

        km.deleteKey(ki);
        assertFalse(listed(km.getKeyList("Secure", "DES2"), ki.keyLabel, 128));
        km.closeSession();
    }

    @Test
    public void rsaKeyPairSignatureAndEncryption() throws Exception {
        KeyMangProc km = new KeyMangProc("", "");
        SecurityUtil su = new SecurityUtil();
        String w = load("DES3", K24);
        KeyInfo priv = info("Private", "RSA", label("rsa"));
        KeyInfo pub = info("Public", "RSA", priv.keyLabel);
        priv.keyLength = 1024;
        km.genRSAKeyPair(priv, pub);
        RSAKeyValue pv = km.getRSAPublicKey(pub);
        // the private key, wrapped as zero-padded PKCS#8, is the pair of that public key
        byte[] der = jdk("ECB/NoPadding", K24, null, false, km.wrapKey(info("Secure", "DES3", w), priv));
        // Bytes 2 and 3 hold the big-endian length of the outer DER sequence in its two-byte form,
        // so 4 plus that length drops the zero padding; e.g. 30 82 02 76 keeps 4 + 0x276 = 634
        // bytes.
        der = Arrays.copyOf(der, 4 + ((der[2] & 0xFF) << 8 | der[3] & 0xFF));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        assertEquals(new BigInteger(1, pv.modulus), ((RSAPrivateCrtKey) key).getModulus());
        assertEquals(new BigInteger(1, pv.exponent), ((RSAPrivateCrtKey) key).getPublicExponent());

        byte[] data = "signed data".getBytes();
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data);
        byte[] sig = s.sign();
        // The signature is made in the JDK with the exported private key; verify finds the public
        // key by label.
        assertTrue(su.verify(pub.keyLabel, sig, data));
        assertFalse(su.verify(pub.keyLabel, sig, "other data".getBytes()));

        // Encryption takes the public key value, not a label; decryption uses the private key's
        // label.
        byte[] enc = su.encryptByRSA("RSA", pv, data, 0, data.length);
        assertArrayEquals(data, su.decryptByRSA("RSA", priv.keyLabel, enc, 0, enc.length));
    }

    @Test
    public void keysUnderAProtectorWithRandomCheckValues() throws Exception {
        SecurityUtil su = new SecurityUtil();
        String p = load("DES3", K24);
        String a = label("A");
        byte[] rnd = new byte[8], rnd1 = new byte[8], rnd2 = new byte[8];
        byte[] ek = su.genEncryptedKeyWithRandom("DES2", a, p, rnd, rnd1, rnd2);
        // ek is the new key under the protector; rnd is a random value under the protector. rnd1
        // and rnd2 are that random value encrypted under the key's left and right halves.
        byte[] key = jdk("ECB/NoPadding", K24, null, false, ek);
        byte[] r = jdk("ECB/NoPadding", K24, null, false, rnd);
        assertArrayEquals(jdk("ECB/NoPadding", Arrays.copyOf(key, 8), null, true, r), rnd1);
        assertArrayEquals(jdk("ECB/NoPadding", Arrays.copyOfRange(key, 8, 16), null, true, r), rnd2);
        assertArrayEquals(ek, su.getEncryptedKey("DES2", a, p));

        String b = label("B"), c = label("C");
        su.loadEncryptedKey("DES2", b, p, ek);
        byte[] out1 = new byte[8], out2 = new byte[8];
        // Loading from ek plus rnd recomputes the two check values into out1 and out2.
        su.loadEncryptedDESKeyWithRandom("DES2", c, p, ek, rnd, out1, out2);
        assertArrayEquals(rnd1, out1);
        assertArrayEquals(rnd2, out2);
        byte[] data = "same key".getBytes();
        byte[] expected = jdk("ECB/NoPadding", key, null, true, data);
        assertArrayEquals(expected, su.encrypt("DES2", b, data, 0, 8));
        assertArrayEquals(expected, su.encrypt("DES2", c, data, 0, 8));
    }

    @Test
    public void abCodesPasswordsAndDiversifiedKeys() throws Exception {
        SecurityUtil su = new SecurityUtil();
        String k = load("DES2", K16);
        byte[] kcv = new byte[8], a = new byte[16], akcv = new byte[8], b = new byte[16], bkcv = new byte[8];
        // kcv is the key encrypting a zero block; a and b are two 16-byte components whose XOR is
        // the key, each with its own zero-block check value.
        su.genABCode("DES2", k, kcv, a, akcv, b, bkcv);
        assertArrayEquals(jdk("ECB/NoPadding", K16, null, true, new byte[8]), kcv);
        assertArrayEquals(jdk("ECB/NoPadding", a, null, true, new byte[8]), akcv);
        assertArrayEquals(jdk("ECB/NoPadding", b, null, true, new byte[8]), bkcv);
        for (int i = 0; i < 16; i++)
            assertEquals(K16[i], (byte) (a[i] ^ b[i]));

        byte[] pwd = new byte[6], enc = new byte[8];
        // The password is six decimal digits; enc is it zero-padded to 8 bytes and encrypted under
        // k.
        su.genPassword(6, k, pwd, enc);
        assertTrue(new String(pwd).matches("[0-9]{6}"));
        assertArrayEquals(Arrays.copyOf(pwd, 8), su.decrypt("DES2", k, enc, 0, 8));

        byte[] d = hex("0102030405060708"), not = hex("FEFDFCFBFAF9F8F7");
        byte[] div = new byte[16], odd = new byte[16];
        // The left half is the data encrypted under the key; the right half is the data's
        // complement (each byte XOR 0xFF, so 01 becomes FE) encrypted.
        su.keyDiverse(d, k, 16, div);
        byte[] e1 = jdk("ECB/NoPadding", K16, null, true, d), e2 = jdk("ECB/NoPadding", K16, null, true, not);
        assertArrayEquals(e1, Arrays.copyOf(div, 8));
        assertArrayEquals(e2, Arrays.copyOfRange(div, 8, 16));
        // The odd variant keeps every bit but the lowest and sets that one so each byte has odd
        // parity.
        su.keyDiverseOdd(d, k, 16, odd);
        for (int i = 0; i < 16; i++) {
            assertEquals(div[i] & 0xFE, odd[i] & 0xFE);
            assertEquals(1, Integer.bitCount(odd[i] & 0xFF) % 2);
        }
    }

    static String label(String name) {
        return name + "-" + System.nanoTime();
    }

    static KeyInfo info(String type, String algorithm, String label) {
        KeyInfo ki = new KeyInfo();
        ki.keyType = type;
        ki.algorithm = algorithm;
        ki.keyLabel = label;
        return ki;
    }

    /** Loads the value as a new Secure key through KeyMangProc; returns its label. */
    static String load(String algorithm, byte[] value) throws Exception {
        KeyInfo ki = info("Secure", algorithm, label(algorithm));
        new KeyMangProc("", "").loadDESKey(ki, new DESKeyValue(value));
        return ki.keyLabel;
    }

    /**
     * False when the label is absent or the list is null; when it is found, true only if its
     * length equals bits.
     */
    static boolean listed(KeyInfo[] list, String label, int bits) {
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i].keyLabel.equals(label))
                return list[i].keyLength == bits;
        }
        return false;
    }

    static byte[] hex(String s) {
        return SecurityUtil.hex2Bin(s.getBytes());
    }

    /** DES (8-byte key) or triple DES (16: K1 K2 K1, 24) with the JDK. */
    static byte[] jdk(String modePadding, byte[] key, byte[] iv, boolean encrypt, byte[] data) throws Exception {
        // A 16-byte key becomes 24 bytes by appending its first 8 bytes; 8 bytes select DES, any
        // other length DESede as given.
        byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
        if (key.length == 16)
            System.arraycopy(key, 0, k, 16, 8);
        String alg = key.length == 8 ? "DES" : "DESede";
        Cipher c = Cipher.getInstance(alg + "/" + modePadding);
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        // With no IV the cipher starts without one, as ECB needs.
        if (iv == null)
            c.init(mode, new SecretKeySpec(k, alg));
        else
            c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
        return c.doFinal(data);
    }
}
