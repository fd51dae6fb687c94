/*
 * Runs in a child JVM with key backup on: the parent's StandIn server is the primary, and this
 * class starts a stub on the backup port. up loads a triple DES wrapping key with value K24 under
 * the configured label. The tests check that each key-making call leaves the same key value in the
 * stub's state, and that when the backup lacks the wrapping key, the primary's new key is
 * withdrawn. Primary values are read by wrapping under that key and decrypting locally with K24.
 */
package com.jalvifen.isecurity;

import static com.jalvifen.isecurity.CertificateProcTest.fails;
import static com.jalvifen.isecurity.KeysTest.K16;
import static com.jalvifen.isecurity.KeysTest.K24;
import static com.jalvifen.isecurity.KeysTest.info;
import static com.jalvifen.isecurity.KeysTest.jdk;
import static com.jalvifen.isecurity.KeysTest.label;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAKey;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.SecurityServerStub;
import stub.StubState.HeldKey;

/** Run by KeyBackupTest in a child JVM: key backup on, the primary in the parent JVM. */
public class KeyBackupScenario {
    /**
     * The stub's state is shared with its own threads, so every read or change here locks
     * backup.state.
     */
    static SecurityServerStub backup;
    static KeyInfo wrap;

    @BeforeClass
    public static void up() throws Exception {
        backup = SecurityServerStub.start(StandIn.port("server.key_backup.listenPort"));
        wrap = info("Secure", "DES3", ResourceBundle.getBundle("isecurity").getString("server.key_backup.wrapingkey"));
        // 192 bits for the 24-byte K24 value.
        wrap.keyLength = 192;
        // loadDESKey mirrors the wrapping key itself to the backup
        new KeyMangProc("", "").loadDESKey(wrap, new DESKeyValue(K24));
    }

    /** The key's value on the primary: wrapped there under the wrapping key, unwrapped here. */
    static byte[] primary(KeyInfo ki) throws Exception {
        // wrapKey returns the key value encrypted under K24 in ECB with no padding, so decrypting
        // with the JDK yields the raw value.
        return jdk("ECB/NoPadding", K24, null, false, new KeyMangProc("", "").wrapKey(wrap, ki));
    }

    /**
     * The stub keys its map by "type/label"; null means the backup holds no such key.
     */
    static HeldKey backup(String type, String label) {
        synchronized (backup.state) {
            return backup.state.keys.get(type + "/" + label);
        }
    }

    @Test
    public void keyMakingCallsLeaveTheSameKeyOnTheBackup() throws Exception {
        KeyMangProc km = new KeyMangProc("", "");
        SecurityUtil su = new SecurityUtil();
        // The wrapping key loaded in up is itself already on the backup.
        assertArrayEquals(K24, backup("Secure", wrap.keyLabel).secret);

        KeyInfo gen = info("Secure", "DES2", label("gen"));
        km.genDESKey(gen);
        assertArrayEquals(primary(gen), backup("Secure", gen.keyLabel).secret);

        KeyInfo priv = info("Private", "RSA", label("rsa")), pub = info("Public", "RSA", priv.keyLabel);
        km.genRSAKeyPair(priv, pub);
        // The backup holds the private key object, so the pair is compared by modulus.
        assertEquals(new BigInteger(1, km.getRSAPublicKey(pub).modulus), ((RSAKey) backup("Private", priv.keyLabel).key).getModulus());

        KeyInfo loaded = info("Secure", "DES2", label("load"));
        km.loadDESKey(loaded, new DESKeyValue(K16));
        assertArrayEquals(K16, backup("Secure", loaded.keyLabel).secret);

        KeyInfo unwrapped = info("Secure", "DES2", label("unwrap"));
        km.unWrapKey(wrap, unwrapped, km.wrapKey(wrap, gen));
        assertArrayEquals(primary(gen), backup("Secure", unwrapped.keyLabel).secret);

        String enc = label("enc");
        su.loadEncryptedKey("DES2", enc, wrap.keyLabel, su.getEncryptedKey("DES2", loaded.keyLabel, wrap.keyLabel));
        assertArrayEquals(K16, backup("Secure", enc).secret);

        String rnd = label("rnd"), rndLoaded = label("rndLoaded");
        byte[] r = new byte[8], r1 = new byte[8], r2 = new byte[8];
        byte[] ek = su.genEncryptedKeyWithRandom("DES2", rnd, wrap.keyLabel, r, r1, r2);
        // ek is the new key encrypted under the wrapping key, so its decryption must equal the
        // backup's copy.
        assertArrayEquals(jdk("ECB/NoPadding", K24, null, false, ek), backup("Secure", rnd).secret);
        su.loadEncryptedDESKeyWithRandom("DES2", rndLoaded, wrap.keyLabel, ek, r, r1, r2);
        assertArrayEquals(backup("Secure", rnd).secret, backup("Secure", rndLoaded).secret);

        // Deleting on the primary removes the backup's copy too.
        km.deleteKey(loaded);
        assertNull(backup("Secure", loaded.keyLabel));
    }

