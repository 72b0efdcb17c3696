/*
 * Builds the task list screen. loadTasks fetches two special task details and one task page on a
 * worker thread, then posts back to the main thread to append rows to taskList, the list of row
 * maps that taskAdapter renders. Rows go in a fixed order: the game row, an optional invite row,
 * an optional CynoMex row, a footer row, then one row per task whose type addTaskByType
 * recognises. Row clicks open activities, some for a result, and onActivityResult then reloads the
 * list, clears the CynoMex badge or follows a menu choice. finish needs a second call within two
 * seconds unless exitConfirmEnabled was cleared first.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.util.TaskListAdapter;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ItemPage;
import com.pririria.app.ZeroCard.profile.ProfileData;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;
import com.pririria.app.ZeroCard.profile.TaskItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskTaskList extends Activity implements View.OnClickListener
{
	/**
	 * Seven row-map keys and seven view ids in matching order (t_icon with the mission icon view,
	 * t_name with the name text, and so on), handed together to TaskListAdapter.
	 */
	private String[] listKeys = { "t_listTouch", "t_icon", "t_point", "t_name", "t_re_upload", "t_read_icon", "t_state_image" };
	private int[] listViewIds = { R.id.RelativeLayout_Listitem, R.id.ImageView_MissionIcon, R.id.TextView_TaskPoint, R.id.TextView_TaskName, R.id.RelativeLayout_ReUpload,
			R.id.ImageView_ReadIcon, R.id.ImageView_State };

	private ListView taskListView;
	private RelativeLayout gameDes1Layout, gameDes2Layout, gameDes3Layout;
	private ImageView emptyImage;
	private TaskListAdapter taskAdapter;
	/**
	 * The same list instance the adapter was built over, so rows are added or cleared in place and
	 * then notifyDataSetChanged is called.
	 */
	private List<HashMap<String, Object>> taskList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Number of items on the last loaded page, counted before type filtering; it decides whether
	 * the empty image shows.
	 */
	private int taskCount = 0;
	private ProgressDialog loadingDialog;
	private Handler handler = new Handler();

	/**
	 * Written by the loader thread and read on the main thread after the post; onActivityResult
	 * also reads inviteTask to find the CynoMex row's index.
	 */
	private ProfileData inviteTask, cynoMexTask;
	/**
	 * Read when the CynoMex row is built and again when it is clicked; a 360 OK result clears it.
	 */
	private boolean newCynoMex = false;

	private TextView myPointText;

	/**
	 * Set only by the loading dialog's cancel listener; the posted result checks it and drops
	 * everything when it is true.
	 */
	private boolean loadCancelled = false;
	/**
	 * Cleared just before a finish call that must close the screen at once, bypassing the
	 * double-press check.
	 */
	private boolean exitConfirmEnabled = true;

	private void setupViews()
	{
		findViewById(R.id.Button_TaskMenu).setOnClickListener(this);
		findViewById(R.id.Button_GoToGameDes2).setOnClickListener(this);
		findViewById(R.id.Button_GoToGameDes3).setOnClickListener(this);
		findViewById(R.id.Button_GoToGame).setOnClickListener(this);

		gameDes1Layout = (RelativeLayout) findViewById(R.id.RelativeLayout_GameDes1);
		gameDes2Layout = (RelativeLayout) findViewById(R.id.RelativeLayout_GameDes2);
		gameDes3Layout = (RelativeLayout) findViewById(R.id.RelativeLayout_GameDes3);

		taskListView = (ListView) findViewById(R.id.ListView);

		// An empty stored photo skips decoding, and the ImageView keeps what the layout defines.
		String photo = ProfilePrefs.getPhoto(this);
		if (!photo.equals(""))
		{
			Bitmap bitmap = DialogHelper.decodeBase64Bitmap(photo);
			ImageView myPicImage = (ImageView) findViewById(R.id.ImageView_MyPicture);
			myPicImage.setImageBitmap(bitmap);
		}
		((TextView) findViewById(R.id.TextView_MyName)).setText(ProfilePrefs.getName(this));
		myPointText = (TextView) findViewById(R.id.TextView_MyPoint);
		myPointText.setText(ProfilePrefs.getBonus(this));

		emptyImage = (ImageView) findViewById(R.id.ImageView_Bear);

		// The adapter is attached while taskList is still empty; loadTasks fills it later.
		taskAdapter = new TaskListAdapter(this, taskList, listKeys, listViewIds);
		taskListView.setAdapter(taskAdapter);
	}

	/**
	 * Appends the CynoMex row, whose click opens TaskTask_10001_CynoMex with request code 360. The
	 * badge depends on newCynoMex, so loadTasks sets that flag before calling this.
	 */
	private void addCynoMexItem(final ProfileData data)
	{
		final HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("resource", R.layout.t_task_listitem);
		item.put("t_icon", TaskHelper.getTypeIcon(data.type));
		item.put("t_read_icon", R.drawable.icon_news);
		item.put("t_point", data.point);
		item.put("t_name", data.name);
		item.put("t_listTouch", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				bundle.putString("taskName", data.name);
				bundle.putString("point", data.point);
				bundle.putLong("endTs", data.endTs);
				bundle.putString("remainingNum", data.places);
				bundle.putString("taskHtml", data.body);
				// newCynoMex is read when the row is clicked, so a value changed after the row was
				// built is the one sent.
				bundle.putBoolean("isNewCynoMex", newCynoMex);

				Intent intent = new Intent(TaskTaskList.this, TaskTask_10001_CynoMex.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 360);
			}
		});

		if (newCynoMex)
		{
			item.put("t_read_icon", R.drawable.icon_news);
		}
		else
		{
			item.put("t_read_icon", null);
		}

		taskList.add(item);
	}

	/**
	 * Chooses the activity a task row opens from its type code; types 2, 3 and 301 share
	 * TaskTask2a3_FbPost. A type with no case adds no row, though it still counts in taskCount.
	 */
	private void addTaskByType(final TaskItem item)
	{
		switch (item.type)
		{
			case 1:
				addTaskItem(item, TaskTask1.class);
				break;

			case 2:
				addTaskItem(item, TaskTask2a3_FbPost.class);
				break;

			case 3:
				addTaskItem(item, TaskTask2a3_FbPost.class);
				break;

			case 5:
				addTaskItem(item, TaskTask5.class);
				break;

			case 7:
				addTaskItem(item, TaskTask7.class);
				break;

			case 9:
				addTaskItem(item, TaskTask9.class);
				break;

			case 101:
				addTaskItem(item, TaskTask101.class);
				break;

			case 301:
				addTaskItem(item, TaskTask2a3_FbPost.class);
				break;

			case 701:
				addTaskItem(item, TaskTask701.class);
				break;
		}
	}

	/**
	 * Builds an ordinary task row. The task has room while places minus join is above zero: places
	 * 10 and join 7 leave 3, so the row opens activityClass with request code 350, and an OK
	 * result reloads the whole list. Places 10 and join 10 leave 0, so the row shows the full
	 * badge and opens TaskTaskOnlyDetail without expecting a result.
	 */
	private void addTaskItem(final TaskItem item, final Class<?> activityClass)
	{
		Log.d("taskName", item.name);
		Log.d("taskId", item.taskId);

		final HashMap<String, Object> taskListItem = new HashMap<String, Object>();
		taskListItem.put("resource", R.layout.t_task_listitem);
		taskListItem.put("t_icon", TaskHelper.getTypeIcon(item.type));
		taskListItem.put("t_point", item.pt);
		taskListItem.put("t_name", item.name);

		if ((item.places - item.join) > 0)
		{
			taskListItem.put("t_state_image", null);
			taskListItem.put("t_listTouch", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bundle bundle = new Bundle();
					bundle.putString("taskId", item.taskId);

					Intent intent = new Intent(TaskTaskList.this, activityClass);
					intent.putExtras(bundle);
					startActivityForResult(intent, 350);
				}
			});

			// The re-upload badge appears only when TaskPrefs finds this task id in the stored
			// value from getTaskIdAgain.
			if (TaskPrefs.hasId(TaskPrefs.getTaskIdAgain(this), item.taskId))
			{
				taskListItem.put("t_re_upload", R.drawable.icon_mission_again);
			}
			else
			{
				taskListItem.put("t_re_upload", null);
			}
		}
		else
		{
			taskListItem.put("t_state_image", R.drawable.mission_icon_full);
			taskListItem.put("t_listTouch", new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Bundle bundle = new Bundle();
					bundle.putString("taskId", item.taskId);
					Intent intent = new Intent(TaskTaskList.this, TaskTaskOnlyDetail.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

			taskListItem.put("t_re_upload", null);
		}

		taskList.add(taskListItem);
	}

	/**
	 * Shows a cancelable progress dialog, fetches on a new thread and applies the results on the
	 * main thread. Cancelling only sets loadCancelled: the fetch still runs to the end, but
	 * nothing is shown. Rows are appended to whatever taskList holds, so a reload must clear it
	 * first, as the 350 result does.
	 */
	private void loadTasks()
	{
		loadCancelled = false;
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				loadCancelled = true;
			}
		});

		new Thread()
		{
			public void run()
			{
				// Both special tasks are fetched before the list; a null or nonzero errorCode leaves that
				// row out.
				inviteTask = ZeroCardApi.getTaskDetailIos(TaskTaskList.this, "10002");
				cynoMexTask = ZeroCardApi.getTaskDetailIos(TaskTaskList.this, "10001");

				// Only one page is requested, with the argument 0.
				final ItemPage page = ZeroCardApi.getTaskList(TaskTaskList.this, 0);

				// Views may only be touched on the main thread. handler was created there when the
				// activity was built, so the results are posted through it.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!loadCancelled)
						{
							loadingDialog.dismiss();

							if (page == null)
							{
								DialogHelper.showAlertDialog(TaskTaskList.this, "", "暫時無法取得資料，請稍候再試...", null);
							}
							else
							{
								// An errorCode of 0 builds the list, -100 means an expired token,
								// and any other value gets the generic alert.
								if (page.errorCode == 0)
								{
									addGameItem();

									if (inviteTask != null && inviteTask.errorCode == 0)
									{
										addInviteItem(inviteTask);
									}

									if (cynoMexTask != null && cynoMexTask.errorCode == 0)
									{
										// The row counts as new when the end timestamp stored in
										// TaskPrefs differs from the fetched one.
										if (TaskPrefs.getCynoMexEndTs(TaskTaskList.this) != cynoMexTask.endTs)
										{
											newCynoMex = true;
										}

										addCynoMexItem(cynoMexTask);
									}

									// The footer goes in before the ordinary tasks, so task rows
									// follow it.
									addFooterItem();

									ArrayList<TaskItem> taskItems = page.items;
									taskCount = taskItems.size();

									for (int i = 0; i < taskCount; i++)
									{
										TaskItem item = taskItems.get(i);
										addTaskByType(item);
									}

									taskAdapter.notifyDataSetChanged();

									// Counts every page item, so a page whose items all have
									// unknown types still hides the empty image.
									if (taskCount == 0)
									{
										emptyImage.setVisibility(View.VISIBLE);
									}
									else
									{
										emptyImage.setVisibility(View.GONE);
									}

									// Daily greeting: when a login day is recorded (not -1) and
									// today's formatted date differs from the stored last day, the
									// date is saved first and TaskLoginBear opens. It therefore
									// shows at most once per formatted day.
									if (ProfilePrefs.getLoginDay(TaskTaskList.this) != -1)
									{
										String nowDay = DialogHelper.formatDate(System.currentTimeMillis());
										if (!nowDay.equals(ProfilePrefs.getLastLoginDay(TaskTaskList.this)))
										{
											ProfilePrefs.setLastLoginDay(TaskTaskList.this, nowDay);

											Intent intent = new Intent(TaskTaskList.this, TaskLoginBear.class);
											startActivity(intent);
										}
									}
								}
								else if (page.errorCode == -100)
								{
									// token expire
									TaskPrefs.setTaskFbToken(TaskTaskList.this, "");
									// Both tokens are blanked before the alert. The alert's button
									// opens ZeroCardMenu but does not finish this screen.
									TaskPrefs.setTaskApiToken(TaskTaskList.this, "");

									DialogHelper.showAlertDialog(TaskTaskList.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											Intent intent = new Intent(TaskTaskList.this, ZeroCardMenu.class);
											startActivity(intent);
										}
									});
								}
								else
								{
									DialogHelper.showAlertDialog(TaskTaskList.this, "", "暫時無法取得資料，請稍候再試...", null);
								}
							}
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Appends the invite row. A click does nothing while nameEntry is null; otherwise it opens
	 * TaskTask_10002_Invite with the details and the invite code, not for a result.
	 */
	private void addInviteItem(final ProfileData data)
	{
		final HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("resource", R.layout.t_task_listitem);
		item.put("t_icon", TaskHelper.getTypeIcon(data.type));
		item.put("t_point", data.point);
		item.put("t_name", data.name);
		item.put("t_listTouch", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (data.nameEntry != null)
				{
					Bundle bundle = new Bundle();
					bundle.putString("taskName", data.name);
					bundle.putString("point", data.point);
					bundle.putLong("endTs", data.endTs);
					bundle.putString("remainingNum", data.places);
					bundle.putString("myCode", data.nameEntry.inviteCode);
					bundle.putString("body", data.body);

					Intent intent = new Intent(TaskTaskList.this, TaskTask_10002_Invite.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		taskList.add(item);
	}

	/**
	 * Fixed first row with a constant 100 points. Its click opens TaskGame and clears
	 * exitConfirmEnabled, so the finish call right after closes the screen at once.
	 */
	private void addGameItem()
	{
		final HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("resource", R.layout.t_task_listitem);
		item.put("t_icon", R.drawable.mission_icon_member);
		item.put("t_point", "100");
		item.put("t_name", "天天抽太吉籤，100點等你拿！");
		item.put("t_listTouch", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TaskTaskList.this, TaskGame.class);
				startActivity(intent);

				exitConfirmEnabled = false;
				finish();
			}
		});

		taskList.add(item);
	}

	/**
	 * The footer uses the second layout and no other keys, so it has no click listener.
	 */
	private void addFooterItem()
	{
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("resource", R.layout.t_task_listitem_2);

		taskList.add(item);
	}

	/**
	 * Starts at 0, so the first guarded finish call always just records the time and shows the
	 * toast.
	 */
	long lastBackPressTime = 0;

	/**
	 * Every finish call goes through here. While exitConfirmEnabled is true, a call within 2000 ms
	 * of the previous one closes the screen; otherwise it stores the time and shows a toast. Calls
	 * at 0 ms and 1500 ms close the screen, while calls at 0 ms and 2500 ms only toast twice.
	 */
	@Override
	public void finish()
	{
		if (exitConfirmEnabled)
		{
			if (System.currentTimeMillis() - lastBackPressTime < 2000L)
			{
				super.finish();
			}
			else
			{
				lastBackPressTime = System.currentTimeMillis();

				Toast.makeText(this, getString(R.string.t_touch_again_to_close), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			super.finish();
		}
	}

	/**
	 * Only RESULT_OK results act. 350 (a task activity) refreshes the points and rebuilds the
	 * list, 360 (CynoMex) clears that row's badge in place, and 888 (TaskMenu) opens the chosen
	 * screen and closes this one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			int menuClickKey;

			switch (requestCode)
			{
				case 350:
					myPointText.setText(ProfilePrefs.getBonus(this));
					// loadTasks appends, so the old rows are cleared first, and the adapter is
					// told before the new load starts.
					taskList.clear();
					taskAdapter.notifyDataSetChanged();
					loadTasks();
					break;

				case 360:
					newCynoMex = false;
					// The ad row follows the game row, and the invite row when it was added.
					taskList.get(inviteTask != null && inviteTask.errorCode == 0 ? 2 : 1).put("t_read_icon", null);
					taskAdapter.notifyDataSetChanged();
					break;

				case 888:
					// Falls back to -1 when the result has no menuClickKey extra.
					menuClickKey = data.getIntExtra("menuClickKey", -1);
					switch (menuClickKey)
					{
						case TaskMenu.MENU_CLICK_GIFT:
							Intent intent = new Intent(this, TaskGift.class);
							startActivity(intent);
							exitConfirmEnabled = false;
							finish();
							break;

						case TaskMenu.MENU_CLICK_TASK_RECORD:
							intent = new Intent(this, TaskRecord.class);
							startActivity(intent);
							exitConfirmEnabled = false;
							finish();
							break;

						case TaskMenu.MENU_CLICK_TASK_SETTING:
							intent = new Intent(this, TaskSetting.class);
							startActivity(intent);
							exitConfirmEnabled = false;
							finish();
							break;

						case TaskMenu.MENU_CLICK_HOME:
							exitConfirmEnabled = false;
							finish();
							break;

						case TaskMenu.MENU_CLICK_GAME:
							intent = new Intent(this, TaskGame.class);
							startActivity(intent);
							exitConfirmEnabled = false;
							finish();
							break;
					}

					break;
			}
		}
	}

	/**
	 * The menu button opens TaskMenu for request 888. The two description buttons step through the
	 * intro panels, and the last button records that the intro was seen before leaving for
	 * TaskGame.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent;

		switch (v.getId())
		{
			case R.id.Button_TaskMenu:
				intent = new Intent(this, TaskMenu.class);
				startActivityForResult(intent, 888);
				break;

			case R.id.Button_GoToGameDes2:
				gameDes1Layout.setVisibility(View.GONE);
				gameDes2Layout.setVisibility(View.VISIBLE);
				gameDes3Layout.setVisibility(View.GONE);
				break;

			case R.id.Button_GoToGameDes3:
				gameDes1Layout.setVisibility(View.GONE);
				gameDes2Layout.setVisibility(View.GONE);
				gameDes3Layout.setVisibility(View.VISIBLE);
				break;

			case R.id.Button_GoToGame:
				TaskPrefs.setTaskShowGameUse(this, true);
				intent = new Intent(this, TaskGame.class);
				startActivity(intent);
				exitConfirmEnabled = false;
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_task_list);

		setupViews();

		// The first intro panel shows until Button_GoToGame sets this preference.
		if (!TaskPrefs.isTaskShowGameUse(this))
		{
			gameDes1Layout.setVisibility(View.VISIBLE);
		}

		loadTasks();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reads the launching intent on every resume, so a nonzero state extra shows the
		// already-run alert, with the name extra, each time the screen comes back.
		Intent intent = getIntent();

		if (intent != null)
		{
			int state = intent.getIntExtra("state", 0);
			String name = intent.getStringExtra("name");

			switch (state)
			{
				case 0:
					break;

				default:
					DialogHelper.showAlertDialog(this, "任務已執行", "您已經執行過 " + name + " 囉！", null);
					break;
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Screen enter and exit are reported in onStart and onStop, using the class name as the
		// screen name.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop()
	{
		super.onStop();

		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
