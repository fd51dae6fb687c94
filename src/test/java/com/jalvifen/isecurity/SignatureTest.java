/*
 * Exercises PKCS#7 and PKCS#1 signing and verifying, PKCS#7 enveloped decryption, the transaction
 * log and certificate renewal against the StandIn server. setUp issues two signing certificates
 * whose key pairs StandIn holds; tests sign with them, parse the results back and check both
 * outcome and tx-log lines. Logging tests tag calls with a nanoTime-based transaction id so txLog
 * can pick their lines from the shared file.
 */
package com.jalvifen.isecurity;

import static com.jalvifen.isecurity.CertificateProcTest.fails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS#7 and PKCS#1 signatures, PKCS#7 enveloped data, the tx log and renewCert. */
public class SignatureTest {
    /**
     * Base64 certificates of D-SIGN1 and D-SIGN2, assigned only in setUp and used by most tests as
     * signers.
     */
    static String cert1, cert2;

    @BeforeClass
    public static void setUp() throws Exception {
        // StandIn must be running first: issue generates each key pair and gets its certificate
        // from the CA it serves.
        StandIn.start();
        cert1 = issue("D-SIGN1", "Sign");
        cert2 = issue("D-SIGN2", "Sign");
    }

    /** A certificate from the stand-in's CA for a new key pair the stand-in holds under label. */
    static String issue(String label, String usage) throws Exception {
        X500NameStruct name = new X500NameStruct();
        name.putX500NameString("CN=" + label + ",OU=Signing,O=Test,C=TW");
        return StandIn.issue(label, name, usage);
    }

    /** The stand-in's tx-log lines of one transaction id, split into their fields. */
    static List<String[]> txLog(String transId) throws Exception {
        List<String[]> lines = new ArrayList<String[]>();
        // StandIn.start returns this JVM's one stub without starting another, so this reads the
        // log of the server the tests call.
        File log = StandIn.start().state.txLog;
        // A log not yet created reads as no lines instead of throwing.
        for (String line : log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>()) {
            // Limit -1 keeps trailing empty fields; the tests read field 1 as the result, 2 the
            // operation, 4 the signer text and 5 the data length.
            String[] f = line.split("\t", -1);
            if (f.length > 3 && f[3].equals(transId))
                lines.add(f);
        }
        return lines;
    }

