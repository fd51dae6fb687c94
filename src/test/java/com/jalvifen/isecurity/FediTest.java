/*
 * Tests FEDI certificate storage, verification, CSRs, signed messages and CRL checks. setUp builds
 * a self-signed CA whose private key is encrypted under PASS and whose CRL distribution point is a
 * temporary file. It has the server make two RSA key pairs under fresh labels and issues a self
 * and a partner certificate for their public keys. It loads all three into the certificate DB
 * once; every test then reads the shared static fields.
 */
package com.jalvifen.isecurity;

import static com.jalvifen.isecurity.CertificateProcTest.fails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** FEDI certificates, CRLs and signed messages against the stand-in. */
public class FediTest {
    /**
     * Common name of the CA; its OU is FEDICA, which find matches as the issuer SID1.
     */
    static final String CA_SID2 = "FEDI Test CA";
    static final String PASS = "ca-pass-phrase";
    /**
     * Made unique per run from nanoTime in hex, so repeated runs against the same server never
     * reuse a key label.
     */
    static String labelA, labelB;
    static KeyPair caKeys;
    static X509Certificate ca, self, partner;
    /**
     * The CA private key as encrypted PKCS#8 under PASS, using SHA-1 with three-key triple DES
     * PBE.
     */
    static byte[] caKeyEnc;
    /**
     * Target of the CA's CRL distribution point; it stays empty until crlRevokesPartner writes a
     * CRL there.
     */
    static File crlFile;
    /**
     * Next certificate serial, taken and incremented per certificate; given setUp's order, the CA
     * gets 1, self 2 and partner 3.
     */
    static long serials = 1;

