// Stand-in for the app server's web pages (www.appserver.example:1626 and www.food-app.example:1626,
// /mobileand/...): every page is data/page.html with its path as heading; its buttons call the
// app's JavaScript bridge and its functions show what the app hands back.
package standin;

import java.io.IOException;
import java.io.InputStream;

public final class AppPages {
    private AppPages() {}

    static void start() throws IOException {
        String page;
        try (InputStream in = AppPages.class.getResourceAsStream("/standin/page.html")) {
            page = new String(in.readAllBytes(), "UTF-8");
        }
        for (String host : new String[] {"www.appserver.example:1626", "www.food-app.example:1626"}) {
            StandIns.http(host, false, "/mobileand/", exchange -> {
                byte[] body = page.replace("$PAGE", exchange.getRequestURI().getPath()).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
    }
}
