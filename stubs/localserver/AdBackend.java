/*
 * Local replacement for the ad settings (ads.example/config/raw.php) that
 * Api.ZeroCardApi.refreshSecSetting reads: the seconds between interstitial video ads, seeded from
 * ads.txt. It also answers the CynoMex ad request (ad.cynomex.example/dev_html5/ad) with a plain
 * placeholder ad page, which defines the end_ad() that the ad code calls when the ad is closed.
 */
package localserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdBackend implements LocalServer.Backend {
    public static final String[] HOSTS = {"ads.example", "ad.cynomex.example"};
    static final String AD_PAGE = "<html><body style=\"margin:0;background:#37474F\">"
            + "<div id=\"ad\" style=\"height:100vh;color:#FFFFFF;font-size:32px;display:flex;align-items:center;justify-content:center\">廣告</div>"
            + "<script>function end_ad(){document.getElementById('ad').style.display='none';}</script></body></html>";

    /** Setting name -> value. */
    public final Map<String, Object> settings = new HashMap<>();

    public AdBackend() {
        for (String[] row : LocalServer.rows("ads.txt")) {
            settings.put(row[0], Integer.parseInt(row[1]));
        }
    }

    @Override
    public LocalServer.Response handle(LocalServer.Request request) throws Exception {
        if (request.path.equals("/dev_html5/ad")) {
            return new LocalServer.Response(200, "text/html; charset=utf-8", AD_PAGE.getBytes(StandardCharsets.UTF_8));
        }
        if (!request.path.equals("/config/raw.php")) {
            return null;
        }
        return LocalServer.Response.json(new JSONObject(settings).put("err", 0));
    }
}
