/*
 * Tests CertificateProc against StandIn: CSR building, Base64 encoding, certificate issuance and
 * public keys, verification before and after revocation, and CRL download. Helpers build names,
 * key pairs and issued certificates. fails asserts that a call throws exactly a given exception
 * class, and CertKeyImportTest uses it too. The last test reruns the CRL download in a child JVM
 * whose configuration turns the tcpip server off.
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/** CertificateProc against the stand-in's own CA. */
public class CertificateProcTest {
    /**
     * One shared instance serves every test.
     */
    static final CertificateProc cp = new CertificateProc();
    /**
     * Passed as the URL to onLineRequestCertificate and onLineRevokeCertificate.
     */
    static final String URL = "http://127.0.0.1/ra";

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start();
    }

    /**
     * Sets all four parts: C=TW, O=Example, OU=Test and the given CN.
     */
    static X500NameStruct name(String cn) {
        X500NameStruct n = new X500NameStruct();
        n.countryName = "TW";
        n.organizationName = "Example";
        n.organizationUnitName = "Test";
        n.commonName = cn;
        return n;
    }

    /** A new key pair on the key server; returns its label. */
    static String keyPair() throws Exception {
        // The nanoTime suffix gives each key pair its own label.
        String label = "C-" + System.nanoTime();
        StandIn.keyPair(label);
        return label;
    }

    /** A certificate that the stand-in's CA issues for a new key pair. */
    static byte[] issue(String cn) throws Exception {
        // Issues a Sign-usage certificate for a fresh key pair and decodes the Base64 result to
        // DER.
        return cp.decodeCertBase64(StandIn.issue("C-" + System.nanoTime(), name(cn), "Sign"));
    }

    static X509Certificate x509(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    interface Call {
        void run() throws Exception;
    }

    /**
     * The class must match exactly, so a subclass of expected fails the assertion. If call returns
     * normally, fail throws an AssertionError, which is not an Exception and so escapes the catch.
     */
    static void fails(Class expected, Call call) {
        try {
            call.run();
            fail("expected " + expected.getSimpleName());
        } catch (Exception ex) {
            assertEquals(ex.toString(), expected, ex.getClass());
        }
    }

    @Test
    public void getCSR() throws Exception {
        String label = keyPair();
        // The lower-case "encrypt" is accepted too; every usage other than "Sign" should give key
        // encipherment.
        for (String usage : new String[] {"Sign", "encrypt"}) {
            // The key pair's label is passed as both label arguments.
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                    cp.decodeCertBase64(cp.getCSR(label, label, name("CSR"), usage)));
            // The CSR must verify with its own public key.
            assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())));
            // The subject must equal the name built by getX500NameString.
            assertEquals(new X500Name(name("CSR").getX500NameString()), csr.getSubject());
            // Key usage is read from the first value of the extension-request attribute.
            KeyUsage ku = KeyUsage.fromExtensions(Extensions.getInstance(
                    csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0)));
            // "Sign" must set digitalSignature and no other usage; any other usage must set
            // keyEncipherment.
            assertEquals(usage.equals("Sign"), ku.hasUsages(KeyUsage.digitalSignature));
            assertEquals(!usage.equals("Sign"), ku.hasUsages(KeyUsage.keyEncipherment));
        }
        // "Both" is not an accepted usage.
        fails(ISecurityParameterException.class, () -> cp.getCSR(label, label, name("CSR"), "Both"));
        fails(ISecurityDataNotFoundException.class, () -> cp.getCSR(null, label, name("CSR"), "Sign"));
        // A name with every part null counts as missing data.
        fails(ISecurityDataNotFoundException.class, () -> cp.getCSR(label, label, new X500NameStruct(), "Sign"));
        fails(ISecurityDataNotFoundException.class, () -> cp.getCSR(label, label, name("CSR"), null));
    }

    @Test
    public void requestEncodeAndPublicKey() throws Exception {
        byte[] cert = issue("Issued");
        assertEquals("Issued", new CertInfo(cert).getSubjectName().commonName);
        String b64 = cp.encodeCertBase64(cert);
        assertArrayEquals(cert, cp.decodeCertBase64(b64));
        // PEM with CRLF line ends and MIME-wrapped lines must decode to the same DER.
        String pem = "-----BEGIN CERTIFICATE-----\r\n" + java.util.Base64.getMimeEncoder().encodeToString(cert)
                + "\r\n-----END CERTIFICATE-----\r\n";
        assertArrayEquals(cert, cp.decodeCertBase64(pem));
        // The modulus from getCertPublicKey must equal the one the JDK reads from the certificate.
        assertEquals(((RSAPublicKey) x509(cert).getPublicKey()).getModulus(), new BigInteger(cp.getCertPublicKey(cert).modulus));
        assertTrue(cp.verifyCertificateSelf(cert));
        // Text that is not Base64 gives a format error.
        fails(ISecurityFormatException.class, () -> cp.decodeCertBase64("not base64 !"));
        fails(ISecurityDataNotFoundException.class, () -> cp.encodeCertBase64(null));
        // A null request counts as missing data.
        fails(ISecurityDataNotFoundException.class, () -> cp.onLineRequestCertificate(null, URL));
    }

    @Test
    public void verifyAndRevoke() throws Exception {
        byte[] cert = issue("Revoked");
        CertInfo ci = new CertInfo(cert);
        X500NameStruct issuer = ci.getIssuerName();
        String serial = ci.getSerialNumber();
        // A newly issued certificate passes all four checks.
        assertTrue(cp.verifyCertificate(cert));
        assertTrue(cp.verifyCertificateFromRADB(issuer, serial));
        assertTrue(cp.verifyCertificateFromCRL(issuer, serial));
        assertTrue(cp.verifyCertificateFromOCSP(issuer, serial));

        // The revocation uses a password and the URL.
        cp.onLineRevokeCertificate(issuer, serial, "revoke-pw", URL);
        fails(ISecurityRevokedException.class, () -> cp.verifyCertificate(cert));
        fails(ISecurityRevokedException.class, () -> cp.verifyCertificateFromRADB(issuer, serial));
        // After revocation the CRL check returns false rather than throwing, unlike the other
        // three checks.
        assertFalse(cp.verifyCertificateFromCRL(issuer, serial));
        fails(ISecurityRevokedException.class, () -> cp.verifyCertificateFromOCSP(issuer, serial));

        // For an unknown serial, the RA database check gives Others, while OCSP gives
        // CertNotFound.
        fails(ISecurityOthersException.class, () -> cp.verifyCertificateFromRADB(issuer, "ABC123"));
        fails(ISecurityCertNotFoundException.class, () -> cp.verifyCertificateFromOCSP(issuer, "ABC123"));
        fails(ISecurityDataNotFoundException.class, () -> cp.verifyCertificate(null));
        // An issuer with every part null counts as missing data.
        fails(ISecurityDataNotFoundException.class, () -> cp.verifyCertificateFromOCSP(new X500NameStruct(), serial));
        fails(ISecurityDataNotFoundException.class, () -> cp.verifyCertificateFromRADB(issuer, null));
        fails(ISecurityDataNotFoundException.class, () -> cp.onLineRevokeCertificate(null, serial, "pw", URL));
    }

    @Test
    public void onLineGetCRL() throws Exception {
        // The source file gets unique content, so the copy can only match if it was really
        // downloaded.
        File crl = File.createTempFile("partc", ".crl");
        File copy = File.createTempFile("partc", ".copy");
        Files.write(crl.toPath(), ("CRL " + System.nanoTime()).getBytes());
        // A file URI serves as the CRL source.
        cp.onLineGetCRL(copy.getPath(), crl.toURI().toString());
        assertArrayEquals(Files.readAllBytes(crl.toPath()), Files.readAllBytes(copy.toPath()));
        // The address lies in a block reserved for documentation and is not expected to answer.
        fails(ISecurityURLException.class, () -> cp.onLineGetCRL(copy.getPath(), "http://192.0.2.1/ca.crl"));
        fails(ISecurityURLException.class, () -> cp.onLineGetCRL(copy.getPath(), null));
        // the cert server carries it when the tcpip server is off
        java.util.Properties config = ChildJvm.config();
        // Only the child JVM's copy of the configuration turns the tcpip server off.
        config.setProperty("server.tcpip.start", "FALSE");
        // Runs CRLScenario in a child JVM, passing the changed configuration under the key
        // "isecurity".
        ChildJvm.junit(CRLScenario.class, Collections.singletonMap("isecurity", config));
    }
}
