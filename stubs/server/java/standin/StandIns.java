// Stand-in servers for the hosts the app talks to (see README "Stand-ins"). Not the real services:
// a SOCKS5 front on loopback relays each connection, by the host:port the client asked for, to the
// local service that plays that host. Tests and the start command call start(); main() runs them alone.
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    private static final Map<String, Integer> routes = new ConcurrentHashMap<>();
    private static final Map<String, HttpServer> httpServers = new ConcurrentHashMap<>();
    private static int socksPort;

    private StandIns() {}

    /** Starts the front and every service once, and points this JVM's proxy setting at the front. */
    public static synchronized void start() throws IOException {
        if (socksPort == 0) {
            ServerSocket front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            socksPort = front.getLocalPort();
            daemon(() -> {
                while (true) {
                    Socket s = front.accept();
                    daemon(() -> relay(s));
                }
            });
            // the services, each registering its hosts
            SzyServer.start();
            AppServer.start();
            LivePlay.start();
            Cloud.start();
            AppPages.start();
            Ratings.start();
            Camera.start();
            OAuth.start();
            CameraLan.start();
        }
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(socksPort));
    }

    /** Points this JVM's proxy setting at a port where nothing listens, as if the network were gone;
     *  start() points it back at the front. */
    public static void offline() throws IOException {
        try (ServerSocket gone = new ServerSocket(0)) {
            System.setProperty("socksProxyPort", String.valueOf(gone.getLocalPort()));
        }
    }

    /** Sends connections for hostPort ("name:port") to the local port of the service that plays it. */
    public static void route(String hostPort, int localPort) {
        routes.put(hostPort.toLowerCase(), localPort);
    }

    /** An HTTP(S) handler for a path of hostPort; one loopback server per hostPort. */
    public static synchronized void http(String hostPort, boolean tls, String path, HttpHandler handler)
            throws IOException {
        HttpServer server = httpServers.get(hostPort);
        if (server == null) {
            InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
            if (tls) {
                HttpsServer https = HttpsServer.create(any, 50);
                https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
                server = https;
            } else {
                server = HttpServer.create(any, 50);
            }
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            server.start();
            httpServers.put(hostPort, server);
            route(hostPort, server.getAddress().getPort());
        }
        server.createContext(path, handler);
    }

    /** The decoded pairs of a query string or form body ("a=1&b=2"); null gives none. */
    static Map<String, String> params(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static SSLContext tlsContext() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.jks"))) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, "standin".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** One SOCKS5 CONNECT (no authentication), relayed to the routed local service. */
    private static void relay(Socket client) throws IOException {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            in.readUnsignedByte();
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            in.readFully(new byte[3]);
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, "US-ASCII");
            } else {
                byte[] addr = new byte[atyp == 4 ? 16 : 4];
                in.readFully(addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
            }
            int port = in.readUnsignedShort();
            Integer local = routes.get((host + ":" + port).toLowerCase());
            if (local == null) {
                out.write(new byte[] {5, 4, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (Socket s = new Socket(Proxy.NO_PROXY)) {
                s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), local));
                out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                out.flush();
                Thread back = daemon(() -> pipe(s.getInputStream(), out, c));
                pipe(in, s.getOutputStream(), s);
                try {
                    back.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static void pipe(InputStream in, OutputStream out, Socket half) {
        byte[] buf = new byte[16384];
        try {
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            half.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }

    interface Task {
        void run() throws IOException;
    }

    static Thread daemon(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignored) {
                // connection ended
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Runs the stand-ins alone; a client reaches them through the SOCKS front that this prints. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("SOCKS5 front on 127.0.0.1:" + socksPort + " for " + routes.keySet());
        Thread.currentThread().join();
    }
}
