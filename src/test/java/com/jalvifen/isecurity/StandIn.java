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

    public static int port(String key) {
        return Integer.parseInt(ResourceBundle.getBundle("isecurity").getString(key).trim());
    }
}
