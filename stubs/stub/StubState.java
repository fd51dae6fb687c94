/*
 * STAND-IN, not the product: the security server stand-in's memory (see SecurityServerStub):
 * the keys it holds by (keyType, keyLabel), its own small CA with an OCSP responder, and the
 * certificates it holds with their status.
 */
package stub;

import com.jalvifen.isecurity.Base64;
import com.jalvifen.isecurity.X500NameStruct;
import com.jalvifen.isecurity.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class StubState {
    public static class HeldKey {
        public String type;
        public String algorithm;
        public String label;
        /** DES, DES2, DES3 key bytes; null for RSA. */
        public byte[] secret;
        /** RSA public or private key; null for DES keys. */
        public Key key;
        public boolean extractable = true;
    }

    public static class HeldCert {
        public X509Certificate cert;
        /** Valid or Revoked. */
        public String status = "Valid";
        /** CA, Partner, Self or User. */
        public String type;
        public String keyLabel;
    }

    public final Map<String, HeldKey> keys = new LinkedHashMap<String, HeldKey>();
    public final List<HeldCert> certs = new ArrayList<HeldCert>();
    /** CRLs by the SID2 of their CA. */
    public final Map<String, byte[]> crls = new LinkedHashMap<String, byte[]>();
    public final KeyPair caKeys;
    public final X509Certificate caCert;
    public final X509Certificate ocspCert;
    public final String ocspUrl;
    /** Operations 4023 and 8058 append a line here. */
    public final File txLog;

    StubState(int port) throws Exception {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        ocspUrl = "http://127.0.0.1:" + port + "/ocsp";
        txLog = new File(System.getProperty("java.io.tmpdir"), "isecurity-stand-in-txlog-" + port + ".log");
        caKeys = rsa(2048);
        X500Name ca = new X500Name("CN=Stand-in CA " + port + ",OU=Stand-in,O=Stand-in,C=TW");
        caCert = sign(new JcaX509v3CertificateBuilder(ca, serialNumber(), new Date(System.currentTimeMillis() - 3600000L),
                new Date(System.currentTimeMillis() + 3650L * 86400000L), ca, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
        hold(caCert, "CA");
        KeyPair ocspKeys = rsa(2048);
        ocspCert = sign(builder(new X500Name("CN=Stand-in OCSP " + port + ",OU=Stand-in,O=Stand-in,C=TW"), ocspKeys.getPublic(),
                KeyUsage.digitalSignature).addExtension(Extension.extendedKeyUsage, false,
                        new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)));
    }

    public static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(bits);
        return gen.generateKeyPair();
    }

    /** A certificate for the key, issued by the stand-in's CA with its OCSP URL, held as Valid. */
    public X509Certificate issue(X500Name subject, PublicKey key, int keyUsage) throws Exception {
        X509Certificate cert = sign(builder(subject, key, keyUsage).addExtension(Extension.authorityInfoAccess, false,
                new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)))));
        hold(cert, "User");
        return cert;
    }

    private X509v3CertificateBuilder builder(X500Name subject, PublicKey key, int keyUsage) throws Exception {
        return new JcaX509v3CertificateBuilder(caCert, serialNumber(), new Date(System.currentTimeMillis() - 3600000L),
                new Date(System.currentTimeMillis() + 365L * 86400000L), subject, key)
                .addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private static BigInteger serialNumber() {
        return new BigInteger(63, new SecureRandom()).add(BigInteger.ONE);
    }

    public HeldKey key(String type, String label) throws SecurityServerStub.Fail {
        HeldKey k = keys.get(type + "/" + label);
        if (k == null)
            throw new SecurityServerStub.Fail(28, "key not found: " + type + " " + label);
        return k;
    }

    public void put(HeldKey k) throws SecurityServerStub.Fail {
        if (keys.containsKey(k.type + "/" + k.label))
            throw new SecurityServerStub.Fail(30, "key exists: " + k.type + " " + k.label);
        keys.put(k.type + "/" + k.label, k);
    }

    /** The held private key of the pair that pub belongs to. */
    public PrivateKey privateKeyFor(PublicKey pub) throws SecurityServerStub.Fail {
        BigInteger modulus = ((RSAKey) pub).getModulus();
        if (modulus.equals(((RSAKey) caKeys.getPublic()).getModulus()))
            return caKeys.getPrivate();
        for (HeldKey k : keys.values()) {
            if (k.key instanceof PrivateKey && ((RSAKey) k.key).getModulus().equals(modulus))
                return (PrivateKey) k.key;
        }
        throw new SecurityServerStub.Fail(14, "no private key for the certificate");
    }

    public HeldCert held(X509Certificate cert) {
        for (HeldCert h : certs) {
            if (h.cert.equals(cert))
                return h;
        }
        return null;
    }

    public HeldCert hold(X509Certificate cert, String type) {
        HeldCert h = held(cert);
        if (h == null) {
            h = new HeldCert();
            h.cert = cert;
            h.type = type;
            certs.add(h);
        }
        return h;
    }

    /** The held certificate of that issuer (X500NameStruct bytes) and serial, or null. */
    public HeldCert find(byte[] issuer, String serial) throws Exception {
        byte[][] f = Utility.unpack(issuer, 4);
        for (HeldCert h : certs) {
            X500NameStruct name = name(h.cert.getIssuerX500Principal());
            if (serial(h.cert).equalsIgnoreCase(serial.trim()) && same(f[0], name.countryName)
                    && same(f[1], name.organizationName) && same(f[2], name.organizationUnitName)
                    && same(f[3], name.commonName))
                return h;
        }
        return null;
    }

    private static boolean same(byte[] field, String value) {
        return value == null ? field == null : field != null && value.equals(new String(field));
    }

    /** A certificate from DER, Base64 or PEM bytes. */
    public static X509Certificate cert(byte[] data) throws Exception {
        if (data.length > 0 && data[0] != 0x30)
            data = Base64.decode(new String(data));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    /** The serial number's text form, as CertInfo.getSerialNumber gives it. */
    public static String serial(X509Certificate cert) {
        return cert.getSerialNumber().toString(16).toUpperCase();
    }

    public static X500NameStruct name(X500Principal principal) throws Exception {
        X500NameStruct name = new X500NameStruct();
        name.putX500NameString(principal.getName());
        return name;
    }

    /** An X500NameStruct's bytes as a BouncyCastle name. */
    public static X500Name x500(byte[] struct) {
        byte[][] f = Utility.unpack(struct, 4);
        X500NameStruct name = new X500NameStruct();
        name.countryName = Utility.text(f[0]);
        name.organizationName = Utility.text(f[1]);
        name.organizationUnitName = Utility.text(f[2]);
        name.commonName = Utility.text(f[3]);
        return new X500Name(name.getX500NameString());
    }
}
