/*
 * Makes one MD5 hash call while only the primary server is up, closes it, then brings up a backup
 * that expects another password. The next hash call must fail with an ISecurityException whose
 * message starts with "retry fail".
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.*;

import java.util.ResourceBundle;

import org.junit.Test;

import stub.SecurityServerStub;

/** Child JVM of SeveralServersTest: the backup, down at start, comes up refusing our password. */
public class RefusedBackupScenario {
    @Test
    public void refusedBackupServesNoCall() throws Exception {
        ResourceBundle bk = ResourceBundle.getBundle("isecurity_bk");
        SecurityServerStub first = SecurityServerStub.start(FailoverScenario.port("isecurity"));
        byte[] data = "refused".getBytes();
        SecurityUtil.hash("MD5", data, 0, data.length);
        first.close();
        // Connect id from isecurity_bk but the password "other-pswd", which the test expects the
        // client's login not to match.
        new SecurityServerStub(FailoverScenario.port("isecurity_bk"), bk.getString("server.connect.id"), "other-pswd");
        try {
            SecurityUtil.hash("MD5", data, 0, data.length);
            fail("a server that refused the login served the call");
        } catch (ISecurityException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("retry fail"));
        }
    }
}
