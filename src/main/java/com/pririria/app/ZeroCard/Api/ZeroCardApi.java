/*
 * Wraps the card-manager HTTP endpoints as static calls. Each call builds a request, sends it and
 * turns the JSON reply into model objects, status flags or user-facing messages. Most calls put
 * the pid (or the dz value) in a targets list for HttpClientUtil.buildUrl and send their
 * parameters by httpGet or httpPost. A reply whose ret (or err, for the backup and ad calls) is 0
 * counts as success, and failures come back as a fallback value rather than an exception: null, an
 * empty string or list, false, or a preset message, depending on the method. Local state is shared
 * through AppConfig and TaskPrefs: updateLocalShopIds and submitMembershipCard both read and write
 * the stored push and service shop-id JSON, and restoreBackup rewrites the membership card
 * database.
 */
package com.pririria.app.ZeroCard.Api;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pririria.app.Barcode.FcmIdService;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.model.CouponInfo;
import com.pririria.app.ZeroCard.model.ItemRecord;
import com.pririria.app.ZeroCard.model.KeyValue;
import com.pririria.app.ZeroCard.model.MessageInfo;
import com.pririria.app.ZeroCard.model.ShopInfo;
import com.pririria.app.ZeroCard.model.StoreInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;
import com.pririria.http.HttpClientUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no mutable fields, so the methods share no in-memory state. Each method returns only after
 * its HTTP call has given back a result and that result has been parsed.
 */
public class ZeroCardApi {
    /**
     * Base address that the endpoints append to. Every card-manager call goes through its
     * "/ZC2API" prefix, while refreshSecSetting uses a separate address of its own.
     */
    private static final String API_SERVER = "http://api.example";

