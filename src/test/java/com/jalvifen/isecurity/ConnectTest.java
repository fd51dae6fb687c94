/*
 * Exercises the client connection layer against the server StandIn starts once for the class. It
 * borrows and returns a connection for each named server, turns a server error reply into an
 * exception, and checks that a wrong password is refused in a child JVM.
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void logsInToEachServerAndLendsConnections() throws Exception {
        // Each id is both the name passed to getConnection and the server name the borrowed
        // connection must report back.
        String[] ids = {"cert", "key", "sec", "tcpip", "fedisec"};
        for (int i = 0; i < ids.length; i++) {
            ClientConnection conn = ClientEnv.getConnection(ids[i]);
            conn.verifySocket();
            assertEquals(ids[i], conn.getServerName());
            conn.returnConnection();
        }
    }

    @Test
    public void serverErrorsBecomeTheirExceptions() throws Exception {
        ClientConnection conn = ClientEnv.getConnection("key");
        try {
            // 4999 is an operation number the server rejects, so execute must throw with a message
            // naming it.
            conn.execute(4999);
            fail();
        } catch (ISecurityException ex) {
            assertTrue(ex.getMessage().indexOf("No such operation - 4999") != -1);
        } finally {
            ClientEnv.returnConnection("key", conn);
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A changed copy of the shipped properties that only the child JVM reads, so connections
        // in this JVM keep the shipped settings; its log path is a fresh temporary directory.
        Properties config = ChildJvm.config();
        config.setProperty("server.connect.pswd", "not-the-password");
        config.setProperty("log.file.path", Files.createTempDirectory("isec-log").toString());
        ChildJvm.junit(WrongPasswordScenario.class, Collections.singletonMap("isecurity", config));
    }
}
