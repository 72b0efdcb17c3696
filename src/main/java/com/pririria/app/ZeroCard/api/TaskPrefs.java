/*
 * Static getters and setters over one private SharedPreferences file named TaskSharedPreferences;
 * each pair shares a key and a default that the getter returns when nothing has been stored.
 * Setters write through apply(), which updates the in-memory values at once and saves to disk in
 * the background, so a getter called right after a setter sees the new value. hasId and removeId
 * are pure string helpers for comma-terminated id lists and touch no preferences.
 */
package com.pririria.app.ZeroCard.api;

import android.content.Context;

import java.util.regex.Pattern;

public class TaskPrefs {
    /**
     * Defaults to true, so it reads as first use until setTaskFirstUse(false) is stored.
     */
    public static boolean isTaskFirstUse(Context context) {
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("task_first_use", true);
    }

    public static void setTaskFirstUse(Context context, boolean firstUse) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("task_first_use", firstUse).apply();
    }

    public static boolean isTaskEula(Context context) {
        // Defaults to false until setTaskEula stores true.
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getBoolean("task_eula", false);
    }

    public static void setTaskEula(Context context, boolean accepted) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("task_eula", accepted).apply();
    }

    public static String getTaskApiToken(Context context) {
        // An empty string, not null, means no token has been stored.
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getString("task_api_token", "");
    }

    public static void setTaskApiToken(Context context, String token) {
        // Storing an empty string makes getTaskApiToken look as if no token was ever set.
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putString("task_api_token", token).apply();
    }

    public static boolean isTaskShowGameUse(Context context) {
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getBoolean("task_show_game_use", false);
    }

    public static void setTaskShowGameUse(Context context, boolean show) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("task_show_game_use", show).apply();
    }

    public static String getTaskCynomexToken(Context context) {
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getString("task_cynomex_token", "");
    }

    public static void setTaskCynomexToken(Context context, String token) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putString("task_cynomex_token", token).apply();
    }

    public static long getCynoMexEndTs(Context context) {
        // 0 means no end time has been stored.
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getLong("cynoMexEndTs", 0L);
    }

    public static void setCynoMexEndTs(Context context, long endTs) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putLong("cynoMexEndTs", endTs).apply();
    }

    public static String getTaskAppDownloadIdStep2(Context context) {
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getString("task_app_download_id_step2", "");
    }

    public static void setTaskAppDownloadIdStep2(Context context, String downloadId) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putString("task_app_download_id_step2", downloadId).apply();
    }

    public static String getTaskIdAgain(Context context) {
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getString("task_id_again", "");
    }

    public static void setTaskIdAgain(Context context, String id) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putString("task_id_again", id).apply();
    }

    /**
     * The times of a video task's watched video, kept per task id so that a Redo on a later visit
     * sends them again.
     */
    public static void setTaskWatchTs(Context context, String taskId, long startTs, long endTs) {
        // Both keys go through one editor, so a single apply saves start and end together; the
        // keys carry the task id, e.g. watch_start_ts_42 for task 42.
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putLong("watch_start_ts_" + taskId, startTs).putLong("watch_end_ts_" + taskId, endTs).apply();
    }

    public static long getTaskWatchStartTs(Context context, String taskId) {
        // Returns 0 when this task id has no stored start time.
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getLong("watch_start_ts_" + taskId, 0);
    }

    public static long getTaskWatchEndTs(Context context, String taskId) {
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getLong("watch_end_ts_" + taskId, 0);
    }

    /**
     * Whether a comma-terminated id list such as "17,7," holds id as a whole entry.
     */
    public static boolean hasId(String ids, String id) {
        // Prepending a comma lets the first entry match like the rest; for "17,7," and id "1",
        // ",17,7," does not contain ",1,", so the prefix of 17 is not a hit.
        return ("," + ids).contains("," + id + ",");
    }

    /**
     * The comma-terminated id list without every whole entry of id: "17,7," less "7" is "17,".
     */
    public static String removeId(String ids, String id) {
        // Pattern.quote keeps any regex characters in id literal, the lookahead leaves the
        // following comma in place, and substring(1) drops the added comma. Removing "7" from
        // "7,17,": ",7,17," becomes ",17," and then "17,".
        return ("," + ids).replaceAll("," + Pattern.quote(id) + "(?=,)", "").substring(1);
    }

    // Stored in seconds, returned in milliseconds
    public static long getAdShowVideoMillis(Context context) {
        // The stored value is multiplied by 1000 in long arithmetic. For example, 30 stored gives
        // 30000, and the default 30758400 gives 30758400000.
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getInt("ad_show_video_sec", 30758400) * 1000L;
    }

    public static void setAdShowVideoSec(Context context, int time) {
        // Takes seconds as an int; getAdShowVideoMillis turns them into milliseconds.
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putInt("ad_show_video_sec", time).apply();
    }

    public static String getTaskFbToken(Context context) {
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE)
                .getString("task_fb_token", "");
    }

    public static void setTaskFbToken(Context context, String token) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("task_fb_token", token).apply();
    }

    public static String getTaskFbId(Context context) {
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE)
                .getString("task_fb_id", "");
    }

    public static void setTaskFbId(Context context, String id) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE)
                .edit().putString("task_fb_id", id).apply();
    }

    public static String getAuthCode(Context context) {
        // Unlike the other string getters this defaults to null, so callers must check for null
        // rather than for an empty string.
        return context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).getString("authCode", null);
    }

    public static void setAuthCode(Context context, String value) {
        // Passing null to putString removes the key, so the getter returns its null default again.
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putString("authCode", value).apply();
    }

    public static void setCloseAuth(Context context, boolean closeAuth) {
        context.getSharedPreferences("TaskSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("isCloseAuth", closeAuth).apply();
    }
}