    /**
     * 同步帳號資訊
     *
     * @param context
     * @return 0 成功，連線失敗時為 1
     */
    public static int syncAccount(Context context) {

        // The device id goes into targets for the URL and again as the pid parameter, so both name
        // the same device.
        List<String> targets = new ArrayList<String>();
        targets.add(DialogHelper.getDeviceId(context)); // PID 資訊

        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", DialogHelper.getDeviceId(context));
        params.put("fb_id", TaskPrefs.getTaskFbId(context));
        params.put("token", TaskPrefs.getTaskApiToken(context));
        // pb_id is always sent as an empty value.
        params.put("pb_id", "");
        params.put("device_id", com.pririria.app.ZeroCard.TaskLogin.DeviceInfo.getDeviceId(context));
        params.put("push_token", FcmIdService.getSavedToken(context));

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/sync_acc", targets);
        String result = HttpClientUtil.httpGet(server, params);
        Log.d("ZeroCard", "syncAccount: " + result);
        // Starts at 1, so a null or empty reply, or one that fails to parse, returns 1. Only a
        // parsed ret replaces it.
        int ret = 1;
        if (result != null && !result.equals("")) {
            Log.d("ZeroCard", result);
            try {
                JSONObject obj = new JSONObject(result);
                // optInt yields 0 when ret is absent, so a parsed reply without ret also returns
                // 0, the same value as a confirmed success.
                ret = obj.optInt("ret"); // 驗證ＯＫ的話回傳0
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 下載優惠券
     *
     * @param pid
     * @param cpnId
     * @param coupon
     * @return
     */
    public static CouponInfo getCoupon(String pid, String cpnId, CouponInfo coupon) {
        List<String> targets = new ArrayList<String>();
        targets.add(pid); // PID 資訊

        Map<String, String> params = new HashMap<String, String>();
        // The pid travels only in the URL targets; cpn_id is the sole query parameter.
        params.put("cpn_id", cpnId);

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/coupon_get", targets);
        String result = HttpClientUtil.httpGet(server, params);
        if (result != null && !result.equals("")) {
            Log.d("ZeroCard", result);
            try {
                JSONObject json = new JSONObject(result);
                // resultCode is copied for every parsed reply, so callers can read the server code
                // even when no coupon fields are written. Detail fields change only for ret 0 with
                // a cpn object; otherwise the passed coupon keeps its earlier values.
                coupon.resultCode = json.optInt("ret");
                if (json.optInt("ret") == 0) {
                    JSONObject couponJson = json.optJSONObject("cpn");
                    if (couponJson != null) {
                        coupon.couponId = couponJson.optString("cpn_id", "");
                        coupon.couponSerial = couponJson.optString("cpn_serial", "");
                        // type defaults to 1 when absent, and start_ts and end_ts default to 0.
                        coupon.displayType = couponJson.optInt("type", 1);
                        coupon.gameHtml = couponJson.optString("game_html", "");
                        coupon.couponHtml = couponJson.optString("cpn_html", "");
                        coupon.startTs = couponJson.optLong("start_ts", 0);
                        coupon.endTs = couponJson.optLong("end_ts", 0);
                        coupon.usedText = couponJson.optString("used_text", "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns the same instance that was passed in, filled in place. With no reply it comes
        // back unchanged, including its previous resultCode.
        return coupon;
    }

    /**
     * 查資料庫是否已經更新
     */
    public static StoreInfo getUpgradeInfo() {
        // Stays null unless the reply parses. The StoreInfo is created only after JSONObject
        // accepts the text, so a malformed reply returns null.
        StoreInfo mStoreInfo = null;

        String server = API_SERVER + "/ZC2API" + "/upgrade/dbcheck";

        // Sent with no parameters or targets. An empty string is not filtered here as it is
        // elsewhere, but it fails parsing and so also yields null.
        String result = HttpClientUtil.httpGet(server, null);
        if (result != null) {
            try {
                JSONObject serverJson = new JSONObject(result);
                JSONObject memberJson = serverJson.optJSONObject("member");
                JSONObject creditJson = serverJson.optJSONObject("credit");


                mStoreInfo = new StoreInfo();
                // The member object feeds the store* fields and the credit object feeds the extra*
                // fields. In each, the version key goes into *Name and the note key into *Version.
                mStoreInfo.storeDbName = memberJson.optString("version");
                mStoreInfo.storeDbUrl = memberJson.optString("url");
                mStoreInfo.storeDbSha1 = memberJson.optString("sha1");
                mStoreInfo.storeDbVersion = memberJson.optString("note");

                mStoreInfo.extraDbName = creditJson.optString("version");
                mStoreInfo.extraDbUrl = creditJson.optString("url");
                mStoreInfo.extraDbSha1 = creditJson.optString("sha1");
                mStoreInfo.extraDbVersion = creditJson.optString("note");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mStoreInfo;
    }

    // App 本地資料還原
    public static String restoreBackup(Context context, String pid, String password) {
        // Returned as-is when no reply arrives; every parsed path below replaces it with a
        // message.
        String contactInfo = "";

        Log.d("pid", pid);

        // 帶入目標
        List<String> targets = new ArrayList<String>();
        targets.add(pid); // PID 資訊

        // 帶入Post參數
        Map<String, String> params = new HashMap<String, String>();
        // The password is sent as its md5 hex digest, the same form saveBackup sends.
        params.put("password", md5(password));
        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/backup/get", targets); // 組成URL
        String result = HttpClientUtil.httpPost(server, null, null, params, 10000, 1); // 發動程式並且取值
        Log.d("content", String.valueOf(result));
        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                Log.d("err", json.optInt("err") + "");
                // err selects the outcome: 0 restores the data, -1 means no backup exists, -2
                // means a wrong security code, and any other code gives a generic failure message.
                switch (json.optInt("err")) {
                    case 0:
                        String cardData = json.optString("card_data");
                        // card_data is a JSON string nested inside the reply, so it is parsed a
                        // second time. A malformed inner string throws into the format-error
                        // branch.
                        JSONObject cardJson = new JSONObject(cardData);
                        Log.d("json版本", cardJson.optInt("v") + "");
                        JSONArray receiptsJson = cardJson.optJSONArray("eReciept");
                        if (receiptsJson != null) {
                            for (int i = 0; i < receiptsJson.length(); i++) {
                                // Each receipt number is passed to setEReceiptNumber in array
                                // order.
                                AppConfig.setEReceiptNumber(context, receiptsJson.optJSONObject(i).optString("no"));
                            }
                        }
                        // 把現有的會員卡reset
                        MembershipCardDatabase db = new MembershipCardDatabase(context);
                        // Every existing card row is deleted before any backup card is inserted,
                        // so a restore replaces the cards rather than merging them. If the cards
                        // array is missing, the table is left empty.
                        db.open();
                        Cursor cursor = db.queryAll();
                        if (cursor.moveToFirst()) {
                            do {
                                StoreInfo2 storeInfo = new StoreInfo2();
                                // Only the _id column is read; this StoreInfo2 exists just to
                                // carry the row id to deleteCard.
                                storeInfo.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                                db.deleteCard(storeInfo.rowId);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();

                        JSONArray cardsJson = cardJson.optJSONArray("cards");
                        if (cardsJson != null) {
                            for (int i = 0; i < cardsJson.length(); i++) {
                                StoreInfo2 storeInfo = new StoreInfo2();
                                JSONObject cardItemJson = cardsJson.optJSONObject(i);
                                // Each key is copied only when present, so absent keys keep the
                                // StoreInfo2 defaults rather than optString's empty string. For
                                // example, {"cid":"7","no":"123"} sets storeId and barcodeNumber
                                // and leaves the format, note and contact fields untouched.
                                if (cardItemJson.has("cid")) storeInfo.storeId = cardItemJson.optString("cid");
                                if (cardItemJson.has("no")) storeInfo.barcodeNumber = cardItemJson.optString("no");
                                if (cardItemJson.has("type")) storeInfo.barcodeFormat = cardItemJson.optString("type");
                                if (cardItemJson.has("hint")) storeInfo.note = cardItemJson.optString("hint");
                                // The nested cus object supplies the shop name, address, phone and
                                // service hours, each again only when present.
                                if (cardItemJson.has("cus")) {
                                    JSONObject cusJson = cardItemJson.optJSONObject("cus");
                                    if (cusJson.has("name")) storeInfo.storeName = cusJson.optString("name");
                                    if (cusJson.has("addr")) storeInfo.storeAddress = cusJson.optString("addr");
                                    if (cusJson.has("phone")) storeInfo.storePhone = cusJson.optString("phone");
                                    if (cusJson.has("service")) storeInfo.storeTime = cusJson.optString("service");
                                }
                                db.insertCard(context, storeInfo); // 寫入資料庫
                            }
                        }
                        // On the success path, the database is closed only after all inserts are
                        // done.
                        db.close();
                        contactInfo = "資料還原成功！";
                        break;
                    case -1:
                        // 找不到資料
                        contactInfo = "沒有資料！";
                        break;
                    case -2:
                        // 安全碼錯誤
                        contactInfo = "安全碼錯誤！";
                        break;
                    default:
                        contactInfo = "資料還原失敗！";
                        break;
                }
            } catch (JSONException e) {
                // Any JSONException, including one from the nested card_data text, reports a
                // format error.
                contactInfo = "格式錯誤！";
                e.printStackTrace();
            }
        }
        Log.d("result", contactInfo);
        return contactInfo;
    }

    // MD5加密
    public static String md5(String s) {
        MessageDigest digest;
        try {
            // If MD5 cannot be obtained, an empty string is returned. Otherwise the result is the
            // 32-character lowercase hex digest.
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // Each char is cast to a byte that keeps its low 8 bits. For characters up to U+00FF this
        // equals their ISO-8859-1 bytes, so ASCII text hashes as a standard MD5; higher characters
        // lose their upper bits.
        char[] chars = s.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        byte[] md5 = digest.digest(bytes);

        StringBuilder hexValue = new StringBuilder();
        for (byte aMd5 : md5) {
            // Masking with 0xff turns the signed byte into 0..255; for example, byte -1 becomes
            // 255 and is written "ff".
            int val = aMd5 & 0xff;
            // Pads single-digit values so each byte takes two characters. For example, 10 becomes
            // "0a" rather than "a", which keeps the output at 32 characters.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }


    /**
     * 取得商店的設定資訊
     *
     * @param pid
     * @param cusId
     * @return
     */
    public static String getShopInfo(String pid, String cusId) {
        // Stays null on no reply, a parse failure or a nonzero ret. With ret 0 but no cfg_json key
        // the result is an empty string, because optString defaults to "".
        String cfg_json = null;
        List<String> targets = new ArrayList<String>();
        targets.add(pid);

        Map<String, String> params = new HashMap<String, String>();
        // cusId is sent under the name shop_id.
        params.put("shop_id", cusId);

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/shop_info", targets);
        String result = HttpClientUtil.httpGet(server, params);
        if (result != null && !result.equals("")) {
            Log.d("ZeroCard", result);
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("ret") == 0) {
                    cfg_json = json.optString("cfg_json");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cfg_json;
    }


    public static String saveBackup(String pid, String password, String cardContent) {
        // Preset to the network-problem message, which is what the caller gets when no reply
        // arrives or the reply does not parse.
        String contactInfo = "網路連線問題，請稍後再試。";

        // 帶入目標
        List<String> targets = new ArrayList<String>();
        targets.add(pid); // PID 資訊

        // 帶入post參數
        Map<String, String> params = new HashMap<String, String>();
        params.put("password", md5(password));
        // cardContent is sent as given. restoreBackup expects the stored content to come back as
        // card_data holding a JSON object with cards and eReciept arrays.
        params.put("back_data", cardContent);

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/backup/save", targets); // 組成URL
        String result = HttpClientUtil.httpPost(server, null, null, params, 10000, 1); // 發動程式並且取值
        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                Log.d("err", json.optInt("err") + "");
                // 0 means saved and -1 means the save failed; any other err gives the server-busy
                // message. A missing err reads as 0.
                switch (json.optInt("err")) {
                    case 0:
                        // 備份成功！
                        contactInfo = "資料備份成功！";
                        break;
                    case -1:
                        contactInfo = "資料備份失敗！";
                        break;
                    default:
                        // 服務器忙碌中
                        contactInfo = "伺服器忙碌中。";
                        break;
                }
            } catch (JSONException e) {
                // 格式錯誤
                e.printStackTrace();
            }
        }
        return contactInfo;
    }

    // 將清單轉成Json來做處理
    public static String toDedupedJson(List<String> list) {
        // dedupe records the kept values, each followed by a comma. With a leading comma added,
        // each kept value sits between commas, so ",x," matches only a whole earlier entry. Trace
        // for ["12","1","12"]: "12" is checked against "," (kept, record "12,"), then "1" against
        // ",12," (no ",1,", kept, record "12,1,"), then the second "12" finds ",12," and is
        // skipped, giving ["12","1"].
        String dedupe = "";
        JSONArray jsonArray = new JSONArray();
        // The first occurrence wins and the input order is kept. Each check scans the whole
        // record, so the cost grows with the square of the list length.
        for (int i = 0; i < list.size(); i++) {
            String tmp = list.get(i);
            // 以逗號包住比對，避免部分字串相符被當成重複
            if (!("," + dedupe).contains("," + tmp + ",")) {
                jsonArray.put(tmp);
                dedupe += tmp + ",";
            }
        }
        Log.d("ZeroCard", "submitShopJson:\n" + jsonArray.toString());
        // The log label reads submitShopJson, but the return value is the deduplicated array text;
        // an empty list gives "[]".
        return jsonArray.toString();
    }

    /**
     * 取得優惠券列表
     *
     * @param pid
     * @param cusId   商店的ID
     * @param limit   一次取得的筆數
     * @param offset  從第幾筆開始
     * @return
     */
    public static List<CouponInfo> getCouponList(String pid, String cusId, int limit, int offset) {
        // null signals failure: no reply, a parse error or a nonzero ret. With ret 0 the list is
        // non-null even when cpn is absent, so callers can tell an empty page from a failed
        // request.
        List<CouponInfo> list = null;
        List<String> targets = new ArrayList<String>();
        targets.add(pid);

        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", cusId);
        // offset is the first index and limit the page size. For example, limit 10 with offset 20
        // asks for the third page of ten.
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/coupon_list", targets);
        String result = HttpClientUtil.httpGet(server, params);
        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("ret") == 0) {
                    list = new ArrayList<CouponInfo>();

                    JSONArray couponListJson = json.optJSONArray("cpn");
                    if (couponListJson != null) {
                        int couponLength = couponListJson.length();
                        for (int i = 0; i < couponLength; i++) {
                            JSONObject couponJson = couponListJson.optJSONObject(i);
                            CouponInfo coupon = new CouponInfo();
                            coupon.couponId = couponJson.optString("cpn_id", "");
                            coupon.listPictureHtml = couponJson.optString("pic_html", "");
                            coupon.listTitle = couponJson.optString("title", "");
                            coupon.startTs = couponJson.optLong("start_ts", 0);
                            coupon.endTs = couponJson.optLong("end_ts", 0);
                            // detail_html goes into notGetDetailHtml, a field separate from the
                            // couponHtml that getCoupon fills.
                            coupon.notGetDetailHtml = couponJson.optString("detail_html", "");
                            list.add(coupon);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }


    /**
     * 取得特約商店列表
     *
     * @param lat
     * @return
     */
    public static List<StoreInfo2> getSpecialShops(String dz, String lat, String lon, String category_id) {

        // Created up front, so any failure returns an empty list rather than null.
        List<StoreInfo2> list = new ArrayList<StoreInfo2>();
        List<String> targets = new ArrayList<String>();
        // dz, not a pid, goes into targets here and in getSmartShops.
        targets.add(dz);

        Map<String, String> params = new HashMap<String, String>();
        params.put("lat", lat);
        params.put("lon", lon);
        params.put("category_id", category_id);

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/special_shop", targets);
        // Sent as a POST, like getSmartShops and the backup calls, while the other list calls use
        // GET.
        String result = HttpClientUtil.httpPost(server, null, null, params, 10000, 1); // 發動程式並且取值

        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("ret") == 0) {
                    JSONArray jsonArray = json.optJSONArray("card_json");
                    if (jsonArray != null) {
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject obj = jsonArray.optJSONObject(i);
                            StoreInfo2 storeInfo2 = new StoreInfo2();
                            storeInfo2.storeId = obj.optString("shop_id");
                            storeInfo2.storeLat = obj.optString("lat");
                            storeInfo2.storeLon = obj.optString("lon");
                            storeInfo2.storeName = obj.optString("shop_name");
                            storeInfo2.listDiscount = obj.optString("sub_text");
                            storeInfo2.isReadDiscount = obj.optInt("read");
                            // Special shops get storeType and joinType "2" and carry dist.
                            // getSmartShops parses the same card_json keys but sets neither type
                            // and leaves distance unset.
                            storeInfo2.storeType = "2";
                            storeInfo2.joinType = "2";
                            storeInfo2.distance = obj.optDouble("dist");
                            list.add(storeInfo2);
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Logged after parsing; a null reply is logged as placeholder text instead.
        Log.d("special_shop", result == null ? "空值" : result);
        return list;
    }

    /**
     * 取得附近的分店資訊
     *
     * @param pid
     * @param lat
     * @return
     */
    public static List<ShopInfo> getSmartPoi(String pid, String lat, String lon, String shop_id, int limit, int offset) {
        List<ShopInfo> list = null;
        List<String> targets = new ArrayList<String>();
        targets.add(pid);

        Map<String, String> params = new HashMap<String, String>();
        params.put("lat", lat);
        params.put("lon", lon);
        params.put("shop_id", shop_id);
        // limit and offset page the branches the same way as in getCouponList.
        params.put("limit", String.valueOf(limit));
        params.put("offset", String.valueOf(offset));

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/smart_poi", targets);
        String result = HttpClientUtil.httpGet(server, params);
        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                // The list is created only once ret is 0, so a successful reply with no entries
                // gives an empty list while a failure gives null.
                if (json.optInt("ret") == 0) {
                    // 不能為null
                    list = new ArrayList<ShopInfo>();

                    JSONArray jsonArray = json.optJSONArray("card_json");
                    int jsonArrayLength = jsonArray.length();
                    for (int i = 0; i < jsonArrayLength; i++) {
                        JSONObject poiJson = jsonArray.optJSONObject(i);

                        ShopInfo mShopInfo = new ShopInfo();
                        mShopInfo.shopId = poiJson.optString("shop_id", "");
                        mShopInfo.branchId = poiJson.optString("shop_branch_id", "");
                        mShopInfo.lat = poiJson.optString("lat", "");
                        mShopInfo.lon = poiJson.optString("lon", "");
                        mShopInfo.address = poiJson.optString("addr", "");
                        // phones keeps the raw JSONArray, which is null when phone is absent,
                        // unlike the string fields, which fall back to "".
                        mShopInfo.phones = poiJson.optJSONArray("phone");
                        mShopInfo.shopName = poiJson.optString("shop_name", "");
                        mShopInfo.shopBranchName = poiJson.optString("shop_branch_name", "");
                        // dist falls back to -1 and car to 0 when absent.
                        mShopInfo.distance = poiJson.optDouble("dist", -1);
                        mShopInfo.hasCar = poiJson.optInt("car", 0);
                        mShopInfo.pictureHtml = poiJson.optString("pic_html", "");
                        list.add(mShopInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }


    // 更新本地端資料
    // addShopId 為 true 時新增追蹤，false 時取消追蹤
    public static void updateLocalShopIds(Context context, boolean addShopId, String shopId) {
        // 下JSON格式來塞東西
        String origin = AppConfig.getSubmitPushJson(context); // 拿出目前的push_json值

        // Reads the push list and falls back to the service list when push is empty. Either way,
        // only the push list is written below; this method does not change the service list. If
        // both are empty, parsing "" throws and nothing is saved.
        if (origin.equals("")) {
            // push_json 為空值時改用 shop_id_json
            origin = AppConfig.getSubmitServiceJson(context); // 塞入shop_id_json
        }

        JSONArray jsonArray;
        String lastJson = "";
        try {
            // Presence is a substring test on the quoted id, so an id already in the list causes
            // no write. For example, origin ["5","12"] with shopId "12" is left alone, while
            // shopId "3" saves ["5","12","3"].
            if (addShopId) {
                // add Operation
                if (!origin.contains("\"" + shopId + "\"")) {
                    // 之前沒有加入過
                    jsonArray = new JSONArray(origin);
                    jsonArray.put(shopId);
                    lastJson = jsonArray.toString();
                    AppConfig.setSubmitPushJson(context, lastJson);
                    Log.d("ZeroCard", lastJson);
                }
            } else {
                // remove Operation
                jsonArray = new JSONArray(origin);
                // Rebuilds the array, keeping every element not equal to shopId, so all copies of
                // it are removed at once. The result is saved even when nothing matched, which
                // copies a service-list fallback into the push list.
                JSONArray newJsonArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String tmpStr = jsonArray.getString(i);
                    if (!tmpStr.equals(shopId)) {
                        newJsonArray.put(tmpStr);
                    }
                }

                lastJson = newJsonArray.toString();
                AppConfig.setSubmitPushJson(context, lastJson);
                Log.d("ZeroCard", lastJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean submitMembershipCard(Context context, String pid) {
        boolean isSuccess = false;

        List<String> targets = new ArrayList<String>();
        targets.add(pid);

        // 重要資訊開始
        String shopIdJson = AppConfig.getSubmitServiceJson(context);
        // An empty push list is seeded from the service list and saved, so later
        // updateLocalShopIds calls start from the same ids.
        String pushJson = AppConfig.getSubmitPushJson(context);
        // 如果push Json為空的話，兩個都塞ID的JSON進去
        if (AppConfig.getSubmitPushJson(context).equals("")) {
            pushJson = AppConfig.getSubmitServiceJson(context);
            AppConfig.setSubmitPushJson(context, pushJson);
        }

        // Both lists travel inside one object, {"shop_id_json":[...],"push_json":[...]}, which is
        // sent as the shop_id_json parameter. If either stored value fails to parse, the object
        // holds only what was put before the exception, possibly nothing.
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray shopIdJsonArray = new JSONArray(shopIdJson);
            JSONArray pushJsonArray = new JSONArray(pushJson);
            jsonObject.put("shop_id_json", shopIdJsonArray);
            jsonObject.put("push_json", pushJsonArray);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // 重要資訊結束
        Log.d("ZeroCard", "submitMembershipCard:\n" + jsonObject.toString());
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id_json", jsonObject.toString());

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/submit", targets);
        String result = HttpClientUtil.httpGet(server, params);

        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                // true only when a reply parses and ret is 0; no reply or bad JSON leaves false.
                isSuccess = json.optInt("ret") == 0; // 驗證ＯＫ的話回傳0
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return isSuccess;

    }


    public static boolean postComment(String pid, String cid, String name, String body, String rating) {
        boolean result = false;

        List<String> targets = new ArrayList<String>();
        targets.add(pid);
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", cid);
        params.put("anony_name", name);
        // Shares the comment endpoint with addReview. This call sends comment_type 1 with the
        // rating in type, while addReview sends comment_type 2 and no type.
        params.put("comment_type", "1");
        params.put("body", body);
        params.put("type", rating);

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/comment", targets);
        String ret = HttpClientUtil.httpGet(server, params);

        if (ret != null && !ret.equals("")) {
            try {
                JSONObject json = new JSONObject(ret);
                // result turns true only for ret 0.
                if (json.optInt("ret") == 0)
                    result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 為了要上傳商家資料而設計的
     *
     * @param pid        PID
     * @param storeInfos 要上傳的資料
     * @return 是否成功
     */
    public static boolean submitCustomShops(String pid, List<StoreInfo2> storeInfos) {
        boolean result = false;
        // 準備資料
        JSONArray customShopJsonArray = new JSONArray();
        // Each StoreInfo2 becomes one object. note is sent as custom_shop_type, and the single
        // storePhone is wrapped in a one-element array. An empty input list still sends an empty
        // array.
        int length = storeInfos.size();
        for (int i = 0; i < length; i++) {
            JSONObject object = new JSONObject();
            try {
                object.put("custom_shop_id", storeInfos.get(i).storeId);
                object.put("custom_shop_name", storeInfos.get(i).storeName);
                object.put("custom_shop_address", storeInfos.get(i).storeAddress);
                object.put("custom_shop_type", storeInfos.get(i).note);
                // 準備電話
                JSONArray phonesJsonArray = new JSONArray();
                phonesJsonArray.put(storeInfos.get(i).storePhone);
                object.put("custom_shop_phone", phonesJsonArray);
                // The try sits inside the loop, so a JSONException skips only that shop.
                customShopJsonArray.put(object);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 加入post參數
        JSONObject objectSubmit = new JSONObject();
        try {
            // The array is wrapped in an object under custom_shop_json, and that object's text is
            // sent under the same parameter name.
            objectSubmit.put("custom_shop_json", customShopJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("custom_shop_json", objectSubmit.toString());
        // 設定GET的URL
        List<String> targets = new ArrayList<String>();
        targets.add(pid);
        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/custom_shop", targets);
        String ret = HttpClientUtil.httpGet(server, params);

        if (ret != null && !ret.equals("")) {
            try {
                JSONObject json = new JSONObject(ret);
                if (json.optInt("ret") == 0) result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * 取得會員卡的序號
     */
    public static String getSerial(Context context, String cusId) {
        String serial = "";
        // The pid comes from DialogHelper instead of a caller argument. serial stays empty unless
        // ret is 0.
        String pid = DialogHelper.getDeviceId(context);

        List<String> targets = new ArrayList<String>();
        targets.add(pid); // 設定GET的URL
        // 加入post參數
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", cusId);

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/get_serial", targets);
        String result = HttpClientUtil.httpGet(server, params);
        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("ret") == 0) {
                    serial = json.optString("card_serial"); // 商品資訊
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return serial;
    }


    // 輸入IMEI來要求PID
    public static String subscribe(String imei) {
        String pid = "";

        // No targets are used: the imei is the only input and the URL is plain concatenation. pid
        // stays empty unless ret is 0.
        String server = API_SERVER + "/ZC2API" + "/cardmgr/subscribe";
        Map<String, String> params = new HashMap<String, String>();
        params.put("imei", imei);

        String strResult = HttpClientUtil.httpGet(server, params);
        if (strResult != null && !strResult.equals("")) {
            try {
                JSONObject json = new JSONObject(strResult);
                if (json.optInt("ret") == 0) {
                    pid = json.optString("pid");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pid;
    }

    public static List<MessageInfo> getPromoList(String pid, String shop_id, String offset) {
        // Filled item by item inside a single try, so a parse error partway through returns the
        // items read so far; no reply gives an empty list.
        List<MessageInfo> list = new ArrayList<MessageInfo>();
        List<String> targets = new ArrayList<String>();
        targets.add(pid);

        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", shop_id);
        // offset is passed through as text, and no limit is sent.
        params.put("offset", offset);

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/promo_list", targets);
        String result = HttpClientUtil.httpGet(server, params);

        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("ret") == 0) {
                    JSONArray promoJsonArray = json.optJSONArray("promo_json");
                    int promoJsonLength = promoJsonArray.length();
                    for (int i = 0; i < promoJsonLength; i++) {
                        // 每回塞到venderJson
                        JSONObject promoJson = new JSONObject(promoJsonArray.getString(i));
                        MessageInfo messageInfo = new MessageInfo();
                        messageInfo.type = promoJson.optString("type");
                        messageInfo.subject = promoJson.optString("subject");
                        messageInfo.url = promoJson.optString("url");
                        messageInfo.content = promoJson.optString("content");
                        messageInfo.refText = promoJson.optString("reftext");
                        messageInfo.promoId = promoJson.optString("promo_id");
                        messageInfo.pictureWebview = promoJson.optString("pic_webview");
                        list.add(messageInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 取得推薦商店列表
     *
     * @param lat
     * @return
     */
    public static List<StoreInfo2> getSmartShops(String dz, String lat, String lon, String category_id) {

        List<StoreInfo2> list = new ArrayList<StoreInfo2>();
        List<String> targets = new ArrayList<String>();
        targets.add(dz);

        Map<String, String> params = new HashMap<String, String>();
        params.put("lat", lat);
        params.put("lon", lon);
        params.put("category_id", category_id);

        // Posts to the smart endpoint. As in getSpecialShops, failure leaves the list empty rather
        // than null.
        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/smart", targets);
        String result = HttpClientUtil.httpPost(server, null, null, params, 10000, 1); // 發動程式並且取值

        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.optInt("ret") == 0) {
                    JSONArray jsonArray = json.optJSONArray("card_json");
                    if (jsonArray != null) {
                        int length = jsonArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject obj = jsonArray.optJSONObject(i);
                            StoreInfo2 storeInfo2 = new StoreInfo2();
                            storeInfo2.storeId = obj.optString("shop_id");
                            storeInfo2.storeLat = obj.optString("lat");
                            storeInfo2.storeLon = obj.optString("lon");
                            storeInfo2.storeName = obj.optString("shop_name");
                            storeInfo2.listDiscount = obj.optString("sub_text");
                            storeInfo2.isReadDiscount = obj.optInt("read");
                            list.add(storeInfo2);
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public static void refreshSecSetting(Context context) {
        String server = "http://ads.example/config/raw.php";
        String result = HttpClientUtil.httpGet(server);

        // Each failure path (no reply, bad JSON or a nonzero err) stores the same fixed fallback,
        // so the stored setting is rewritten on every call.
        if (result != null && !result.equals("")) {
            try {
                JSONObject json = new JSONObject(result);
                Log.d("sec", json.optInt("sec") + "");
                if (json.optInt("err") == 0) {

                    // A reply with err 0 but no sec key stores 0.
                    TaskPrefs.setAdShowVideoSec(context, json.optInt("sec"));
                } else {
                    TaskPrefs.setAdShowVideoSec(context, 30758400);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                TaskPrefs.setAdShowVideoSec(context, 30758400);
            }
        } else {
            TaskPrefs.setAdShowVideoSec(context, 30758400);
        }
    }

    public static boolean addReview(String pid, String cid, String name, String body) {
        boolean result = false;

        List<String> targets = new ArrayList<String>();
        targets.add(pid);
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", cid);
        params.put("anony_name", name);
        // comment_type 2 and no rating distinguish a review from postComment.
        params.put("comment_type", "2");
        params.put("body", body);

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/comment", targets);
        String ret = HttpClientUtil.httpGet(server, params);
        if (ret != null && !ret.equals("")) {
            try {
                JSONObject json = new JSONObject(ret);
                if (json.optInt("ret") == 0)
                    result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    // 取得商店的評論列表與評分
    public static Object[] getComments(String pid, String cid, String type) {
        // Returns a two-element array: index 0 is the ItemRecord list and index 1 the KeyValue, so
        // callers must cast by position. Both are non-null even when the request fails.
        List<ItemRecord> list = new ArrayList<ItemRecord>();
        KeyValue keyValue = new KeyValue();
        List<String> targets = new ArrayList<String>();
        targets.add(pid);
        Map<String, String> params = new HashMap<String, String>();
        params.put("shop_id", cid);
        params.put("type", type);

        String server = HttpClientUtil.buildUrl(API_SERVER + "/ZC2API", "/cardmgr/comment_list", targets);
        String ret = HttpClientUtil.httpGet(server, params);
        if (ret != null && !ret.equals("")) {
            try {
                JSONObject json = new JSONObject(ret);
                if (json.optInt("ret") == 0) { // 整體評分與個人評分
                    // key holds overall_rating and value holds my_rating, both as text.
                    keyValue.key = json.optString("overall_rating");
                    keyValue.value = json.optString("my_rating");
                    JSONArray commentJsonArray = json.optJSONArray("shop_comment_json");
                    if (commentJsonArray != null) {
                        int commentLength = commentJsonArray.length();
                        for (int i = 0; i < commentLength; i++) {
                            JSONObject comment = commentJsonArray.optJSONObject(i);
                            ItemRecord itemRecord = new ItemRecord();
                            itemRecord.title = comment.optString("name");
                            itemRecord.description = comment.optString("body");
                            // addts stays text while repts is read as a long; the comment type
                            // becomes state.
                            itemRecord.commentTime = comment.optString("addts");

                            itemRecord.state = comment.optInt("type");
                            itemRecord.reply = comment.optString("reply");
                            itemRecord.updatedTs = comment.optLong("repts");
                            list.add(itemRecord);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new Object[]{list, keyValue};
    }


}
