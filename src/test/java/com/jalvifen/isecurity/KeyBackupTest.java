package com.jalvifen.isecurity;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Key backup. A child JVM with server.key_backup.start=TRUE runs KeyBackupScenario against
 * this JVM's stand-in (the primary) and a key_backup stand-in that the scenario starts.
 */
public class KeyBackupTest {
    @Test
    public void keysAreMirroredToTheKeyBackupServer() throws Exception {
        StandIn.start();
        Properties config = ChildJvm.config();
        config.setProperty("server.key_backup.start", "TRUE");
        config.setProperty("server.key_backup.wrapingkey", KeysTest.label("BACKUPWRAP"));
        Map files = new HashMap();
        files.put("isecurity", config);
        ChildJvm.junit(KeyBackupScenario.class, files);
    }
}
