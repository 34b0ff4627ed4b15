// Stand-in for the camera cloud, not the real service: https://pcs.baidu.com/rest/2.0/pcs/device, /file
// and /thumbnail, the live and recorded streams it hands out, the signed-in user (https://openapi.baidu.com), and the
// vendor's token and share pages (www.camvendor.example). One state (accounts, tokens, devices, shares,
// subscriptions, recordings, clips) starts from /standin/cloud.txt; every answer is made from it. Errors
// are a 4xx with {"error_code":…,"error_msg":…}. Signed requests are checked against the keys that the
// cmsNative stand-in gives the app's package.
package standin;

import com.cms.iermu.cms.cmsNative;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Cloud {
    private static final String PCS = "https://pcs.baidu.com";
    private static final String CLIP_DIR = "/apps/iermu/clip/";

    static final class Device {
        String id, description, stream, shareid, server;
        int uk, status, share, cvrDay;
        long expire;
        final List<long[]> records = new ArrayList<>();
    }

    static final class Clip {
        String path;
        int uk;
        long ctime, size, fsid;
    }

    private static final Map<Integer, String> unames = new HashMap<>();
    private static final Map<String, Integer> appAccounts = new HashMap<>();
    private static int vendorAccount;
    private static final Map<String, Integer> tokens = new HashMap<>();
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static final Map<Integer, Set<String>> subscriptions = new HashMap<>();
    private static final List<Clip> clips = new ArrayList<>();
    private static long requestId = 1000, nextFsid = 1;

    private Cloud() {}

    /** A failed call: the HTTP status, and the error_code and error_msg of its body. */
    static final class Fault extends Exception {
        final int status, code;

        Fault(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    interface Api {
        JSONObject call(Map<String, String> q) throws Exception;
    }

    static void start() throws IOException {
        load();
        HttpHandler device = json(Cloud::device);
        StandIns.http("pcs.baidu.com:443", true, "/rest/2.0/pcs/device", ex -> {
            if ("vod".equals(query(ex).get("method"))) {
                vod(ex);
            } else {
                device.handle(ex);
            }
        });
        StandIns.http("pcs.baidu.com:443", true, "/rest/2.0/pcs/file", json(Cloud::file));
        StandIns.http("pcs.baidu.com:443", true, "/rest/2.0/pcs/thumbnail", Cloud::thumbnail);
        StandIns.http("pcs.baidu.com:443", true, "/live/", Cloud::live);
        StandIns.http("openapi.baidu.com:443", true, "/rest/2.0/passport/users/getLoggedInUser",
                json(q -> new JSONObject().put("uid", uk(q)).put("uname", unames.get(uk(q))).put("portrait", "p" + uk(q))));
        StandIns.http("www.camvendor.example:443", true, "/dianxinToken.php",
                json(q -> new JSONObject().put("access_token", issueToken(vendorAccount)[0]).put("expires_in", 2592000)));
        StandIns.http("www.camvendor.example:80", false, "/view_share.php", Cloud::sharePage);
    }

    private static synchronized void load() throws IOException {
        if (!unames.isEmpty()) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Cloud.class.getResourceAsStream("/standin/cloud.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\|", -1);
                if (f[0].equals("account")) {
                    unames.put(Integer.valueOf(f[1]), f[2]);
                    if (f[3].startsWith("app ")) {
                        appAccounts.put(f[3].substring(4), Integer.valueOf(f[1]));
                    } else {
                        vendorAccount = Integer.parseInt(f[1]);
                    }
                } else if (f[0].equals("device")) {
                    Device d = new Device();
                    d.id = f[1];
                    d.uk = Integer.parseInt(f[2]);
                    d.description = f[3];
                    d.stream = f[4];
                    d.status = Integer.parseInt(f[5]);
                    d.share = Integer.parseInt(f[6]);
                    d.shareid = f[7].isEmpty() ? null : f[7];
                    d.cvrDay = Integer.parseInt(f[8]);
                    d.expire = Long.parseLong(f[9]);
                    d.server = f[10];
                    devices.put(d.id, d);
                } else if (f[0].equals("record")) {
                    devices.get(f[1]).records.add(new long[] {Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4])});
                } else if (f[0].equals("clip")) {
                    addClip(Integer.parseInt(f[1]), f[2], Long.parseLong(f[3]), Long.parseLong(f[4]));
                }
            }
        }
    }

    /** New {access_token, refresh_token} for the account uk (also for a sign-in service's code exchange). */
    public static synchronized String[] issueToken(int uk) {
        String[] pair = {uk + "." + UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", "")};
        tokens.put(pair[0], uk);
        return pair;
    }

    /** liveplay of the open share shareid of the account uk as api.iermu.com answers it, null when it is not open. */
    static synchronized String shareLivePlay(String shareid, String uk) {
        Device d = shared(shareid, uk);
        return d == null ? null : "{\"status\":" + d.status + ",\"url\":\"" + PCS + "/live/" + d.stream + "\"}";
    }

    private static Device shared(String shareid, String uk) {
        for (Device d : devices.values()) {
            if (d.share != 0 && d.shareid.equals(shareid) && Integer.toString(d.uk).equals(uk)) {
                return d;
            }
        }
        return null;
    }

    private static JSONObject device(Map<String, String> q) throws Exception {
        String method = String.valueOf(q.get("method"));
        switch (method) {
            case "register": {
                int uk = uk(q);
                String id = need(q, "deviceid");
                if (devices.containsKey(id)) {
                    throw new Fault(403, 31304, "device already exist");
                }
                Device d = new Device();
                d.id = id;
                d.uk = uk;
                d.description = q.getOrDefault("desc", id);
                d.stream = UUID.randomUUID().toString().substring(0, 10);
                d.server = "qd.bms.baidu.com:1935";
                devices.put(id, d);
                return new JSONObject().put("deviceid", id).put("stream_id", d.stream);
            }
            case "drop":
                devices.remove(mine(q).id);
                return new JSONObject().put("deviceid", q.get("deviceid"));
            case "list": {
                JSONArray list = new JSONArray();
                int uk = uk(q);
                for (Device d : devices.values()) {
                    if (d.uk == uk) {
                        list.put(new JSONObject().put("deviceid", d.id).put("description", d.description)
                                .put("status", d.status).put("stream_id", d.stream).put("thumbnail", thumbnailUrl(d.id, 0))
                                .put("share", Integer.toString(d.share)).put("cvr_day", d.cvrDay).put("expire_time", d.expire));
                    }
                }
                return new JSONObject().put("count", list.length()).put("list", list);
            }
            case "liveplay": {
                Device d;
                if (q.containsKey("access_token")) {
                    d = mine(q);
                } else if ((d = shared(q.get("shareid"), q.get("uk"))) == null) {
                    throw new Fault(404, 31305, "share not exist");
                }
                return new JSONObject().put("url", PCS + "/live/" + d.stream).put("status", d.status).put("description", d.description);
            }
            case "playlist": {
                Device d = mine(q);
                long st = time(q, "st"), et = time(q, "et");
                JSONArray results = new JSONArray();
                for (long[] r : d.records) {
                    if (r[1] > st && r[0] < et) {
                        results.put(new JSONArray().put(Math.max(st, r[0])).put(Math.min(et, r[1])).put(r[2]));
                    }
                }
                return new JSONObject().put("stream_id", d.stream).put("results", results);
            }
            case "vodseek": {
                long t = time(q, "time");
                for (long[] r : mine(q).records) {
                    if (r[1] > t) {
                        return new JSONObject().put("start_time", Math.max(t, r[0]));
                    }
                }
                throw new Fault(404, 31306, "no record");
            }
            case "thumbnail": {
                Device d = mine(q);
                long st = time(q, "st"), et = time(q, "et");
                JSONArray list = new JSONArray();
                for (long[] r : d.records) {
                    for (long t = Math.max(st, r[0]); t < Math.min(et, r[1]) && list.length() < 100; t += 60) {
                        list.put(new JSONObject().put("time", t).put("url", thumbnailUrl(d.id, t)));
                    }
                }
                return new JSONObject().put("count", list.length()).put("list", list);
            }
            case "update":
                mine(q).description = need(q, "desc");
                return new JSONObject().put("deviceid", q.get("deviceid"));
            case "info": {
                Device d = mine(q);
                return new JSONObject().put("deviceid", d.id).put("server", d.server).put("status", d.status);
            }
            case "createshare": {
                Device d = mine(q);
                String share = need(q, "share");
                if (!share.equals("1") && !share.equals("2")) {
                    throw new Fault(400, 31301, "param error: share");
                }
                if (d.share == 0) {
                    d.shareid = UUID.randomUUID().toString().substring(0, 8);
                }
                d.share = Integer.parseInt(share);
                return new JSONObject().put("shareid", d.shareid).put("uk", Integer.toString(d.uk));
            }
            case "cancelshare": {
                Device d = mine(q);
                if (d.share == 0) {
                    throw new Fault(404, 31305, "share not exist");
                }
                d.share = 0;
                return new JSONObject().put("deviceid", d.id);
            }
            case "listsubscribe": {
                JSONArray list = new JSONArray();
                for (String key : subscriptions.getOrDefault(uk(q), new HashSet<>())) {
                    String[] share = key.split(",");
                    Device d = shared(share[0], share[1]);
                    if (d != null) {
                        list.put(shareEntry(d));
                    }
                }
                return new JSONObject().put("count", list.length()).put("device_list", list);
            }
            case "subscribe":
            case "unsubscribe": {
                int uk = uk(q);
                Device d = shared(q.get("shareid"), q.get("uk"));
                String key = q.get("shareid") + "," + q.get("uk");
                Set<String> mine = subscriptions.computeIfAbsent(uk, k -> new HashSet<>());
                if (d == null || (method.equals("unsubscribe") && !mine.contains(key))) {
                    throw new Fault(404, 31305, "share not exist");
                }
                if (d.share != 1 && d.uk != uk) {
                    throw new Fault(403, 31302, "No permission to do this operation");
                }
                if (method.equals("subscribe")) {
                    mine.add(key);
                } else {
                    mine.remove(key);
                }
                return new JSONObject().put("shareid", d.shareid);
            }
            case "listshare": {
                Integer uk = signed(q);
                int start = Integer.parseInt(q.getOrDefault("start", "0")), num = Integer.parseInt(q.getOrDefault("num", "50"));
                JSONArray list = new JSONArray();
                int i = 0;
                for (Device d : devices.values()) {
                    if (d.share == 1 && i++ >= start && list.length() < num) {
                        list.put(shareEntry(d));
                    }
                }
                return new JSONObject().put("count", list.length()).put("device_list", list);
            }
            case "gettoken": {
                String[] pair = issueToken(signed(q));
                return new JSONObject().put("access_token", pair[0]).put("refresh_token", pair[1]).put("expires_in", 2592000);
            }
            case "clip": {
                Device d = mine(q);
                long st = time(q, "st"), et = time(q, "et"), covered = 0;
                for (long[] r : d.records) {
                    covered += Math.max(0, Math.min(et, r[1]) - Math.max(st, r[0]));
                }
                String path = CLIP_DIR + q.getOrDefault("name", d.id + "_" + st) + ".mp4";
                if (covered == 0) {
                    throw new Fault(404, 31306, "no record");
                }
                if (clip(d.uk, path) != null) {
                    throw new Fault(403, 31307, "file already exist");
                }
                // Clip size here is always covered seconds times 64000 bytes, whatever the stream
                // holds, unlike the real cloud service, where a clip's size is that of the video
                // file it actually cuts.
                addClip(d.uk, path, System.currentTimeMillis() / 1000, covered * 64000);
                return new JSONObject().put("name", path.substring(CLIP_DIR.length()));
            }
            case "infoclip": {
                Device d = mine(q);
                long used = 0;
                JSONArray list = new JSONArray();
                for (Clip c : clips) {
                    if (c.uk == d.uk) {
                        used += c.size;
                        list.put(new JSONObject().put("name", c.path.substring(CLIP_DIR.length())).put("progress", 100));
                    }
                }
                return q.get("type").equals("task") ? new JSONObject().put("list", list)
                        : new JSONObject().put("total", 10L << 30).put("used", used);
            }
            default:
                throw new Fault(400, 31301, "param error: method " + method);
        }
    }

    private static JSONObject file(Map<String, String> q) throws Exception {
        int uk = uk(q);
        String path = need(q, "path");
        JSONArray list = new JSONArray();
        if ("meta".equals(q.get("method"))) {
            Clip c = clip(uk, path);
            if (c == null) {
                throw new Fault(404, 31307, "file does not exist");
            }
            list.put(fileEntry(c));
        } else if ("list".equals(q.get("method"))) {
            String[] limit = q.getOrDefault("limit", "0-1000").split("-");
            int i = 0;
            for (Clip c : clips) {
                if (c.uk == uk && c.path.startsWith(path) && i++ >= Integer.parseInt(limit[0]) && i <= Integer.parseInt(limit[1])) {
                    list.put(fileEntry(c));
                }
            }
        } else {
            throw new Fault(400, 31301, "param error: method");
        }
        return new JSONObject().put("list", list);
    }

    private static JSONObject fileEntry(Clip c) throws Exception {
        return new JSONObject().put("fs_id", c.fsid).put("path", c.path).put("ctime", c.ctime).put("mtime", c.ctime)
                .put("size", c.size).put("isdir", 0);
    }

    private static JSONObject shareEntry(Device d) throws Exception {
        return new JSONObject().put("shareid", d.shareid).put("description", d.description).put("uk", Integer.toString(d.uk))
                .put("status", d.status).put("thumbnail", thumbnailUrl(d.id, 0)).put("deviceid", d.id);
    }

    private static void addClip(int uk, String path, long ctime, long size) {
        Clip c = new Clip();
        c.uk = uk;
        c.path = path;
        c.ctime = ctime;
        c.size = size;
        c.fsid = nextFsid++;
        clips.add(c);
    }

    private static Clip clip(int uk, String path) {
        for (Clip c : clips) {
            if (c.uk == uk && c.path.equals(path)) {
                return c;
            }
        }
        return null;
    }

    private static String thumbnailUrl(String deviceid, long time) {
        return PCS + "/rest/2.0/pcs/thumbnail?method=generate&deviceid=" + deviceid + "&time=" + time + "&width=284&height=160";
    }

    /**
     * Any token that issueToken ever put in the map is accepted for good: the expires_in of
     * 2592000 it reports is never enforced, unlike the real cloud service, whose access tokens
     * stop working once they expire.
     */
    private static int uk(Map<String, String> q) throws Fault {
        Integer uk = tokens.get(q.get("access_token"));
        if (uk == null) {
            throw new Fault(401, 110, "Access token invalid or no longer valid");
        }
        return uk;
    }

    /** The device deviceid of the token's account. */
    private static Device mine(Map<String, String> q) throws Fault {
        int uk = uk(q);
        Device d = devices.get(need(q, "deviceid"));
        if (d == null) {
            throw new Fault(404, 31303, "device not exist");
        }
        if (d.uk != uk) {
            throw new Fault(403, 31302, "No permission to do this operation");
        }
        return d;
    }

    /** The account of the app whose sign (appid-AK-MD5(appid+expire+AK+SK)) this request carries. */
    private static int signed(Map<String, String> q) throws Exception {
        String[] sign = need(q, "sign").split("-");
        long expire = time(q, "expire");
        for (Map.Entry<String, Integer> app : appAccounts.entrySet()) {
            String id = cmsNative.getAppInfo(app.getKey()), ak = cmsNative.getAppInfoA(app.getKey());
            if (sign.length == 3 && sign[0].equals(id) && sign[1].equals(ak)) {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(
                        (id + expire + ak + cmsNative.getAppInfoS(app.getKey())).getBytes(StandardCharsets.UTF_8));
                if (!sign[2].equals(String.format("%032x", new BigInteger(1, md5)))) {
                    break;
                }
                if (expire < System.currentTimeMillis() / 1000) {
                    throw new Fault(401, 31308, "sign expired");
                }
                return app.getValue();
            }
        }
        throw new Fault(401, 31308, "sign invalid");
    }

    private static String need(Map<String, String> q, String name) throws Fault {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new Fault(400, 31301, "param error: " + name);
        }
        return v;
    }

    private static long time(Map<String, String> q, String name) throws Fault {
        try {
            return Long.parseLong(need(q, name));
        } catch (NumberFormatException e) {
            throw new Fault(400, 31301, "param error: " + name);
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        return StandIns.params(ex.getRequestURI().getRawQuery());
    }

    private static HttpHandler json(Api api) {
        return ex -> {
            int status = 200;
            String body;
            synchronized (Cloud.class) {
                try {
                    body = api.call(query(ex)).put("request_id", requestId++).toString();
                } catch (Fault f) {
                    status = f.status;
                    body = "{\"error_code\":" + f.code + ",\"error_msg\":" + JSONObject.quote(f.getMessage()) + ",\"request_id\":" + requestId++ + "}";
                } catch (Exception e) {
                    status = 500;
                    body = "{\"error_code\":31000,\"error_msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
                }
            }
            send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
        };
    }

    /** method=generate: a solid image of width x height, one colour per device or clip. */
    private static void thumbnail(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String key = q.get("deviceid");
        synchronized (Cloud.class) {
            String path = q.getOrDefault("path", "");
            Integer uk = tokens.get(q.get("access_token"));
            if (key == null && path.startsWith("./") && uk != null && clip(uk, "/apps/iermu/" + path.substring(2)) != null) {
                key = path;
            }
            if (key == null || (q.containsKey("deviceid") && !devices.containsKey(key))) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
        }
        // The image is one flat colour derived from the device id or clip path, not a picture
        // taken from the camera, unlike the real thumbnail service.
        BufferedImage image = new BufferedImage(Integer.parseInt(q.getOrDefault("width", "284")),
                Integer.parseInt(q.getOrDefault("height", "160")), BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((key.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    /** /live/<stream_id>: the device's live stream, a numbered frame every 200 ms. */
    private static void live(HttpExchange ex) throws IOException {
        String stream = ex.getRequestURI().getPath().substring("/live/".length());
        boolean known;
        synchronized (Cloud.class) {
            known = devices.values().stream().anyMatch(d -> d.stream.equals(stream));
        }
        frames(ex, known ? 0 : -1, Long.MAX_VALUE);
    }

    /** method=vod (the address pcs.getVodUrl makes): the first recording's seconds from st to et, one frame each. */
    private static void vod(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        long first = -1, last = 0;
        synchronized (Cloud.class) {
            try {
                long st = time(q, "st"), et = time(q, "et");
                for (long[] r : mine(q).records) {
                    if (r[1] > st && r[0] < et && first < 0) {
                        first = Math.max(st, r[0]);
                        last = Math.min(et, r[1]);
                    }
                }
            } catch (Fault f) {
                first = -1;
            }
        }
        frames(ex, first, last);
    }

    /** Frames first to last, one every 200 ms, until the client closes; a 404 when first is negative. */
    private static void frames(HttpExchange ex, long first, long last) throws IOException {
        if (first < 0) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            // Each frame is a plain text line "frame N", not encoded video, unlike the live and
            // recorded streams of the real cloud service.
            for (long frame = first; frame <= last; frame++) {
                out.write(("frame " + frame + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** view_share.php?shareid&uk: the page of an open share. */
    private static void sharePage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Device d;
        synchronized (Cloud.class) {
            d = shared(q.get("shareid"), q.get("uk"));
        }
        String html = d == null ? "<html><body>分享已取消</body></html>"
                : "<html><body><h1>" + d.description + "</h1><p>" + d.id + (d.status == 0 ? " 离线" : " 在线") + "</p></body></html>";
        send(ex, d == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
