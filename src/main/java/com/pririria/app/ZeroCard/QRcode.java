/*
 * Full-screen activity that shows a code from the intent extras as a fixed 450x450 image, with its
 * text underneath and a brightness slider. Unlike the barcode screen, brightness always starts at
 * 0.5 and is never saved, and there is no size control. A tap on the touch layout closes it.
 */
package com.pririria.app.ZeroCard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;

public class QRcode extends Activity implements View.OnClickListener {
	// 傳進來的參數
	private String barcodeNumber = "";
	private String barcodeFormat = "CODE_128";
	private SeekBar brightnessSeekBar;
	private ImageView imageView;
	private TextView numberView;
	private Bitmap bitmap = null;

	private void loadExtras() {
		Bundle b = this.getIntent().getExtras();
		barcodeNumber = b.getString("barcodeNumber");
		barcodeFormat = b.getString("barcodeFormat");
	}

	/**
	 * Changes only this window's brightness; nothing is persisted.
	 */
	private void setScreenBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);

		getWindow().getAttributes();
	}

	private void initViews() {
		findViewById(R.id.RelativeLayout_Touch).setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.ImageView_BarcodePicture);
		numberView = (TextView) findViewById(R.id.TextView_BarcodeNumber);

		// 畫出條碼
		BarcodeFormat format = DialogHelper.parseBarcodeFormat(barcodeFormat);
		// The request size is fixed whatever the screen size is.
		int WIDTH = 450;
		int HEIGHT = 450;

		bitmap = DialogHelper.encodeBarcodeBitmap(barcodeNumber, format, WIDTH, HEIGHT);

		// 設定barcodeBitmap寬高
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Scale 1 leaves the encoded size unchanged.
		float s = 1;
		Matrix matrixS = new Matrix();
		matrixS.postScale(s, s);
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrixS, true);
		imageView.setImageBitmap(scaledBitmap);
		numberView.setText(barcodeNumber);

		// 處理亮度
		brightnessSeekBar = (SeekBar) findViewById(R.id.SeekBar);
		brightnessSeekBar.setMax(10);
		// Progress 5 matches the 0.5 brightness applied next; it is set before the listener is
		// attached, so no callback fires.
		brightnessSeekBar.setProgress(5);
		setScreenBrightness(0.5f);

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
				// Clamped like the barcode screen: progress 0 and 10 become 0.1 and 0.9, and other
				// values map to progress/10, so 7 gives 0.7.
				if (brightness == 0) {
					brightness = 1;
				} else if (brightness == 10) {
					brightness = 9;
				}
				brightness = brightness / 10;
				setScreenBrightness(brightness);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zc_qrcode);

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