    @Test
    public void aFailedBackupUndoesThePrimarysNewKey() throws Exception {
        KeyMangProc km = new KeyMangProc("", "");
        SecurityUtil su = new SecurityUtil();
        HeldKey backupWrap;
        synchronized (backup.state) {
            // Without the wrapping key on the backup, mirroring fails; the finally block puts it
            // back even when an assertion fails, so the other test still finds it.
            backupWrap = backup.state.keys.remove("Secure/" + wrap.keyLabel);
        }
        try {
            KeyInfo gen = info("Secure", "DES", label("gen"));
            // The generate call fails, and the key it made is gone from the primary, so encrypting
            // under its label fails too.
            fails(ISecurityKeyNotFoundException.class, () -> km.genDESKey(gen));
            fails(ISecurityKeyNotFoundException.class, () -> su.encrypt("DES", gen.keyLabel, new byte[8], 0, 8));

            KeyInfo priv = info("Private", "RSA", label("rsa")), pub = info("Public", "RSA", priv.keyLabel);
            fails(ISecurityKeyNotFoundException.class, () -> km.genRSAKeyPair(priv, pub));
            // After the rollback, reading the public key gives a null modulus.
            assertNull(km.getRSAPublicKey(pub).modulus);
            fails(ISecurityKeyNotFoundException.class, () -> su.decryptByRSA("RSA", priv.keyLabel, new byte[128], 0, 128));

            String rnd = label("rnd");
            byte[] r = new byte[8];
            fails(ISecurityException.class, () -> su.genEncryptedKeyWithRandom("DES2", rnd, wrap.keyLabel, r, r, r));
            fails(ISecurityKeyNotFoundException.class, () -> su.encrypt("DES2", rnd, new byte[8], 0, 8));
            assertFalse(KeysTest.listed(km.getKeyList("Secure", "DES2"), rnd, 128));

            // the backup refuses a PKCS#12 label it already holds; once put right, the same import works
            KeyPair kp = CertKeyImportTest.rsa();
            X500Name n = new X500Name("CN=Backup");
            String p12 = CertKeyImportTest.p12(kp.getPrivate(), CertKeyImportTest.cert(n, n, kp.getPublic(), kp.getPrivate(), -1, 30, false), "pw").getPath();
            String p12Label = label("p12");
            synchronized (backup.state) {
                // Any held entry will do; the wrapping key's entry is reused to occupy the PKCS#12
                // label.
                backup.state.keys.put("Public/" + p12Label, backupWrap);
            }
            fails(ISecurityException.class, () -> km.importPKCS12("pw", p12, p12Label));
            synchronized (backup.state) {
                backup.state.keys.remove("Public/" + p12Label);
            }
            km.importPKCS12("pw", p12, p12Label);
        } finally {
            synchronized (backup.state) {
                backup.state.keys.put("Secure/" + wrap.keyLabel, backupWrap);
            }
        }
    }
}
