package com.jalvifen.isecurity;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The fields of an X.509 certificate (DER), read locally.
 */
public class CertInfo {
    private X509Certificate cert;

    public CertInfo(byte[] certificate) throws ISecurityException {
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate));
        } catch (Exception ex) {
            throw new ISecurityFormatException("certificate format error: " + ex.getMessage());
        }
    }

    /**
     * The serial number as upper-case hex, the form the server uses.
     */
    public String getSerialNumber() {
        return cert.getSerialNumber().toString(16).toUpperCase();
    }

    public X500NameStruct getIssuerName() throws ISecurityException {
        X500NameStruct name = new X500NameStruct();
        name.putX500NameString(cert.getIssuerX500Principal().getName());
        return name;
    }

    public X500NameStruct getSubjectName() throws ISecurityException {
        X500NameStruct name = new X500NameStruct();
        name.putX500NameString(cert.getSubjectX500Principal().getName());
        return name;
    }

    /**
     * "Encrypt" for a key that may encipher but not sign, else "Sign".
     */
    public String getKeyUsage() {
        boolean[] usage = cert.getKeyUsage();
        if (usage != null && !usage[0] && !usage[1] && (usage[2] || usage[3]))
            return "Encrypt";
        return "Sign";
    }
}
