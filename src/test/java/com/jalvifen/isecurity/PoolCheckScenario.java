/*
 * Drives the pool checker against one SecurityServerStub: take three connections at once, return
 * them, wait past the idle timeout and take three again, expecting only one object to be handed
 * out both times. Then the server is closed and a new one started on the same port, and a
 * connection taken afterwards must pass verifySocket.
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

import stub.SecurityServerStub;

/** Child JVM of SeveralServersTest: checker every 100 ms, idle timeout 1 s, iniConnections 1. */
public class PoolCheckScenario {
    /**
     * Holding all three before returning any forces three distinct connections; the returned set
     * is what the second round is compared with.
     */
    static Set takeThree() throws Exception {
        ClientConnection[] held = new ClientConnection[3];
        Set taken = new HashSet();
        for (int i = 0; i < 3; i++)
            taken.add(held[i] = ClientEnv.getConnection("key"));
        for (int i = 0; i < 3; i++)
            ClientEnv.returnConnection(held[i]);
        return taken;
    }

    @Test
    public void idleClosedAndRebuiltAfterRestart() throws Exception {
        int port = FailoverScenario.port("isecurity");
        SecurityServerStub server = SecurityServerStub.start(port);
        Set first = takeThree();
        // 1600 ms covers the 1000 ms idle timeout plus several 100 ms checker rounds.
        Thread.sleep(1600);
        Set again = takeThree();
        // retainAll keeps only objects handed out both times; one survivor is expected, the
        // connection kept for iniConnections.
        again.retainAll(first);
        assertEquals("idle connections above iniConnections closed", 1, again.size());

        server.close();
        // The two waits span several checker rounds, first with no server on the port, then with
        // the new one.
        Thread.sleep(800);
        SecurityServerStub.start(port);
        Thread.sleep(800);
        ClientConnection conn = ClientEnv.getConnection("key");
        conn.verifySocket();
        ClientEnv.returnConnection(conn);
    }
}
