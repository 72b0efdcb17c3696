/*
 * Local replacement for the task and points backend that api.ZeroCardApi, TaskLogin and
 * FbLoginTask call (points.example, members.example). req_token sends the device an auth code as
 * the push data message "reg" through the Firebase stand-in; fb_login_api checks it and issues an
 * api token. It keeps accounts with their points, task records, gift exchanges and profile, and
 * the gifts' stock, seeded with the tasks, gifts, ZeroCard accounts and profile defaults of
 * points.txt. An unknown api token is answered err -100. A theme gift's redeem adds its theme codes
 * to the account's active_theme. The gifts' pictures (rewards.example) are plain placeholders: a
 * solid circle, one colour a gift.
 */
package localserver;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pririria.app.ZeroCard.api.TaskHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.crypto.spec.SecretKeySpec;

public class PointsBackend implements LocalServer.Backend {
    public static final String[] HOSTS = {"points.example", "members.example", "rewards.example"};
    /** Tasks signed with the app's sign key, not a task key. */
    private static final List<String> SYSTEM_TASKS = Arrays.asList("10003", "10006", "10007");

    static class Account {
        String device, token, icode;
        int points, earned, spent;
        final JSONObject pref = new JSONObject();
        /** Task records by task id (daily tasks by "id/date"): task_id, name, pt, type, state, exec_ts. */
        final Map<String, JSONObject> records = new LinkedHashMap<>();
        final List<JSONObject> exchanges = new ArrayList<>();
        /** "task/phone" -> SMS code sent, and when. */
        final Map<String, String> smsCodes = new HashMap<>();
        final Map<String, Long> smsSent = new HashMap<>();
    }

    private final Map<String, String[]> tasks = new LinkedHashMap<>(), gifts = new LinkedHashMap<>(), zeroCardAccounts = new HashMap<>();
    private final Map<String, Integer> stock = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    /** Auth codes by device; accounts by device and by api token; phones used ("task/phone") and ZeroCard accounts imported ("zc/id"). */
    private final Map<String, String> authCodes = new HashMap<>();
    private final Map<String, Account> byDevice = new HashMap<>(), byToken = new HashMap<>();
    private final List<String> used = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int issued;

    public PointsBackend() {
        for (String[] row : LocalServer.rows("points.txt")) {
            switch (row[0]) {
                case "task": tasks.put(row[1], row); break;
                case "gift": gifts.put(row[1], row); stock.put(row[1], Integer.parseInt(row[4])); break;
                case "zc": zeroCardAccounts.put(row[1], row); break;
                case "pref": defaults.put(row[1], row[2]); break;
            }
        }
    }

    @Override
    public synchronized LocalServer.Response handle(LocalServer.Request request) throws Exception {
        if (request.host.equals("rewards.example")) {
            return picture("http://rewards.example" + request.path);
        }
        JSONObject out = answer(request);
        return out == null ? null : LocalServer.Response.json(out);
    }

