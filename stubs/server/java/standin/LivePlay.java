// Stand-in for the camera cloud's live-play endpoint, https://api.iermu.com/v2/pcs/device?method=liveplay:
// not the real service. It answers from the shares that the cloud stand-in (Cloud) holds, with the
// address of that share's live stream there.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class LivePlay {
    private LivePlay() {}

    static void start() throws IOException {
        StandIns.http("api.iermu.com:443", true, "/v2/pcs/device", LivePlay::device);
    }

    /** method=liveplay: {"status":…,"url":…} for an open share, an empty body for a closed one. */
    private static void device(HttpExchange ex) throws IOException {
        Map<String, String> query = Cloud.query(ex);
        if (!"liveplay".equals(query.get("method"))) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        String reply = Cloud.shareLivePlay(query.get("shareid"), query.get("uk"));
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
