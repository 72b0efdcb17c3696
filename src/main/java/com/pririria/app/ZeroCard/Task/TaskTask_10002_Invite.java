/*
 * Shows the invite task with the user's invite code, a QR code for it, and copy and share actions.
 * onCreate reads the extras and binds the views. Binding encodes the code as a QR bitmap and, when
 * a stored profile photo decodes, overlays it in the centre inside a frame. onCreate then builds
 * the invite and share texts and creates the share dialog. The copy and invite buttons put
 * inviteMessage on the clipboard, and the invite button also sends it with ACTION_SEND. The
 * Facebook button asks for confirmation, then draws a poster with the QR code and the user's name
 * and shares it as a photo.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

public class TaskTask_10002_Invite extends Activity implements View.OnClickListener {
	/**
	 * These start empty. taskDescription is replaced from the "body" extra, and the other two are
	 * built in onCreate once myCode is known.
	 */
	private String inviteMessage = "", shareBody = "", taskDescription = "";
	private String taskName;
	private String point;
	private String remainingNum;
	private long endTs;
	private String myCode;
	/**
	 * Set in bindViews and read when the poster is drawn. It stays null when the code could not be
	 * encoded, and the poster then has no QR code.
	 */
	private Bitmap qrcodeBitmap;
	/**
	 * Created in onCreate only after the SDK is initialized, and used when sharing the poster.
	 */
	ShareDialog shareManager;
	/**
	 * Sizes in dp, converted with dpToPx at every use. The logo is meant to sit centred inside the
	 * QR code.
	 */
	private int logoSize = 54;
	private int qrcodeSize = 200;

	@SuppressWarnings("deprecation")
	private Bitmap createSharePoster(Bitmap qrcodeBitmap) {

		// get poster background
		Bitmap target = Bitmap.createBitmap(DialogHelper.dpToPx(this, 600), DialogHelper.dpToPx(this, 774),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(target);

		// get poster bg
		Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fb_share);
		Bitmap backgroundBitmapScale = Bitmap.createScaledBitmap(backgroundBitmap,
				DialogHelper.dpToPx(this, 600), DialogHelper.dpToPx(this, 774), true);
		canvas.drawBitmap(backgroundBitmapScale, 0, 0, null);

		// get scale qrcode; a code that could not be encoded leaves the poster without it
		if (qrcodeBitmap != null) {
			Bitmap qrcodeScale = Bitmap.createScaledBitmap(qrcodeBitmap,
					DialogHelper.dpToPx(this, qrcodeSize), DialogHelper.dpToPx(this, qrcodeSize), true);
			canvas.drawBitmap(qrcodeScale, DialogHelper.dpToPx(this, 378), DialogHelper.dpToPx(this, 558), null);
		}

		// write ID texts
		LinearLayout layoutText = new LinearLayout(this);
		TextView textView = new TextView(this);

		textView.setVisibility(View.VISIBLE);
		textView.setText("掃描 " + ProfilePrefs.getName(this) + " 的邀請碼");
		textView.setTextColor(0xFFB76A04);
		textView.setTextSize(25);
		textView.setSingleLine();
		textView.setWidth(DialogHelper.dpToPx(this, 350));
		textView.setX(DialogHelper.dpToPx(this, 24));
		textView.setY(DialogHelper.dpToPx(this, 564));

		layoutText.addView(textView);
		layoutText.measure(canvas.getWidth(), canvas.getHeight());
		layoutText.layout(0, 0, canvas.getWidth(), canvas.getHeight());
		layoutText.draw(canvas);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return target;
	}

	/**
	 * Layers three bitmaps in order: the QR code, then the logo centred, then the frame over the
	 * logo's area so the frame sits on top. With sizes of 200 and 54 in the same units, the logo
	 * and frame start at (200 - 54) / 2 = 73 on both axes. The caller passes a logo already scaled
	 * to logoSize.
	 */
	private Bitmap composeQrcode(Bitmap qrcodeBitmap, Bitmap logoBitmap) {
		int width = DialogHelper.dpToPx(this, qrcodeSize);
		int height = DialogHelper.dpToPx(this, qrcodeSize);
		int widthLogo = DialogHelper.dpToPx(this, logoSize);
		int heightLogo = DialogHelper.dpToPx(this, logoSize);

		Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(target);

		canvas.drawBitmap(qrcodeBitmap, 0, 0, null);
		canvas.drawBitmap(logoBitmap, (width - widthLogo) / 2, (height - heightLogo) / 2, null);

		Bitmap logoBackground = BitmapFactory.decodeResource(getResources(),
				R.drawable.qrcode_userbord);
		Bitmap scaledLogoBackground = Bitmap.createScaledBitmap(logoBackground,
				DialogHelper.dpToPx(this, logoSize), DialogHelper.dpToPx(this, logoSize), true);
		canvas.drawBitmap(scaledLogoBackground, (width - widthLogo) / 2, (height - heightLogo) / 2,
				null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return target;
	}

	/**
	 * Expects extras on the launching intent. The task description comes from the "body" key.
	 */
	private void readIntentExtras() {

		Bundle bundle = getIntent().getExtras();

		taskName = bundle.getString("taskName");
		point = bundle.getString("point");
		endTs = bundle.getLong("endTs");
		remainingNum = bundle.getString("remainingNum");
		myCode = bundle.getString("myCode");
		taskDescription = bundle.getString("body");

	}

	private void bindViews() {

		findViewById(R.id.Button_Back).setOnClickListener(this);
		findViewById(R.id.Button_CopyInviteCode).setOnClickListener(this);
		findViewById(R.id.Button_Invite).setOnClickListener(this);
		findViewById(R.id.Button_InviteFB).setOnClickListener(this);

		TextView textView_TaskName = (TextView) findViewById(R.id.TextView_TaskName);
		TextView textView_TaskPoint = (TextView) findViewById(R.id.TextView_TaskPoint);
		TextView textView_Deadline = (TextView) findViewById(R.id.TextView_Deadline);
		TextView textView_LimitMember = (TextView) findViewById(R.id.TextView_LimitMember);
		TextView textView_InviteCode = (TextView) findViewById(R.id.TextView_InviteCode);

		TextView textView_TaskDes = (TextView) findViewById(R.id.TextView_TaskDes);

		textView_TaskDes.setText(taskDescription);
		textView_TaskName.setText(taskName);
		textView_TaskPoint.setText(point);
		if (remainingNum.equals("-1")) {
			textView_LimitMember.setText("不限名額");
		} else {
			textView_LimitMember.setText(remainingNum);
		}

		textView_InviteCode.setText(myCode);
		textView_Deadline.setText(DialogHelper.formatDate(endTs * 1000L));

		ImageView imageView_QrcodePicture = (ImageView) findViewById(R.id.ImageView_QrcodePicture);

		// The code is encoded at the full QR size. When encoding yields null, the image view keeps
		// its layout content and qrcodeBitmap stays null.
		Bitmap qrcodeBitmapOriginal = DialogHelper.encodeBarcodeBitmap(myCode,
				com.google.zxing.BarcodeFormat.QR_CODE,
				DialogHelper.dpToPx(this, qrcodeSize),
				DialogHelper.dpToPx(this, qrcodeSize));

		if (qrcodeBitmapOriginal != null) {

			Bitmap logoImageScale = null;

			//此為load user圖片
			String photo = ProfilePrefs.getPhoto(this);
			// An empty stored picture means the plain QR code is shown without a logo.
			if (!photo.equals("")) {

				logoImageScale = DialogHelper.decodeBase64Bitmap(photo);
				// A picture that cannot be decoded leaves the plain QR code, as with none stored.
				if (logoImageScale != null)
					logoImageScale = Bitmap.createScaledBitmap(logoImageScale,
						DialogHelper.dpToPx(this, logoSize),
						DialogHelper.dpToPx(this, logoSize), true);

			}

			// A logo exists only when a stored photo was present and decoded. Otherwise the plain
			// QR code is shown.
			if (logoImageScale != null) {

				int width = DialogHelper.dpToPx(this, logoSize);
				int height = DialogHelper.dpToPx(this, logoSize);

				logoImageScale = Bitmap.createScaledBitmap(logoImageScale, width, height, true);

				qrcodeBitmap = composeQrcode(qrcodeBitmapOriginal, logoImageScale);

				if (qrcodeBitmap != null) {
					imageView_QrcodePicture.setImageBitmap(qrcodeBitmap);

				}

			} else {
				qrcodeBitmap = qrcodeBitmapOriginal;
				imageView_QrcodePicture.setImageBitmap(qrcodeBitmap);
			}

		}

	}

	/**
	 * The poster is drawn before the capability check, from whatever qrcodeBitmap bindViews left.
	 */
	private void shareToFacebook() {
		Bundle params = new Bundle();
		params.putString("message", shareBody);

		Bitmap target = createSharePoster(qrcodeBitmap);

		// A share is attempted only when ShareDialog.canShow accepts SharePhotoContent. Otherwise the tap does
		// nothing.
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			SharePhoto photo = new SharePhoto.Builder().setBitmap(target).build();
			SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
			shareManager.show(content);

		}
	}

	@Override
	public void finish() {

		Intent intent = new Intent(this, TaskTaskList.class);
		startActivity(intent);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.Button_Back:
				finish();
				break;

			case R.id.Button_CopyInviteCode:
				// From API 11 the content ClipboardManager takes a plain-text ClipData. Older
				// devices use the text ClipboardManager's setText.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText(
							"label",
							inviteMessage);
					clipboard.setPrimaryClip(clip);

				} else {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(inviteMessage);
				}
				Toast.makeText(this, "邀請碼已複製", Toast.LENGTH_SHORT).show();

				break;

			// Copies the same message as the copy button, then hands it to any app that accepts
			// plain text via ACTION_SEND.
			case R.id.Button_Invite:
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText(
							"label",
							inviteMessage);
					clipboard.setPrimaryClip(clip);

				} else {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(inviteMessage);
				}
				Toast.makeText(this, "邀請碼已複製", Toast.LENGTH_SHORT).show();

				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
				shareIntent.setType("text/plain");
				startActivity(shareIntent);

				break;

			case R.id.Button_InviteFB:

				// Sharing starts only from the confirm listener, so nothing is drawn or shared
				// unless the user confirms.
				DialogHelper.showConfirmDialog(this,
						"",
						"是否確定要分享邀請碼到facebook？", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								shareToFacebook();

							}
						}, null);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_task_detail_invite);

		readIntentExtras();
		bindViews();

		// Built after bindViews from myCode, which readIntentExtras set. The code sits between
		// corner brackets in both messages.
		inviteMessage = "【ZeroCard x 熊賺錢】幫我管理會員卡，讓我輕鬆出門，還結合了賺禮券的功能！只要動動手指頭，就能把多種禮券帶回家，實用又有趣，快一起來玩吧！\n\n我的邀請碼\n"
				+ "『"
				+ myCode
				+ "』\n\n(記得複製起來喔！)\n\n" + "APP下載連結：http://download.example/app";

		shareBody = "【ZeroCard x 熊賺錢】幫我管理會員卡，讓我輕鬆出門，還結合了賺禮券的功能！只要動動手指頭，就能把多種禮券帶回家，實用又有趣，快一起來玩吧！"
				+ "\n\n我的邀請碼『" + myCode + "』，\n\n" + "APP下載連結：http" +
				"://download.example/app" + "\n\n下載APP後，也可以掃描圖片中的QR code來輸入我的邀請碼喔！";

		// The SDK is initialized before the ShareDialog is constructed, which the dialog needs.
		FacebookSdk.sdkInitialize(getApplicationContext());
		shareManager = new ShareDialog(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with trackScreenExit in onStop, so each visible period is reported as one enter
		// and one exit.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
