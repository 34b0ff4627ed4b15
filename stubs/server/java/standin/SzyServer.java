// Stand-in for the szy camera platform's servers (see README "Stand-ins"), not the real ones: the
// control server (the pool and the session server on one port, XML documents over TCP), the
// camera lookup over HTTP (/goform/RevDataIpad) and the data (forward) server, which streams a
// camera's frames (RGB565 pixels where the real one sends H.264, PCM where it sends MP3) and turns
// the camera on PTZ packets. It holds a small account, node and camera tree.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class SzyServer {
    /** The pool the app is given, the session server the pool names, the data server of the cameras. */
    public static final String POOL_HOST = "szy.example", SESSION_HOST = "cs.szy.example", MEDIA_HOST = "media.szy.example";
    public static final int CONTROL_PORT = 9100, MEDIA_PORT = 9200;
    /** The lookup's port on 127.0.0.1 (the app's HTTP client resolves names itself). */
    public static int lookupPort;

    /** user, password, user id, club, login result (1 ok, -2 disabled, -3 sub-account expired, -4 full, -5 expired) */
    private static final String[][] ACCOUNTS = {{"demo", "123456", "900", "演示单位", "1"},
        {"stopped", "123456", "901", "停用单位", "-2"}, {"child", "123456", "902", "子账号单位", "-3"},
        {"full", "123456", "903", "满员单位", "-4"}, {"expired", "123456", "904", "过期单位", "-5"}};
    /** id, name, parent, active */
    private static final String[][] NODES = {{"100", "城东区", "900", "1"}, {"101", "一号仓库", "100", "1"},
        {"102", "二号仓库", "100", "1"}};
    /** id, name, node, online, ptz, viewer limit, check code needed */
    private static final String[][] CAMERAS = {{"C1", "大门", "101", "1", "1", "4", "0"},
        {"C2", "后门", "101", "0", "0", "4", "0"}, {"C3", "冷库", "102", "1", "0", "1", "1"}};
    private static final int WIDTH = 160, HEIGHT = 120;

    /** The command names the session role has heard, in order. */
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /** Pan, tilt and zoom of each camera. */
    public static final Map<String, int[]> ptz = new ConcurrentHashMap<>();
    private static final Map<String, Integer> viewers = new HashMap<>();
    private static final Map<String, String> checkValues = new ConcurrentHashMap<>();
    /** The logged-in control sessions. */
    public static final Set<Socket> sessions = ConcurrentHashMap.newKeySet();
    private static final Pattern ROOT = Pattern.compile("<(\\w+)");

    private SzyServer() {}

    static void start() throws IOException {
        int control = listen(SzyServer::control);
        StandIns.route(POOL_HOST + ":" + CONTROL_PORT, control);
        StandIns.route(SESSION_HOST + ":" + CONTROL_PORT, control);
        StandIns.route(MEDIA_HOST + ":" + MEDIA_PORT, listen(SzyServer::data));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        http.createContext("/goform/RevDataIpad", exchange -> {
            byte[] body = lookup(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        lookupPort = http.getAddress().getPort();
    }

    /** Closes the logged-in control sessions, as a server restart would. */
    public static void dropSessions() throws IOException {
        for (Socket s : sessions) {
            s.close();
        }
    }

    interface Service {
        void serve(Socket s) throws IOException;
    }

    private static int listen(Service service) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        StandIns.daemon(() -> {
            while (true) {
                Socket s = server.accept();
                StandIns.daemon(() -> {
                    try (Socket c = s) {
                        service.serve(c);
                    }
                });
            }
        });
        return server.getLocalPort();
    }

    // ---- control server: one XML document per message, GB2312

    private static void control(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder buf = new StringBuilder();
        byte[] chunk = new byte[4096];
        try {
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.append(new String(chunk, 0, n, StandardCharsets.ISO_8859_1));
                for (int end; (end = documentEnd(buf)) > 0; buf.delete(0, end)) {
                    Map<String, String> ask = parse(new String(buf.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), "GB2312"));
                    heard.add(ask.get("commandname"));
                    s.getOutputStream().write(xml(answer(ask, s)));
                }
            }
        } finally {
            sessions.remove(s);
        }
    }

    private static int documentEnd(CharSequence buf) {
        Matcher m = ROOT.matcher(buf);
        if (!m.find()) {
            return -1;
        }
        String close = "</" + m.group(1) + ">";
        int at = buf.toString().indexOf(close, m.end());
        return at < 0 ? -1 : at + close.length();
    }

    private static Map<String, String> parse(String xml) throws IOException {
        Map<String, String> map = new HashMap<>();
        try {
            for (Element e : DocumentHelper.parseText(xml).getRootElement().elements()) {
                map.put(e.getName(), e.getText());
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return map;
    }

    private static byte[] xml(Map<String, String> reply) throws IOException {
        Document d = DocumentHelper.createDocument();
        Element root = d.addElement("root");
        reply.forEach((k, v) -> root.addElement(k).setText(v));
        return d.asXML().replace("UTF-8", "GB2312").getBytes("GB2312");
    }

    private static Map<String, String> answer(Map<String, String> ask, Socket s) {
        String name = ask.get("commandname");
        Map<String, String> r = new LinkedHashMap<>();
        r.put("commandname", name);
        if ("1001".equals(name) && "View-Mater".equals(ask.get("commandtype"))) {
            String[] a = row(ACCOUNTS, 0, ask.get("userid"));
            r.put("result", a == null ? "4" : "1");
            r.put("ip", SESSION_HOST);
            r.put("port", String.valueOf(CONTROL_PORT));
            r.put("msg", a == null ? "用户不存在" : "");
        } else if ("1001".equals(name) || "1030".equals(name)) {
            String[] a = row(ACCOUNTS, 0, ask.get("user"));
            boolean ok = a != null && md5(a[1]).equals(ask.get("1001".equals(name) ? "password" : "key"));
            r.put("result", ok ? a[4] : "-1");
            r.put("maxonlinenum", "10");
            if (ok && a[4].equals("1")) {
                sessions.add(s);
                r.put("userid", a[2]);
                r.put("clubname", a[3]);
                r.put("moduleidlist", "1,");
                r.put("modulenamelist", "视频监控,");
                r.put("keeplivetime", "1000");
            }
        } else if ("1002".equals(name) || "1003".equals(name)) {
            r.put("commandid", ask.get("commandid"));
            boolean nodes = "1002".equals(name);
            String[] keys = nodes
                    ? new String[] {"nodeidlist", "nodenamelist", "parentidlist", "activelist", "subcameracountlist", "subnodecountlist"}
                    : new String[] {"cameraidlist", "cameranamelist", "parentnodeidlist", "activelist", "ptzflaglist", "attermlist", "serveriplist", "serverportlist"};
            for (String key : keys) {
                r.put(key, "");
            }
            for (String[] row : nodes ? NODES : CAMERAS) {
                if (row[2].equals(ask.get("nodeid"))) {
                    String[] values = nodes
                            ? new String[] {row[0], row[1], row[2], row[3], count(CAMERAS, row[0]), count(NODES, row[0])}
                            : new String[] {row[0], row[1], row[2], row[3], row[4], "1", MEDIA_HOST, String.valueOf(MEDIA_PORT)};
                    for (int i = 0; i < keys.length; i++) {
                        r.put(keys[i], r.get(keys[i]) + values[i] + ",");
                    }
                }
            }
        }
        return r;
    }

    private static String[] row(String[][] table, int column, String value) {
        for (String[] row : table) {
            if (row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static String count(String[][] table, String parent) {
        int n = 0;
        for (String[] row : table) {
            n += row[2].equals(parent) ? 1 : 0;
        }
        return String.valueOf(n);
    }

    static String md5(String s) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- lookup: the data server and a check code for a camera

    private static String lookup(String query) {
        Map<String, String> q = new HashMap<>();
        for (String kv : query.split("&")) {
            q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        String[] a = row(ACCOUNTS, 0, q.get("username"));
        String[] camera = row(CAMERAS, 0, q.get("cameraid"));
        if (a == null || !md5(a[1]).equals(q.get("password")) || camera == null) {
            return "result=0";
        }
        String check = Long.toHexString(System.nanoTime());
        checkValues.put(check, camera[0]);
        return "result=1&checkvalue=" + check + "&serverip=" + MEDIA_HOST + "&serverport=" + MEDIA_PORT;
    }

    // ---- data server: "DMCT" packets in, "<!ROW>"-ended packets out, little-endian

    private static void data(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] head = new byte[5];
        in.readFully(head);
        String command = text(in, 20);
        String id = text(in, 30);
        String check = "1".equals(command) ? text(in, 30) : null;
        String[] camera = row(CAMERAS, 0, id);
        int result;
        synchronized (viewers) {
            int watching = viewers.getOrDefault(id, 0);
            result = head[4] != 1 || camera == null || !"1".equals(camera[3]) ? 4
                    : check != null ? (id.equals(checkValues.remove(check)) ? 1 : 0x0a)
                    : "1".equals(camera[6]) ? 0x0a : 1;
            if (result == 1 && watching >= Integer.parseInt(camera[5])) {
                result = 5;
            }
            if (result == 1) {
                viewers.put(id, watching + 1);
            }
        }
        OutputStream out = s.getOutputStream();
        ByteBuffer reply = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put("DMCT".getBytes(StandardCharsets.US_ASCII));
        reply.put((byte) 2).putInt(result).putInt(camera == null ? 0 : Integer.parseInt(camera[5]));
        out.write(reply.put("<!ROW>".getBytes(StandardCharsets.US_ASCII)).array());
        if (result != 1) {
            return;
        }
        int[] position = ptz.computeIfAbsent(id, k -> new int[3]);
        Thread stream = StandIns.daemon(() -> {
            for (int i = 0; !s.isClosed(); i++) {
                out.write(video(i * 200, i % 10 == 0, id.hashCode(), position));
                out.write(audio(i * 200));
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        try {
            while (true) {
                in.readFully(head);
                if (head[4] == 5) {
                    byte[] p = new byte[3];
                    in.readFully(p);
                    turn(position, p[0], p[1], p[2]);
                }
            }
        } finally {
            stream.interrupt();
            synchronized (viewers) {
                viewers.put(id, viewers.get(id) - 1);
            }
        }
    }

    private static String text(DataInputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        in.readFully(b);
        return new String(b, StandardCharsets.US_ASCII).trim();
    }

    /** func 1 zooms (dir 0 in, 1 out); otherwise dir 0 up, 1 down, 2 left, 3 right; speed steps. */
    static void turn(int[] position, int func, int dir, int speed) {
        if (func == 1) {
            position[2] += dir == 0 ? speed : -speed;
        } else if (dir < 2) {
            position[1] += dir == 0 ? -speed : speed;
        } else {
            position[0] += dir == 2 ? -speed : speed;
        }
    }

    /** A frame: the camera's colour with a white square where it points, larger as it zooms in. */
    private static byte[] video(int time, boolean key, int colour, int[] position) {
        int pixels = WIDTH * HEIGHT * 2;
        ByteBuffer b = ByteBuffer.allocate(28 + 4 + pixels + 3 + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RYDV".getBytes(StandardCharsets.US_ASCII)).putInt(time).putInt(0);
        b.putShort((short) WIDTH).putShort((short) HEIGHT).putInt(0).putInt(key ? 1 << 31 : 0).putInt(5 << 11);
        b.putShort((short) WIDTH).putShort((short) HEIGHT);
        int size = Math.max(4, 16 + 4 * position[2]), x0 = WIDTH / 2 + 8 * position[0] - size / 2, y0 = HEIGHT / 2 + 8 * position[1] - size / 2;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                boolean spot = x >= x0 && x < x0 + size && y >= y0 && y < y0 + size;
                b.putShort((short) (spot ? 0xFFFF : 0x0010 | (colour & 0x7C0)));
            }
        }
        b.put((byte) 0).put((byte) 0).put((byte) (key ? 1 : 0));
        return b.put("<!ROW>".getBytes(StandardCharsets.US_ASCII)).array();
    }

    /** 200 ms of 8 kHz mono 16-bit PCM, a square tone, in a packet marked MP3. */
    private static byte[] audio(int time) {
        int length = 3200;
        ByteBuffer b = ByteBuffer.allocate(20 + length + 6).order(ByteOrder.LITTLE_ENDIAN);
        b.put("XEUA".getBytes(StandardCharsets.US_ASCII)).putInt(time).putInt(3 << 28 | 1 << 16 | 8000).putInt(length).putInt(1);
        for (int i = 0; i < length / 2; i++) {
            b.putShort((short) ((i / 10) % 2 == 0 ? 0x1000 : -0x1000));
        }
        return b.put("<!ROW>".getBytes(StandardCharsets.US_ASCII)).array();
    }
}
