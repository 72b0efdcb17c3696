/*
 * Holds static helpers for the card screens: dp-to-pixel conversion, loading a store's picture
 * from the store database, converting between Base64 text and bitmaps, drawing barcodes with
 * ZXing, formatting amounts and timestamps, mapping format names to BarcodeFormat, and checking a
 * card number's leading letter and check digit. Several helpers depend on state in AppConfig. The
 * store database file name comes from the stored version, the device id is cached under pid, and
 * the task prompt limits how often it appears through askAddTaskTs. Both dialog helpers build and
 * show an AlertDialog on the Context they are given.
 */
package com.pririria.app.ZeroCard.Api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.TaskLogin.TaskLogin;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.database.StoreDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DialogHelper {
    /**
     * Multiplies by the display density and truncates toward zero: 3 dp at density 1.5 gives 4.5,
     * which is returned as 4.
     */
    public static int dpToPx(Context context,int dp) {
        float density = context.getResources()
                               .getDisplayMetrics()
                               .density;
        return (int) (dp * density);
    }

    /**
     * Opens the database file named by the stored version plus ".db" and reads the store_picture
     * column for the id. It closes both the cursor and the database before decoding. If several
     * rows match, the last one wins; if none match, the empty string is passed on to be decoded.
     */
    public static Bitmap getStoreBitmap(Context context, String parseStoreId) {
        String storeImgBase64 = "";
        /* Database */
        String databaseName = AppConfig.getStoreNameDbVersion(context) + ".db";
        final StoreDatabase db_store = new StoreDatabase(context, databaseName);
        db_store.open();
        Cursor cursor = db_store.queryPictureById(parseStoreId);
        if (cursor.moveToFirst()) {
            do {
                storeImgBase64 = cursor.getString(cursor.getColumnIndex("store_picture"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db_store.close();

        /* Decode */
        return decodeBase64Bitmap(storeImgBase64);
    }

    /**
     * Returns null when the input is null, when Base64Codec.decode throws IOException, or when
     * BitmapFactory cannot make an image from the bytes, so callers must handle a null bitmap.
     */
    public static Bitmap decodeBase64Bitmap(String storeImgBase64) {
        byte[] storeImgBytes = null;
        if (storeImgBase64 != null) {
            try {
                storeImgBytes = Base64Codec.decode(storeImgBase64);
            } catch (IOException ignored) {
            }
        }

        if (storeImgBytes != null) {
            return BitmapFactory.decodeByteArray(storeImgBytes, 0, storeImgBytes.length);
        }

        return null;
    }

    /**
     * Formats other than QR_CODE keep the requested width and height. A WriterException is printed
     * and turned into a null result, so callers get either a bitmap or null.
     */
    public static Bitmap encodeBarcodeBitmap(String value, BarcodeFormat format, int width, int height) {
        try {
            if (format.equals(BarcodeFormat.QR_CODE)) {
                // QR codes are square, so use the smaller side for both
                int w = width >= height ? height : width;
                // For example, a request of 300 by 200 becomes 200 by 200.
                width = w;
                height = w;
            }
            return new com.journeyapps.barcodescanner.BarcodeEncoder().encodeBitmap(value, format, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatAmount(double amount) {
        // Divides by 1000, rounds half-up to two places, then passes the result through float, so
        // trailing zeros drop: 1500 gives 1.50, which prints as "1.5".
        BigDecimal floatamount = new BigDecimal(amount / 1000).setScale(2, BigDecimal.ROUND_HALF_UP);
        return String.valueOf(floatamount.floatValue());
    }

    /**
     * Uses the device's default time zone and locale, producing text such as "2020/01/31 14:05".
     */
    public static String formatDateTime(long ts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String output = sdf.format(date);
        return (output == null) ? "" : output;
    }

    /**
     * Returns the cached pid when one is stored. Otherwise it takes the SIM serial, or the
     * telephony device id, or the Android id, or "", registers that value through
     * ZeroCardApi.subscribe, and caches the result. Only a non-empty result is saved, so an empty
     * reply leads to a new subscribe attempt on the next call.
     */
    public static String getDeviceId(Context context) {
        String pid = AppConfig.getPid(context);
        if (pid.equals("")) {
            // Falls back from the SIM serial to the device id, then to the Android id
            String simSerial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
            if (simSerial == null) {
                simSerial = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (simSerial == null) {
                    final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    simSerial = androidId;
                    if (androidId == null) {
                        simSerial = "";
                    }
                }
            }

            pid = ZeroCardApi.subscribe(simSerial);
            if (!pid.equals("")) {
                AppConfig.setPid(context, pid);
            }
        }
        return pid;
    }

    /**
     * The PNG format is lossless, so the quality argument 100 has no effect. The output is
     * Base64Codec's encoding of the PNG bytes, and a null bitmap gives null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String base64 = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            base64 = Base64Codec.encode(baos.toByteArray());
        }
        return base64;
    }

    /**
     * The dialog is not cancelable, so the user can leave only through the single OK button. That
     * button runs positiveListener; if the listener is null, the button just closes the dialog.
     */
    public static void showAlertDialog(Context context, String title, String msg, DialogInterface.OnClickListener positiveListener) {
        String ok = context.getString(R.string.ok);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
               .setMessage(msg)
               .setCancelable(false)
               .setPositiveButton(ok, positiveListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Unlike showAlertDialog, this dialog is cancelable, so the back key can close it without
     * running either listener.
     */
    public static void showConfirmDialog(Context context, String title, String msg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        String yes = context.getString(R.string.yes);
        String no = context.getString(R.string.no);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(msg).setCancelable(true).setPositiveButton(yes, positiveListener).setNegativeButton(no, negativeListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The match is case-sensitive and accepts both underscore and hyphen spellings, plus RSS14 and
     * PDF417 without a separator. Any other name, including a lower-case one, falls back to
     * CODE_128.
     */
    public static BarcodeFormat parseBarcodeFormat(String format) {
        if (format.equals("QR_CODE") || format.equals("QR-CODE")) {
            return BarcodeFormat.QR_CODE;
        } else if (format.equals("DATA_MATRIX")) {
            return BarcodeFormat.DATA_MATRIX;
        } else if (format.equals("UPC_E") || format.equals("UPC-E")) {
            return BarcodeFormat.UPC_E;
        } else if (format.equals("UPC_A") || format.equals("UPC-A")) {
            return BarcodeFormat.UPC_A;
        } else if (format.equals("EAN_8") || format.equals("EAN-8")) {
            return BarcodeFormat.EAN_8;
        } else if (format.equals("EAN_13") || format.equals("EAN-13")) {
            return BarcodeFormat.EAN_13;
        } else if (format.equals("UPC_EAN_EXTENSION") || format.equals("UPC-EAN-EXTENSION")) {
            return BarcodeFormat.UPC_EAN_EXTENSION;
        } else if (format.equals("CODE_128") || format.equals("CODE-128")) {
            return BarcodeFormat.CODE_128;
        } else if (format.equals("CODE_39") || format.equals("CODE-39")) {
            return BarcodeFormat.CODE_39;
        } else if (format.equals("CODABAR")) {
            return BarcodeFormat.CODABAR;
        } else if (format.equals("ITF")) {
            return BarcodeFormat.ITF;
        } else if (format.equals("RSS14") || format.equals("RSS_14") || format.equals("RSS-14")) {
            return BarcodeFormat.RSS_14;
        } else if (format.equals("PDF417") || format.equals("PDF_417") || format.equals("PDF-417")) {
            return BarcodeFormat.PDF_417;
        } else if (format.equals("RSS_EXPANDED") || format.equals("RSS-EXPANDED")) {
            return BarcodeFormat.RSS_EXPANDED;
        }
        return BarcodeFormat.CODE_128;
    }

    /**
     * Works like formatDateTime but drops the time, giving text such as "2020/01/31" in the
     * default time zone.
     */
    public static String formatDate(long ts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        Date date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String output = sdf.format(date);
        return (output == null) ? "" : output;
    }

    /**
     * The versionName of this app's manifest, or "" if the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns false when there is no active network; a true result reports only that the active
     * network is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isAvailable());
    }

    /**
     * Prompts only while no task token is stored and at least 24 hours (86,400,000 ms) have passed
     * since the last prompt. The timestamp is saved before the dialog appears, so dismissing the
     * dialog still counts as a prompt. Choosing "no" opens a second confirm dialog whose negative
     * button has no listener and only closes it.
     */
    public static void showTaskPrompt(final Context context) {
        String fbToken = TaskPrefs.getTaskFbToken(context);
        long now = System.currentTimeMillis();
        long oneDay = 24 * 3600 * 1000;
        if (fbToken.equals("")) {
            if (now - AppConfig.getAskAddTaskTs(context) >= oneDay) {
                AppConfig.setAskAddTaskTs(context, now);
                showConfirmDialog(context, "", context.getString(R.string.zerocard_to_task_1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(context, TaskLogin.class);
                        context.startActivity(intent);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showConfirmDialog(context, "", context.getString(R.string.zerocard_to_task_2), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(context, TaskLogin.class);
                                context.startActivity(intent);
                            }
                        }, null);
                    }
                });
            }
        }
    }

    /**
     * The check is case-sensitive, so "h123" does not count.
     */
    public static boolean isCardPrefix(String cardNumber) {
        return cardNumber.startsWith("H") || cardNumber.startsWith("A");
    }

    /**
     * Needs exactly ten characters, the first an ASCII letter of either case. That letter becomes
     * a two-digit value whose digits get weights 1 and 9. Characters 1 to 8 get weights 8 down to
     * 1, and the last character is the check digit, which must bring the sum's last digit up to a
     * multiple of 10.
     */
    public static boolean isValidCardNumber(String cardNumber) {
        if (cardNumber.length() != 10) {
            return false;
        }
        byte[] cardNumberBytes = cardNumber.toUpperCase().getBytes();
        if (cardNumberBytes[0] < 65 || //A
            cardNumberBytes[0] > 90) { //Z
            return false;
        }

        int[] digits = new int[11];
        // Indexed by the letter minus 'A' (65); each entry is the two-digit value for that letter,
        // for example A gives 10.
        int[] n = {10, 11, 12, 13, 14, 15, 16, 17, 34, 18, 19, 20, 21, 22, 35, 23, 24, 25, 26, 27, 28, 29, 32, 30, 31, 33};
        digits[0] = n[cardNumberBytes[0] - 65] / 10;
        digits[1] = n[cardNumberBytes[0] - 65] % 10;
        for (int i = 1; i <= 9; i++) {
            // Subtracting 48, the code of '0', turns the characters '0' to '9' into the values 0
            // to 9.
            digits[i + 1] = cardNumberBytes[i] - 48;
        }

        int sum = digits[0];
        for (int i = 1; i <= 9; i++) {
            sum += digits[i] * (10 - i);
        }
        // For "A123456789", A gives 1 and 0, so the sum is 1 + 0·9 + 1·8 + 2·7 + 3·6 + 4·5 + 5·4 +
        // 6·3 + 7·2 + 8·1 = 121. Then (1 + 9) % 10 = 0, so the number is valid.
        return ((sum % 10 + digits[10]) % 10 == 0);
    }
}
