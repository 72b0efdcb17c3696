package com.pririria.app.ZeroCard.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.model.KeyValue;
import com.pririria.app.ZeroCard.model.ShopInfo;
import com.pririria.app.ZeroCard.model.StoreInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZeroCardApiTest {
    /** The check names the store database the server serves, its download address and its SHA-1; no extra database. */
    @Test
    public void theUpgradeCheckNamesTheServedStoreDatabase() throws Exception {
        // The local server serves the store database named by this property. The property is
        // cleared in finally so later tests do not see it.
        System.setProperty("zerocard.storedb", "target/assets/a39da1442e34d59acda3f2ad8de9855c014346bc.db.mp3");
        LocalServer server = LocalServer.start();
        try {
            StoreInfo info = ZeroCardApi.getUpgradeInfo();
            assertEquals(AppConfig.getStoreNameDbVersion(RuntimeEnvironment.getApplication()), info.storeDbName);
            // SHA-1 as lowercase hex, two digits per byte: 20 bytes give 40 characters, compared
            // with storeDbSha1 as is.
            StringBuilder sha1 = new StringBuilder();
            try (InputStream in = new URL(info.storeDbUrl).openStream()) {
                for (byte b : MessageDigest.getInstance("SHA-1").digest(in.readAllBytes())) {
                    sha1.append(String.format("%02x", b));
                }
            }
            assertEquals(sha1.toString(), info.storeDbSha1);
            // No extra database is an empty address, not null.
            assertEquals("", info.extraDbUrl);
        } finally {
            server.stop();
            System.clearProperty("zerocard.storedb");
        }
    }

    /** A new pid finds the nearest shops and branches first, rates a shop beside another pid, backs up and restores. */
    @Test
    public void aPidFindsNearShopsRatesAndRestoresItsBackup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer server = LocalServer.start();
        try {
            // Each subscribe returns a separate pid.
            String pid = ZeroCardApi.subscribe("imei-1");
            // Beside Taipei Main Station, where a branch of A0001 stands.
            List<StoreInfo2> shops = ZeroCardApi.getSmartShops(pid, "25.0478", "121.5170", "0");
            assertEquals("A0001 晨光咖啡", shops.get(0).storeId + " " + shops.get(0).storeName);
            List<ShopInfo> branches = ZeroCardApi.getSmartPoi(pid, "25.0478", "121.5170", "A0001", 10, 0);
            // Branches come nearest first, so A0001-2 is nearer the given point than A0001-1.
            assertEquals("A0001-2 A0001-1", branches.get(0).branchId + " " + branches.get(1).branchId);
            assertTrue(ZeroCardApi.addReview(pid, "A0001", "", "8"));
            // A second pid rates the same shop, so the rating read back draws on two reviews.
            assertTrue(ZeroCardApi.addReview(ZeroCardApi.subscribe("imei-2"), "A0001", "", "5"));
            // Element 1 of the getComments result holds the rating pair.
            KeyValue rating = (KeyValue) ZeroCardApi.getComments(pid, "A0001", "3")[1];
            assertEquals("7 8", rating.key + " " + rating.value);
            // Restoring before any backup reports that there is no data.
            assertEquals("沒有資料！", ZeroCardApi.restoreBackup(app, pid, "1234"));
            assertEquals("資料備份成功！", ZeroCardApi.saveBackup(pid, "1234", "{\"v\":1,\"cards\":[{\"cid\":\"A0001\",\"no\":\"2901010001\"}]}"));
            // The wrong code is tried after the save, so this failure comes from the code and not
            // from a missing backup.
            assertEquals("安全碼錯誤！", ZeroCardApi.restoreBackup(app, pid, "0000"));
            assertEquals("資料還原成功！", ZeroCardApi.restoreBackup(app, pid, "1234"));
        } finally {
            server.stop();
        }
    }

    /** The ad settings set the time between video ads (kept in milliseconds). */
    @Test
    public void theAdSettingsSetTheVideoAdInterval() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            // The L keeps the product in long: 30758400 * 1000 exceeds the int range.
            assertEquals(30758400L * 1000, TaskPrefs.getAdShowVideoMillis(RuntimeEnvironment.getApplication()));
            ZeroCardApi.refreshSecSetting(RuntimeEnvironment.getApplication());
            // 600 becomes 600 * 1000 = 600000 milliseconds once the settings are refreshed.
            assertEquals(600 * 1000, TaskPrefs.getAdShowVideoMillis(RuntimeEnvironment.getApplication()));
        } finally {
            server.stop();
        }
    }

    /** Followed shops start from the submitted shop list and change one id at a time. */
    @Test
    public void followedShopsStartFromTheSubmittedList() {
        Application app = RuntimeEnvironment.getApplication();
        // The push list is still "", so the first change starts from this shop list.
        AppConfig.setSubmitServiceJson(app, "[\"H1\"]");
        ZeroCardApi.updateLocalShopIds(app, true, "H2");
        // Adding an id that is already followed leaves a single copy.
        ZeroCardApi.updateLocalShopIds(app, true, "H2");
        assertEquals("[\"H1\",\"H2\"]", AppConfig.getSubmitPushJson(app));
        // Removing takes out only that id.
        ZeroCardApi.updateLocalShopIds(app, false, "H1");
        assertEquals("[\"H2\"]", AppConfig.getSubmitPushJson(app));
        // an id found inside a followed one is still added
        AppConfig.setSubmitPushJson(app, "[\"H0012\"]");
        ZeroCardApi.updateLocalShopIds(app, true, "H001");
        // Ids are compared whole: H001 occurs inside H0012, yet it is added and appended at the
        // end.
        assertEquals("[\"H0012\",\"H001\"]", AppConfig.getSubmitPushJson(app));
    }
}
