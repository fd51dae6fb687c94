package com.jalvifen.isecurity;

import com.jalvifen.isecurity.util.Utility;

import java.util.Arrays;

/**
 * One signer of a PKCS#7 envelope: its certificate (Base64), digest method and signature method.
 */
public class SignerInfo {
    private String signerCert;
    private String digestMethod;
    private String signatureMethod;

    public SignerInfo(String signerCert, String digestMethod, String signatureMethod) {
        this.signerCert = signerCert;
        this.digestMethod = digestMethod;
        this.signatureMethod = signatureMethod;
    }

    public SignerInfo(byte[] data) {
        byte[][] f = Utility.unpack(data, 3);
        signerCert = Utility.text(f[0]);
        digestMethod = Utility.text(f[1]);
        signatureMethod = Utility.text(f[2]);
    }

    public byte[] getBytes() {
        return Utility.pack(new byte[][] {Utility.bytes(signerCert), Utility.bytes(digestMethod),
                Utility.bytes(signatureMethod)});
    }

    public String getSignerCert() {
        return signerCert;
    }

    /**
     * The same signer: the same certificate, whatever its Base64 line breaks or PEM lines.
     */
    public boolean equals(Object obj) {
        return (obj instanceof SignerInfo) && signerCert != null && ((SignerInfo) obj).signerCert != null
                && Arrays.equals(Base64.decode(signerCert), Base64.decode(((SignerInfo) obj).signerCert));
    }
}
