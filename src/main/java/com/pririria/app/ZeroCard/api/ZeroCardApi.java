/*
 * Wraps the server's task, gift, points and profile endpoints for the app. Each public call builds
 * a form map holding the stored api token and device id plus its own fields, posts it through
 * HttpClientUtil to a path under ApiConfig.baseUrl, and maps the JSON reply onto a profile type or
 * an int error code. The methods keep no state between calls; each one waits on its own post and
 * parses the returned string. The object-returning readers give null when the reply is null, empty
 * or not JSON, while the int-returning writers give 1 in those cases. A separate helper
 * AES-encrypts a dash-joined task, device and token string and Base64-encodes it.
 */
package com.pririria.app.ZeroCard.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.pririria.app.ZeroCard.TaskLogin.DeviceInfo;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.profile.ExchangeRequest;
import com.pririria.app.ZeroCard.profile.GiftDetail;
import com.pririria.app.ZeroCard.profile.GiftInfo;
import com.pririria.app.ZeroCard.profile.GiftList;
import com.pririria.app.ZeroCard.profile.ItemGroup;
import com.pririria.app.ZeroCard.profile.ItemPage;
import com.pririria.app.ZeroCard.profile.ProfileData;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;
import com.pririria.app.ZeroCard.profile.Reward;
import com.pririria.app.ZeroCard.profile.RewardGroup;
import com.pririria.app.ZeroCard.profile.TaskItem;
import com.pririria.app.ZeroCard.profile.TaskRouter.ActivityInfo2;
import com.pririria.app.ZeroCard.profile.TaskRouter.AddressInfo;
import com.pririria.app.ZeroCard.profile.TaskRouter.ContactInfo;
import com.pririria.app.ZeroCard.profile.TaskRouter.LinkInfo;
import com.pririria.app.ZeroCard.profile.TaskRouter.LocationInfo;
import com.pririria.app.ZeroCard.profile.TaskRouter.NameEntry;
import com.pririria.app.ZeroCard.profile.TaskRouter.OptionInfo;
import com.pririria.app.ZeroCard.profile.TaskRouter.PlaceInfo;
import com.pririria.app.ZeroCard.profile.TaskRouter.ResultItem;
import com.pririria.app.ZeroCard.profile.TaskRouter.ScheduleInfo;
import com.pririria.app.ZeroCard.profile.TaskRouter.ShareInfo;
import com.pririria.http.HttpClientUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZeroCardApi {
	/**
	 * Posts the task id to the dtask_detail endpoint and hands the raw reply to parseTaskDetail,
	 * so the caller gets null for an empty or unparsable reply and otherwise a ProfileData whose
	 * errorCode must be checked before other fields are used.
	 */
	public static ProfileData getTaskDetail(Context context, String taskId){
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("task_id", taskId);
		String content = HttpClientUtil.post(ApiConfig.baseUrl + "/cpa/dtask_detail", postParams);
		return parseTaskDetail(content);
	}
	
	/**
	 * Same request as getTaskDetail with an extra new_ios=1 field, sent to the detail endpoint
	 * instead; parsing and null rules are identical because both share parseTaskDetail.
	 */
	public static ProfileData getTaskDetailIos(Context context, String taskId){
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("task_id", taskId);
		postParams.put("new_ios", "1");
		String content = HttpClientUtil.post(ApiConfig.baseUrl + "/cpa/detail", postParams);
		return parseTaskDetail(content);
	}
	
	
	
	/**
	 * Returns the server's err value as the result code, so 0 means accepted; optInt yields 0 when
	 * the reply is valid JSON without an err key, which therefore also counts as success.
	 */
	public static int sendSms(Context context, String taskId, String phone){
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("task_id", taskId);
		postParams.put("phn", phone);
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/cpa/send_sms", postParams);
		
		int errorCode;
		// A null or empty reply is reported as code 1, the same value used when the reply cannot
		// be parsed, so callers cannot tell a transport failure from a server-side error 1.
		if (jsonStr == null || jsonStr.equals("")){
			errorCode = 1;
		}
		else {			
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonStr);
				errorCode = jsonObj.optInt("err");
			} catch (JSONException e) {
				e.printStackTrace();
				errorCode = 1;
			}			
		}
		
		return errorCode;
	}
	
	
	/**
	 * Public so other callers can parse a stored reply without a request. Returns null only for
	 * null, empty or unparsable input; for a nonzero err it returns a ProfileData with just
	 * errorCode set and every other field left at its default.
	 */
	public static ProfileData parseTaskDetail(String jsonStr) {
		ProfileData result = null;
		if ((jsonStr == null) || jsonStr.equals("")){
			
		}
		else {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// The object is created before err is checked so that callers always receive the
				// error code when the body parses, instead of a bare null.
				result = new ProfileData();
				result.errorCode = jsonObj.optInt("err");
				if (result.errorCode == 0) {
					result.taskId = jsonObj.optString("task_id");
					result.taskKey = jsonObj.optString("task_key");
					result.name = jsonObj.optString("name");
					result.pictureLink = jsonObj.optString("pic");
					result.body = jsonObj.optString("body");
					result.places = jsonObj.optString("places");
					result.join = jsonObj.optString("join");
					result.point = jsonObj.optString("pt");
					// end_ts is read as a long, unlike the gift list which reads its end_ts with
					// optInt.
					result.endTs = jsonObj.optLong("end_ts");
					result.status = jsonObj.optInt("state");
					result.stateDesc = jsonObj.optString("state_desc");

					// When the reply has no task object, type keeps its default and no option
					// block is created, so every option field on the result stays null.
					JSONObject taskObj = jsonObj.optJSONObject("task");
					if (taskObj != null) {
						result.type = taskObj.optInt("type");
						// the task type decides which option block is filled
						switch (result.type) {
							// At most one option block is filled per task; a type not listed here,
							// such as 4 or 6, leaves all of them null, so callers must branch on
							// result.type before touching a block.
							case 1:
								result.optionInfo = new OptionInfo();
								result.optionInfo.appLink = taskObj.optString("and_app_link");
								result.optionInfo.appName = taskObj.optString("app_name");
								result.optionInfo.packageName = taskObj.optString("and_pkg_name");
								break;
							case 2:
								result.contactInfo = new ContactInfo();
								result.contactInfo.postContent = taskObj.optString("fb_post_cnt");
								result.contactInfo.postLink = taskObj.optString("fb_post_link");
								result.contactInfo.postTitle = taskObj.optString("fb_post_title");
								break;
							case 3:
								result.placeInfo = new PlaceInfo();
								result.placeInfo.placeId = taskObj.optString("fb_place_id");
								result.placeInfo.placeName = taskObj.optString("place_name");
								// optDouble returns NaN rather than 0 when lat or lon is missing,
								// so a coordinate check must test for NaN.
								result.placeInfo.latitude = taskObj.optDouble("lat");
								result.placeInfo.longitude = taskObj.optDouble("lon");
								result.placeInfo.placeText = taskObj.optString("fb_place_text");
								break;
							// From type 5 on, most keys carry a suffix matching the type number,
							// for example type 301 reads lat_301 and type 5 reads fb_post_id_5, so
							// a new type needs its own suffixed keys.
							case 5:
								result.shareInfo = new ShareInfo();
								result.shareInfo.postName = taskObj.optString("fb_post_name_5");
								result.shareInfo.postId = taskObj.optString("fb_post_id_5");
								result.shareInfo.postContent = taskObj.optString("fb_post_cnt_5");
								break;
							case 7:
								result.linkInfo = new LinkInfo();
								result.linkInfo.videoName = taskObj.optString("yt_name");
								result.linkInfo.videoId = taskObj.optString("yt_id");
								break;
							case 9:
								result.resultItem = new ResultItem();
								result.resultItem.privacyPririria = taskObj.optString("privacy_pririria_9");
								result.resultItem.privacy3rd = taskObj.optString("privacy_3rd_9");
								result.resultItem.privacy3rdLink = taskObj.optString("privacy_link_9");
								result.resultItem.fieldHtml = taskObj.optString("field_html_9");
								result.resultItem.fieldJson = taskObj.optString("field_json_9");
								break;
							// Type 10002 only carries an invite code and its display name; the
							// keys here have no numeric suffix.
							case 10002:
								result.nameEntry = new NameEntry();
								result.nameEntry.inviteCode = taskObj.optString("icode");
								result.nameEntry.inviteCodeName = taskObj.optString("icode_name");
								break;
							case 101:
								result.addressInfo = new AddressInfo();
								result.addressInfo.appLink = taskObj.optString("and_app_link_101");
								result.addressInfo.appName = taskObj.optString("app_name_101");
								result.addressInfo.packageName = taskObj.optString("and_pkg_name_101");
								break;
							case 102:
								result.scheduleInfo = new ScheduleInfo();
								result.scheduleInfo.appLink = taskObj.optString("and_app_link_102");
								result.scheduleInfo.appName = taskObj.optString("app_name_102");
								result.scheduleInfo.packageName = taskObj.optString("and_pkg_name_102");
								result.scheduleInfo.day = taskObj.optInt("day");
								break;
							case 301:
								result.locationInfo = new LocationInfo();
								result.locationInfo.placeId = taskObj.optString("fb_place_id_301");
								result.locationInfo.placeName = taskObj.optString("place_name_301");
								result.locationInfo.latitude = taskObj.optDouble("lat_301");
								result.locationInfo.longitude = taskObj.optDouble("lon_301");
								result.locationInfo.placeText = taskObj.optString("fb_place_text_301");
								result.locationInfo.placeImageUrl = taskObj.optString("fb_place_img_301");
								// forceCheck is an int flag from force_301, and radius falls back
								// to NaN when radius_301 is absent.
								result.locationInfo.forceCheck = taskObj.optInt("force_301");
								result.locationInfo.radius = taskObj.optDouble("radius_301");
								break;
							case 701:
								result.activityInfo = new ActivityInfo2();
								result.activityInfo.videoName = taskObj.optString("yt_name_701");
								result.activityInfo.videoId = taskObj.optString("yt_id_701");
								result.activityInfo.postLink = taskObj.optString("fb_post_link_701");
								result.activityInfo.postContent = taskObj.optString("fb_post_cnt_701");
								break;
						}
					}
				}
				else {
					// Only the error code is logged; the partially built result is still returned
					// to the caller.
					Log.e("ZeroCard", "getTaskDetail, error code:" + jsonObj.optInt("err"));
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		return result;
	}
	
	/**
	 * Always requests the first page of at most 30 gifts with ver=1. Returns null for an empty
	 * reply, bad JSON or nonzero err; when the gifts array is absent the list field stays null
	 * rather than empty.
	 */
	public static GiftList getGiftList(Context context){
		GiftList result = null;
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("page", "0");
		postParams.put("item", "30");
		postParams.put("ver", "1");
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/cpa/list_gift", postParams);
		if (jsonStr == null || jsonStr.equals("")){
			
		}
		else {			
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonStr);
				if (jsonObj.optInt("err") == 0) {
					result = new GiftList();
					result.total = jsonObj.optInt("total");
					JSONArray giftObjList = jsonObj.optJSONArray("gifts");
					if (giftObjList != null) {
						result.gifts = new ArrayList<GiftInfo>();
						int giftCnt = giftObjList.length();
						for (int i = 0; i < giftCnt; i ++) {
							// Each gift element is written to the debug log in full before its
							// fields are copied, so large lists produce one log line per gift.
							JSONObject giftObj = giftObjList.optJSONObject(i);
							Log.d("Json-Parse", giftObj.toString());
							GiftInfo giftInfo = new GiftInfo();
							giftInfo.giftId = giftObj.optString("gift_id");
							giftInfo.giftPictureLink = giftObj.optString("gift_pic");
							giftInfo.giftHtml = giftObj.optString("gift_body");
							giftInfo.giftName = giftObj.optString("iname");
							giftInfo.endTs = giftObj.optInt("end_ts");
							giftInfo.point = giftObj.optString("pt");
							giftInfo.giftType = giftObj.optInt("gift_type");
							giftInfo.quantity = giftObj.optInt("qty");
							// Gifts are appended in the order the server sends them; no sorting or
							// de-duplication is done.
							result.gifts.add(giftInfo);
						}
					}
				}
				else {
					Log.e("ZeroCard", "getGiftList, error code:" + jsonObj.optInt("err"));
				}			
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return result;
	}
	
	/**
	 * Posts the option JSON and the verify token unchanged. The result is never null: errorCode
	 * starts at 1 so an empty or unparsable reply reads as failure, and only a parsed reply
	 * replaces it with the server's err.
	 */
	public static ExchangeInfo redeemTask(Context context, String taskId, String optionJson, String token){
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("task_id", taskId);
		postParams.put("opt_json", optionJson);
		postParams.put("verify", token);
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/cpa/redeem_task", postParams);
		
		ExchangeInfo result = new ExchangeInfo();
		result.errorCode = 1;
		if (jsonStr == null || jsonStr.equals("")){			
			
		}
		else {			
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonStr);	
				// All four fields are copied whatever err says, so state, points and message may
				// be empty strings or 0 when err is nonzero.
				result.errorCode = jsonObj.optInt("err");
				result.state = jsonObj.optInt("state");
				result.points = jsonObj.optString("pt");
				result.message = jsonObj.optString("msg");
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		return result;
	}
	/**
	 * Fetches the first page of at most 30 point transactions from the query endpoint. The point
	 * totals are kept as strings exactly as sent; returns null for empty, bad or error replies.
	 */
	public static RewardGroup getTradeRecordList(Context context){		
		RewardGroup result = null;
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("page", "0");
		postParams.put("item", "30");
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/pnt/query", postParams);
		if (jsonStr == null || jsonStr.equals("")){
			
		}
		else {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				if (jsonObj.optInt("err") == 0) {
					result = new RewardGroup();
					result.total = jsonObj.optInt("total");
					result.currentPoints = jsonObj.optString("curr_pts");
					result.allPoints = jsonObj.optString("all_pts");
					result.redeemedPoints = jsonObj.optString("redeem_pts");
					JSONArray rewardArray = jsonObj.optJSONArray("txn");
					if (rewardArray != null) {
						result.rewards = new ArrayList<Reward>();
						int rewardCnt = rewardArray.length();
						for (int i = 0; i < rewardCnt; i ++) {
							JSONObject groupJson = rewardArray.optJSONObject(i);
							Reward reward = new Reward();
							reward.rewardId = groupJson.optString("txn_id");
							reward.title = groupJson.optString("iname");
							reward.point = groupJson.optString("pt");
							reward.txnTs = groupJson.optLong("txn_ts");
							reward.sent = groupJson.optInt("sent");
							reward.sentTs = groupJson.optLong("sent_ts");
							// status is taken from the new key, while sent and sent_ts hold the
							// delivery flag and its timestamp.
							reward.status = groupJson.optInt("new");
							reward.description = groupJson.optString("txn_str");
							reward.quantity = groupJson.optString("qty");
							result.rewards.add(reward);
						}
					}
					
				}
				else {
					Log.e("ZeroCard", "getTradeRecordList, error code:" + jsonObj.optInt("err"));
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Looks up one transaction by id. Returns null for an empty reply, bad JSON or nonzero err;
	 * otherwise the transaction fields are filled first and the gift fields after.
	 */
	public static GiftDetail getTradeRecordDetail(Context context, String txnId){		
		GiftDetail result = null;
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("txn_id", txnId);
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/pnt/query_detail", postParams);
		if (jsonStr == null || jsonStr.equals("")){
			
		}
		else {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				if (jsonObj.optInt("err") == 0) {
					result = new GiftDetail();
					result.txnId = jsonObj.optString("txn_id");
					result.taxId = jsonObj.optString("tax_id");
					result.name = jsonObj.optString("name");
					result.address = jsonObj.optString("address");
					result.tel = jsonObj.optString("tel");
					result.lineId = jsonObj.optString("lineid");
					result.email = jsonObj.optString("email");
					result.pt = jsonObj.optString("pt");
					result.qty = jsonObj.optString("qty");
					result.txnTs = jsonObj.optLong("txn_ts");
					result.sent = jsonObj.optInt("sent");
					result.sentTs = jsonObj.optLong("sent_ts");
					result.txnStr = jsonObj.optString("txn_str");
					// getJSONObject throws when the gift key is missing; the catch below then
					// leaves result already assigned, so the caller receives the transaction
					// fields with all gift fields unset.
					JSONObject giftObj = jsonObj.getJSONObject("gift");
					if (giftObj != null) {
						result.giftId = giftObj.optString("gift_id");
						result.giftName = giftObj.optString("iname");
						result.giftPic = giftObj.optString("gift_pic");
						result.giftBody = giftObj.optString("gift_body");
						result.giftPt = giftObj.optString("gift_pt");
					}
				}
				else {
					Log.e("ZeroCard", "getTradeRecordList, error code:" + jsonObj.optInt("err"));
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Sends every ExchangeRequest field as a string, with qty converted through String.valueOf.
	 * Returns the server's err, or 1 when the reply is empty or not JSON.
	 */
	public static int redeemGift(Context context, ExchangeRequest data){
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("gift_id", data.giftId);
		postParams.put("qty", String.valueOf(data.qty));
		postParams.put("name", data.name);
		postParams.put("addr", data.address);
		postParams.put("phn", data.phone);
		postParams.put("tax_id", data.taxId);
		postParams.put("lineid", data.lineId);
		postParams.put("email", data.email);
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/cpa/redeem_gift", postParams);
		int errCode = 1;
		if (jsonStr == null || jsonStr.equals("")){
			
		}
		else {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				errCode = jsonObj.optInt("err");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return errCode;
	}
	
	/**
	 * Unlike the other list calls, the page index comes from the caller, with a fixed page size of
	 * 30. The ItemPage is created before err is checked, so its errorCode can be read on a server
	 * error; null is returned only for an empty or unparsable reply.
	 */
	public static ItemPage getTaskList(Context context, int page){		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("page", String.valueOf(page));
		postParams.put("item", "30");
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/cpa/list_task", postParams);
		ItemPage itemPage = null;
		if (jsonStr == null || jsonStr.equals("")){
			
		}
		else {			
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonStr);
				itemPage = new ItemPage();
				itemPage.errorCode = jsonObj.optInt("err");
				if (itemPage.errorCode == 0) {
					itemPage.total = jsonObj.optInt("total");
					JSONArray tasklist = jsonObj.optJSONArray("tasks");
					if (tasklist != null){
						itemPage.items = new ArrayList<TaskItem>();
						int taskCnt = tasklist.length();
						for (int i = 0; i < taskCnt; i ++) {
							JSONObject taskInfo = tasklist.optJSONObject(i);
							TaskItem taskItem = new TaskItem();
							taskItem.taskId = taskInfo.optString("task_id");
							taskItem.name = taskInfo.optString("name");
							taskItem.pt = taskInfo.optString("pt");
							taskItem.type = taskInfo.optInt("type");
							taskItem.state = taskInfo.optInt("state");
							// places and join are read as ints here, whereas parseTaskDetail keeps
							// the same keys as strings.
							taskItem.places = taskInfo.optInt("places");
							taskItem.join = taskInfo.optInt("join");
							itemPage.items.add(taskItem);
						}
					}
					
				}
				else {
					Log.e("ZeroCard", "getNowTask, error code:" + jsonObj.optInt("err"));
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		return itemPage;
	}
	
	/**
	 * Fetches the first 30 tasks from the list_dtasks endpoint along with the account's point
	 * totals. Each TaskItem also gets execTs; places and join are not read. Returns null for
	 * empty, bad or error replies.
	 */
	public static ItemGroup getDoTaskList(Context context){		
		ItemGroup result = null;
		
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("page", "0");
		postParams.put("item", "30");
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/cpa/list_dtasks", postParams);
		if (jsonStr == null || jsonStr.equals("")){
			
		}
		else {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				if (jsonObj.optInt("err") == 0) {
					result = new ItemGroup();
					result.total = jsonObj.optInt("total");
					result.currentPoints = jsonObj.optString("curr_pts");
					result.allPoints = jsonObj.optString("all_pts");
					result.redeemedPoints = jsonObj.optString("redeem_pts");
					JSONArray taskArray = jsonObj.optJSONArray("tasks");
					if (taskArray != null) {
						result.items = new ArrayList<TaskItem>();
						int taskCnt = taskArray.length();
						for (int i = 0; i < taskCnt; i ++) {
							JSONObject taskJson = taskArray.optJSONObject(i);
							TaskItem task = new TaskItem();
							task.taskId = taskJson.optString("task_id");
							task.name = taskJson.optString("name");
							task.pt = taskJson.optString("pt");
							task.type = taskJson.optInt("type");
							task.state = taskJson.optInt("state");
							task.execTs = taskJson.optLong("exec_ts");
							result.items.add(task);
						}
					}
				}
				else {
					Log.e("ZeroCard", "getDoRecord, error code:" + jsonObj.optInt("err"));
				}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	/**
	 * Posts a task id to the audit endpoint and returns err, or 1 when the reply is empty or
	 * cannot be parsed.
	 */
	public static int auditTask(Context context, String taskId){
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("task_id", taskId);
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/cpa/audit", postParams);
		int errCode = 1;
		if (jsonStr == null || jsonStr.equals("")){
			
		}
		else {
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				errCode = jsonObj.optInt("err");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return errCode;
	}
	/**
	 * Sends the given id and data as zc_id and zc_pw and returns the reply body unparsed, so
	 * interpreting success, and handling a null or empty reply, is left to the caller.
	 */
	public static String importZeroCard(Context context, String userId, String data){
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("zc_id", userId);
		postParams.put("zc_pw", data);
		String content = HttpClientUtil.post(ApiConfig.baseUrl + "/pnt/import_zc", postParams);
		return content;
	}
	
	/**
	 * Converts the numeric type into the name the server expects, requests that preference group,
	 * and fills only the ProfilePrefs fields for that group. Returns null for empty, bad or error
	 * replies.
	 */
	public static ProfilePrefs getProfile(Context context, int type){
		// type selects which preference group is requested; anything else asks for all
		String pref = "all";
		switch (type) {
			case 1:
				pref = "bonus";
				break;
			case 2:
				pref = "freq";
				break;
			case 3:
				pref = "icode";
				break;
			case 5:
				pref = "theme";
				break;
		}
		
		ProfilePrefs result = null;
		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
		postParams.put("device_id", DeviceInfo.getDeviceId(context));
		postParams.put("type", pref);
		String jsonStr = HttpClientUtil.post(ApiConfig.baseUrl + "/pnt/pref", postParams);
		if (jsonStr == null || jsonStr.equals("")){
			
		}
		else {			
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonStr);
				int errorCode = jsonObj.optInt("err");
				if (errorCode == 0) {
					result = new ProfilePrefs();
					// Parsing branches on the original int, not on pref. Type 0 sends all but
					// reads only name and pic_link, while a type such as 4 also sends all and
					// takes the default branch that reads every field.
					switch (type) {
						case 0:
							result.name = jsonObj.optString("name");
							result.picLink = jsonObj.optString("pic_link");
							break;
						case 1:
							result.bonus = jsonObj.optString("bonus");
							break;
						case 2:
							result.pushFreq = jsonObj.optString("push_freq");
							break;
						case 3:
							result.inviteCode = jsonObj.optString("icode");
							break;
						case 5:
							result.activeTheme = jsonObj.optString("active_theme");
							break;
						default:
							result.pushFreq = jsonObj.optString("push_freq");
							result.gender = jsonObj.optInt("gender");
							result.birthYear = jsonObj.optString("born_year");
							result.birthMonth = jsonObj.optString("born_month");
							result.birthDay = jsonObj.optString("born_day");
							result.phone = jsonObj.optString("mobilephn");
							result.receiveName = jsonObj.optString("rece_name");
							result.receivePhone = jsonObj.optString("rece_phn");
							result.receiveAddress = jsonObj.optString("rece_addr");
							result.email = jsonObj.optString("email");
							result.maritalStatus = jsonObj.optInt("married");
							result.education = jsonObj.optInt("edu");
							result.industry = jsonObj.optInt("ind");
							result.jobType = jsonObj.optInt("class");
							result.incomeRange = jsonObj.optInt("income");
							result.residence = jsonObj.optString("live");
							result.bonus = jsonObj.optString("bonus");
							result.inviteCode = jsonObj.optString("icode");
							result.name = jsonObj.optString("name");
							result.picLink = jsonObj.optString("pic_link");
							result.activeTheme = jsonObj.optString("active_theme");
							// exchangeZc comes from the convert key and loginDay from rule_5day;
							// both default to 0 when absent.
							result.exchangeZc = jsonObj.optInt("convert");
							result.loginDay = jsonObj.optInt("rule_5day");
							break;
					}
					
				}
				else {
					Log.e("ZeroCard", "getProfile, error code:" + jsonObj.optInt("err"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		return result;
	}
	
	/**
	 * Sends only the fields the caller set: a null string or an int of -1 is left out, so the
	 * server keeps its stored value. For example, a profile whose strings are all null and ints
	 * all -1 apart from email posts pref_json as {"email": value}.
	 */
	public static int setProfile(Context context, ProfilePrefs profileData){
		JSONObject prefObj = new JSONObject();
		
		try {
			// name, bonus, invite code, picture link and theme are never sent here, even when set
			// on profileData.
			if (profileData.pushFreq != null) {
  			  prefObj.put("push_freq", profileData.pushFreq);    
  	  		}
			if (profileData.gender != -1) {
  			  prefObj.put("gender", profileData.gender);    
  	  		}
			if (profileData.birthYear != null) {
  			  prefObj.put("born_year", profileData.birthYear);    
  	  		}
			if (profileData.birthMonth != null) {
  			  prefObj.put("born_month", profileData.birthMonth);    
  	  		}
			if (profileData.birthDay != null) {
  			  prefObj.put("born_day", profileData.birthDay);    
  	  		}
			if (profileData.phone != null) {
  			  prefObj.put("mobilephn", profileData.phone);    
  	  		}
			if (profileData.email != null) {
  			  prefObj.put("email", profileData.email);    
  	  		}
			if (profileData.maritalStatus != -1) {
  			  prefObj.put("married", profileData.maritalStatus);    
  	  		}
			if (profileData.education != -1) {
  			  prefObj.put("edu", profileData.education);    
  	  		}
			if (profileData.industry != -1) {
  			  prefObj.put("ind", profileData.industry);    
  	  		}
			if (profileData.jobType != -1) {
  			  prefObj.put("class", profileData.jobType);    
  	  		}
			if (profileData.incomeRange != -1) {
  			  prefObj.put("income", profileData.incomeRange);    
  	  		}
			if (profileData.residence != null) {
  			  prefObj.put("live", profileData.residence);    
  	  		}
			if (profileData.receiveAddress != null) {
  			  prefObj.put("rece_addr", profileData.receiveAddress);    
  	  		}
			if (profileData.receiveName != null) {
  			  prefObj.put("rece_name", profileData.receiveName);    
  	  		}
			if (profileData.receivePhone != null) {
  			  prefObj.put("rece_phn", profileData.receivePhone);    
  	  		}
			
		} catch (JSONException e) {
			// If a put fails, the fields added so far are still sent, because the request below
			// runs after the catch.
			e.printStackTrace();
		}    		
 		
 		HashMap<String, String> postParams = new HashMap<String, String>();
 		postParams.put("api_token", TaskPrefs.getTaskApiToken(context));
 		postParams.put("device_id", DeviceInfo.getDeviceId(context));
 		postParams.put("pref_json", prefObj.toString());
		String content = HttpClientUtil.post(ApiConfig.baseUrl + "/pnt/setpref", postParams);
 		// Starts at 1 so an empty or unparsable reply is reported as failure; only a parsed reply
 		// replaces it with err.
 		int errCode = 1;
 		if (content == null || content.equals("")){
 			
 		}
 		else {			
 			try {		
   		  		JSONObject jsonObj = new JSONObject(content); 			
   		  		errCode = jsonObj.optInt("err");
   			 		// A zero code is logged at debug level and any other code at error level; the
   			 		// caller still gets the code either way.
   			 		if (errCode == 0) 
   			 			Log.d("ZeroCard", "setProfile, error code:" + jsonObj.optInt("err"));
   			 		else
   			 			Log.e("ZeroCard", "setProfile, error code:" + jsonObj.optInt("err"));
   		  	} catch (JSONException e) {
   		  		e.printStackTrace();
   		  		Log.e("ZeroCard", "setProfile, error:" + e.toString());
   		  	}
 		}
 		
 		return errCode;
		
	}
	
	/**
	 * The key bytes are used directly as the AES key, so their length must be 16, 24 or 32 bytes
	 * or init throws InvalidKeyException. The cipher is created anew on each call, and the checked
	 * exceptions pass to the caller.
	 */
	private static String encryptAes(byte[] key, byte[] data)
	            throws NoSuchAlgorithmException, InvalidKeyException,
	            NoSuchPaddingException, IllegalBlockSizeException,
	            BadPaddingException {

		//create a secret key from the key byte array  
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		
		//use ECB Cipher mode and no padding  
		Cipher cipher= Cipher.getInstance("AES/ECB/NoPadding");
		
		//encrypt raw data using secret key  
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		
		//to make sure that Encrypt data length is multiples of 16,
		//so create new data array to store multiples of 16
		int dataSize;
		byte[] dataBackup;
		if(data.length % 16 != 0){
			// Rounds the length up to the next multiple of 16 and leaves the extra bytes as zero;
			// for example 37 bytes gives 16 * (1 + 2) = 48, so 11 zero bytes follow the data.
			dataSize = 16 * (1 + (data.length / 16));
			dataBackup = new byte[dataSize];
			System.arraycopy(data, 0, dataBackup, 0, data.length);
		}else{
			// Aligned input is encrypted as it is, so 32 bytes stay 32 with no extra block; empty
			// input has length 0, passes this branch, and yields an empty ciphertext that encodes
			// to an empty string.
			dataBackup = data;
		}
		byte[] encrypted = cipher.doFinal(dataBackup);

		// NO_WRAP keeps the Base64 text on one line, so it can be sent as a single form value.
		String baseEncrypted = Base64.encodeToString(encrypted, Base64.NO_WRAP);

		return baseEncrypted.trim();
	}
	
	// encrypts "taskId-deviceId-apiToken" with the given key; returns "" on failure
	public static String buildSignature(Context context, String taskId, String secret){
		// Builds the plaintext from the task id, the device id and the stored api token joined by
		// dashes, for example task 12 gives "12-" + device id + "-" + token.
		String plainText = taskId + "-" + DeviceInfo.getDeviceId(context) + "-" + TaskPrefs.getTaskApiToken(context);
		String cipherText = "";
		try {
			// Both the key and the plaintext are taken as UTF-8 bytes, so the secret's encoded
			// length, not its character count, must be 16, 24 or 32.
			cipherText = encryptAes(secret.getBytes("UTF-8"), plainText.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return cipherText;		
	}
}
