// Stand-in for the cameras (devices, not rebuilt): cameras of one model whose parameter blocks start
// from /standin/cameras.txt, held as one state that every front reaches through command(). Here the
// front is the control channel: the control server qd.bms.baidu.com:1935 that the cloud names, one
// JSON line a command and one an answer (see the BaiduCam stand-in). A command is the JSON of
// cmsUtils.getUserCmdJSON: 74/<sub> reads a block, 75/<sub> writes it (in 40, 43 and 47 a 0xFF byte
// keeps the old value), 65/3 commits the blocks to flash, 65/1 reboots from flash, 72 runs a command
// (5 adds a push entry, 6 removes one or, for "******", all, 7 lists them, 8 sets the Wi-Fi to join, 12
// turns the camera off and 13 on, 14 resets it to the factory's blocks) and 5/18 gives the version. The
// camera's own network is a second front (CameraLan). Answers echo main_cmd and sub_cmd; failures carry "error".
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Camera {
    private static final List<Integer> MASKED = Arrays.asList(40, 43, 47);
    private static final Map<String, Camera> cameras = new LinkedHashMap<>();
    private final Map<Integer, byte[]> flash = new HashMap<>();
    private final Map<Integer, byte[]> running = new HashMap<>();
    private final Map<Integer, byte[]> factory = new HashMap<>();
    private final List<byte[]> pushes = new ArrayList<>();
    private final byte[] version;
    private byte[] wifi = new byte[97];

    private Camera(Map<Integer, byte[]> model, byte[] version) {
        copy(model, running);
        copy(model, flash);
        copy(model, factory);
        this.version = version;
    }

    static void start() throws IOException {
        load();
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        StandIns.route("qd.bms.baidu.com:1935", server.getLocalPort());
        StandIns.daemon(() -> {
            while (true) {
                Socket s = server.accept();
                StandIns.daemon(() -> channel(s));
            }
        });
    }

    /** (Re)reads the data file: every camera as it left the factory. */
    public static synchronized void load() throws IOException {
        cameras.clear();
        Map<Integer, byte[]> model = new HashMap<>();
        String[] info = null;
        byte[] version = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Camera.class.getResourceAsStream("/standin/cameras.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split(" ", 2);
                if (line.startsWith("#") || f.length < 2) {
                    continue;
                }
                if (f[0].equals("info")) {
                    info = f[1].split("\\|");
                } else if (f[0].equals("email")) {
                    String[] v = f[1].split("\\|", -1);
                    ByteBuffer b = ByteBuffer.allocate(176);
                    for (int i = 0; i < 6; i++) {
                        put(b, 32 * i, v[i], i < 5 ? 32 : 16);
                    }
                    model.put(12, b.array());
                } else if (f[0].equals("version")) {
                    String[] v = f[1].split(" ");
                    version = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                            .putShort(6, Short.parseShort(v[0])).putShort(8, Short.parseShort(v[1])).array();
                } else if (f[0].equals("camera")) {
                    byte[] mac = hex(f[1].replace(":", ""));
                    model.put(3, info(info, mac));
                    cameras.put(Long.toString(Long.parseLong(f[1].replace(":", ""), 16)), new Camera(model, version));
                } else {
                    model.put(Integer.valueOf(f[0]), hex(f[1]));
                }
            }
        }
    }

    /** The answer of the camera devId to one command, or null when there is no such camera. */
    public static String command(String devId, String userData) {
        Camera cam;
        synchronized (Camera.class) {
            cam = cameras.get(devId);
        }
        return cam == null ? null : cam.run(userData);
    }

    /** A copy of block sub of the camera devId, as stored in flash or as running. */
    public static synchronized byte[] block(String devId, int sub, boolean stored) {
        Camera cam = cameras.get(devId);
        synchronized (cam) {
            return (stored ? cam.flash : cam.running).get(sub).clone();
        }
    }

    /** The 72/8 parameters that the camera devId holds: flags, SSID at 1, password at 65. */
    public static synchronized byte[] wifi(String devId) {
        Camera cam = cameras.get(devId);
        synchronized (cam) {
            return cam.wifi.clone();
        }
    }

    private synchronized String run(String userData) {
        int main = -1, sub = -1;
        try {
            JSONObject cmd = new JSONObject(userData);
            main = cmd.getInt("main_cmd");
            sub = cmd.getInt("sub_cmd");
            byte[] p = hex(cmd.optString("params"));
            byte[] ret = new byte[0];
            if (main == 74 && running.containsKey(sub)) {
                ret = running.get(sub);
            } else if (main == 75) {
                write(sub, p);
                ret = p;
            } else if (main == 65 && (sub == 1 || sub == 3)) {
                copy(sub == 3 ? running : flash, sub == 3 ? flash : running);
            } else if (main == 72 && (sub == 12 || sub == 13)) {
                running.get(40)[2] = flash.get(40)[2] = (byte) (sub == 12 ? 3 : 0);
            } else if (main == 72 && (sub == 5 || sub == 6)) {
                String imsi = text(p, 0, 32);
                pushes.removeIf(e -> imsi.equals("******") || text(e, 0, 32).equals(imsi));
                if (sub == 5) {
                    pushes.add(Arrays.copyOf(p, 96));
                }
            } else if (main == 72 && sub == 8 && p.length == 97) {
                wifi = p;
            } else if (main == 72 && sub == 14) {
                copy(factory, running);
                copy(factory, flash);
                pushes.clear();
            } else if (main == 72 && sub == 7) {
                ByteBuffer b = ByteBuffer.allocate(4 + 96 * pushes.size()).putInt(pushes.size());
                pushes.forEach(b::put);
                ret = b.array();
            } else if (main == 5 && sub == 18) {
                ret = version;
            } else {
                throw new JSONException("unknown command");
            }
            StringBuilder params = new StringBuilder();
            for (byte x : ret) {
                params.append(String.format("%02x", x & 0xFF));
            }
            return new JSONObject().put("main_cmd", main).put("sub_cmd", sub).put("param_len", ret.length)
                    .put("params", params).toString();
        } catch (JSONException | RuntimeException e) {
            return "{\"main_cmd\":" + main + ",\"sub_cmd\":" + sub + ",\"error_code\":1,\"error_msg\":"
                    + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    private void write(int sub, byte[] p) {
        byte[] old = running.getOrDefault(sub, new byte[0]);
        if (!MASKED.contains(sub)) {
            running.put(sub, p);
            return;
        }
        byte[] b = Arrays.copyOf(old, Math.max(old.length, p.length));
        for (int i = 0; i < p.length; i++) {
            if (p[i] != (byte) 0xFF) {
                b[i] = p[i];
            }
        }
        running.put(sub, b);
    }

    /** One control-channel connection: a request line {devId, userData, …} gets {status, userData|errorInfo}. */
    private static void channel(Socket s) throws IOException {
        try (Socket c = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                String reply;
                try {
                    JSONObject req = new JSONObject(line);
                    String answer = command(req.optString("devId"), req.optString("userData"));
                    reply = (answer == null ? new JSONObject().put("status", -1).put("errorInfo", "device offline")
                            : new JSONObject().put("status", 0).put("userData", answer)).toString();
                } catch (JSONException e) {
                    reply = "{\"status\":-2,\"errorInfo\":\"bad request\"}";
                }
                out.write(reply + "\n");
                out.flush();
            }
        }
    }

    /** Block 3: the device info of the model with this camera's MAC and serial number. */
    private static byte[] info(String[] f, byte[] mac) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(122).order(ByteOrder.LITTLE_ENDIAN);
        put(b, 0, f[0], 16);
        put(b, 16, f[1], 16);
        b.putInt(32, Integer.parseInt(f[2]));
        String[] d = f[3].split("-");
        b.putInt(36, (Integer.parseInt(d[0]) - 1984) << 26 | Integer.parseInt(d[1]) << 22 | Integer.parseInt(d[2]) << 17);
        b.putInt(40, Integer.parseInt(f[4]));
        b.putInt(44, Integer.parseInt(f[5], 16));
        for (int i = 0; i < 4; i++) {
            b.putInt(48 + 4 * i, Integer.parseInt(f[6 + i]));
        }
        b.put(64, InetAddress.getByName(f[10]).getAddress()).put(68, mac);
        put(b, 74, String.format("CMS%012X", new java.math.BigInteger(1, mac)), 32);
        put(b, 106, f[11], 16);
        return b.array();
    }

    private static void put(ByteBuffer b, int off, String s, int len) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        b.put(off, t, 0, Math.min(len, t.length));
    }

    private static String text(byte[] b, int off, int len) {
        return new String(b, off, Math.min(len, b.length - off), StandardCharsets.UTF_8).replace("\0", "").trim();
    }

    private static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static void copy(Map<Integer, byte[]> from, Map<Integer, byte[]> to) {
        to.clear();
        from.forEach((k, v) -> to.put(k, v.clone()));
    }
}
