package com.jalvifen.isecurity;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Run by CertificateProcTest in a child JVM whose configuration has the tcpip server off. */
public class CRLScenario {
    @Test
    public void onLineGetCRLThroughCertServer() throws Exception {
        File crl = File.createTempFile("partc", ".crl");
        File copy = File.createTempFile("partc", ".copy");
        Files.write(crl.toPath(), ("CRL " + System.nanoTime()).getBytes());
        new CertificateProc().onLineGetCRL(copy.getPath(), crl.toURI().toString());
        assertArrayEquals(Files.readAllBytes(crl.toPath()), Files.readAllBytes(copy.toPath()));
    }
}