    private JSONObject answer(LocalServer.Request request) throws Exception {
        JSONObject out = new JSONObject().put("err", 0);
        String device = request.get("device_id");
        if (request.path.equals("/pnt/req_token")) {
            String code = String.format("%06d", random.nextInt(1000000));
            authCodes.put(device, code);
            Map<String, String> data = new HashMap<>();
            data.put("reg", code);
            return out.put("err", FirebaseMessaging.send(request.get("push_token"), data) ? 0 : -1);
        }
        if (request.path.equals("/pnt/fb_login_api")) {
            String code = authCodes.get(device);
            if (code == null || !code.equals(request.get("cynomex_token"))) {
                return out.put("err", -1);
            }
            if (request.get("facebook_token").isEmpty()) {
                return out.put("err", -31);
            }
            Account account = byDevice.computeIfAbsent(device, d -> newAccount(d));
            byToken.remove(account.token);
            account.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            byToken.put(account.token, account);
            return out.put("api_token", account.token);
        }
        Account account = byToken.get(request.get("api_token"));
        if (account == null || !account.device.equals(device)) {
            return out.put("err", -100);
        }
        String taskId = request.get("task_id");
        String[] task = tasks.get(taskId);
        switch (request.path) {
            case "/cpa/list_task": {
                JSONArray list = new JSONArray();
                for (String[] t : tasks.values()) {
                    if (Integer.parseInt(t[1]) < 10000) { // server tasks; the system ones are asked by id
                        list.put(new JSONObject().put("task_id", t[1]).put("name", t[7]).put("pt", t[3]).put("type", Integer.parseInt(t[2]))
                                .put("state", record(account, t).optInt("state")).put("places", Integer.parseInt(t[4])).put("join", joined(t[1])));
                    }
                }
                return out.put("total", list.length()).put("tasks", list);
            }
            case "/cpa/detail":
            case "/cpa/dtask_detail": {
                if (task == null) {
                    return out.put("err", -1);
                }
                JSONObject fields = new JSONObject(task[9]).put("type", Integer.parseInt(task[2]));
                if (taskId.equals("10002")) {
                    fields.put("icode", account.icode).put("icode_name", account.pref.optString("name"));
                }
                JSONObject record = record(account, task);
                int state = record.optInt("state");
                return out.put("task_id", taskId).put("task_key", task[6]).put("name", task[7]).put("pic", "").put("body", task[8])
                        .put("places", task[4]).put("join", String.valueOf(joined(taskId))).put("pt", record.optString("pt", task[3]))
                        .put("end_ts", Long.parseLong(task[5])).put("state", state)
                        .put("state_desc", state == 255 ? "已完成" : state == 91 ? "未通過：已安裝過此App" : "").put("task", fields);
            }
            case "/cpa/audit":
                // The app of a type 1 or 101 task was installed before: the task cannot be done.
                if (task == null || !(task[2].equals("1") || task[2].equals("101")) || record(account, task).length() > 0) {
                    return out.put("err", -1);
                }
                account.records.put(taskId, newRecord(task, "0", 91));
                return out;
            case "/cpa/redeem_task":
                return redeemTask(account, task, request);
            case "/cpa/send_sms": {
                String phone = request.get("phn"), key = taskId + "/" + phone;
                long now = System.currentTimeMillis();
                int err = !phone.matches("09\\d{8}") ? -4 : used.contains(key) ? -3
                        : now - account.smsSent.getOrDefault(taskId, 0L) < 600000 ? -2 : 0;
                if (err == 0) {
                    account.smsSent.put(taskId, now);
                    account.smsCodes.put(key, String.format("%04d", random.nextInt(10000)));
                    // No SMS can be sent here: the message goes to the server's output.
                    System.out.println("SMS to " + phone + ": " + account.smsCodes.get(key));
                }
                return out.put("err", err);
            }
            case "/cpa/list_gift": {
                JSONArray list = new JSONArray();
                for (String[] g : gifts.values()) {
                    list.put(gift(g).put("gift_type", Integer.parseInt(g[2])).put("pt", g[3]).put("qty", stock.get(g[1])).put("end_ts", Long.parseLong(g[5])));
                }
                return out.put("total", list.length()).put("gifts", list);
            }
            case "/cpa/redeem_gift": {
                String[] g = gifts.get(request.get("gift_id"));
                int qty = request.get("qty").matches("\\d+") ? Integer.parseInt(request.get("qty")) : 0;
                int err = g == null || qty < 1 ? -1 : stock.get(g[1]) < qty ? -3 : account.points < qty * Integer.parseInt(g[3]) ? -2 : 0;
                if (err == 0) {
                    int pt = qty * Integer.parseInt(g[3]);
                    stock.merge(g[1], -qty, Integer::sum);
                    account.points -= pt;
                    account.spent += pt;
                    account.exchanges.add(0, new JSONObject().put("txn_id", String.format("T%06d", ++issued)).put("gift_id", g[1]).put("iname", g[6])
                            .put("pt", pt).put("qty", qty).put("txn_ts", System.currentTimeMillis() / 1000).put("sent", 0).put("sent_ts", 0).put("new", 1)
                            .put("txn_str", "兌換 " + g[6] + " x" + qty).put("name", request.get("name")).put("address", request.get("addr"))
                            .put("tel", request.get("phn")).put("tax_id", request.get("tax_id")).put("lineid", request.get("lineid")).put("email", request.get("email")));
                    if (g.length > 9) {
                        account.pref.put("active_theme", account.pref.optString("active_theme") + "," + g[9]);
                    }
                }
                return out.put("err", err);
            }
            case "/pnt/query":
            case "/cpa/list_dtasks": {
                boolean gifts = request.path.equals("/pnt/query");
                JSONArray list = new JSONArray();
                if (gifts) {
                    for (JSONObject txn : account.exchanges) {
                        list.put(new JSONObject(txn, new String[]{"txn_id", "iname", "pt", "txn_ts", "sent", "sent_ts", "new", "txn_str", "qty"}));
                    }
                } else {
                    List<JSONObject> records = new ArrayList<>(account.records.values());
                    Collections.reverse(records);
                    records.forEach(list::put);
                }
                return out.put("total", list.length()).put(gifts ? "txn" : "tasks", list).put("curr_pts", String.valueOf(account.points))
                        .put("all_pts", String.valueOf(account.earned)).put("redeem_pts", String.valueOf(account.spent));
            }
            case "/pnt/query_detail": {
                for (JSONObject txn : account.exchanges) {
                    if (txn.getString("txn_id").equals(request.get("txn_id"))) {
                        txn.put("new", 0);
                        String[] g = gifts.get(txn.getString("gift_id"));
                        return new JSONObject(txn.toString()).put("err", 0).put("gift", gift(g).put("gift_pt", g[3]));
                    }
                }
                return out.put("err", -1);
            }
            case "/pnt/pref": {
                int streak = 0;
                while (account.records.containsKey("10003/" + LocalDate.now().minusDays(streak)) && streak < 5) {
                    streak++;
                }
                return new JSONObject(account.pref.toString()).put("err", 0).put("bonus", String.valueOf(account.points))
                        .put("icode", account.icode).put("convert", account.pref.optInt("convert")).put("rule_5day", streak);
            }
            case "/pnt/setpref": {
                JSONObject sent = new JSONObject(request.get("pref_json"));
                for (java.util.Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    account.pref.put(key, sent.get(key));
                }
                return out;
            }
            case "/pnt/import_zc": {
                String[] zc = zeroCardAccounts.get(request.get("zc_id"));
                if (zc == null || !zc[2].equals(request.get("zc_pw"))) {
                    return out.put("err", -2);
                }
                if (account.pref.optInt("convert") == 1 || used.contains("zc/" + zc[1])) {
                    return out.put("err", -3);
                }
                used.add("zc/" + zc[1]);
                account.pref.put("convert", 1);
                account.points += Integer.parseInt(zc[3]);
                account.earned += Integer.parseInt(zc[3]);
                return out.put("rslt", "已匯入 " + zc[3] + " 點");
            }
            default:
                return null;
        }
    }

