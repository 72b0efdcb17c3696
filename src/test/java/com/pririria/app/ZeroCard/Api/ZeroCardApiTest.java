package com.pririria.app.ZeroCard.Api;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pririria.app.ZeroCard.model.StoreInfo;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZeroCardApiTest {
    /** The store-name database is "member", named by its version; "credit" is the extra one. */
    @Test
    public void theUpgradeCheckNamesTheStoreDatabase() throws Exception {
        LocalServer server = LocalServer.start();
        server.register(request -> LocalServer.Response.json("{\"member\":{\"version\":\"v2\",\"url\":\"http://dl.example/v2.db\","
                + "\"sha1\":\"ab\",\"note\":\"2024.1\"},\"credit\":{\"version\":\"c1\",\"url\":\"u\",\"sha1\":\"cd\",\"note\":\"n\"}}"), "api.example");
        try {
            StoreInfo info = ZeroCardApi.getUpgradeInfo();
            assertEquals("v2 http://dl.example/v2.db ab 2024.1",
                    info.storeDbName + " " + info.storeDbUrl + " " + info.storeDbSha1 + " " + info.storeDbVersion);
            assertEquals("c1 u cd n", info.extraDbName + " " + info.extraDbUrl + " " + info.extraDbSha1 + " " + info.extraDbVersion);
        } finally {
            server.stop();
        }
    }

    /** Followed shops start from the submitted shop list and change one id at a time. */
    @Test
    public void followedShopsStartFromTheSubmittedList() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.setSubmitServiceJson(app, "[\"H1\"]");
        ZeroCardApi.updateLocalShopIds(app, true, "H2");
        ZeroCardApi.updateLocalShopIds(app, true, "H2");
        assertEquals("[\"H1\",\"H2\"]", AppConfig.getSubmitPushJson(app));
        ZeroCardApi.updateLocalShopIds(app, false, "H1");
        assertEquals("[\"H2\"]", AppConfig.getSubmitPushJson(app));
    }
}