    @Test
    public void pkcs7SignParseAndVerifyByString() throws Exception {
        // nanoTime makes the id unique, so the shared log yields only this test's lines.
        String id = "D-P7-" + System.nanoTime();
        PKCS7SignatureProc signer = new PKCS7SignatureProc();
        signer.setTransId(id);
        signer.setDataContentByString("pay 100 to B");
        signer.sign(cert1, "SHA1", "RSA");
        signer.sign(cert2, "MD5", "RSA");
        String envelope = signer.getSignedEnvelopByString();
        // Two signatures give two log lines, in signing order, the first for D-SIGN1.
        assertEquals(2, txLog(id).size());
        assertEquals("Sign", txLog(id).get(0)[2]);
        assertTrue(txLog(id).get(0)[4].contains("CN=D-SIGN1"));

        PKCS7SignatureProc reader = new PKCS7SignatureProc();
        reader.setTransId(id);
        reader.parseSignedEnvelopString(envelope);
        assertEquals("pay 100 to B", reader.getDataContentString());
        SignerInfo[] signers = reader.getSigners();
        assertEquals(2, signers.length);
        // Signers come back in signing order; the expected objects carry only the certificate,
        // with null algorithms.
        assertEquals(new SignerInfo(cert1, null, null), signers[0]);
        assertEquals(new SignerInfo(cert2, null, null), signers[1]);
        reader.verifyNoCertVerify(signers[1]);
        // The successful verify is the third line for this id, logged with result 0.
        String[] line = txLog(id).get(2);
        assertEquals("0", line[1]);
        assertEquals("Verify", line[2]);

        // a signer not in the envelope
        fails(ISecurityVerifyException.class, () -> reader.verifyNoCertVerify(new SignerInfo(issue("D-OTHER", "Sign"), "SHA1", "RSA")));
        // The refused verify is logged as well, fourth, with result 1.
        assertEquals("1", txLog(id).get(3)[1]);

        // the content changed inside the envelope: both verify forms refuse the signer
        byte[] der = Base64.decode(envelope);
        // ISO-8859-1 maps each byte to one char and back, so the replace edits the DER bytes in
        // place; both texts are 12 bytes, so no DER length changes and the envelope still parses.
        String text = new String(der, "ISO-8859-1").replace("pay 100 to B", "pay 900 to B");
        reader.parseSignedEnvelopString(Base64.encode(text.getBytes("ISO-8859-1")));
        assertEquals("pay 900 to B", reader.getDataContentString());
        // i = 0 tries verifyNoCertVerify, i = 1 tries verify; the error from fail() is not caught,
        // so either call returning normally fails the test.
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0)
                    reader.verifyNoCertVerify(signers[0]);
                else
                    reader.verify(signers[0]);
                fail();
            } catch (ISecurityReferenceValidException ex) {
            }
        }

        // an envelope with no signer at all accepts none
        byte[] none = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray("x".getBytes()), true).getEncoded();
        reader.parseSignedEnvelopString(Base64.encode(none));
        fails(ISecurityVerifyException.class, () -> reader.verify(signers[0]));
    }

    /** Needs the cert server's 3006 and OCSP path (4039, 4015, 1003, 3008) for the certificate check. */
    @Test
    public void pkcs7VerifyChecksTheCertificate() throws Exception {
        PKCS7SignatureProc signer = new PKCS7SignatureProc();
        signer.setDataContentByString("verified with its certificate");
        signer.sign(cert1, "SHA1", "RSA");
        PKCS7SignatureProc reader = new PKCS7SignatureProc();
        reader.parseSignedEnvelopString(signer.getSignedEnvelopByString());
        reader.verify(reader.getSigners()[0]);
    }

    @Test
    public void pkcs7ByFile() throws Exception {
        File dir = Files.createTempDirectory("isec-d").toFile();
        File data = new File(dir, "data.txt"), envelope = new File(dir, "data.p7"), out = new File(dir, "out.txt");
        // The CRLF ending must survive, since the extracted file is compared byte for byte.
        Files.write(data.toPath(), "file content\r\n".getBytes());
        PKCS7SignatureProc signer = new PKCS7SignatureProc();
        signer.setDataContentByFile(data.getPath());
        signer.sign(cert1, "SHA1", "RSA");
        signer.getSignedEnvelopByFile(envelope.getPath());

        PKCS7SignatureProc reader = new PKCS7SignatureProc();
        reader.parseSignedEnvelopFile(envelope.getPath());
        reader.getDataContentFile(out.getPath());
        assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(out.toPath()));
        reader.verifyNoCertVerify(new SignerInfo(cert1, "SHA1", "RSA"));
    }

    @Test
    public void pkcs7Refusals() throws Exception {
        PKCS7SignatureProc p = new PKCS7SignatureProc();
        // p has no content: sign is accepted and the missing data is reported only when the
        // envelope is requested.
        p.sign(cert1, "SHA1", "RSA");
        fails(ISecurityDataNotFoundException.class, () -> p.getSignedEnvelopByString());
        PKCS7SignatureProc q = new PKCS7SignatureProc();
        q.setDataContentByString("x");
        fails(ISecurityDataNotFoundException.class, () -> q.getSignedEnvelopByString());
        // SHA256 passes sign but is refused as an algorithm error once the envelope is built.
        q.sign(cert1, "SHA256", "RSA");
        fails(ISecurityAlgorithmException.class, () -> q.getSignedEnvelopByString());
        fails(ISecurityFileNotFoundException.class, () -> q.setDataContentByFile("no-such-file.txt"));
    }

    @Test
    public void envelopedDataDecoded() throws Exception {
        // The private key stays in StandIn under D-ENC; decodeEnvelopedData receives only the
        // certificate and the Base64 envelope.
        String cert = issue("D-ENC", "Encrypt");
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        // Encrypts for the certificate's public key with AES-128-CBC, as an outside sender would.
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(x509(cert)));
        byte[] env = gen.generate(new CMSProcessableByteArray("secret text".getBytes()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
        assertEquals("secret text", new PKCS7EnvelopedProc().decodeEnvelopedData(Base64.encode(env), cert));
    }

    @Test
    public void pkcs1SignAndVerify() throws Exception {
        String id = "D-P1-" + System.nanoTime();
        PKCS1SignatureProc p = new PKCS1SignatureProc();
        p.setTransId(id);
        byte[] data = "pkcs1 data".getBytes();
        byte[] sig = p.sign(cert1, "MD5", data);
        // verifyNoCertVerify returns true on a match but throws, rather than returning false, on a
        // mismatch.
        assertTrue(p.verifyNoCertVerify(cert1, "MD5", data, sig));
        fails(ISecurityVerifyException.class, () -> p.verifyNoCertVerify(cert1, "MD5", "other data".getBytes(), sig));
        List<String[]> log = txLog(id);
        // Three lines: the sign, the verify that passed with result 0, and the one that failed
        // with result 1.
        assertEquals(3, log.size());
        assertEquals("Sign", log.get(0)[2]);
        assertEquals("0", log.get(1)[1]);
        assertEquals("1", log.get(2)[1]);
        // SHA256 is refused for PKCS#1 as a parameter error, both when signing and when verifying.
        fails(ISecurityParameterException.class, () -> p.sign(cert1, "SHA256", data));
        fails(ISecurityParameterException.class, () -> p.verifyNoCertVerify(cert1, "SHA256", data, sig));
        // with the certificate check (the cert server's 3006 and OCSP path)
        assertTrue(p.verify(cert1, "MD5", data, sig));
    }

    @Test
    public void txLogWriteAndWriteFEDI() throws Exception {
        String id = "D-TX-" + System.nanoTime();
        // The boolean becomes the result field: true is logged as 0, false as 1.
        OprtTxLog.write("abc".getBytes(), cert1, "c2ln", true, "Sign", id);
        OprtTxLog.writeFEDI("abcd".getBytes(), null, "c2ln", false, "Verify", id);
        // The seven-argument calls ending in false are not yet in the log when it is first read;
        // their lines arrive later.
        OprtTxLog.write("abcde".getBytes(), "", "", true, "Sign", id, false);
        OprtTxLog.writeFEDI("abcdef".getBytes(), "", "", true, "Sign", id, false);
        List<String[]> log = txLog(id);
        assertEquals(2, log.size());
        assertTrue(log.get(0)[4].contains("CN=D-SIGN1"));
        assertEquals("0", log.get(0)[1]);
        // Field 5 holds 3 and 4, the byte counts of "abc" and "abcd".
        assertEquals("3", log.get(0)[5]);
        assertEquals("1", log.get(1)[1]);
        assertEquals("", log.get(1)[4]);
        assertEquals("4", log.get(1)[5]);
        // Polls up to 100 times 50 ms, 5 s in all, for the two later lines.
        for (int i = 0; i < 100 && txLog(id).size() < 4; i++)
            Thread.sleep(50);
        assertEquals(4, txLog(id).size());
    }

    /** server.txlog=FALSE: nothing reaches the tx log (a child JVM with its own stand-in). */
    @Test
    public void txLogOff() throws Exception {
        Properties config = ChildJvm.config();
        // Cert port + 23 gives the child JVM's own StandIn a port apart from this JVM's server.
        String port = String.valueOf(StandIn.port("server.cert.listenPort") + 23);
        for (String id : new String[] {"cert", "key", "sec", "tcpip", "fedisec"})
            config.setProperty("server." + id + ".listenPort", port);
        config.setProperty("server.txlog", "FALSE");
        Map files = new HashMap();
        files.put("isecurity", config);
        ChildJvm.junit(TxLogOffScenario.class, files);
    }

    @Test
    public void renewCert() throws Exception {
        String cert = issue("D-RENEW", "Sign");
        CertInfo info = new CertInfo(Base64.decode(cert));
        String renew = new CertificateProc().renewCert(info.getIssuerName(), info.getSerialNumber(), "D-RENEW", "D-RENEW");
        // renewCert returns two blocks split by CRLF then LF: a "** Renew String **" header with a
        // Base64 signed envelope, then a "** CSR **" header with a Base64 CSR.
        String[] parts = renew.split("\r\n\n");
        assertTrue(parts[0].startsWith("** Renew String **\r\n"));
        assertTrue(parts[1].startsWith("** CSR **\r\n"));
        PKCS7SignatureProc reader = new PKCS7SignatureProc();
        // Skips the header through its CRLF; the envelope must verify under the certificate being
        // renewed.
        reader.parseSignedEnvelopString(parts[0].substring(parts[0].indexOf("\r\n") + 2));
        reader.verifyNoCertVerify(new SignerInfo(cert, "SHA1", "RSA"));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                Base64.decode(parts[1].substring(parts[1].indexOf("\r\n") + 2)));
        // The CSR must keep the subject of the certificate being renewed, compared as X.500 names.
        assertEquals(x509(cert).getSubjectX500Principal().getName(),
                new javax.security.auth.x500.X500Principal(csr.getSubject().getEncoded()).getName());
    }

    /**
     * Parses a Base64 DER certificate with the JDK's X.509 factory, for the recipient info and
     * subject comparison above.
     */
    static X509Certificate x509(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
    }
}