    /**
     * err: -1 no such task (10006: no such invite code), -2 the verify signature does not match,
     * -3 done already (daily tasks: today), -4 no places left, -5 opt_json does not fit the task.
     */
    private JSONObject redeemTask(Account account, String[] task, LocalServer.Request request) throws Exception {
        JSONObject out = new JSONObject().put("err", -1).put("state", 0).put("pt", "0").put("msg", "沒有這個任務");
        if (task == null) {
            return out;
        }
        String id = task[1];
        String key = SYSTEM_TASKS.contains(id) ? TaskHelper.getSignKey() : task[6];
        String plain = id + "-" + account.device + "-" + account.token;
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] padded = Arrays.copyOf(plain.getBytes(StandardCharsets.UTF_8), (plain.getBytes(StandardCharsets.UTF_8).length + 15) / 16 * 16);
        if (!Base64.getEncoder().encodeToString(cipher.doFinal(padded)).equals(request.get("verify"))) {
            return out.put("err", -2).put("msg", "驗證失敗");
        }
        if (record(account, task).length() > 0) {
            return out.put("err", -3).put("msg", "已經完成過這個任務了");
        }
        if (!task[4].equals("-1") && joined(id) >= Integer.parseInt(task[4])) {
            return out.put("err", -4).put("msg", "名額已滿");
        }
        JSONObject opt = new JSONObject(request.get("opt_json"));
        JSONObject fields = new JSONObject(task[9]);
        String phone = null;
        boolean fits = opt.optString("type").equals(task[2]);
        if (task[2].equals("1") || task[2].equals("101")) {
            fits &= opt.optString("pkg_name").equals(fields.optString(task[2].equals("1") ? "and_pkg_name" : "and_pkg_name_101"));
        } else if (task[2].equals("9")) {
            // Every required field answered; a phone with a code field answered with the SMS code sent to it.
            JSONArray questions = new JSONArray(fields.getString("field_json_9")), answers = opt.optJSONArray("rslt_json");
            for (int i = 0; i < questions.length() && fits; i++) {
                JSONObject q = questions.getJSONObject(i), a = answers == null ? null : answers.optJSONObject(i);
                JSONArray chosen = a == null ? null : a.optJSONArray("field_opt");
                fits = a != null && (q.optInt("field_requ") == 0 || !a.optString("field_input").isEmpty() || (chosen != null && chosen.length() > 0));
                if (fits && q.optInt("field_type") == 2 && q.optInt("field_requ") == 2) {
                    phone = a.optString("field_input");
                    fits = chosen != null && chosen.optString(0).equals(account.smsCodes.get(id + "/" + phone));
                }
            }
        }
        Account inviter = null;
        if (id.equals("10006")) {
            for (Account other : byDevice.values()) {
                inviter = other != account && other.icode.equals(opt.optString("other_icode")) ? other : inviter;
            }
            if (inviter == null) {
                return out.put("msg", "沒有這個邀請碼");
            }
        }
        if (!fits) {
            return out.put("err", -5).put("msg", "任務資料不完整");
        }
        if (inviter != null) {
            addPoints(inviter, tasks.get("10002"), Integer.parseInt(tasks.get("10002")[3]));
        }
        if (phone != null) {
            used.add(id + "/" + phone);
        }
        String[] outcomes = task[3].split(",");
        int pt = Integer.parseInt(outcomes[random.nextInt(outcomes.length)]);
        addPoints(account, task, pt);
        return out.put("err", 0).put("state", 255).put("pt", String.valueOf(pt)).put("msg", "恭喜獲得 " + pt + " 點");
    }

    private void addPoints(Account account, String[] task, int pt) throws Exception {
        account.points += pt;
        account.earned += pt;
        account.records.put(recordKey(task) + (task[1].equals("10002") ? "/" + (++issued) : ""), newRecord(task, String.valueOf(pt), 255));
    }

    /** The account's record of the task (of today's, for the daily tasks 10003 and 10007), or an empty one. */
    private static JSONObject record(Account account, String[] task) {
        JSONObject record = account.records.get(recordKey(task));
        return record == null ? new JSONObject() : record;
    }

    private static String recordKey(String[] task) {
        return task[1].equals("10003") || task[1].equals("10007") ? task[1] + "/" + LocalDate.now() : task[1];
    }

    private static JSONObject newRecord(String[] task, String pt, int state) throws Exception {
        return new JSONObject().put("task_id", task[1]).put("name", task[7]).put("pt", pt).put("type", Integer.parseInt(task[2]))
                .put("state", state).put("exec_ts", System.currentTimeMillis() / 1000);
    }

    private int joined(String taskId) {
        int n = 0;
        for (Account account : byDevice.values()) {
            n += account.records.containsKey(taskId) && account.records.get(taskId).optInt("state") == 255 ? 1 : 0;
        }
        return n;
    }

    private Account newAccount(String device) {
        Account account = new Account();
        account.device = device;
        account.icode = String.format("ZC%04d", ++issued);
        try {
            for (Map.Entry<String, String> entry : defaults.entrySet()) {
                account.pref.put(entry.getKey(), entry.getValue());
            }
            account.pref.put("name", "會員" + account.icode);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return account;
    }

    /** The seed's gift picture at this address, or none. */
    private LocalServer.Response picture(String url) throws Exception {
        int i = 0;
        for (String[] gift : gifts.values()) {
            if (gift[7].equals(url)) {
                BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor(i / (float) gifts.size(), 0.7f, 0.8f));
                g.fillOval(8, 8, 80, 80);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return new LocalServer.Response(200, "image/png", png.toByteArray());
            }
            i++;
        }
        return null;
    }

    private static JSONObject gift(String[] g) throws Exception {
        return new JSONObject().put("gift_id", g[1]).put("iname", g[6]).put("gift_pic", g[7]).put("gift_body", g[8]);
    }
}
