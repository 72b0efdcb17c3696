/*
 * Stand-in for the camera scanner of zxing's Barcode Scanner (CaptureActivity), which cannot be had
 * here. The camera is replaced by an image file named in the system property zerocard.scan.image;
 * the file is decoded with zxing core, and the activity finishes with RESULT_OK and the extras
 * SCAN_RESULT (the text) and SCAN_RESULT_FORMAT (the BarcodeFormat name, e.g. CODE_128), or with
 * RESULT_CANCELED when there is no file or no code in it.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class CaptureActivity extends Activity {
    public static final String IMAGE_SETTING = "zerocard.scan.image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = System.getProperty(IMAGE_SETTING);
        Bitmap image = null;
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                // from a stream: decodeFile would need java.io opened to reflection under Robolectric
                image = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // no image file
            }
        }
        setResult(RESULT_CANCELED);
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            try {
                Result result = new MultiFormatReader().decode(
                        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                        Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
                // Only the text and format are returned, unlike Barcode Scanner, which can also
                // add SCAN_RESULT_BYTES and other extras.
                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", result.getText());
                data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().name());
                setResult(RESULT_OK, data);
            } catch (ReaderException e) {
                // no code in the image
            }
        }
        finish();
    }
}
