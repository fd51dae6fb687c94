/*
 * Runs in a child JVM given two property bundles, isecurity and isecurity_bk, each naming a key
 * server port. It starts a stub on each port and hashes once, then closes the first stub. It
 * expects the same hash again and a key connection that now reports the backup bundle as its
 * property name.
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.ResourceBundle;

import org.junit.Test;

import com.jalvifen.isecurity.client.ClientConnection;
import com.jalvifen.isecurity.client.ClientEnv;

import stub.SecurityServerStub;

/** Child JVM of SeveralServersTest: the first file's server goes away mid-use. */
public class FailoverScenario {
    /**
     * Reads the key server port from the named bundle on the child's classpath; trim drops
     * whitespace around the number.
     */
    static int port(String file) {
        return Integer.parseInt(ResourceBundle.getBundle(file).getString("server.key.listenPort").trim());
    }

    @Test
    public void failoverToTheBackupFile() throws Exception {
        SecurityServerStub first = SecurityServerStub.start(port("isecurity"));
        SecurityServerStub.start(port("isecurity_bk"));
        byte[] data = "several servers".getBytes();
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
        assertArrayEquals(sha1, SecurityUtil.hash("SHA1", data, 0, data.length));

        first.close();
        assertArrayEquals(sha1, SecurityUtil.hash("SHA1", data, 0, data.length));
        ClientConnection conn = ClientEnv.getConnection("key");
        assertEquals("the backup is prime", "isecurity_bk", conn.getPropertyName());
        ClientEnv.returnConnection(conn);
    }
}
