/*
 * Starts a stub server and an embedded Jetty on a free port with ClientEnvInitServlet, checks that
 * five connections reach the stub and that a SHA1 hash returns 20 bytes, then stops Jetty and
 * expects the stub's connections to fall to zero.
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvifen.isecurity.client.ClientEnvInitServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

import stub.SecurityServerStub;

/** Run by ServletTest in a JVM of its own: ClientEnv.close ends that JVM's pools for good. */
public class ServletScenario {
    @Test
    public void loadAndUnload() throws Exception {
        SecurityServerStub stub = SecurityServerStub.start(StandIn.port("server.cert.listenPort"));
        Server jetty = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(ClientEnvInitServlet.class);
        // A positive init order loads the servlet when Jetty starts, with no request needed, so
        // the pools exist before they are counted.
        holder.setInitOrder(1);
        context.addServlet(holder, "/init");
        jetty.setHandler(context);
        jetty.start();
        // Five matches the five server ids ServletTest routes to this one port.
        assertEquals(5, stub.openConnections());
        byte[] data = "abc".getBytes();
        assertEquals(20, SecurityUtil.hash("SHA1", data, 0, data.length).length);
        jetty.stop();
        // Closing is not seen at once, so this polls up to 50 times 100 ms, 5 s in all, before the
        // final check.
        for (int i = 0; i < 50 && stub.openConnections() > 0; i++)
            Thread.sleep(100);
        assertEquals(0, stub.openConnections());
        stub.close();
    }
}
