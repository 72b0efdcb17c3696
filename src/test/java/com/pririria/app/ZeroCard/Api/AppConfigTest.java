package com.pririria.app.ZeroCard.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pririria.app.ZeroCard.database.StoreDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    /**
     * Robolectric gives every test fresh preferences, so each value read here is a default.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A fresh install checks the store database, shows the tutorial, owes no store suggestions,
     * uploads the cards and orders them anew; the push list falls back to the shop list while "".
     */
    @Test
    public void aFreshInstallStartsEveryJobFromTheBeginning() {
        assertFalse(AppConfig.isCheckDb(app));
        assertTrue(AppConfig.isHomeTeach(app));
        assertTrue(AppConfig.isSpecialAsk(app));
        assertTrue(AppConfig.isCardEditOrNot(app));
        assertTrue(AppConfig.isRestartSmart(app));
        assertEquals("", AppConfig.getEReceiptNumber(app));
        assertEquals("", AppConfig.getSubmitPushJson(app));
        // The shop list defaults to "[]" while the push list defaults to ""; the two defaults
        // differ.
        assertEquals("[]", AppConfig.getSubmitServiceJson(app));
        // The default theme is s00, the prefix under which every themed resource exists.
        assertEquals("s00", AppConfig.getLayoutStyle(app));
    }

    /** The store database everything opens by default is the one the first page copies. */
    @Test
    public void theDefaultStoreDatabaseIsTheBundledOne() {
        // The default database file name is the store database version plus ".db".
        String name = AppConfig.getStoreNameDbVersion(app) + ".db";
        new StoreDatabase(app, name).ensureDatabaseCopied();
        assertTrue(app.getDatabasePath(name).exists());
    }
}
