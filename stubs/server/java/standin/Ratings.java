// Stand-in for the rating server (rating.example:1626): /mobile/ra.ashx?name=<place> answers
// [{"rate":<rate>}] from its ratings (data/ratings.txt, name=rate), 0 for a place not rated yet.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Properties;

public final class Ratings {
    private Ratings() {}

    static void start() throws IOException {
        Properties ratings = new Properties();
        try (InputStreamReader in = new InputStreamReader(Ratings.class.getResourceAsStream("/standin/ratings.txt"), "UTF-8")) {
            ratings.load(in);
        }
        StandIns.http("rating.example:1626", false, "/mobile/ra.ashx", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String name = query == null || !query.startsWith("name=") ? "" : URLDecoder.decode(query.substring(5), "UTF-8");
            byte[] body = ("[{\"rate\":" + ratings.getProperty(name, "0") + "}]").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
