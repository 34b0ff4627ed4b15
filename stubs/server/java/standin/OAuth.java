// Stand-in for the sign-in service's token endpoint, https://openapi.baidu.com/oauth/2.0/token, not the
// real one: a plain authorization-code exchange. The codes that its sign-in page hands out are in
// /standin/oauth.txt (code|account uk). A known code, sent with the app's client id and secret (the keys
// that the cmsNative stand-in gives the app's package) and the app's redirect address, gets a new token
// pair of that account from the cloud stand-in; anything else gets 400 and an OAuth error.
package standin;

import com.cms.iermu.cms.cmsNative;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class OAuth {
    private static final String APP = "com.cylelor.hao.xjsya";
    private static final Map<String, Integer> codes = new HashMap<>();

    private OAuth() {}

    static void start() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                OAuth.class.getResourceAsStream("/standin/oauth.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\|");
                if (f.length == 2 && !line.startsWith("#")) {
                    codes.put(f[0], Integer.valueOf(f[1]));
                }
            }
        }
        StandIns.http("openapi.baidu.com:443", true, "/oauth/2.0/token", OAuth::token);
    }

    private static void token(HttpExchange ex) throws IOException {
        Map<String, String> form = StandIns.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Integer uk = codes.get(form.get("code"));
        String body;
        int status = 400;
        if (!"authorization_code".equals(form.get("grant_type"))) {
            body = "{\"error\":\"unsupported_grant_type\"}";
        } else if (!cmsNative.getAppInfoA(APP).equals(form.get("client_id"))
                || !cmsNative.getAppInfoS(APP).equals(form.get("client_secret"))) {
            body = "{\"error\":\"invalid_client\"}";
        } else if (uk == null || !"bdconnect://success".equals(form.get("redirect_uri"))) {
            body = "{\"error\":\"invalid_grant\"}";
        } else {
            String[] pair = Cloud.issueToken(uk);
            body = "{\"access_token\":\"" + pair[0] + "\",\"refresh_token\":\"" + pair[1] + "\",\"expires_in\":2592000}";
            status = 200;
        }
        Cloud.send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }
}
