/*
 * Settings screen that opens the profile, info, help and point-exchange screens and relays
 * navigation picked on the task menu. The menu and the exchange screen are started for a result
 * under request codes 888 and 889, and onActivityResult acts on those codes. A menu choice starts
 * the chosen screen, clears confirmExit and closes this one. A successful exchange hides the
 * exchange button. Otherwise any call to finish needs a second call within two seconds before the
 * screen really closes.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

/**
 * 「設定」的列表
 *
 */
public class TaskSetting extends Activity implements View.OnClickListener {
	/**
	 * Time of the last refused close. It starts at 0, so the first finish call always falls
	 * outside the two-second window.
	 */
	long lastBackPressTime = 0;
	/**
	 * Cleared only before a menu-driven close so finish closes at once. It is never set back to
	 * true.
	 */
	private boolean confirmExit = true;

	private void bindButtons() {
		findViewById(R.id.Button_TaskMenu).setOnClickListener(this);
		findViewById(R.id.Button_EditProfile).setOnClickListener(this);
		findViewById(R.id.Button_What).setOnClickListener(this);
		findViewById(R.id.Button_QA).setOnClickListener(this);
		findViewById(R.id.Button_ChangePoint).setOnClickListener(this);
		// 已匯入過ZeroCard點數就不再顯示
		if (ProfilePrefs.getExchangeZc(this))
			findViewById(R.id.Button_ChangePoint).setVisibility(View.GONE);
	}

	// 需在兩秒內再按一次才會關閉
	@Override
	public void finish() {
		if (confirmExit) {
			// Example: a call at 10000 ms stores 10000 and shows the toast. A second call at 11500
			// gives 1500 < 2000 and closes. A call at 12500 instead shows the toast again and
			// restarts the window.
			if (System.currentTimeMillis() - lastBackPressTime < 2000) {
				super.finish();
			} else {
				lastBackPressTime = System.currentTimeMillis();
				Toast.makeText(TaskSetting.this, getString(R.string.t_touch_again_to_close),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			super.finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 888: {
				// A reply without the key yields -1, which matches no case and does nothing.
				int menuClick = data.getIntExtra("menuClickKey", -1);
				switch (menuClick) {
				case TaskMenu.MENU_CLICK_TASK_LIST:
					startActivity(new Intent(TaskSetting.this, TaskTaskList.class));
					// The flag must be cleared before finish(), or the override would show the
					// toast instead of closing.
					confirmExit = false;
					finish();
					break;
				case TaskMenu.MENU_CLICK_GIFT:
					startActivity(new Intent(TaskSetting.this, TaskGift.class));
					confirmExit = false;
					finish();
					break;
				case TaskMenu.MENU_CLICK_TASK_RECORD:
					startActivity(new Intent(TaskSetting.this, TaskRecord.class));
					confirmExit = false;
					finish();
					break;
				case TaskMenu.MENU_CLICK_GAME:
					startActivity(new Intent(TaskSetting.this, TaskGame.class));
					confirmExit = false;
					finish();
					break;
				// Home starts nothing and only closes this screen, returning to whatever is below
				// it.
				case TaskMenu.MENU_CLICK_HOME:
					confirmExit = false;
					finish();
					break;
				default:
					break;
				}
				break;
			}
			// The exchange screen returns RESULT_OK on success or when points were already
			// exchanged, so the button is hidden the same way bindButtons does.
			case 889:
				findViewById(R.id.Button_ChangePoint).setVisibility(View.GONE);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_TaskMenu:
			startActivityForResult(new Intent(TaskSetting.this, TaskMenu.class), 888);
			break;
		case R.id.Button_EditProfile: {
			Intent it = new Intent(this, TaskSettingProfile.class);
			startActivity(it);
			break;
		}
		case R.id.Button_What: {
			Intent it = new Intent(this, TaskSettingWhat.class);
			startActivity(it);
			break;
		}
		case R.id.Button_QA: {
			Bundle bundle = new Bundle();
			bundle.putInt("taskWebView", 900);
			Intent i = new Intent(TaskSetting.this, TaskWebView.class);
			i.putExtras(bundle);
			startActivity(i);
			break;
		}
		case R.id.Button_ChangePoint:
			startActivityForResult(new Intent(TaskSetting.this, TaskSettingChangePoint.class), 889);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before bindButtons, which looks up its views.
		setContentView(R.layout.t_setting);
		bindButtons();
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(TaskSetting.this, this.getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with trackScreen in onStart so each visible period is reported once.
		AnalyticsTracker.getInstance().trackScreenExit(TaskSetting.this, this.getClass().getName());
	}
}
