package com.pririria.app.ZeroCard.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.pririria.app.Barcode.FcmIdService;
import com.pririria.app.ZeroCard.TaskLogin.DeviceInfo;
import com.pririria.app.ZeroCard.TaskLogin.FbLoginTask;
import com.pririria.app.ZeroCard.profile.ExchangeRequest;
import com.pririria.app.ZeroCard.profile.ProfileData;
import com.pririria.app.ZeroCard.profile.RewardGroup;
import com.pririria.http.HttpRequest;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ZeroCardApiTest {
    /**
     * The device signs in with the code the server pushes, earns a task's points once (with the
     * task's key as the signature's), and spends them on a gift with enough points and stock.
     */
    @Test
    public void aPushedCodeSignsInAndTaskPointsBuyAGift() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Firebase is set up, and its main-looper work run, before any saved push token is read.
        FirebaseApp.initializeApp(app);
        shadowOf(Looper.getMainLooper()).idle();
        LocalServer server = LocalServer.start();
        try {
            // Before sign-in the task list fails with -100.
            assertEquals(-100, ZeroCardApi.getTaskList(app, 0).errorCode);
            HttpRequest request = new HttpRequest("http://points.example/pnt/req_token");
            request.setPost(true);
            request.addParam("device_id", DeviceInfo.getDeviceId(app));
            request.addParam("push_token", FcmIdService.getSavedToken(app));
            // The token request makes the server push a code; one second of main-looper time lets
            // it be stored before it is read back as the auth code.
            request.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TaskPrefs.setTaskCynomexToken(app, TaskPrefs.getAuthCode(app));
            TaskPrefs.setTaskFbToken(app, "fb-token");
            String[] tokens = FbLoginTask.requestFbLogin(app);
            // tokens[1] must be "0"; tokens[0] becomes the API token every later call needs.
            assertEquals("0", tokens[1]);
            TaskPrefs.setTaskApiToken(app, tokens[0]);

            assertEquals("2003", ZeroCardApi.getTaskList(app, 0).items.get(2).taskId);
            String key = ZeroCardApi.getTaskDetailIos(app, "2003").taskKey;
            // The shared sign key is refused with -2; only the task's own key earns its 20 points,
            // and a second redeem of the same task gives -3.
            assertEquals(-2, ZeroCardApi.redeemTask(app, "2003", "{\"type\":2}", ZeroCardApi.buildSignature(app, "2003", TaskHelper.getSignKey())).errorCode);
            assertEquals("20", ZeroCardApi.redeemTask(app, "2003", "{\"type\":2}", ZeroCardApi.buildSignature(app, "2003", key)).points);
            assertEquals(-3, ZeroCardApi.redeemTask(app, "2003", "{\"type\":2}", ZeroCardApi.buildSignature(app, "2003", key)).errorCode);

            ExchangeRequest exchange = new ExchangeRequest();
            exchange.giftId = "G03";
            exchange.qty = 1;
            // With only 20 points, G03 is refused with -3 and G04 with -2; the install task's
            // points then let G04 through.
            assertEquals(-3, ZeroCardApi.redeemGift(app, exchange));
            exchange.giftId = "G04";
            assertEquals(-2, ZeroCardApi.redeemGift(app, exchange));
            ProfileData install = ZeroCardApi.getTaskDetailIos(app, "2001");
            ZeroCardApi.redeemTask(app, "2001", "{\"type\":1,\"pkg_name\":\"" + install.optionInfo.packageName + "\"}",
                    ZeroCardApi.buildSignature(app, "2001", install.taskKey));
            assertEquals(0, ZeroCardApi.redeemGift(app, exchange));
            RewardGroup records = ZeroCardApi.getTradeRecordList(app);
            // 50 points earned in all, less the 30 spent, leaves 20, with one reward recorded.
            assertEquals("20 50 30 1", records.currentPoints + " " + records.allPoints + " " + records.redeemedPoints + " " + records.rewards.size());

            // a video task signed with its own key; a theme gift adds its themes to the profile
            ProfileData video = ZeroCardApi.getTaskDetailIos(app, "2009");
            assertEquals("20", ZeroCardApi.redeemTask(app, "2009", "{\"type\":701}", ZeroCardApi.buildSignature(app, "2009", video.taskKey)).points);
            exchange.giftId = "G05";
            // G05 is a theme gift; redeeming it adds its themes to the profile's active themes.
            assertEquals(0, ZeroCardApi.redeemGift(app, exchange));
            assertEquals("s00,s01,s02,s03", ZeroCardApi.getProfile(app, 4).activeTheme);
        } finally {
            server.stop();
        }
    }
}
