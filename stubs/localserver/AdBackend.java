/*
 * Local replacement for the ad settings (ads.example/config/raw.php) that
 * Api.ZeroCardApi.refreshSecSetting reads: the seconds between interstitial video ads, seeded from
 * ads.txt.
 */
package localserver;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AdBackend implements LocalServer.Backend {
    public static final String[] HOSTS = {"ads.example"};

    /** Setting name -> value. */
    public final Map<String, Object> settings = new HashMap<>();

    public AdBackend() {
        for (String[] row : LocalServer.rows("ads.txt")) {
            settings.put(row[0], Integer.parseInt(row[1]));
        }
    }

    @Override
    public LocalServer.Response handle(LocalServer.Request request) throws Exception {
        if (!request.path.equals("/config/raw.php")) {
            return null;
        }
        return LocalServer.Response.json(new JSONObject(settings).put("err", 0));
    }
}
