/*
 * Local replacement for the card and shop backend (api.example/ZC2API) that Api.ZeroCardApi calls.
 * It keeps accounts (pids), each pid's cards, followed shops and custom shops, card numbers, coupon
 * serials and stock, comments and ratings, read promotions and backups, seeded with the shops,
 * branches, coupons, promotions, comments and ratings of cards.txt. upgrade/dbcheck names the
 * store database file it serves (system property zerocard.storedb, by default the one the build
 * makes) with its download address on this server, its SHA-1 and its version (SQLite user_version).
 */
package localserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CardBackend implements LocalServer.Backend {
    public static final String[] HOSTS = {"api.example"};
    public static final String STORE_DB = "zerocard.storedb";

    private final String downloadUrl;
    private final Map<String, String[]> shops = new LinkedHashMap<>();
    private final List<String[]> branches = new ArrayList<>(), coupons = new ArrayList<>(), promos = new ArrayList<>();
    /** pid -> account: imei, sync_acc's fields, shop_id_json, push_json, custom_shop_json. */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> pidByImei = new HashMap<>();
    /** "pid/shop" -> card number; "pid/coupon" -> coupon serial; "pid/shop" -> newest promo read. */
    private final Map<String, String> serials = new HashMap<>(), couponSerials = new HashMap<>(), promoRead = new HashMap<>();
    private final Map<String, Integer> couponsLeft = new HashMap<>();
    /** Comments {shop_id, pid, name, body, type, addts}, newest last; ratings by "shop/pid", 2..10. */
    private final List<JSONObject> comments = new ArrayList<>();
    private final Map<String, Integer> ratings = new HashMap<>();
    /** pid -> {password hash, backup}. */
    private final Map<String, String[]> backups = new HashMap<>();
    private int issued;

    public CardBackend(String serverUrl) {
        downloadUrl = serverUrl + "/" + HOSTS[0] + "/ZC2API/upgrade/download";
        for (String[] row : LocalServer.rows("cards.txt")) {
            switch (row[0]) {
                case "shop": shops.put(row[1], row); break;
                case "branch": branches.add(row); break;
                case "coupon": coupons.add(row); couponsLeft.put(row[1], Integer.parseInt(row[4])); break;
                case "promo": promos.add(row); break;
                case "comment": comments.add(new JSONObject(Map.of("shop_id", row[1], "pid", "", "name", row[2], "body", row[3],
                        "type", Integer.parseInt(row[4]), "addts", row[5]))); break;
                case "rating": ratings.put(row[1] + "/" + row[2], Integer.parseInt(row[3])); break;
            }
        }
    }

    @Override
    public synchronized LocalServer.Response handle(LocalServer.Request request) throws Exception {
        if (request.path.equals("/ZC2API/upgrade/download")) {
            return new LocalServer.Response(200, "application/octet-stream", Files.readAllBytes(storeDb().toPath()));
        }
        JSONObject out = answer(request);
        return out == null ? null : LocalServer.Response.json(out);
    }

    private JSONObject answer(LocalServer.Request request) throws Exception {
        String path = request.path.replaceFirst("^/ZC2API", "");
        String[] parts = path.split("/");
        String command = parts.length > 2 ? parts[1] + "/" + parts[2] : path;
        String pid = parts.length > 3 ? URLDecoder.decode(parts[3], StandardCharsets.UTF_8) : "";
        JSONObject out = new JSONObject().put("ret", 0);
        switch (command) {
            case "upgrade/dbcheck": {
                File db = storeDb();
                byte[] data = Files.readAllBytes(db.toPath());
                JSONObject member = new JSONObject().put("version", db.getName().replaceFirst("\\.db(\\.mp3)?$", ""))
                        .put("url", downloadUrl).put("sha1", sha1(data)).put("note", String.valueOf(ByteBuffer.wrap(data, 60, 4).getInt()));
                // No extra (credit) database is served: its fields are empty.
                return new JSONObject().put("member", member)
                        .put("credit", new JSONObject().put("version", "").put("url", "").put("sha1", "").put("note", ""));
            }
            case "cardmgr/subscribe":
                if (!pidByImei.containsKey(request.get("imei"))) {
                    pidByImei.put(request.get("imei"), String.format("P%08d", ++issued));
                    accounts.put(pidByImei.get(request.get("imei")), new JSONObject().put("imei", request.get("imei")));
                }
                out.put("pid", pidByImei.get(request.get("imei")));
                return out;
            case "backup/save":
                try {
                    new JSONObject(request.get("back_data"));
                } catch (JSONException e) {
                    return new JSONObject().put("err", -1);
                }
                backups.put(pid, new String[]{request.get("password"), request.get("back_data")});
                return new JSONObject().put("err", 0);
            case "backup/get": {
                String[] backup = backups.get(pid);
                if (backup == null) {
                    return new JSONObject().put("err", -1);
                }
                if (!backup[0].equals(request.get("password"))) {
                    return new JSONObject().put("err", -2);
                }
                return new JSONObject().put("err", 0).put("card_data", backup[1]);
            }
        }
        JSONObject account = accounts.get(pid);
        String shopId = request.get("shop_id");
        if (account == null) {
            return out.put("ret", -1);
        }
        switch (command) {
            case "cardmgr/sync_acc":
                for (String key : new String[]{"fb_id", "token", "pb_id", "device_id", "push_token"}) {
                    account.put(key, request.get(key));
                }
                break;
            case "cardmgr/submit": {
                JSONObject sent = new JSONObject(request.get("shop_id_json"));
                account.put("shop_id_json", sent.getJSONArray("shop_id_json")).put("push_json", sent.getJSONArray("push_json"));
                break;
            }
            case "cardmgr/custom_shop":
                account.put("custom_shop_json", new JSONObject(request.get("custom_shop_json")).getJSONArray("custom_shop_json"));
                break;
            case "cardmgr/smart":
            case "cardmgr/special_shop": {
                List<JSONObject> list = new ArrayList<>();
                for (String[] shop : shops.values()) {
                    String category = request.get("category_id");
                    if ((command.endsWith("special_shop") && !shop[3].equals("2")) || !(category.isEmpty() || category.equals("0") || category.equals(shop[5]))) {
                        continue;
                    }
                    List<JSONObject> near = branchesOf(shop[1], request);
                    JSONObject first = near.isEmpty() ? new JSONObject().put("lat", "").put("lon", "").put("dist", -1.0) : near.get(0);
                    String[] newest = promos.stream().filter(p -> p[2].equals(shop[1])).findFirst().orElse(null);
                    list.add(new JSONObject().put("shop_id", shop[1]).put("shop_name", shop[2]).put("lat", first.get("lat")).put("lon", first.get("lon"))
                            .put("dist", first.get("dist")).put("sub_text", newest == null ? "" : newest[4])
                            .put("read", newest == null || newest[1].equals(promoRead.get(pid + "/" + shop[1])) ? 1 : 0));
                }
                // The account's own shops have no place: they come last.
                JSONArray own = command.endsWith("smart") ? account.optJSONArray("custom_shop_json") : null;
                for (int i = 0; own != null && i < own.length(); i++) {
                    list.add(new JSONObject().put("shop_id", own.getJSONObject(i).getString("custom_shop_id")).put("shop_name", own.getJSONObject(i).getString("custom_shop_name"))
                            .put("lat", "").put("lon", "").put("dist", -1.0).put("sub_text", "").put("read", 1));
                }
                list.sort(Comparator.comparingDouble(CardBackend::distanceKey));
                out.put("card_json", new JSONArray(list));
                break;
            }
            case "cardmgr/smart_poi": {
                List<JSONObject> near = branchesOf(shopId, request);
                int offset = Integer.parseInt(request.get("offset")), limit = Integer.parseInt(request.get("limit"));
                out.put("card_json", new JSONArray(near.subList(Math.min(offset, near.size()), Math.min(offset + limit, near.size()))));
                break;
            }
            case "cardmgr/shop_info":
                if (!shops.containsKey(shopId)) {
                    return out.put("ret", -1);
                }
                out.put("cfg_json", shops.get(shopId)[6]);
                break;
            case "cardmgr/get_serial":
                if (!shops.containsKey(shopId)) {
                    return out.put("ret", -1);
                }
                out.put("card_serial", serials.computeIfAbsent(pid + "/" + shopId, k -> String.format("29%s%06d", shopId.substring(1), ++issued)));
                break;
            case "cardmgr/coupon_list": {
                JSONArray list = new JSONArray();
                for (String[] c : page(coupons, shopId, request.get("offset"), Integer.parseInt(request.get("limit")))) {
                    list.put(new JSONObject().put("cpn_id", c[1]).put("pic_html", "").put("title", c[7])
                            .put("start_ts", Long.parseLong(c[5])).put("end_ts", Long.parseLong(c[6])).put("detail_html", c[8]));
                }
                out.put("cpn", list);
                break;
            }
            case "cardmgr/coupon_get": {
                // -1 no such coupon, -2 outside its dates, -3 none left; a pid gets the same serial again.
                String[] c = coupons.stream().filter(row -> row[1].equals(request.get("cpn_id"))).findFirst().orElse(null);
                long now = System.currentTimeMillis() / 1000;
                String key = pid + "/" + request.get("cpn_id");
                int ret = c == null ? -1 : now < Long.parseLong(c[5]) || now > Long.parseLong(c[6]) ? -2
                        : !couponSerials.containsKey(key) && couponsLeft.get(c[1]) <= 0 ? -3 : 0;
                if (ret != 0) {
                    return out.put("ret", ret);
                }
                if (!couponSerials.containsKey(key)) {
                    couponsLeft.merge(c[1], -1, Integer::sum);
                    couponSerials.put(key, String.format("%s-%06d", c[1], ++issued));
                }
                out.put("cpn", new JSONObject().put("cpn_id", c[1]).put("cpn_serial", couponSerials.get(key)).put("type", Integer.parseInt(c[3]))
                        .put("game_html", c[10]).put("cpn_html", c[9]).put("start_ts", Long.parseLong(c[5])).put("end_ts", Long.parseLong(c[6])).put("used_text", c[11]));
                break;
            }
            case "cardmgr/promo_list": {
                JSONArray list = new JSONArray();
                for (String[] p : page(promos, shopId, request.get("offset"), 10)) {
                    list.put(new JSONObject().put("promo_id", p[1]).put("type", p[3]).put("subject", p[4]).put("content", p[5])
                            .put("url", p[6]).put("reftext", p[7]).put("pic_webview", p[8]));
                }
                if (list.length() > 0 && request.get("offset").equals("0")) {
                    promoRead.put(pid + "/" + shopId, list.getJSONObject(0).getString("promo_id"));
                }
                out.put("promo_json", list);
                break;
            }
            case "cardmgr/comment":
                if (request.get("comment_type").equals("2")) {
                    int rating = Integer.parseInt(request.get("body"));
                    if (rating < 2 || rating > 10) {
                        return out.put("ret", -1);
                    }
                    ratings.put(shopId + "/" + pid, rating);
                } else if (request.get("body").isBlank()) {
                    return out.put("ret", -1);
                } else {
                    comments.add(new JSONObject().put("shop_id", shopId).put("pid", pid).put("name", request.get("anony_name")).put("body", request.get("body"))
                            .put("type", Integer.parseInt(request.get("type"))).put("addts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                }
                break;
            case "cardmgr/comment_list": {
                // type 2: public comments and the pid's secret ones; 4: the pid's; 3: ratings only.
                String type = request.get("type");
                JSONArray list = new JSONArray();
                for (int i = comments.size() - 1; i >= 0 && !type.equals("3"); i--) {
                    JSONObject c = comments.get(i);
                    boolean mine = c.getString("pid").equals(pid);
                    if (c.getString("shop_id").equals(shopId) && (mine || (type.equals("2") && c.getInt("type") == 1))) {
                        list.put(new JSONObject(c, new String[]{"name", "body", "addts", "type"}).put("reply", "").put("repts", 0));
                    }
                }
                int[] sum = new int[2];
                ratings.forEach((k, v) -> {
                    if (k.startsWith(shopId + "/")) {
                        sum[0] += v;
                        sum[1]++;
                    }
                });
                out.put("overall_rating", String.valueOf(sum[1] == 0 ? 0 : Math.round((float) sum[0] / sum[1])))
                        .put("my_rating", String.valueOf(ratings.getOrDefault(shopId + "/" + pid, 0))).put("shop_comment_json", list);
                break;
            }
            default:
                return null;
        }
        return out;
    }

    /** The shop's branches as smart_poi answers them, nearest the request's lat and lon first. */
    private List<JSONObject> branchesOf(String shopId, LocalServer.Request request) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (String[] b : branches) {
            if (b[1].equals(shopId)) {
                double dist = request.get("lat").isEmpty() || request.get("lon").isEmpty() ? -1 : meters(Double.parseDouble(request.get("lat")),
                        Double.parseDouble(request.get("lon")), Double.parseDouble(b[4]), Double.parseDouble(b[5]));
                list.add(new JSONObject().put("shop_id", b[1]).put("shop_branch_id", b[2]).put("shop_name", shops.get(b[1])[2]).put("shop_branch_name", b[3])
                        .put("lat", b[4]).put("lon", b[5]).put("car", Integer.parseInt(b[6])).put("phone", new JSONArray(b[7].split(",")))
                        .put("addr", b[8]).put("dist", dist).put("pic_html", ""));
            }
        }
        list.sort(Comparator.comparingDouble(CardBackend::distanceKey));
        return list;
    }

    /** The rows of the shop from offset on, at most limit. */
    private static List<String[]> page(List<String[]> rows, String shopId, String offset, int limit) {
        List<String[]> list = new ArrayList<>();
        for (String[] row : rows) {
            if (row[2].equals(shopId)) {
                list.add(row);
            }
        }
        int from = Math.min(Integer.parseInt(offset), list.size());
        return list.subList(from, Math.min(from + limit, list.size()));
    }

    /** Unknown distances (-1) last. */
    private static double distanceKey(JSONObject shop) {
        double d = shop.optDouble("dist");
        return d < 0 ? Double.MAX_VALUE : d;
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /** By default the build's file, from the checkout's root or from app/, where the tests run. */
    static File storeDb() {
        String built = "target/assets/a39da1442e34d59acda3f2ad8de9855c014346bc.db.mp3";
        return new File(System.getProperty(STORE_DB, new File(built).exists() ? built : "app/" + built));
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
