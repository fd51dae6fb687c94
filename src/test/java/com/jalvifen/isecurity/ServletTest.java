/*
 * Runs ServletScenario in a child JVM whose isecurity configuration sends all five server ids to
 * cert port + 20, so one stub serves every pool.
 */
package com.jalvifen.isecurity;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class ServletTest {
    @Test
    public void initServletBuildsAndClosesThePools() throws Exception {
        Properties config = ChildJvm.config();
        String port = String.valueOf(StandIn.port("server.cert.listenPort") + 20);
        String[] ids = {"cert", "key", "sec", "tcpip", "fedisec"};
        for (int i = 0; i < ids.length; i++)
            config.setProperty("server." + ids[i] + ".listenPort", port);
        ChildJvm.junit(ServletScenario.class, Collections.singletonMap("isecurity", config));
    }
}
