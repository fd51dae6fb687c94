/*
 * STAND-IN, not the product: the cert, tcpip and sec servers' certificate operations (3005-4039)
 * and the key server's certificate requests and PKCS#12 operations (5030, 5032, 5042, 5043) of
 * the security server stand-in (see SecurityServerStub), done with BouncyCastle and the
 * stand-in's own small CA (StubState).
 */
package stub;

import static stub.SecurityServerStub.results;
import static stub.SecurityServerStub.text;

import com.jalvifen.isecurity.Base64;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import stub.SecurityServerStub.Fail;
import stub.SecurityServerStub.Op;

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
    }
}
