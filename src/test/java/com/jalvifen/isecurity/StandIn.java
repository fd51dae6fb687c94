package com.jalvifen.isecurity;

import java.util.ResourceBundle;

import stub.SecurityServerStub;

/**
 * Test helper: the server stand-in on isecurity.properties' port, started once per test JVM.
 */
public class StandIn {
    private static SecurityServerStub stub;

    public static synchronized SecurityServerStub start() throws Exception {
        if (stub == null)
            stub = SecurityServerStub.start(port("server.cert.listenPort"));
        return stub;
    }

    /** The KeyInfo of one half ("Private" or "Public") of a 1024-bit RSA key pair. */
    public static KeyInfo rsaKey(String type, String label) {
        KeyInfo k = new KeyInfo();
        k.keyType = type;
        k.algorithm = "RSA";
        k.keyLength = 1024;
        k.keyLabel = label;
        return k;
    }

    /** A new RSA key pair that the stand-in holds under label. */
    public static void keyPair(String label) throws Exception {
        new KeyMangProc(null, null).genRSAKeyPair(rsaKey("Private", label), rsaKey("Public", label));
    }

    /** A certificate (Base64) from the stand-in's CA for a new key pair held under label. */
    public static String issue(String label, X500NameStruct subject, String usage) throws Exception {
        keyPair(label);
        CertificateProc cp = new CertificateProc();
        return cp.onLineRequestCertificate(cp.getCSR(label, label, subject, usage), "http://127.0.0.1/ra");
    }

    public static int port(String key) {
        return Integer.parseInt(ResourceBundle.getBundle("isecurity").getString(key).trim());
    }
}
