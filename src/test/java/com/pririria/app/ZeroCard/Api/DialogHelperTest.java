package com.pririria.app.ZeroCard.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.pririria.app.ZeroCard.TaskLogin.TaskLogin;
import com.pririria.app.ZeroCard.api.TaskPrefs;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    /**
     * Each test gets its own activity, because JUnit builds a new instance per test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void listedStoresAndIdNumbers() {
        // A letter leads a card prefix; an all-digit id is refused.
        assertTrue(DialogHelper.isCardPrefix("H0001"));
        assertTrue(DialogHelper.isCardPrefix("A0002"));
        assertFalse(DialogHelper.isCardPrefix("10001"));

        // A valid number is one letter, in either case, followed by nine digits. The last digit is
        // checked against the others, so ending in 8 instead of 9 fails; eight digits are too
        // short.
        assertTrue(DialogHelper.isValidCardNumber("A123456789"));
        assertTrue(DialogHelper.isValidCardNumber("a123456789"));
        assertFalse(DialogHelper.isValidCardNumber("A123456788"));
        assertFalse(DialogHelper.isValidCardNumber("A12345678"));
    }

    @Test
    public void distancesAndBarcodeFormats() {
        // Amounts are divided by 1000 and shown with at most two decimals and no trailing zeros.
        // 12500 gives 12.5; 345.6 gives 0.3456, rounded to 0.35.
        assertEquals("12.5", DialogHelper.formatAmount(12500));
        assertEquals("0.35", DialogHelper.formatAmount(345.6));
        // The hyphenated name maps to zxing's enum, and an unknown name falls back to CODE_128
        // instead of failing.
        assertEquals(BarcodeFormat.EAN_13, DialogHelper.parseBarcodeFormat("EAN-13"));
        assertEquals(BarcodeFormat.QR_CODE, DialogHelper.parseBarcodeFormat("QR_CODE"));
        assertEquals(BarcodeFormat.CODE_128, DialogHelper.parseBarcodeFormat("unknown"));
        // the scanner's names, as zxing spells them
        assertEquals(BarcodeFormat.RSS_14, DialogHelper.parseBarcodeFormat("RSS_14"));
        assertEquals(BarcodeFormat.PDF_417, DialogHelper.parseBarcodeFormat("PDF_417"));
        // Unlike Base64Codec.decode, bad text gives null here instead of an exception.
        assertNull(DialogHelper.decodeBase64Bitmap("not*base64!"));
    }

    /** The pid is asked for once and kept; every card backend call names it. */
    @Test
    public void thePidIsSubscribedOnceAndKept() throws Exception {
        final int[] subscribed = new int[1];
        LocalServer server = LocalServer.start();
        // The handler counts every request to the host, so a count of 1 means the second call made
        // no request at all.
        server.register(request -> {
            subscribed[0]++;
            return request.path.equals("/ZC2API/cardmgr/subscribe")
                    ? LocalServer.Response.json("{\"ret\":0,\"pid\":\"P7\"}") : null;
        }, "api.example");
        try {
            // The first call subscribes; the second must return the kept pid.
            assertEquals("P7", DialogHelper.getDeviceId(activity));
            assertEquals("P7", DialogHelper.getDeviceId(activity));
            assertEquals(1, subscribed[0]);
        } finally {
            server.stop();
        }
    }

    /** Asks at most once a day, only without a task login, and leads to TaskLogin. */
    @Test
    public void theTaskPromptLeadsToTaskLoginOnceADay() {
        DialogHelper.showTaskPrompt(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's listener runs from the main looper, so the looper is idled before reading
        // the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TaskLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ShadowAlertDialog.reset();
        // A second prompt on the same day shows nothing.
        DialogHelper.showTaskPrompt(activity);
        // Clearing the timestamp would allow the prompt again, but a saved task token must still
        // hold it back.
        AppConfig.setAskAddTaskTs(activity, 0);
        TaskPrefs.setTaskFbToken(activity, "token");
        DialogHelper.showTaskPrompt(activity);
        // The null covers both later calls, since the dialog record was reset before them.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
