/*
 * Stores app settings and small pieces of state as key-value pairs in one private
 * SharedPreferences file named "ZeroCardSharedPrefernces". Each setter opens that file and writes
 * one typed value with apply(), which updates memory at once and writes to disk in the background.
 * Each getter reads the same key and returns a fixed default when the key has never been written.
 * A setter and its getter must use exactly the same key string, including spellings such as
 * "storeNameDbVerson" and "resatrSmart", or values saved earlier will no longer be found. The pid
 * and askAddTaskTs pairs are package-private; DialogHelper reads and writes both of them.
 */
package com.pririria.app.ZeroCard.Api;

import android.content.Context;

public class AppConfig {
    /**
     * DialogHelper.getDeviceId calls this only with a non-empty id, so the key stays unset until a
     * registration returns a value.
     */
    static void setPid(Context context, String pid) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putString("pid", pid).apply();
    }

    public static void setEReceiptNumber(Context context, String eReceiptNumber) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putString("eReceiptNumber", eReceiptNumber).apply();
    }

    public static void setEReceiptBarcodeFormat(Context context, String eReceiptBarcodeFormat) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putString("eReceiptBarcodeFormat", eReceiptBarcodeFormat).apply();
    }

    public static void setLoginZerocardTheme(Context context, String loginZerocardTheme) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putString("loginZerocardTheme", loginZerocardTheme).apply();
    }

    /**
     * The stored string also names the store database file: DialogHelper.getStoreBitmap opens
     * "<version>.db", so changing this value changes which file is read.
     */
    public static void setStoreNameDbVersion(Context context, String version) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putString("storeNameDbVerson", version).apply();
    }

    public static void setLayoutStyle(Context context, String layoutStyle) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putString("layoutStyle", layoutStyle).apply();
    }

    /**
     * The BarcodeSize and BarcodeLight keys start with an upper-case letter, unlike the other
     * keys, and both getters default to 0.5 when nothing is stored.
     */
    public static void setBarcodeSize(Context context, float barcodeSize) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putFloat("BarcodeSize", barcodeSize).apply();
    }

    public static void setBarcodeLight(Context context, float barcodeLight) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putFloat("BarcodeLight", barcodeLight).apply();
    }

    public static void setCardEditOrNot(Context context, boolean cardEditOrNot) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putBoolean("cardEditOrNot", cardEditOrNot).apply();
    }

    public static void setSpecialAsk(Context context, boolean specialAsk) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putBoolean("specialAsk", specialAsk).apply();
    }

    public static void setCheckDb(Context context, boolean checkDb) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putBoolean("checkDb", checkDb).apply();
    }

    public static void setRestartSmart(Context context, boolean restartSmart) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putBoolean("resatrSmart", restartSmart).apply();
    }

    public static void setHomeTeach(Context context, boolean teach) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putBoolean("isHomeTeach", teach).apply();
    }

    /**
     * The getter returns 10000 until a value is written here.
     */
    public static void setCustomCardIdNumber(Context context, int customCardIdNumber) {
    	context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putInt("customCardIdNumber", customCardIdNumber).apply();
    }

    /**
     * The getter returns "[]" when nothing is stored, so a reader always gets a JSON array text
     * for this key, never an empty string.
     */
    public static void setSubmitServiceJson(Context context, String json) {
        // Stored under "submitPriririaJson", which differs from the method name.
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putString("submitPriririaJson", json).apply();
    }

    public static void setSubmitPushJson(Context context, String json) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putString("submitPushJson", json).apply();
    }

    /**
     * Holds epoch milliseconds. DialogHelper.showTaskPrompt writes the current time here just
     * before it shows its dialog.
     */
    static void setAskAddTaskTs(Context context, long ts) {
        context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).edit().putLong("askAddTaskTs", ts).apply();
    }

    /**
     * Returns "" until an id is stored; DialogHelper.getDeviceId reads "" as not yet registered
     * and starts a registration.
     */
    public static String getPid(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getString("pid", "");
    }

    public static String getEReceiptNumber(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getString("eReceiptNumber", "");
    }

    /**
     * The default "CODE_128" matches the format that DialogHelper.parseBarcodeFormat returns for
     * any name it does not recognise.
     */
    public static String getEReceiptBarcodeFormat(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getString("eReceiptBarcodeFormat", "CODE_128");
    }

    public static String getLoginZerocardTheme(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getString("loginZerocardTheme", "");
    }

    /**
     * The default is a fixed hex string, so until a version is written, a fresh install opens the
     * database file named after that string.
     */
    public static String getStoreNameDbVersion(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getString("storeNameDbVerson", "a39da1442e34d59acda3f2ad8de9855c014346bc");
    }

    public static String getLayoutStyle(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getString("layoutStyle", "s00");
    }

    public static float getBarcodeSize(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getFloat("BarcodeSize", 0.5F);
    }

    public static float getBarcodeLight(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getFloat("BarcodeLight", 0.5F);
    }

    public static boolean isCardEditOrNot(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getBoolean("cardEditOrNot", true);
    }

    public static boolean isSpecialAsk(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getBoolean("specialAsk", true);
    }

    public static boolean isCheckDb(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getBoolean("checkDb", false);
    }

    public static boolean isRestartSmart(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getBoolean("resatrSmart", true);
    }

    /**
     * getBoolean returns a primitive that is autoboxed here, so this Boolean is never null.
     */
    public static Boolean isHomeTeach(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getBoolean("isHomeTeach", true);
    }

    public static int getCustomCardIdNumber(Context context) {
    	return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getInt("customCardIdNumber", 10000);
    }

    public static String getSubmitServiceJson(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getString("submitPriririaJson", "[]");
    }

    /**
     * Unlike the service JSON getter, this one defaults to "", which is not valid JSON, so readers
     * have to handle the empty case on their own.
     */
    public static String getSubmitPushJson(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getString("submitPushJson", "");
    }

    /**
     * The default 0 makes the first check in showTaskPrompt see a gap far larger than one day, so
     * the first prompt is never held back.
     */
    static long getAskAddTaskTs(Context context) {
        return context.getSharedPreferences("ZeroCardSharedPrefernces", Context.MODE_PRIVATE).getLong("askAddTaskTs", 0);
    }
}
