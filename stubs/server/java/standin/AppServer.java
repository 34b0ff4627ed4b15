// Stand-in for the app server www.appserver.example:1626 (not the real service). The main menu
// (/mobile/mobile_menu_newsec.ashx) mints and keeps a guid per device (by imei) and refuses a guid it never
// minted with an empty reply; it lists the message and carousel images of appserver.properties (or those
// that carousel sets), served under /mobile/images/. The update endpoint (/mobile/mobile_update.ashx)
// answers the published version, whose package /mobile/xjsya.apk is the app's packaged resources
// (target/xjsya.ap_).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AppServer {
    static final String BASE = "http://www.appserver.example:1626/mobile/";
    private static final Properties data = new Properties();
    private static final Map<String, String> guids = new ConcurrentHashMap<>();
    private static volatile String published;

    private AppServer() {}

    static void start() throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("/standin/appserver.properties")) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        publish(Integer.parseInt(data.getProperty("versionCode")), data.getProperty("versionName"),
                data.getProperty("updateInfo"));
        String host = "www.appserver.example:1626";
        StandIns.http(host, false, "/mobile/mobile_menu_newsec.ashx", ex -> {
            Map<String, String> q = StandIns.params(ex.getRequestURI().getRawQuery());
            String guid = q.getOrDefault("guid", "");
            if (!guid.isEmpty() && !guids.containsValue(guid)) {
                reply(ex, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            if (guid.isEmpty()) {
                guid = guids.computeIfAbsent(q.getOrDefault("imei", ""), k -> UUID.randomUUID().toString());
            }
            String menu = "[{\"guid\":" + quote(guid) + ",\"msg\":" + quote(data.getProperty("msg"))
                    + images("linkurl") + images("linkurl2") + "}]";
            reply(ex, "text/plain; charset=utf-8", menu.getBytes(StandardCharsets.UTF_8));
        });
        StandIns.http(host, false, "/mobile/images/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/mobile/images/".length());
            try (InputStream in = AppServer.class.getResourceAsStream("/standin/" + name)) {
                if (in == null || name.contains("/")) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                reply(ex, "image/png", in.readAllBytes());
            }
        });
        StandIns.http(host, false, "/mobile/mobile_update.ashx",
                ex -> reply(ex, "application/json; charset=utf-8", published.getBytes(StandardCharsets.UTF_8)));
        StandIns.http(host, false, "/mobile/xjsya.apk", ex -> reply(ex, "application/vnd.android.package-archive",
                Files.readAllBytes(Paths.get("target", "xjsya.ap_"))));
    }

    /** Publishes a version of the app: what the update endpoint answers from now on. */
    public static void publish(int versionCode, String versionName, String updateInfo) {
        published = "{\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName)
                + ",\"updateInfo\":" + quote(updateInfo) + ",\"url\":" + quote(BASE + "xjsya.apk") + "}";
    }

    /** Sets what the menu lists under key (linkurl, linkurl2): image files beside the data, comma-separated;
     *  "" lists none, null leaves the key out. Returns what it listed before. */
    public static String carousel(String key, String names) {
        return (String) (names == null ? data.remove(key) : data.setProperty(key, names));
    }

    private static String images(String key) {
        if (data.getProperty(key) == null) {
            return "";
        }
        StringBuilder list = new StringBuilder();
        for (String name : data.getProperty(key).split(",")) {
            if (!name.isEmpty()) {
                list.append(list.length() == 0 ? "" : ",").append(quote(BASE + "images/" + name));
            }
        }
        return ",\"" + key + "\":[" + list + "]";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
