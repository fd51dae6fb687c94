/*
 * STAND-IN, not the product: the FEDI operations (8001-8007, 8052-8057, 8059-8061, 9001, 9002,
 * 9004-9007, 9021, 9022) of the security server stand-in (see SecurityServerStub). It takes X.509
 * certificates as FEDI certificates (SID1 = OU, SID2 = CN) and signs FEDI messages in its own
 * simple text form.
 */
package stub;

import static stub.SecurityServerStub.results;
import static stub.SecurityServerStub.text;

import com.jalvifen.isecurity.Base64;
import com.jalvifen.isecurity.FEDICertInfo;
import com.jalvifen.isecurity.X500NameStruct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import stub.SecurityServerStub.Fail;
import stub.SecurityServerStub.Op;
import stub.StubState.HeldCert;

class FediOps {
    /** Starts the trailer line that the stand-in appends to a signed FEDI message. */
    static final String TRAILER = "\nFEDI-SIGNATURE ";

    static void register(Map<Integer, Op> ops, StubState st) {
        ops.put(8001, p -> {
            List<byte[]> res = new ArrayList<byte[]>();
            for (X509Certificate c : certs(p.get(0)))
                res.add(info(c, st.held(c)));
            return res;
        });
        ops.put(8002, p -> results(CertOps.read(text(p, 0))));
        ops.put(8003, p -> results(status(st, StubState.cert(p.get(0)))));
        ops.put(8004, p -> {
            X509Certificate cert = StubState.cert(p.get(0));
            PrivateKey key;
            try {
                key = decrypt(p.get(1), text(p, 2));
            } catch (Fail ex) {
                return results("false");
            }
            return results(String.valueOf(same(key, cert.getPublicKey())));
        });
        ops.put(8005, p -> results(String.valueOf(chains(st, StubState.cert(p.get(0))))));
        ops.put(8006, p -> {
            HeldCert h = bySerial(st, text(p, 0));
            if (h == null)
                return results(3);
            if ("Revoked".equals(h.status))
                return results(1);
            return results(expired(h.cert) ? 9 : listed(st, h.cert) ? 7 : 0);
        });
        ops.put(8007, p -> {
            byte[] crl = st.crls.get(text(p, 0));
            if (crl == null)
                throw new Fail(20, "no CRL held for " + text(p, 0));
            return results(String.valueOf(!lists(crl, text(p, 1))));
        });
        ops.put(8052, p -> {
            HeldCert h = bySerial(st, text(p, 0));
            if (h == null)
                throw new Fail(5, "certificate not found: " + text(p, 0));
            return results(Base64.encode(h.cert.getEncoded()));
        });
        ops.put(8053, p -> held(st, "Self"));
        ops.put(8054, p -> held(st, "Partner"));
        ops.put(8055, p -> held(st, "CA"));
        ops.put(8056, p -> {
            Extension ext = new JcaX509CertificateHolder(ca(st, text(p, 0)).cert).getExtension(Extension.cRLDistributionPoints);
            DistributionPoint[] points = ext == null ? new DistributionPoint[0]
                    : CRLDistPoint.getInstance(ext.getParsedValue()).getDistributionPoints();
            for (DistributionPoint dp : points) {
                DistributionPointName name = dp.getDistributionPoint();
                if (name == null || name.getType() != DistributionPointName.FULL_NAME)
                    continue;
                for (GeneralName g : GeneralNames.getInstance(name.getName()).getNames()) {
                    if (g.getTagNo() == GeneralName.uniformResourceIdentifier)
                        return results(g.getName().toString());
                }
            }
            throw new Fail(20, "no CRL distribution point in the CA certificate " + text(p, 0));
        });
        ops.put(8057, p -> {
            HeldCert ca = ca(st, text(p, 0));
            X509CRL crl = crl(p.get(1));
            crl.verify(ca.cert.getPublicKey());
            st.crls.put(text(p, 0), crl.getEncoded());
            return results();
        });
        ops.put(8059, p -> {
            X509Certificate cert = StubState.cert(p.get(0));
            if (!same(decrypt(p.get(1), text(p, 2)), cert.getPublicKey()))
                throw new Fail(15, "the CA private key does not match the certificate");
            st.hold(cert, "CA").type = "CA";
            return results();
        });
        ops.put(8060, p -> {
            X509Certificate cert = StubState.cert(p.get(0));
            if (!matchesKey(st, cert, text(p, 1)))
                throw new Fail(15, "the certificate's key is not " + text(p, 1));
            HeldCert h = st.hold(cert, "Self");
            h.type = "Self";
            h.keyLabel = text(p, 1);
            return results();
        });
        ops.put(8061, p -> {
            st.hold(StubState.cert(p.get(0)), "Partner").type = "Partner";
            return results();
        });
        ops.put(9001, p -> {
            PrivateKey priv = (PrivateKey) st.key("Private", text(p, 3)).key;
            PublicKey pub = (PublicKey) st.key("Public", text(p, 3)).key;
            X500Name subject = new X500Name("CN=" + text(p, 1) + ",OU=" + text(p, 0));
            return results(Base64.encode(new JcaPKCS10CertificationRequestBuilder(subject, pub)
                    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(text(p, 2)))
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(priv)).getEncoded()));
        });
        ops.put(9002, p -> results(String.valueOf(matchesKey(st, StubState.cert(p.get(0)), text(p, 1)))));
        ops.put(9004, p -> results(String.valueOf(
                SignOps.verify(StubState.cert(p.get(0)).getPublicKey(), text(p, 1), p.get(2), p.get(3)))));
        ops.put(9005, p -> {
            X509Certificate cert = StubState.cert(p.get(0));
            return sign(cert, st.privateKeyFor(cert.getPublicKey()), "SHA1", p.get(1));
        });
        ops.put(9006, p -> {
            String label = text(p, 0);
            for (HeldCert h : st.certs) {
                if ("Self".equals(h.type) && label.equals(h.keyLabel))
                    return sign(h.cert, (PrivateKey) st.key("Private", label).key, "MD5", p.get(1));
            }
            throw new Fail(5, "no Self certificate with key label " + label);
        });
        ops.put(9007, p -> {
            Object[] m = parse(p.get(0));
            return results(m[0], m[1], m[2]);
        });
        ops.put(9021, p -> verifyMessage(st, "SHA1", p));
        ops.put(9022, p -> verifyMessage(st, "MD5", p));
    }

    /** The certificates in DER (one or several concatenated), Base64 or PEM bytes. */
    static List<X509Certificate> certs(byte[] data) throws Exception {
        if (data.length > 0 && data[0] != 0x30 && data[0] != '-')
            data = Base64.decode(new String(data));
        List<X509Certificate> list = new ArrayList<X509Certificate>();
        Collection<?> all = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data));
        for (Object c : all)
            list.add((X509Certificate) c);
        if (list.isEmpty())
            throw new Fail(6, "no certificate given");
        return list;
    }

    /** The certificate as FEDICertInfo bytes, with status, type and key label when it is held. */
    static byte[] info(X509Certificate c, HeldCert h) throws Exception {
        SimpleDateFormat date = new SimpleDateFormat(FEDICertInfo.DATE_FORMAT);
        X500NameStruct issuer = StubState.name(c.getIssuerX500Principal());
        X500NameStruct subject = StubState.name(c.getSubjectX500Principal());
        FEDICertInfo info = new FEDICertInfo();
        info.setIssuerSID1(issuer.organizationUnitName);
        info.setIssuerSID2(issuer.commonName);
        info.setSubjectSID1(subject.organizationUnitName);
        info.setSubjectSID2(subject.commonName);
        info.setSerialNumber(StubState.serial(c));
        info.setStartDate(date.format(c.getNotBefore()));
        info.setEndDate(date.format(c.getNotAfter()));
        info.setNameId(c.getSubjectX500Principal().getName());
        if (h != null) {
            info.setStatus(h.status);
            if (Arrays.asList("CA", "Partner", "Self").contains(h.type))
                info.setCertType(h.type);
            info.setKeyLabl(h.keyLabel);
        }
        return info.getBytes();
    }

    static List<byte[]> held(StubState st, String type) throws Exception {
        List<byte[]> res = new ArrayList<byte[]>();
        for (HeldCert h : st.certs) {
            if (type.equals(h.type))
                res.add(info(h.cert, h));
        }
        return res;
    }

    static HeldCert bySerial(StubState st, String serial) {
        for (HeldCert h : st.certs) {
            if (StubState.serial(h.cert).equalsIgnoreCase(serial.trim()))
                return h;
        }
        return null;
    }

    /** The held CA certificate whose SID2 (subject CN) is sid2; 5 when none. */
    static HeldCert ca(StubState st, String sid2) throws Exception {
        for (HeldCert h : st.certs) {
            if ("CA".equals(h.type) && sid2.equals(StubState.name(h.cert.getSubjectX500Principal()).commonName))
                return h;
        }
        throw new Fail(5, "CA certificate not found: " + sid2);
    }

    /** The held CA certificate that issued cert, or null. */
    static HeldCert issuer(StubState st, X509Certificate cert) {
        for (HeldCert h : st.certs) {
            if ("CA".equals(h.type) && h.cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
                return h;
        }
        return null;
    }

    static boolean expired(X509Certificate cert) {
        try {
            cert.checkValidity();
            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Status as 3006 (0 correct, 1 revoked, 3 not held, 4 issued by the stand-in's CA, which has
     * an OCSP URL, 9 expired, 10 issuer not held, 11 issuer signature fails), plus 7 when the CRL
     * held for its CA lists it and 12 (registered) for a held CA certificate that checks out.
     */
    static int status(StubState st, X509Certificate cert) throws Exception {
        HeldCert h = st.held(cert);
        if (h == null)
            return 3;
        if ("Revoked".equals(h.status))
            return 1;
        if (expired(cert))
            return 9;
        if (listed(st, cert))
            return 7;
        HeldCert ca = issuer(st, cert);
        if (ca == null)
            return 10;
        if (!CertOps.verifies(cert, ca.cert))
            return 11;
        if ("CA".equals(h.type))
            return 12;
        return ca.cert.equals(st.caCert) ? 4 : 0;
    }

    /** Whether the CRL held for cert's CA lists it. */
    static boolean listed(StubState st, X509Certificate cert) throws Exception {
        byte[] crl = st.crls.get(StubState.name(cert.getIssuerX500Principal()).commonName);
        return crl != null && lists(crl, StubState.serial(cert));
    }

    static boolean lists(byte[] crl, String serial) throws Exception {
        X509CRL c = crl(crl);
        return c.getRevokedCertificate(new BigInteger(serial.trim(), 16)) != null;
    }

    static X509CRL crl(byte[] data) throws Exception {
        if (data.length > 0 && data[0] != 0x30)
            data = Base64.decode(new String(data));
        try {
            return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
        } catch (Exception ex) {
            throw new Fail(6, "not a CRL: " + ex.getMessage());
        }
    }

    /** Whether cert chains up to a held, self-signed CA, every link verifying and in date. */
    static boolean chains(StubState st, X509Certificate cert) {
        for (int depth = 0; depth < 10; depth++) {
            HeldCert ca = issuer(st, cert);
            if (ca == null || expired(cert) || !CertOps.verifies(cert, ca.cert))
                return false;
            if (ca.cert.equals(cert))
                return true;
            cert = ca.cert;
        }
        return false;
    }

    /** The private key in an encrypted PKCS#8 (DER or PEM); 22 when the pass phrase fails. */
    static PrivateKey decrypt(byte[] data, String passPhrase) throws Exception {
        if (data.length > 0 && data[0] != 0x30)
            data = Base64.decode(new String(data));
        PrivateKeyInfo info;
        try {
            info = new PKCS8EncryptedPrivateKeyInfo(data).decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(passPhrase.toCharArray()));
        } catch (Exception ex) {
            throw new Fail(22, "the CA private key does not decrypt: " + ex.getMessage());
        }
        return new JcaPEMKeyConverter().getPrivateKey(info);
    }

    static boolean same(Object privateKey, PublicKey publicKey) {
        return privateKey instanceof RSAKey && publicKey instanceof RSAKey
                && ((RSAKey) privateKey).getModulus().equals(((RSAKey) publicKey).getModulus());
    }

    /** Whether cert's key is the pair held under keyLabel (28 when the label holds none). */
    static boolean matchesKey(StubState st, X509Certificate cert, String keyLabel) throws Exception {
        return same(st.key("Private", keyLabel).key, cert.getPublicKey())
                && same(st.key("Public", keyLabel).key, cert.getPublicKey());
    }

    /** Signed message (message + trailer line with the signer's serial and Base64 signature), signature, message. */
    static List<byte[]> sign(X509Certificate cert, PrivateKey key, String digest, byte[] message) throws Exception {
        Signature sig = Signature.getInstance(SignOps.algorithm(digest));
        sig.initSign(key);
        sig.update(message);
        byte[] signature = sig.sign();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(message);
        signed.write((TRAILER + StubState.serial(cert) + " " + Base64.encode(signature)).getBytes(StandardCharsets.ISO_8859_1));
        return results(signed.toByteArray(), signature, message);
    }

    /** serial, message and signature of a signed message; 6 when it has no trailer. */
    static Object[] parse(byte[] signed) throws Exception {
        String all = new String(signed, StandardCharsets.ISO_8859_1);
        int at = all.lastIndexOf(TRAILER);
        String[] f = at < 0 ? new String[0] : all.substring(at + TRAILER.length()).trim().split(" ");
        if (f.length != 2)
            throw new Fail(6, "not a signed FEDI message");
        return new Object[] {f[0], Arrays.copyOf(signed, at), Base64.decode(f[1])};
    }

    /** 9021 / 9022: "true"/"false", the signer's status (as 8003), Base64 signer certificate, signature. */
    static List<byte[]> verifyMessage(StubState st, String digest, List<byte[]> p) throws Exception {
        Object[] m = parse(p.get(0));
        HeldCert h = bySerial(st, (String) m[0]);
        if (h == null)
            throw new Fail(5, "signer certificate not found: " + m[0]);
        boolean ok = SignOps.verify(h.cert.getPublicKey(), digest, (byte[]) m[1], (byte[]) m[2]);
        return results(String.valueOf(ok), status(st, h.cert), Base64.encode(h.cert.getEncoded()), m[2]);
    }
}
