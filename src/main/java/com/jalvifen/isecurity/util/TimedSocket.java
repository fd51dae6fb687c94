package com.jalvifen.isecurity.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TimedSocket {
    /**
     * A socket connected to host:port, or an IOException when that takes longer than timeoutMs.
     */
    public static Socket getSocket(String host, int port, int timeoutMs) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        return socket;
    }
}
