/*
 * Starts stub servers on two ports and borrows two "key" connections, checking that they land on
 * different servers. It then checks that printConnectionInfos reports each connection and that
 * ClientEnv.close ends both sockets.
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

import stub.SecurityServerStub;

/** Child JVM of SeveralServersTest: backup.server.balance=true; then print and close. */
public class BalanceScenario {
    @Test
    public void leastLoadedPoolServesThenPrintAndClose() throws Exception {
        SecurityServerStub.start(FailoverScenario.port("isecurity"));
        SecurityServerStub.start(FailoverScenario.port("isecurity_bk"));
        ClientConnection a = ClientEnv.getConnection("key");
        ClientConnection b = ClientEnv.getConnection("key");
        // With balancing on, the second borrow, made while the first is still out, must go to the
        // other server.
        assertNotEquals(a.getPropertyName(), b.getPropertyName());
        ClientEnv.returnConnection(a);
        ClientEnv.returnConnection(b);

        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // printConnectionInfos writes to System.err, so err is captured here and restored before
        // the assertion.
        System.setErr(new PrintStream(out, true));
        ClientEnv.printConnectionInfos();
        System.setErr(err);
        assertTrue(out.toString(), out.toString().contains("(" + a.hashCode() + ")(key)(" + a.getPropertyName() + ")")
                && out.toString().contains("(" + b.hashCode() + ")(key)(" + b.getPropertyName() + ")"));

        ClientEnv.close();
        ClientConnection[] closed = {a, b};
        for (int i = 0; i < closed.length; i++) {
            try {
                // After ClientEnv.close, verifySocket must throw; if it returns, the socket stayed
                // open and the test fails.
                closed[i].verifySocket();
                fail("connection of " + closed[i].getPropertyName() + " still open after ClientEnv.close");
            } catch (ISecurityException expected) {
            }
        }
    }
}
