/*
 * STAND-IN, not the product: a small replacement for the security server (an HSM front end with a
 * certificate database) that the library in src/ talks to, which can't be had here. It speaks the
 * same frames (client/ClientSocket), answers the login (180, 182) itself and hands each other
 * operation to KeyOps, CertOps, SignOps or FediOps, which do its work with the JDK's crypto and
 * BouncyCastle, keeping keys and certificates in memory while it runs, and its transaction log in
 * a file in java.io.tmpdir (see StubState.txLog).
 * Start: mvn -q test-compile exec:java [-Dexec.args="port ..."]  (default: server.cert.listenPort)
 */
package stub;

import com.jalvifen.isecurity.SecurityUtil;
import com.jalvifen.isecurity.util.Des;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class SecurityServerStub {
    /** One operation: the request's parameters in, the reply's parameters out. */
    public interface Op {
        List<byte[]> run(List<byte[]> p) throws Exception;
    }

    /** An error reply: the code that ClientConnection.checkActionResult maps, and the message. */
    public static class Fail extends Exception {
        final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public final StubState state;
    private final Map<Integer, Op> ops = new HashMap<Integer, Op>();
    private final String loginId;
    private final byte[] password;
    private final ServerSocket server;
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());

    public SecurityServerStub(int port, String loginId, String password) throws Exception {
        this.loginId = loginId;
        this.password = Arrays.copyOf(password.getBytes(), 16);
        state = new StubState(port);
        ops.put(182, p -> { checkLoginId(p); return results(); });
        ops.put(180, p -> {
            checkLoginId(p);
            String expected = new String(SecurityUtil.bin2Hex(Des.encrypt(this.password, p.get(1))));
            return results(String.valueOf(expected.equals(text(p, 2))));
        });
        KeyOps.register(ops, state);
        CertOps.register(ops, state);
        SignOps.register(ops, state);
        FediOps.register(ops, state);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptor = new Thread(this::accept, "stand-in-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** An instance with the login id and password of isecurity.properties. */
    public static SecurityServerStub start(int port) throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle("isecurity");
        return new SecurityServerStub(port, bundle.getString("server.connect.id").trim(),
                bundle.getString("server.connect.pswd").trim());
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0)
            args = new String[] {ResourceBundle.getBundle("isecurity").getString("server.cert.listenPort").trim()};
        for (String port : args) {
            SecurityServerStub stub = start(Integer.parseInt(port.trim()));
            System.out.println("security server stand-in listening on 127.0.0.1:" + port.trim()
                    + " (tx log " + stub.state.txLog + ")");
        }
        Thread.currentThread().join();
    }

    /** Stops listening and drops every open connection, as a server going away. */
    public void close() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients)
                s.close();
        }
    }

    /** The connections open on this instance. */
    public int openConnections() {
        return clients.size();
    }

    private void checkLoginId(List<byte[]> p) throws Fail {
        if (!loginId.equals(text(p, 0)))
            throw new Fail(1, "無此 API 使用者！");
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (true) {
                int action = in.readInt();
                if (action == 110)
                    break;
                if (action == 168) {
                    out.writeInt(168);
                    out.flush();
                    continue;
                }
                List<byte[]> p = new ArrayList<byte[]>();
                for (int n = in.readInt(); n > 0; n--) {
                    byte[] data = new byte[(int) in.readLong()];
                    in.readFully(data);
                    p.add(data);
                }
                int code = action;
                List<byte[]> res;
                try {
                    Op op = ops.get(action);
                    if (op == null)
                        throw new Fail(1, "No such operation - " + action);
                    synchronized (state) {
                        res = op.run(p);
                    }
                } catch (Exception ex) {
                    code = ex instanceof Fail ? ((Fail) ex).code : ex instanceof GeneralSecurityException ? 24 : 1;
                    res = results(ex instanceof Fail ? ex.getMessage() : ex.toString());
                    res.set(0, new String(res.get(0)).getBytes("big5"));
                }
                out.writeInt(code);
                out.writeInt(res.size());
                for (byte[] r : res) {
                    out.writeLong(r.length);
                    out.write(r);
                }
                out.flush();
            }
        } catch (IOException ex) {
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ex) {
            }
        }
    }

    /** Reply parameters: byte[] as they are, anything else as its text. */
    public static List<byte[]> results(Object... values) {
        List<byte[]> res = new ArrayList<byte[]>();
        for (Object v : values)
            res.add(v instanceof byte[] ? (byte[]) v : String.valueOf(v).getBytes());
        return res;
    }

    public static String text(List<byte[]> p, int i) {
        return new String(p.get(i));
    }

    public static int number(List<byte[]> p, int i) {
        return Integer.parseInt(text(p, i).trim());
    }
}
