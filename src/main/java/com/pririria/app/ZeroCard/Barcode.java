/*
 * Full-screen activity that draws the barcode passed in the intent extras and lets the user tune
 * screen brightness and barcode scale with two seek bars. onCreate reads the extras, then
 * initViews restores both settings from AppConfig, applies them and wires the listeners. Each
 * slider move re-lights or redraws the screen and writes the new value back to AppConfig, so the
 * next opening starts where the user left off. A tap on the touch layout closes the activity.
 */
package com.pririria.app.ZeroCard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;

public class Barcode extends Activity implements View.OnClickListener {
	// 傳進來的參數
	private String barcodeNumber = "";
	private String barcodeFormat = "CODE_128";
	private SeekBar brightnessSeekBar, sizeSeekBar;
	private ImageView barcodeImageView;
	private TextView barcodeNumberView;
	private Bitmap barcodeBitmap = null;

	/**
	 * Must run before initViews, which renders these two fields; the extras replace the defaults,
	 * and a missing key gives null.
	 */
	private void loadExtras() {
		Bundle b = this.getIntent().getExtras();
		barcodeNumber = b.getString("barcodeNumber");
		barcodeFormat = b.getString("barcodeFormat");
	}

	/**
	 * Applies the window brightness on a 0..1 scale and persists it, so every slider change is
	 * remembered.
	 */
	private void setScreenBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);

		getWindow().getAttributes();
		AppConfig.setBarcodeLight(this, brightness);
	}

	private void initViews() {
		findViewById(R.id.RelativeLayout_Touch).setOnClickListener(this);
		barcodeImageView = (ImageView) findViewById(R.id.ImageView_BarcodePicture);
		barcodeNumberView = (TextView) findViewById(R.id.TextView_BarcodeNumber);
		barcodeNumberView.setText(barcodeNumber);

		// 處理亮度
		brightnessSeekBar = (SeekBar) findViewById(R.id.SeekBar);
		brightnessSeekBar.setMax(10);
		float brightness = AppConfig.getBarcodeLight(this);
		// The stored value is a fraction, so 0.3 puts the 10-step bar at 3. The listener is
		// attached only after this call, so it does not fire onProgressChanged.
		brightnessSeekBar.setProgress((int) (brightness * 10));
		setScreenBrightness(brightness);

		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				float brightness = seekBar.getProgress();
				// Clamps progress 0 and 10 to 1 and 9, so brightness stays between 0.1 and 0.9;
				// for example, progress 0 gives 0.1.
				if (brightness == 0) {
					brightness = 1;
				} else if (brightness == 10) {
					brightness = 9;
				}
				brightness = brightness / 10;
				setScreenBrightness(brightness);
			}
		});
		
		
		// 處理大小
		sizeSeekBar = (SeekBar) findViewById(R.id.SeekBar_Size);
		sizeSeekBar.setMax(100);
		float size = AppConfig.getBarcodeSize(this);
		sizeSeekBar.setProgress((int) (size * 100));
		renderBarcode(size);

		sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float size = seekBar.getProgress();
				// The 0..100 bar is clamped the same way, so the scale runs from 0.01 to 0.99; for
				// example, progress 50 renders at 0.5.
				if (size == 0) {
					size = 1;
				} else if (size == 100) {
					size = 99;
				}
				renderBarcode(size / 100);
			}
		});
	}

	/**
	 * Asks the encoder for a base size of screen width minus 100 by half the screen height, then
	 * scales the returned bitmap by size on both axes. On a 1080x1920 screen it asks for 980x960,
	 * and size 0.5 halves whatever comes back.
	 */
	private void renderBarcode(float size) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels - 100;
		int height = dm.heightPixels / 2;
		// 畫出條碼
		BarcodeFormat format = DialogHelper.parseBarcodeFormat(barcodeFormat);
		barcodeBitmap = DialogHelper.encodeBarcodeBitmap(barcodeNumber, format, width, height);

		//處理大小
		int w = barcodeBitmap.getWidth();
		int h = barcodeBitmap.getHeight();
		Matrix matrixS = new Matrix();
		matrixS.postScale(size, size);
		Bitmap scaledBitmap = Bitmap.createBitmap(barcodeBitmap, 0, 0, w, h, matrixS, true);
		barcodeImageView.setImageBitmap(scaledBitmap);

		AppConfig.setBarcodeSize(this, size);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zc_barcode);

		loadExtras();

		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.RelativeLayout_Touch:
			finish();
			break;
		}
	}
}
