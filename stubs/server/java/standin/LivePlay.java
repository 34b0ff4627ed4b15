// Stand-in for the camera cloud's live-play endpoint, https://api.iermu.com/v2/pcs/device?method=liveplay,
// and for the live streams that it hands out: not the real service. It answers from the open shares in
// /standin/liveshares.txt (status() is the one lookup); a stream sends data until the player closes it.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LivePlay {
    private static final String HOST = "api.iermu.com";
    private static final Map<String, String> shares = new HashMap<>();

    private LivePlay() {}

    static void start() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LivePlay.class.getResourceAsStream("/standin/liveshares.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] share = line.trim().split("\\s+");
                if (share.length == 3 && !line.startsWith("#")) {
                    shares.put(share[0] + "," + share[1], share[2]);
                }
            }
        }
        StandIns.http(HOST + ":443", true, "/v2/pcs/device", LivePlay::device);
        StandIns.http(HOST + ":443", true, "/live/", LivePlay::stream);
    }

    /** The camera status of the open share shareid with uk, or null when no such share is open. */
    static String status(String shareid, String uk) {
        return shares.get(shareid + "," + uk);
    }

    /** method=liveplay: {"status":…,"url":…} for an open share, an empty body for a closed one. */
    private static void device(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"liveplay".equals(query.get("method"))) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        String shareid = query.get("shareid");
        String uk = query.get("uk");
        String status = status(shareid, uk);
        byte[] body = status == null ? new byte[0] : ("{\"status\":" + status + ",\"url\":\"https://" + HOST
                + "/live/" + shareid + "/" + uk + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** /live/<shareid>/<uk>: the share's live stream, a numbered frame every 200 ms. */
    private static void stream(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        if (path.length != 4 || status(path[2], path[3]) == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int frame = 0; ; frame++) {
                out.write(("frame " + frame + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
