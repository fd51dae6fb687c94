package com.jalvifen.isecurity;

import static org.junit.Assert.fail;

import com.jalvifen.isecurity.client.ClientEnv;

import org.junit.Test;

/** Run by ConnectTest in a JVM whose isecurity.properties holds a wrong password. */
public class WrongPasswordScenario {
    @Test
    public void poolRefuses() throws Exception {
        try {
            ClientEnv.getConnection("key");
            fail("a connection was lent after a failed challenge response");
        } catch (ISecurityException ex) {
        }
    }
}
