package com.jalvifen.isecurity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvifen.isecurity.client.ClientEnv;
import com.jalvifen.isecurity.util.Log;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import org.junit.Test;

/** Run by ConnectTest in a JVM whose isecurity.properties holds a wrong password and its own log folder. */
public class WrongPasswordScenario {
    @Test
    public void poolRefuses() throws Exception {
        try {
            ClientEnv.getConnection("key");
            fail("a connection was lent after a failed challenge response");
        } catch (ISecurityException ex) {
            // refused for the password: the stand-in answered the challenge response "false"
            String log = new String(Files.readAllBytes(Paths.get(ResourceBundle.getBundle("isecurity").getString("log.file.path"),
                    "isec-key-" + Log.getTimeByFormat("yyyy-MM-dd") + ".log")));
            assertTrue(log, log.indexOf("fail to challenge response") != -1);
        }
    }
}
