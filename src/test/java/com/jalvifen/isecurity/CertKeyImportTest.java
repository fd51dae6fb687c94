/*
 * Tests KeyMangProc imports and exports, and CertificateProc status checks, against StandIn, using
 * certificates signed by a test CA built with Bouncy Castle. start makes the CA key pair and a
 * self-signed CA certificate, writes them to a PKCS#12 file and imports it under caLabel before
 * any test runs. userCert issues end-entity certificates under that CA. exported reopens the bytes
 * from exportPKCS12 with the JDK KeyStore and compares the certificate and its RSA modulus. Every
 * test shares the static CA, the processors and the serial counter.
 */
package com.jalvifen.isecurity;

import static com.jalvifen.isecurity.CertificateProcTest.fails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** KeyMangProc's PKCS#12 and encrypted-certificate imports, and certificates of a CA the test makes. */
public class CertKeyImportTest {
    /**
     * Set in start, after StandIn.start has run.
     */
    static KeyMangProc km;
    static final CertificateProc cp = new CertificateProc();
    static final CertificateDBProc db = new CertificateDBProc();
    static final long DAY = 86400000L;
    /**
     * Seeded from the clock and pre-incremented in cert, so each certificate made in a run gets
     * its own serial number.
     */
    static long serial = System.currentTimeMillis();
    static KeyPair caKeys;
    static X500Name caName;
    static X509Certificate ca;
    /**
     * The nanoTime suffix makes the label differ in each run, so the first import in start is not
     * refused as an existing key.
     */
    static String caLabel = "C-CA-" + System.nanoTime();
    static File caP12;

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
        km = new KeyMangProc(null, null);
        caKeys = rsa();
        caName = new X500Name("CN=Test CA " + System.nanoTime() + ",OU=Test,O=Example,C=TW");
        // Self-signed, with caName as both subject and issuer, valid from one day ago to 30 days
        // ahead, and marked as a CA.
        ca = cert(caName, caName, caKeys.getPublic(), caKeys.getPrivate(), -1, 30, true);
        caP12 = p12(caKeys.getPrivate(), ca, "p12-pw");
        // The import also stores the CA certificate on the cert server; importAndExportPKCS12
        // checks this.
        km.importPKCS12("p12-pw", caP12.getPath(), caLabel);
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // Every key pair in these tests is 1024-bit RSA.
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    static X509Certificate cert(X500Name subject, X500Name issuer, PublicKey key, PrivateKey signer, int fromDay, int toDay,
            boolean isCA) throws Exception {
        long now = System.currentTimeMillis();
        // fromDay and toDay are day offsets from now, multiplied as long; e.g. -10 and -1 give a
        // certificate that ended a day ago.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(++serial),
                new Date(now + fromDay * DAY), new Date(now + toDay * DAY), subject, key);
        // Basic constraints are added as a critical extension.
        if (isCA)
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    static File p12(PrivateKey key, X509Certificate cert, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty keystore.
        ks.load(null, null);
        // The one key entry is under alias "key" with a one-certificate chain and uses the same
        // password as the store.
        ks.setKeyEntry("key", key, password.toCharArray(), new Certificate[] {cert});
        File f = File.createTempFile("partc", ".p12");
        FileOutputStream out = new FileOutputStream(f);
        ks.store(out, password.toCharArray());
        out.close();
        return f;
    }

    /**
     * Names caName as issuer and is signed with the CA private key.
     */
    static X509Certificate userCert(String cn, KeyPair keys, int fromDay, int toDay) throws Exception {
        return cert(new X500Name("CN=" + cn + ",OU=Test,O=Example,C=TW"), caName, keys.getPublic(), caKeys.getPrivate(), fromDay, toDay, false);
    }

    /**
     * Accepts public and private RSA keys alike, so a pair is matched by modulus.
     */
    static BigInteger modulus(Object key) {
        return ((RSAKey) key).getModulus();
    }

    /** The PKCS#12 that exportPKCS12 gives, opened by the JDK's KeyStore; checks its certificate and key. */
    static void exported(X509Certificate cert, String label) throws Exception {
        CertInfo ci = new CertInfo(cert.getEncoded());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // exportPKCS12 takes issuer, serial, label and a new password, and the result must open
        // with that same password.
        ks.load(new ByteArrayInputStream(km.exportPKCS12(ci.getIssuerName(), ci.getSerialNumber(), label, "out-pw")), "out-pw".toCharArray());
        // Only the first alias in the exported store is checked.
        String alias = ks.aliases().nextElement();
        assertEquals(cert, ks.getCertificate(alias));
        assertEquals(modulus(cert.getPublicKey()), modulus(ks.getKey(alias, "out-pw".toCharArray())));
    }

