/*
 * Lets the user write a nickname and comment for one store and post it to the server, optionally
 * marked secret. The store is read from the launching intent's extras before the views are bound,
 * so its name can be shown. Tapping the finish area checks both fields, shows a progress dialog
 * and posts on a background thread. On success the result is set to RESULT_OK and cancelOnFinish
 * is cleared so the overridden finish() keeps it. On failure an alert is posted back to the main
 * thread through the handler.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.model.StoreInfo2;

public class MembershipCardCommentWrite extends Activity implements
		View.OnClickListener
{
	/**
	 * Replaced in onCreate by the configured style; every layout and drawable name on this screen
	 * is built from it.
	 */
	private String themePrefix = "s00";

	StoreInfo2							storeInfo	= new StoreInfo2();

	private TextView					storeNameView;
	private EditText					nicknameInput;
	private EditText					contentInput;
	private ImageButton					secretButton;

	private Handler						handler		= new Handler();
	private ProgressDialog				progressDialog;

	/**
	 * Toggled on the main thread by the secret button and read by the posting thread to choose the
	 * comment type.
	 */
	private boolean						secretMode	= false;

	// when true, finish() reports RESULT_CANCELED to the caller
	private boolean						cancelOnFinish = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before any resource lookup, because every lookup name starts with this prefix.
		themePrefix = AppConfig.getLayoutStyle(this);
		
		String resourceName;
		int resourceId;

		// get the themed layout resource ID
		resourceName = themePrefix + "_membership_card_comment_write";
		// The layout is resolved by name at run time; for example, prefix "s00" gives
		// "s00_membership_card_comment_write".
		resourceId = this.getResources().getIdentifier(resourceName, "layout",
				this.getPackageName());
		this.setContentView(resourceId);

		// Must come before initViews, which shows storeInfo.storeName.
		readIntentExtras();

		initViews();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
	}

	@Override
	public void onStop()
	{
		super.onStop();

		AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
	}

	private void readIntentExtras()
	{
		Bundle bundle = getIntent().getExtras();

		storeInfo.readFromBundle(bundle);
	}

	private void initViews()
	{
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.RelativeLayout_Finish).setOnClickListener(this);

		secretButton = (ImageButton) findViewById(R.id.ImageButton_SecretMsg);
		secretButton.setOnClickListener(this);

		storeNameView = (TextView) findViewById(R.id.TextView_StoreName);
		storeNameView.setText(storeInfo.storeName);

		nicknameInput = (EditText) findViewById(R.id.EditText_Nickname);

		contentInput = (EditText) findViewById(R.id.EditText_Content);
	}

	/**
	 * Shows the checked state with the themed drawable, for example "s00_check_click".
	 */
	private void showSecretChecked()
	{
		String drawableName = themePrefix + "_check_click";
		int drawableId = getResources().getIdentifier(drawableName, "drawable",
				getPackageName());

		secretButton.setImageResource(drawableId);
	}

	private void showSecretUnchecked()
	{
		String drawableName = themePrefix + "_check";
		int drawableId = getResources().getIdentifier(drawableName, "drawable",
				getPackageName());

		secretButton.setImageResource(drawableId);
	}

	@Override
	public void finish()
	{
		// The Back button and any other finish() while the flag is set report RESULT_CANCELED with
		// an empty intent; otherwise the result set earlier stands.
		if (cancelOnFinish == true)
		{
			setResult(RESULT_CANCELED, new Intent());

			super.finish();
		}
		else
		{
			super.finish();
		}
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		switch (viewId)
		{
			case R.id.ImageButton_Back:
			{
				finish();
				break;
			}
			case R.id.RelativeLayout_Finish:
			{
				final String nickname = nicknameInput.getText().toString();
				final String content = contentInput.getText().toString();

				// The nickname is checked first, so if both fields are empty only its alert shows.
				// The test is exact, so text made only of spaces passes.
				if (nickname.equals(""))
				{
					DialogHelper.showAlertDialog(this, "", getString(R.string.please_write_nickname),
							null);
				}
				else if (content.equals(""))
				{
					DialogHelper.showAlertDialog(this, "", getString(R.string.please_write_comment),
							null);
				}
				else
				{
					// The dialog can be cancelled, but the cancel listener is empty, so cancelling
					// only hides it and the post still runs.
					this.progressDialog = ProgressDialog.show(this, "", getString(R.string.waiting),
							false, true, new DialogInterface.OnCancelListener(){
								@Override
								public void onCancel(DialogInterface dialog)
								{
								}
					});

					new Thread(){
						@Override
						public void run()
						{
							String sessionId = DialogHelper.getDeviceId(MembershipCardCommentWrite.this);
							String commentType;

							// "2" marks a secret comment, "1" a public one
							if(MembershipCardCommentWrite.this.secretMode == true)
							{
								commentType = "2";
							}
							else
							{
								commentType = "1";
							}
							
							// The device id serves as the session id, and the comment is posted
							// against storeInfo.storeId.
							if (ZeroCardApi.postComment (sessionId, storeInfo.storeId, nickname, content, commentType) == true)
							{
								progressDialog.dismiss();
								
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);

								// Cleared before finish() so the override does not replace
								// RESULT_OK with RESULT_CANCELED.
								MembershipCardCommentWrite.this.cancelOnFinish = false;
								finish();
							}
							else
							{
								progressDialog.dismiss();
								// The alert is posted through the handler, which was created on
								// the main thread, because dialogs must be shown there; a closed
								// screen shows none.
								handler.post(new Runnable(){
									@Override
									public void run()
									{
										if (isFinishing()) return;
										DialogHelper.showAlertDialog(MembershipCardCommentWrite.this, "",
												getString (R.string.upload_comment_error),
												new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.cancel();
											}
										});
									}
								});
							}
						}
					}.start();					
				}
				break;
			}
			case R.id.ImageButton_SecretMsg:
			{
				// Each tap flips the flag and swaps the drawable to match.
				if (secretMode == true)
				{
					secretMode = false;
					showSecretUnchecked();
				}
				else
				{
					secretMode = true;
					showSecretChecked();
				}
				break;
			}
		}
	}
}
