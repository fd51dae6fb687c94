/*
 * STAND-IN, not the product: the sec server's signature and enveloped-data operations (1001, 1002,
 * 1005, 7001, 7002) and the transaction log (4023, 8058) of the security server stand-in (see
 * SecurityServerStub), done with BouncyCastle's CMS on the keys and certificates StubState holds.
 */
package stub;

import static stub.SecurityServerStub.number;
import static stub.SecurityServerStub.results;
import static stub.SecurityServerStub.text;

import com.jalvifen.isecurity.Base64;
import com.jalvifen.isecurity.util.Utility;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import stub.SecurityServerStub.Fail;
import stub.SecurityServerStub.Op;

class SignOps {
    static void register(Map<Integer, Op> ops, StubState st) {
        ops.put(1001, p -> {
            int n = number(p, 1);
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            for (int i = 0; i < n; i++) {
                byte[][] si = Utility.unpack(p.get(2 + i), 3);
                X509Certificate cert = StubState.cert(si[0]);
                if (!"RSA".equalsIgnoreCase(Utility.text(si[2])))
                    throw new Fail(26, "signature method must be RSA: " + Utility.text(si[2]));
                gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                        .build(new JcaContentSignerBuilder(algorithm(Utility.text(si[1]))).build(
                                st.privateKeyFor(cert.getPublicKey())), cert));
                certs.add(cert);
            }
            gen.addCertificates(new JcaCertStore(certs));
            List<byte[]> res = results(gen.generate(new CMSProcessableByteArray(p.get(0)), true).getEncoded("DER"));
            for (X509Certificate cert : certs)
                res.add(Base64.encode(cert.getEncoded()).getBytes());
            return res;
        });
        ops.put(1002, p -> {
            byte[] data = p.get(0);
            CMSSignedData signed;
            try {
                signed = new CMSSignedData(data.length > 0 && data[0] != 0x30 ? Base64.decode(new String(data)) : data);
            } catch (CMSException | IllegalArgumentException ex) {
                throw new Fail(19, "not a PKCS#7 SignedData: " + ex.getMessage());
            }
            List<byte[]> signers = new ArrayList<byte[]>();
            List<byte[]> failed = new ArrayList<byte[]>();
            for (SignerInformation si : signed.getSignerInfos().getSigners()) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> found = signed.getCertificates().getMatches(si.getSID());
                if (found.isEmpty())
                    throw new Fail(5, "signer certificate not in the SignedData");
                X509CertificateHolder cert = found.iterator().next();
                String digest = si.getDigestAlgOID().equals(OIWObjectIdentifiers.idSHA1.getId()) ? "SHA1"
                        : si.getDigestAlgOID().equals(PKCSObjectIdentifiers.md5.getId()) ? "MD5" : si.getDigestAlgOID();
                byte[] info = Utility.pack(new byte[][] {Base64.encode(cert.getEncoded()).getBytes(), digest.getBytes(), "RSA".getBytes()});
                signers.add(info);
                boolean ok;
                try {
                    ok = si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
                } catch (CMSException ex) {
                    ok = false;
                }
                if (!ok)
                    failed.add(info);
            }
            Object content = signed.getSignedContent() == null ? new byte[0] : signed.getSignedContent().getContent();
            List<byte[]> res = results(content, signers.size());
            res.addAll(signers);
            res.add(String.valueOf(failed.size()).getBytes());
            res.addAll(failed);
            return res;
        });
        ops.put(1005, p -> {
            X509Certificate cert = StubState.cert(p.get(1));
            RecipientInformation recipient = new CMSEnvelopedData(p.get(0)).getRecipientInfos()
                    .get(new JceKeyTransRecipientId(cert));
            if (recipient == null)
                throw new Fail(20, "the certificate is not a recipient of the EnvelopedData");
            return results(recipient.getContent(
                    new JceKeyTransEnvelopedRecipient(st.privateKeyFor(cert.getPublicKey())).setProvider("BC")));
        });
        ops.put(7001, p -> {
            X509Certificate cert = StubState.cert(p.get(0));
            Signature sig = Signature.getInstance(algorithm(text(p, 1)));
            sig.initSign(st.privateKeyFor(cert.getPublicKey()));
            sig.update(p.get(2));
            return results(sig.sign());
        });
        ops.put(7002, p -> results(String.valueOf(
                verify(StubState.cert(p.get(0)).getPublicKey(), text(p, 1), p.get(2), p.get(3)))));
        Op txLog = p -> {
            // the signer certificate's subject; signByFEDICert hands on a key label instead
            String signer = text(p, 2);
            try {
                signer = StubState.cert(p.get(2)).getSubjectX500Principal().getName();
            } catch (Exception ex) {
            }
            String line = text(p, 0) + "\t" + text(p, 4) + "\t" + text(p, 5) + "\t" + text(p, 6) + "\t" + signer + "\t"
                    + p.get(1).length + System.lineSeparator();
            Files.write(st.txLog.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            return results();
        };
        ops.put(4023, txLog);
        ops.put(8058, txLog);
    }

    /** SHA1 or MD5 with RSA; another digest is refused. */
    static boolean verify(PublicKey key, String digest, byte[] data, byte[] signature) throws Exception {
        Signature sig = Signature.getInstance(algorithm(digest));
        sig.initVerify(key);
        sig.update(data);
        try {
            return sig.verify(signature);
        } catch (SignatureException ex) {
            return false;
        }
    }

    static String algorithm(String digest) throws Fail {
        if (!"SHA1".equalsIgnoreCase(digest) && !"MD5".equalsIgnoreCase(digest))
            throw new Fail(26, "digest method must be SHA1 or MD5: " + digest);
        return digest.toUpperCase() + "withRSA";
    }
}