    @BeforeClass
    public static void setUp() throws Exception {
        StandIn.start();
        String run = Long.toHexString(System.nanoTime());
        labelA = "FEDI-A-" + run;
        labelB = "FEDI-B-" + run;
        crlFile = File.createTempFile("fedi-ca", ".crl");
        crlFile.deleteOnExit();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        caKeys = gen.generateKeyPair();
        X500Name caName = new X500Name("CN=" + CA_SID2 + ",OU=FEDICA");
        // The distribution point is the temporary file's file: URI, the exact string getCRLURL
        // must later return.
        DistributionPoint cdp = new DistributionPoint(new DistributionPointName(new GeneralNames(
                new GeneralName(GeneralName.uniformResourceIdentifier, crlFile.toURI().toString()))), null, null);
        // Self-signed: issuer and subject are the same name, valid from one minute ago to one day
        // ahead, with a critical basicConstraints extension marking it a CA.
        ca = certificate(new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(serials++), new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), caName, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {cdp})));
        caKeyEnc = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(caKeys.getPrivate()).build(new JcePKCSPBEOutputEncryptorBuilder(
                PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC).setProvider("BC").build(PASS.toCharArray())).getEncoded();
        // Both certificates certify public keys made inside the server, so the server holds the
        // matching private keys under labelA and labelB.
        self = issue("CN=SELF01,OU=FEDI01", serverKey(labelA));
        partner = issue("CN=PARTNER02,OU=FEDI02", serverKey(labelB));

        FEDICertificateDBProc db = new FEDICertificateDBProc();
        db.loadCACertificate(ca.getEncoded(), caKeyEnc, PASS);
        // The self certificate is handed over as Base64 text together with its key label; the CA
        // and partner certificates go in as DER bytes.
        db.loadSelfCertificate(Base64.encode(self.getEncoded()).getBytes(), labelA);
        db.loadPartnerCertificate(partner.getEncoded());
    }

    /** A key pair made in the stand-in under label; its public key. */
    static PublicKey serverKey(String label) throws Exception {
        KeyMangProc keys = new KeyMangProc("apuser", "apuser-pswd");
        // Creates the pair under label, then reads the public key back and rebuilds it as a JDK
        // key; signum 1 keeps a modulus with its top bit set positive.
        StandIn.keyPair(label);
        RSAKeyValue value = keys.getRSAPublicKey(StandIn.rsaKey("Public", label));
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, value.modulus), new BigInteger(1, value.exponent)));
    }

    /**
     * Issued by the CA name and signed with the CA key, with the same one-day validity as the CA
     * and no extensions.
     */
    static X509Certificate issue(String subject, PublicKey key) throws Exception {
        return certificate(new JcaX509v3CertificateBuilder(new X500Name("CN=" + CA_SID2 + ",OU=FEDICA"),
                BigInteger.valueOf(serials++), new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), key));
    }

    static X509Certificate certificate(org.bouncycastle.cert.X509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(b.build(signer()));
    }

    /**
     * SHA256withRSA under the CA private key; it signs the CA, the issued certificates, the CRL
     * and the stranger certificate alike.
     */
    static ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    /**
     * Upper-case hex without leading zeros, e.g. serial 2 gives "2" and 255 gives "FF"; this is
     * the form the tests compare getSerialNumber against.
     */
    static String serial(X509Certificate c) {
        return c.getSerialNumber().toString(16).toUpperCase();
    }

    /**
     * An entry must match both the serial and the FEDICA issuer SID1; a null array counts as
     * empty.
     */
    static FEDICertInfo find(FEDICertInfo[] infos, X509Certificate c) {
        for (int i = 0; infos != null && i < infos.length; i++) {
            if (serial(c).equals(infos[i].getSerialNumber()) && "FEDICA".equals(infos[i].getIssuerSID1()))
                return infos[i];
        }
        // fail throws, so the null return is reached only if fail does not.
        fail("not listed: " + c.getSubjectX500Principal());
        return null;
    }

    @Test
    public void loadedCertificatesAreListedAndParsed() throws Exception {
        FEDICertificateDBProc db = new FEDICertificateDBProc();
        // The subject's CN is reported as SID2 and its OU as SID1.
        FEDICertInfo s = find(db.getAllSelfCertInfos(), self);
        assertEquals("SELF01", s.getSubjectSID2());
        assertEquals("FEDI01", s.getSubjectSID1());
        assertEquals(labelA, s.getKeyLabel());
        assertEquals(FEDICertInfo.TYPE_SELF, s.getCertType());
        assertEquals(FEDICertInfo.TYPE_PARTNER, find(db.getAllPartnerCertInfos(), partner).getCertType());
        assertEquals(CA_SID2, find(db.getAllCACertInfos(), ca).getSubjectSID2());
        // getCertBySerial returns the certificate as Base64 text of its DER encoding.
        assertArrayEquals(self.getEncoded(), Base64.decode(db.getCertBySerial(serial(self))));

        // Two DER certificates back to back; parse splits them in order, so parsed[1] is the
        // partner.
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(self.getEncoded());
        two.write(partner.getEncoded());
        FEDICertInfo[] parsed = FEDICertInfo.parse(two.toByteArray());
        assertEquals(2, parsed.length);
        assertEquals("PARTNER02", parsed[1].getSubjectSID2());
        assertEquals(CA_SID2, parsed[1].getIssuerSID2());
        // The end date is notAfter formatted with DATE_FORMAT in the default time zone.
        assertEquals(new java.text.SimpleDateFormat(FEDICertInfo.DATE_FORMAT).format(self.getNotAfter()), parsed[0].getEndDate());
        assertEquals(1, FEDICertInfo.parse(partner.getEncoded()).length);
    }

    @Test
    public void loadsAreRefusedForWrongKeys() throws Exception {
        FEDICertificateDBProc db = new FEDICertificateDBProc();
        // The partner certificate does not certify labelA's key, so loading it as a self
        // certificate is a format error; a wrong passphrase is a password error.
        fails(ISecurityFormatException.class, () -> db.loadSelfCertificate(partner.getEncoded(), labelA));
        fails(ISecurityPasswordException.class, () -> db.loadCACertificate(ca.getEncoded(), caKeyEnc, "wrong"));
        FEDICertInfo[] selfs = db.getAllSelfCertInfos();
        // The refused partner certificate must not have been stored as a self certificate.
        for (int i = 0; i < selfs.length; i++)
            assertFalse(serial(partner).equals(selfs[i].getSerialNumber()));
    }

    @Test
    public void certificatesVerify() throws Exception {
        FEDICertificateProc proc = new FEDICertificateProc();
        assertTrue(proc.verifyCert(self.getEncoded()));
        assertTrue(proc.verifyCACert(ca.getEncoded(), caKeyEnc, PASS));
        // The self certificate is not the certificate of the key in caKeyEnc, so verifyCACert
        // reports false.
        assertFalse(proc.verifyCACert(self.getEncoded(), caKeyEnc, PASS));
        assertTrue(proc.verifyCertFromCertChain(self.getEncoded()));
        assertTrue(proc.verifyCertFromRADB(serial(self)));
        assertTrue(proc.verifyCertMatchKey(self.getEncoded(), labelA));
        // labelB holds the partner's key, not the self certificate's.
        assertFalse(proc.verifyCertMatchKey(self.getEncoded(), labelB));

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        // Signed by the real CA key but naming an issuer the DB does not hold, so the chain check
        // is false and verifyCert throws a not-registered error.
        X509Certificate stranger = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Other CA,OU=X"), BigInteger.valueOf(777), new Date(System.currentTimeMillis() - 60000),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=NOBODY,OU=X"), gen.generateKeyPair().getPublic())
                .build(signer()));
        assertFalse(proc.verifyCertFromCertChain(stranger.getEncoded()));
        fails(ISecurityNotRegisterException.class, () -> proc.verifyCert(stranger.getEncoded()));
        // A serial never issued makes the RA DB lookup throw.
        fails(ISecurityOthersException.class, () -> proc.verifyCertFromRADB("ABCDEF0123456789"));
    }

    @Test
    public void csrCarriesSidsAndPin() throws Exception {
        // Arguments are SID1, SID2, PIN and key label; the request is signed by labelB's key,
        // which is why the partner certificate's public key verifies it.
        String csr = new FEDICertificateProc().getCSR("FEDI09", "SELF09", "1234", labelB);
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.decode(csr));
        assertEquals(new X500Name("CN=SELF09,OU=FEDI09"), req.getSubject());
        assertEquals("1234", ((ASN1String) req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)[0]
                .getAttrValues().getObjectAt(0)).getString());
        assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(partner.getPublicKey())));
    }

    /** Needs the tx log ops 4023 / 8058 when server.txlog=TRUE. */
    @Test
    public void signedMessagesVerify() throws Exception {
        FEDIMessageSignatureProc proc = new FEDIMessageSignatureProc();
        // The signed text starts with the message as given; below, replacing the recipient inside
        // it must break verification.
        String fedi = proc.signByFEDICert(labelA, "UNB+UNOC:3+FEDI01+FEDI02'");
        assertTrue(fedi.startsWith("UNB+UNOC:3+FEDI01+FEDI02'"));
        assertTrue(proc.verifyByFEDICert(fedi));
        assertTrue(proc.verifyByFEDICertNoCertVerify(fedi.getBytes()));
        // The certificate goes in as Base64 text; the two verify calls take the signed result as
        // bytes and as a String.
        String x509 = proc.signByX509Cert(Base64.encode(self.getEncoded()), "UNH+1+ORDERS'".getBytes());
        assertTrue(proc.verifyByX509Cert(x509.getBytes()));
        assertTrue(proc.verifyByX509CertNoCertVerify(x509));

        assertFalse(proc.verifyByFEDICert(fedi.replace("FEDI02", "FEDI03")));
        // Changing the message type inside the signed text must make verification fail.
        assertFalse(proc.verifyByX509CertNoCertVerify(x509.replace("ORDERS", "INVOIC")));
    }

    /** The CA's CRL fetched from its distribution point revokes the partner; needs 4023 with server.txlog=TRUE. */
    @Test
    public void crlRevokesPartner() throws Exception {
        FEDICertificateDBProc db = new FEDICertificateDBProc();
        FEDICertificateProc proc = new FEDICertificateProc();
        String url = db.getCRLURL(CA_SID2);
        assertEquals(crlFile.toURI().toString(), url);
        // A CRL from the CA listing the partner's serial as keyCompromise, written to the
        // distribution point file so onLineGetCRL reads it from the file: URI and updateCRL stores
        // it.
        JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(ca, new Date());
        crl.addCRLEntry(partner.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        Files.write(crlFile.toPath(), crl.build(signer()).getEncoded());
        db.updateCRL(CA_SID2, proc.onLineGetCRL(url));

        // verifyCertFromCRL returns false for a revoked serial and true for one not listed.
        assertFalse(proc.verifyCertFromCRL(CA_SID2, serial(partner)));
        assertTrue(proc.verifyCertFromCRL(CA_SID2, serial(self)));
        FEDIMessageSignatureProc sig = new FEDIMessageSignatureProc();
        String signed = sig.signByX509Cert(Base64.encode(partner.getEncoded()), "UNH+2+ORDERS'");
        // The NoCertVerify variant skips certificate checks, so the revoked partner's signature
        // still passes; the checking calls throw a revoked exception.
        assertTrue(sig.verifyByX509CertNoCertVerify(signed));
        fails(ISecurityRevokedException.class, () -> proc.verifyCert(partner.getEncoded()));
        fails(ISecurityRevokedException.class, () -> sig.verifyByX509Cert(signed));
    }

    @Test
    public void certInfoSettersCheckValues() throws Exception {
        FEDICertInfo info = new FEDICertInfo();
        // A start date with month 13, a status spelt "Expired" and the user certificate type are
        // all refused; "revoked" in lower case is accepted and read back as STATUS_REVOKED.
        fails(ISecurityParameterException.class, () -> info.setStartDate("20241301000000"));
        fails(ISecurityParameterException.class, () -> info.setStatus("Expired"));
        fails(ISecurityParameterException.class, () -> info.setCertType(FEDICertInfo.TYPE_USER));
        info.setEndDate("20251231235959");
        info.setStatus("revoked");
        assertEquals(FEDICertInfo.STATUS_REVOKED, info.getStatus());
    }
}
