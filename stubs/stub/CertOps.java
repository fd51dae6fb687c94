/*
 * STAND-IN, not the product: the cert, tcpip and sec servers' certificate operations (1003,
 * 3005-3013, 4001-4004, 4015, 4022, 4024-4026, 4034, 4035, 4039) and the key server's
 * certificate requests and PKCS#12 operations (5030, 5032, 5042, 5043) of the security server
 * stand-in (see SecurityServerStub), done with BouncyCastle and the stand-in's own small CA
 * (StubState).
 */
package stub;

import static stub.SecurityServerStub.results;
import static stub.SecurityServerStub.text;

import com.jalvifen.isecurity.Base64;
import com.jalvifen.isecurity.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import stub.SecurityServerStub.Fail;
import stub.SecurityServerStub.Op;
import stub.StubState.HeldCert;

class CertOps {
    static final int SIGN = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
    static final int ENCRYPT = KeyUsage.keyEncipherment | KeyUsage.dataEncipherment;

    static void register(Map<Integer, Op> ops, StubState st) {
        ops.put(5032, p -> {
            PrivateKey priv = (PrivateKey) st.key("Private", text(p, 0)).key;
            PublicKey pub = (PublicKey) st.key("Public", text(p, 1)).key;
            ExtensionsGenerator ext = new ExtensionsGenerator();
            ext.addExtension(Extension.keyUsage, true, new KeyUsage("Encrypt".equals(text(p, 3)) ? ENCRYPT : SIGN));
            return results(Base64.encode(new JcaPKCS10CertificationRequestBuilder(StubState.x500(p.get(2)), pub)
                    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.generate())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(priv)).getEncoded()));
        });
        ops.put(3011, p -> {
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.decode(text(p, 0)));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())))
                throw new Fail(6, "certificate request signature fails");
            int usage = SIGN;
            Attribute[] req = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
            if (req.length > 0) {
                KeyUsage ku = KeyUsage.fromExtensions(Extensions.getInstance(req[0].getAttrValues().getObjectAt(0)));
                if (ku != null && ku.hasUsages(KeyUsage.keyEncipherment))
                    usage = ENCRYPT;
            }
            return results(Base64.encode(st.issue(csr.getSubject(), csr.getPublicKey(), usage).getEncoded()));
        });
        ops.put(3005, p -> results(read(text(p, 0))));
        ops.put(3006, p -> results(status(st, StubState.cert(p.get(0)))));
        ops.put(3007, p -> {
            HeldCert h = st.find(p.get(0), text(p, 1));
            return results(String.valueOf(h != null && !"Revoked".equals(h.status)));
        });
        ops.put(3008, p -> {
            OCSPReq req = new OCSPReq(p.get(4));
            if (!st.ocspUrl.equals(text(p, 5)))
                throw new Fail(23, "not the stand-in's OCSP URL: " + text(p, 5));
            CertificateID id = req.getRequestList()[0].getCertID();
            if (!id.matchesIssuer(new JcaX509CertificateHolder(st.caCert), digests()))
                return results("2");
            for (HeldCert h : st.certs) {
                if (h.cert.getIssuerX500Principal().equals(st.caCert.getSubjectX500Principal())
                        && h.cert.getSerialNumber().equals(id.getSerialNumber()))
                    return results("Revoked".equals(h.status) ? "1" : "0");
            }
            return results("2");
        });
        ops.put(3009, p -> {
            HeldCert h = st.find(p.get(0), text(p, 1));
            if (h == null)
                return results("3");
            return results("Revoked".equals(h.status) ? "1" : h.cert.getNotAfter().before(new Date()) ? "9" : "0");
        });
        ops.put(3010, p -> {
            X509Certificate cert = StubState.cert(p.get(0));
            return results(String.valueOf(cert.getIssuerX500Principal().equals(st.caCert.getSubjectX500Principal())
                    && verifies(cert, st.caCert)));
        });
        ops.put(3012, p -> {
            held(st, p.get(0), text(p, 1)).status = "Revoked";
            return results();
        });
        ops.put(3013, p -> {
            RSAPublicKey pub = (RSAPublicKey) StubState.cert(p.get(0)).getPublicKey();
            return results(Utility.pack(new byte[][] {pub.getModulus().toByteArray(),
                    pub.getPublicExponent().toByteArray()}));
        });
        ops.put(4001, p -> results(Base64.encode(held(st, p.get(0), text(p, 1)).cert.getEncoded())));
        ops.put(4002, p -> {
            List<byte[]> res = results();
            for (HeldCert h : st.certs) {
                if (StubState.serial(h.cert).equalsIgnoreCase(text(p, 0).trim()))
                    res.add(Base64.encode(h.cert.getEncoded()).getBytes());
            }
            return res;
        });
        ops.put(4003, p -> {
            st.certs.remove(held(st, p.get(0), text(p, 1)));
            return results();
        });
        ops.put(4004, p -> {
            X509Certificate ca = subject(st, p.get(0));
            if (ca == null)
                throw new Fail(7, "issuer certificate not held: " + StubState.x500(p.get(0)));
            return results("CA renew request\r\nIssuer: " + ca.getSubjectX500Principal().getName() + "\r\nCA serial: "
                    + StubState.serial(ca) + "\r\nTime: " + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "\r\n");
        });
        ops.put(4015, p -> {
            ownIssuer(st, p.get(0));
            return results(st.ocspUrl);
        });
        // No request signer: an error, which the client's 4024 callers take as "NULL" (they decode
        // any text they get as Base64, so a "NULL" answer would reach 1003 as 3 stray bytes).
        ops.put(4024, p -> {
            ownIssuer(st, p.get(0));
            throw new Fail(20, "no OCSP request signer for issuer " + StubState.x500(p.get(0)));
        });
        ops.put(4025, p -> {
            ownIssuer(st, p.get(0));
            return results(Base64.encode(st.ocspCert.getEncoded()));
        });
        ops.put(4026, p -> {
            ownIssuer(st, p.get(0));
            return results(Base64.encode(st.caCert.getEncoded()));
        });
        ops.put(4039, p -> {
            ownIssuer(st, StubState.name(StubState.cert(p.get(0)).getIssuerX500Principal()).getBytes());
            return results("NULL", Base64.encode(st.ocspCert.getEncoded()), Base64.encode(st.caCert.getEncoded()));
        });
        ops.put(1003, p -> {
            X509Certificate subject = StubState.cert(p.get(0));
            if (!"NULL".equalsIgnoreCase(text(p, 1)))
                throw new Fail(2, "the stand-in makes unsigned OCSP requests only");
            X509Certificate issuer = StubState.cert(p.get(3));
            if (!issuer.getSubjectX500Principal().equals(subject.getIssuerX500Principal()))
                throw new Fail(7, "responder CA is not the certificate's issuer");
            return results(new OCSPReqBuilder().addRequest(new CertificateID(digests().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer), subject.getSerialNumber())).build().getEncoded());
        });
        ops.put(4022, p -> {
            KeyStore ks = pkcs12(p.get(1), text(p, 0));
            X509Certificate cert = (X509Certificate) ks.getCertificate(keyAlias(ks));
            st.hold(cert, cert.getBasicConstraints() >= 0 ? "CA" : "User").keyLabel = text(p, 2);
            return results();
        });
        ops.put(5030, p -> {
            String label = text(p, 2);
            KeyStore ks = pkcs12(p.get(1), text(p, 0));
            String alias = keyAlias(ks);
            if (st.keys.containsKey("Private/" + label) || st.keys.containsKey("Public/" + label))
                throw new Fail(30, "key exists: " + label);
            st.put(KeyOps.held("Private", "RSA", label, null, ks.getKey(alias, text(p, 0).toCharArray()), true));
            st.put(KeyOps.held("Public", "RSA", label, null, ks.getCertificate(alias).getPublicKey(), true));
            return results();
        });
        ops.put(4034, p -> {
            PrivateKey key = pkcs8(p.get(0));
            X509Certificate cert = StubState.cert(p.get(1));
            matches(key, cert);
            char[] password = text(p, 2).toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            String cn = StubState.name(cert.getSubjectX500Principal()).commonName;
            ks.setKeyEntry(cn != null ? cn : StubState.serial(cert), key, password, new Certificate[] {cert});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, password);
            return results(out.toByteArray());
        });
        ops.put(4035, p -> {
            X509Certificate cert = StubState.cert(p.get(0));
            st.hold(cert, "User").keyLabel = text(p, 1);
            return results(Base64.encode(cert.getEncoded()));
        });
        ops.put(5042, p -> {
            StubState.HeldKey k = st.key("Private", text(p, 0));
            if (!k.extractable)
                throw new Fail(1, "key not extractable: " + k.label);
            return results(k.key.getEncoded());
        });
        ops.put(5043, p -> {
            PrivateKey key = pkcs8(Base64.decode(text(p, 0)));
            matches(key, StubState.cert(p.get(1)));
            st.put(KeyOps.held("Private", "RSA", text(p, 2), null, key, true));
            return results();
        });
    }

    /** 3006: the certificate's status from the held issuer and certificate. */
    static int status(StubState st, X509Certificate cert) {
        X509Certificate issuer = null;
        for (HeldCert h : st.certs) {
            if (h.cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
                    && (issuer == null || verifies(cert, h.cert)))
                issuer = h.cert;
        }
        if (issuer == null)
            return 10;
        if (!verifies(cert, issuer))
            return 11;
        if (cert.getNotAfter().before(new Date()) || cert.getNotBefore().after(new Date()))
            return 9;
        if (issuer.equals(st.caCert))
            return 4;
        HeldCert h = st.held(cert);
        return h == null ? 3 : "Revoked".equals(h.status) ? 1 : 0;
    }

    static boolean verifies(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    static HeldCert held(StubState st, byte[] issuer, String serial) throws Exception {
        HeldCert h = st.find(issuer, serial);
        if (h == null)
            throw new Fail(5, "certificate not held: " + StubState.x500(issuer) + " " + serial);
        return h;
    }

    /** The held certificate whose subject is the X500NameStruct bytes, or null. */
    static X509Certificate subject(StubState st, byte[] struct) throws Exception {
        for (HeldCert h : st.certs) {
            if (Arrays.equals(StubState.name(h.cert.getSubjectX500Principal()).getBytes(), struct))
                return h.cert;
        }
        return null;
    }

    /** Only the stand-in's own CA has an OCSP responder. */
    static void ownIssuer(StubState st, byte[] struct) throws Exception {
        if (!Arrays.equals(StubState.name(st.caCert.getSubjectX500Principal()).getBytes(), struct))
            throw new Fail(20, "no OCSP responder for issuer " + StubState.x500(struct));
    }

    static DigestCalculatorProvider digests() throws Exception {
        return new JcaDigestCalculatorProviderBuilder().build();
    }

    /** 3005: a file: or loopback http: URL's content. */
    static byte[] read(String url) throws Exception {
        URL u;
        try {
            u = new URL(url.trim());
        } catch (IOException ex) {
            throw new Fail(23, "bad URL: " + url);
        }
        if (!"file".equals(u.getProtocol())
                && !("http".equals(u.getProtocol()) && InetAddress.getByName(u.getHost()).isLoopbackAddress()))
            throw new Fail(23, "the stand-in reads file: and loopback http: URLs only: " + url);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = u.openStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        } catch (IOException ex) {
            throw new Fail(23, "cannot read " + url + ": " + ex);
        }
        return out.toByteArray();
    }

    static KeyStore pkcs12(byte[] content, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try {
            ks.load(new ByteArrayInputStream(content), password.toCharArray());
        } catch (IOException ex) {
            if (ex.getCause() instanceof UnrecoverableKeyException)
                throw new Fail(22, "PKCS#12 password incorrect");
            throw new Fail(6, "PKCS#12 format error: " + ex.getMessage());
        }
        return ks;
    }

    static String keyAlias(KeyStore ks) throws Exception {
        for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            if (ks.isKeyEntry(alias))
                return alias;
        }
        throw new Fail(20, "PKCS#12 holds no private key");
    }

    static PrivateKey pkcs8(byte[] data) throws Fail {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
        } catch (Exception ex) {
            throw new Fail(6, "PKCS#8 key format error: " + ex.getMessage());
        }
    }

    static void matches(PrivateKey key, X509Certificate cert) throws Fail {
        if (!((RSAKey) key).getModulus().equals(((RSAKey) cert.getPublicKey()).getModulus()))
            throw new Fail(15, "key does not match the certificate");
    }
}
