/*
 * Hub screen for the shake game: Start opens the game screen, and the menu button opens TaskMenu,
 * whose result decides where to go next. finish is overridden so that Back needs two presses
 * within two seconds to close. Navigation chosen from the menu first sets confirmExit to false, so
 * the screen closes at once. Screen entry and exit are reported to the analytics tracker from
 * onStart and onStop.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;

public class TaskGame extends Activity implements View.OnClickListener {

	/**
	 * Time of the last press that only showed the toast; starting at 0 makes the first press
	 * always just warn.
	 */
	long lastBackTime = 0;
	private boolean confirmExit = true;

	private void initViews() {
		findViewById(R.id.Button_TaskMenu).setOnClickListener(this);
		findViewById(R.id.Button_Start).setOnClickListener(this);
	}

	/**
	 * Also reached from the Back key, whose default handling calls finish. Example: a press at
	 * t=10000 ms shows the toast. A second press at t=11500 ms closes, since 1500 < 2000. A press
	 * at t=12500 ms would only show the toast again and reset the timer.
	 */
	public void finish() {
		if (confirmExit) {
			if (System.currentTimeMillis() - lastBackTime < 2000)
				super.finish();
			else {
				lastBackTime = System.currentTimeMillis();
				Toast.makeText(TaskGame.this,
						getString(R.string.t_touch_again_to_close),
						Toast.LENGTH_SHORT).show();
			}
		} else
			super.finish();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 888:
				int menuClickKey = data.getIntExtra("menuClickKey", -1);
				// Every menu choice clears confirmExit before calling finish, so leaving skips the
				// double-press prompt; all choices but home open their screen first.
				switch (menuClickKey) {
				case TaskMenu.MENU_CLICK_TASK_LIST:
					Intent intent = new Intent(this, TaskTaskList.class);
					startActivity(intent);
					confirmExit = false;
					finish();
					break;

				case TaskMenu.MENU_CLICK_GIFT:
					Intent intent2 = new Intent(this, TaskGift.class);
					startActivity(intent2);
					confirmExit = false;
					finish();
					break;

				case TaskMenu.MENU_CLICK_TASK_RECORD:
					Intent intent3 = new Intent(this, TaskRecord.class);
					startActivity(intent3);
					confirmExit = false;
					finish();
					break;

				case TaskMenu.MENU_CLICK_TASK_SETTING:
					Intent intent4 = new Intent(this, TaskSetting.class);
					startActivity(intent4);
					confirmExit = false;
					finish();
					break;

				case TaskMenu.MENU_CLICK_HOME:
					confirmExit = false;
					finish();
					break;
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_TaskMenu:
			Intent intent = new Intent(this, TaskMenu.class);
			startActivityForResult(intent, 888);
			break;
		case R.id.Button_Start:
			Intent intent2 = new Intent(TaskGame.this, TaskGameStart.class);
			startActivity(intent2);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_game);
		this.initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this,
				getClass().getName());
	}
}