    @Test
    public void importAndExportPKCS12() throws Exception {
        // The public key stored under caLabel must carry the CA's modulus.
        assertEquals(modulus(caKeys.getPublic()), new BigInteger(km.getRSAPublicKey(StandIn.rsaKey("Public", caLabel)).modulus));
        CertInfo ci = new CertInfo(ca.getEncoded());
        // The stored certificate must be the Base64 text that encodeCertBase64 gives for the CA's
        // DER.
        assertEquals(cp.encodeCertBase64(ca.getEncoded()), db.getCertificateBySerial(ci.getIssuerName(), ci.getSerialNumber()));
        exported(ca, caLabel);
        // The same file under the same label again is refused because the label is taken.
        fails(ISecurityKeyExistException.class, () -> km.importPKCS12("p12-pw", caP12.getPath(), caLabel));
        // A wrong password on a fresh label fails on the password, not on the label.
        fails(ISecurityPasswordException.class, () -> km.importPKCS12("wrong", caP12.getPath(), caLabel + "-2"));
        // A null issuer or a null serial counts as missing data.
        fails(ISecurityDataNotFoundException.class, () -> km.exportPKCS12(null, ci.getSerialNumber(), caLabel, "pw"));
        fails(ISecurityDataNotFoundException.class, () -> km.exportPKCS12(ci.getIssuerName(), null, caLabel, "pw"));
    }

    @Test
    public void importEncCertPrivateKey() throws Exception {
        KeyPair keys = rsa();
        X509Certificate cert = userCert("Enc", keys, -1, 30);
        CertInfo ci = new CertInfo(cert.getEncoded());
        String label = "C-Enc-" + System.nanoTime();
        // The private key goes in as Base64 of its JDK encoding and the certificate as Base64 DER.
        km.importEncCertPrivateKey(Base64.encode(keys.getPrivate().getEncoded()), Base64.encode(cert.getEncoded()), label);
        assertEquals(Base64.encode(cert.getEncoded()), db.getCertificateBySerial(ci.getIssuerName(), ci.getSerialNumber()));
        exported(cert, label);
        // Passes because the certificate is signed by the imported CA and is now registered.
        assertTrue(cp.verifyCertificate(cert.getEncoded()));
        assertTrue(cp.verifyCertificateFromRADB(ci.getIssuerName(), ci.getSerialNumber()));

        // a key that is not the certificate's: refused, and the certificate removed again
        X509Certificate other = userCert("Other", rsa(), -1, 30);
        CertInfo oi = new CertInfo(other.getEncoded());
        // The key does not match other's public key; fails compares classes exactly, so the base
        // ISecurityException itself is expected here.
        fails(ISecurityException.class, () -> km.importEncCertPrivateKey(Base64.encode(keys.getPrivate().getEncoded()),
                Base64.encode(other.getEncoded()), label + "-2"));
        // After the refused import, the other certificate cannot be found on the cert server.
        fails(ISecurityCertNotFoundException.class, () -> db.getCertificateBySerial(oi.getIssuerName(), oi.getSerialNumber()));
        // A null certificate counts as missing data.
        fails(ISecurityDataNotFoundException.class, () -> km.importEncCertPrivateKey("key", null, label + "-3"));
    }

    @Test
    public void verifyCertificateStatus() throws Exception {
        KeyPair keys = rsa();
        // Validity runs from ten days ago to one day ago.
        fails(ISecurityExpiredException.class, () -> cp.verifyCertificate(userCert("Expired", keys, -10, -1).getEncoded()));
        // Signed by the CA and within validity, but never imported, so it is not registered.
        fails(ISecurityNotRegisterException.class, () -> cp.verifyCertificate(userCert("Unknown", keys, -1, 30).getEncoded()));
        X500Name stranger = new X500Name("CN=Stranger,O=Example,C=TW");
        // A self-signed CA that the servers have never seen.
        fails(ISecurityIssuerNotFoundException.class,
                () -> cp.verifyCertificate(cert(stranger, stranger, keys.getPublic(), keys.getPrivate(), -1, 30, true).getEncoded()));
        // Names caName as issuer but is signed with its own key, so the CA signature check fails.
        fails(ISecurityIssuerVerifyException.class, () -> cp.verifyCertificate(
                cert(new X500Name("CN=Forged,O=Example,C=TW"), caName, keys.getPublic(), keys.getPrivate(), -1, 30, false).getEncoded()));
    }
}
