/*
 * Shows the user's profile for editing and uploads the changes. onCreate wires the views and calls
 * loadProfile, which fetches the profile on a worker thread and posts back through handler to fill
 * the views. Each choice dialog and the date picker keep two things: an index for the label shown,
 * and a code or string in editedProfile. saveProfile copies changed text into editedProfile, sends
 * it with ZeroCardApi.setProfile and reports the result code in a dialog. profile holds what was
 * loaded and is the baseline that text edits are compared against, so a save before loading ends
 * compares against an empty ProfilePrefs.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

import java.util.Date;

/**
 * Implements View.OnClickListener so that a single onClick routes every view that initViews
 * registers with this.
 */
public class TaskSettingProfile extends Activity implements View.OnClickListener {
	
	/**
	 * Shared by loadProfile and saveProfile; each one replaces it and dismisses it from its own
	 * posted runnable.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Starts as an empty ProfilePrefs from onCreate and is then replaced by the result of
	 * ZeroCardApi.getProfile, which may be null.
	 */
	private ProfilePrefs profile = null;
	/**
	 * Collects only what the user changes: the dialogs and the date listener write into it
	 * directly, and saveProfile adds text fields that differ from profile.
	 */
	private ProfilePrefs editedProfile = null;
	private ImageView photoView = null;
	private Bitmap photo = null;
	private TextView nameView = null;
	private EditText receiveNameField = null;
	private EditText receiveAddressField = null;
	private EditText receivePhoneField = null;
	private EditText phoneField = null;
	private EditText emailField = null;
	private EditText liveField = null;
	private TextView genderView = null;
	/**
	 * -1 means nothing is selected; it is passed as the checked item to setSingleChoiceItems,
	 * where -1 leaves every item unchecked. The other index fields follow the same rule.
	 */
	private int genderIndex = -1;
	private TextView bornView = null;
	private TextView marriedView = null;
	private int marriedIndex = -1;
	private TextView educationView = null;
	private int educationIndex = -1;
	private TextView occupationView = null;
	private int occupationIndex = -1;
	private TextView officeView = null;
	private int officeIndex = -1;
	private TextView incomeView = null;
	private int incomeIndex = -1;
	
	/**
	 * Created together with the Activity on the main thread, so runnables posted to it from the
	 * worker threads run on the UI thread, where the views may be touched.
	 */
	private Handler handler = new Handler();

	
	//誕生年月日
	private int year = -1;
	private int month = -1;
	private int day = -1;
	/**
	 * year, month and day hold a 1-based calendar date, and -1 means none. onClick fills them with
	 * today's date before it opens the picker, so the guard inside onDateSet passes for any picker
	 * opened from there.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker picker, int pickedYear, int pickedMonth,
				int pickedDay) { 
			//有做過選擇 儲存
			if(year != -1 && month != -1 && day != -1){
				//取得生日設定
				year = pickedYear;
				// The picker reports January as 0, so adding 1 gives 1. For example, picking March
				// yields pickedMonth = 2 and month = 3.
				month = pickedMonth + 1;
				day = pickedDay;
				// The birth date travels in the birthYear, birthMonth and birthDay fields as year, month and
				// day strings. loadProfile reads them back in the same order, so both places must
				// change together.
				editedProfile.birthYear = String.valueOf(year);
				editedProfile.birthMonth = String.valueOf(month);
				editedProfile.birthDay = String.valueOf(day);
				
				//顯示
				bornView.setText(year + " / " + month + " / " + day);
			}
		}};
	
	
	/**
	 * Must run after setContentView, and before loadProfile, because the runnable posted by
	 * loadProfile writes into these fields.
	 */
	private void initViews(){
		//click
		findViewById(R.id.Button_Back).setOnClickListener(this);
		findViewById(R.id.Button_Save).setOnClickListener(this);
		//field
		phoneField = (EditText)findViewById(R.id.EditText_Phone);
		emailField = (EditText)findViewById(R.id.EditText_Email);
		receiveNameField = (EditText)findViewById(R.id.EditText_ReceiveName);
		receiveAddressField = (EditText)findViewById(R.id.EditText_ReceiveAddress);
		receivePhoneField = (EditText)findViewById(R.id.EditText_ReceivePhone);
		//gender
		genderView = (TextView)findViewById(R.id.TextView_Gender);
		genderView.setOnClickListener(this);
		//born
		bornView = (TextView)findViewById(R.id.TextView_Born);
		bornView.setOnClickListener(this);
		//married
		marriedView = (TextView)findViewById(R.id.TextView_Married);
		marriedView.setOnClickListener(this);
		//education
		educationView = (TextView)findViewById(R.id.TextView_Education);
		educationView.setOnClickListener(this);
		//occupation
		occupationView = (TextView)findViewById(R.id.TextView_Occupation);
		occupationView.setOnClickListener(this);
		//office
		officeView = (TextView)findViewById(R.id.TextView_Office);
		officeView.setOnClickListener(this);
		//income
		incomeView = (TextView)findViewById(R.id.TextView_Income);
		incomeView.setOnClickListener(this);
		//live
		liveField = (EditText)findViewById(R.id.EditText_Live);
		//photo
		photoView = (ImageView)findViewById(R.id.ImageView_Photo);
		//name
		nameView = (TextView)findViewById(R.id.TextView_Name);
	}
	
	
	/**
	 * The dialog can be cancelled, but cancelling only hides it. The thread keeps running, and the
	 * posted runnable still calls dismiss and fills the views.
	 */
	private void loadProfile(){
		progressDialog = ProgressDialog.show(this, "", 
				getString(R.string.reading), false, true,
				new DialogInterface.OnCancelListener(){
			@Override public void onCancel(final DialogInterface dialog) {}
		});
		(new Thread(){
			@Override
			public void run(){
				//取得資料
				profile = ZeroCardApi.getProfile(TaskSettingProfile.this, 4);
				// The label indexes and the photo download run here, off the UI thread; only their
				// results are handed to the posted runnable.
				if(profile != null){
					genderIndex = ProfilePrefs.toGenderIndex(TaskSettingProfile.this, profile.gender);
					marriedIndex = ProfilePrefs.toMaritalIndex(TaskSettingProfile.this, profile.maritalStatus);
					educationIndex = ProfilePrefs.toIncomeIndex(TaskSettingProfile.this, profile.education);
					occupationIndex = ProfilePrefs.toIndustryIndex(TaskSettingProfile.this, profile.industry);
					officeIndex = ProfilePrefs.toJobTypeIndex(TaskSettingProfile.this, profile.jobType);
					incomeIndex = ProfilePrefs.toIncomeIndex(TaskSettingProfile.this, profile.incomeRange);
					
					// Without a picLink, photo stays null and the posted runnable leaves the
					// ImageView as it is.
					if(profile.picLink != null)
						photo = TaskHelper.loadImage(profile.picLink);
				}
				// Every view update happens inside this runnable, because the loading thread
				// cannot touch views.
				handler.post(new Runnable(){
					@Override public void run(){
						//close
						progressDialog.dismiss();
						
						//set
						if(profile != null){
							//gender
							if(genderIndex != -1)
								genderView.setText(ProfilePrefs.genderLabels[genderIndex]);
							//married
							if(marriedIndex != -1)
								marriedView.setText(ProfilePrefs.maritalLabels[marriedIndex]);
							//education
							if(educationIndex != -1)
								educationView.setText(ProfilePrefs.educationLabels[educationIndex]);
							//occupation
							if(occupationIndex != -1)
								occupationView.setText(ProfilePrefs.industryLabels[occupationIndex]);
							//office
							if(officeIndex != -1)
								officeView.setText(ProfilePrefs.jobTypeLabels[officeIndex]);
							//income
							if(incomeIndex != -1)
								incomeView.setText(ProfilePrefs.incomeRangeLabels[incomeIndex]);
							//receive name
							receiveNameField.setText(profile.receiveName);
							//receive address
							receiveAddressField.setText(profile.receiveAddress);
							//receive phone
							receivePhoneField.setText(profile.receivePhone);
							//phone
							phoneField.setText(profile.phone);
							//email
							emailField.setText(profile.email);
							//live
							liveField.setText(profile.residence);
							//born
							if(!profile.birthYear.equals("")&&!profile.birthMonth.equals("")&&!profile.birthDay.equals("")){
								// Parsing the stored strings sets year, month and day, so the
								// picker opens on the saved date and not on today. For example,
								// birthMonth "7" gives month 7, and the picker then receives 6.
								year = Integer.valueOf(profile.birthYear);
								month = Integer.valueOf(profile.birthMonth);
								day = Integer.valueOf(profile.birthDay);
								//顯示
								bornView.setText(year + " / " + month + " / " + day);
							}
							//name
							nameView.setText(profile.name);
							//photo
							if(photo != null)
								photoView.setImageBitmap(photo);
						}
						else{
							// With no profile there is nothing to edit, so dismissing the alert
							// closes the screen.
							DialogHelper.showAlertDialog(TaskSettingProfile.this, "", 
									getString(R.string.t_cannot_get_data), 
									new DialogInterface.OnClickListener(){
								@Override public void onClick(final DialogInterface pdi, final int i) {
									TaskSettingProfile.this.finish();
								}});
						}
					}
				});
			}
		}).start();
	}
	
	
	/**
	 * The five other choice dialogs repeat this pattern. The current index is pre-checked, a tap
	 * updates the index, the label and the code in editedProfile, then closes the dialog. The
	 * cancel button changes nothing.
	 */
	private void showGenderDialog(){
		new AlertDialog.Builder(this)  
		.setTitle(getString(R.string.t_select))
		.setIcon(android.R.drawable.btn_star)  
		.setSingleChoiceItems(ProfilePrefs.genderLabels, genderIndex, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int which){
				genderIndex = which;
				genderView.setText(ProfilePrefs.genderLabels[genderIndex]);
				// The label array and the code conversion must list options in the same order, or
				// the label shown and the code saved will disagree.
				int code = ProfilePrefs.toOptionCode(TaskSettingProfile.this, genderIndex);
				editedProfile.gender = code;
				dialog.dismiss();
			}})
		.setNegativeButton(getString(R.string.t_cancel_alert),null) 
		.show();
	}
	
	private void showMarriedDialog(){
		new AlertDialog.Builder(this)  
		.setTitle(getString(R.string.t_select))
		.setIcon(android.R.drawable.btn_star)  
		.setSingleChoiceItems(ProfilePrefs.maritalLabels, marriedIndex, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int which){
				marriedIndex = which;
				marriedView.setText(ProfilePrefs.maritalLabels[marriedIndex]);
				// As in showGenderDialog, the chosen index is turned into the code stored in
				// editedProfile.maritalStatus.
				int code = ProfilePrefs.toStatusIndex(TaskSettingProfile.this, marriedIndex);
				editedProfile.maritalStatus = code;
				dialog.dismiss();
			}})
		.setNegativeButton(getString(R.string.t_cancel_alert),null) 
		.show();
	}
	
	private void showEducationDialog(){
		new AlertDialog.Builder(this)  
		.setTitle(getString(R.string.t_select))
		.setIcon(android.R.drawable.btn_star)  
		.setSingleChoiceItems(ProfilePrefs.educationLabels, educationIndex, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int which){
				educationIndex = which;
				educationView.setText(ProfilePrefs.educationLabels[educationIndex]);
				// The chosen position in educationLabels becomes the code sent in
				// editedProfile.education.
				int code = ProfilePrefs.toEducationCode(TaskSettingProfile.this, educationIndex);
				editedProfile.education = code;
				dialog.dismiss();
			}})
		.setNegativeButton(getString(R.string.t_cancel_alert),null) 
		.show();
	}
	
	private void showOccupationDialog(){
		new AlertDialog.Builder(this)  
		.setTitle(getString(R.string.t_select))
		.setIcon(android.R.drawable.btn_star)  
		.setSingleChoiceItems(ProfilePrefs.industryLabels, occupationIndex, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int which){
				occupationIndex = which;
				occupationView.setText(ProfilePrefs.industryLabels[occupationIndex]);
				// The chosen position in industryLabels becomes the code sent in
				// editedProfile.industry.
				int code = ProfilePrefs.toIndustryCode(TaskSettingProfile.this, occupationIndex);
				editedProfile.industry = code;
				dialog.dismiss();
			}})
		.setNegativeButton(getString(R.string.t_cancel_alert),null) 
		.show();
	}
	
	private void showOfficeDialog(){
		new AlertDialog.Builder(this)  
		.setTitle(getString(R.string.t_select))
		.setIcon(android.R.drawable.btn_star)  
		.setSingleChoiceItems(ProfilePrefs.jobTypeLabels, officeIndex, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int which){
				officeIndex = which;
				officeView.setText(ProfilePrefs.jobTypeLabels[officeIndex]);
				// The chosen position in jobTypeLabels becomes the code sent in
				// editedProfile.jobType.
				int code = ProfilePrefs.toJobTypeCode(TaskSettingProfile.this, officeIndex);
				editedProfile.jobType = code;
				dialog.dismiss();
			}})
		.setNegativeButton(getString(R.string.t_cancel_alert),null) 
		.show();
	}
	
	private void showIncomeDialog(){
		new AlertDialog.Builder(this)  
		.setTitle(getString(R.string.t_select))
		.setIcon(android.R.drawable.btn_star)  
		.setSingleChoiceItems(ProfilePrefs.incomeRangeLabels, incomeIndex, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int which){
				incomeIndex = which;
				incomeView.setText(ProfilePrefs.incomeRangeLabels[incomeIndex]);
				// The chosen position in incomeRangeLabels becomes the code sent in
				// editedProfile.incomeRange.
				int code = ProfilePrefs.toSalaryCode(TaskSettingProfile.this, incomeIndex);
				editedProfile.incomeRange = code;
				dialog.dismiss();
			}})
		.setNegativeButton(getString(R.string.t_cancel_alert),null) 
		.show();
	}
	
	
	/**
	 * The upload runs on a worker thread behind a cancellable progress dialog. As in loadProfile,
	 * cancelling does not stop the request.
	 */
	private void saveProfile(){
		progressDialog = ProgressDialog.show(this, "", 
				getString(R.string.t_edit_profile_uploading), false, true,
				new DialogInterface.OnCancelListener(){
			@Override public void onCancel(final DialogInterface dialog) {}
		});
		(new Thread(){
			// A text field is copied into editedProfile only when it differs from the loaded
			// profile, so unchanged fields keep whatever new ProfilePrefs() gave them.
			@Override
			public void run(){
				//資料檢查
				if(!receiveNameField.getText().toString().equals(profile.receiveName))
					editedProfile.receiveName = receiveNameField.getText().toString();
				if(!receiveAddressField.getText().toString().equals(profile.receiveAddress))
					editedProfile.receiveAddress = receiveAddressField.getText().toString();
				if(!receivePhoneField.getText().toString().equals(profile.receivePhone))
					editedProfile.receivePhone = receivePhoneField.getText().toString();
				if(!phoneField.getText().toString().equals(profile.phone))
					editedProfile.phone = phoneField.getText().toString();
				if(!emailField.getText().toString().equals(profile.email))
					editedProfile.email = emailField.getText().toString();
				if(!liveField.getText().toString().equals(profile.residence))
					editedProfile.residence = liveField.getText().toString();
				
				//更新資料
				final int result = ZeroCardApi.setProfile(TaskSettingProfile.this, editedProfile);
				
				// A result of 0 means success. Only then are the three receive fields also written
				// locally through the ProfilePrefs setters, using the same comparison against
				// profile as above.
				if(result == 0){
					if(!receiveNameField.getText().toString().equals(profile.receiveName))
						ProfilePrefs.setReceiveName(TaskSettingProfile.this, editedProfile.receiveName);
					if(!receiveAddressField.getText().toString().equals(profile.receiveAddress))
						ProfilePrefs.setReceiveAddress(TaskSettingProfile.this, editedProfile.receiveAddress);
					if(!receivePhoneField.getText().toString().equals(profile.receivePhone))
						ProfilePrefs.setReceivePhone(TaskSettingProfile.this, editedProfile.receivePhone);
				}
				
				
				handler.post(new Runnable(){
					@Override public void run(){
						//close
						progressDialog.dismiss();
						
						// Success closes the screen once the alert is dismissed.
						if(result == 0){
							DialogHelper.showAlertDialog(TaskSettingProfile.this, "", 
									getString(R.string.t_edit_success), 
									new DialogInterface.OnClickListener(){
								@Override public void onClick(final DialogInterface pdi, final int i) {
									TaskSettingProfile.this.finish();
								}});
						}
						else if(result == -100){
							// A result of -100 shows a prompt to log in again, and OK opens
							// ZeroCardMenu without finishing this screen.
							DialogHelper.showAlertDialog(TaskSettingProfile.this, "請重新登入", 
									"您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", 
									new DialogInterface.OnClickListener(){
								@Override public void onClick(final DialogInterface pdi, final int i) {
									TaskSettingProfile.this.startActivity(new Intent(TaskSettingProfile.this, ZeroCardMenu.class));
								}});
						}
						else{
							// For any other code the screen stays open with the edits in place, so
							// Save can be pressed again.
							DialogHelper.showAlertDialog(TaskSettingProfile.this, "", 
									getString(R.string.t_edit_profile_fail), null);
						}
					}
				});
			}
		}).start();
	}
	
	
	@Override
	public void onClick(final View v) {
		// Clicks on the gender, marital, education, occupation, office and income labels open
		// their choice dialogs. The birth-date label opens the date picker, and the buttons close
		// or save.
		switch(v.getId()){
		case R.id.Button_Back:
			TaskSettingProfile.this.finish();
			break;
			
		case R.id.TextView_Gender:
			showGenderDialog();
			break;
			
		case R.id.TextView_Born:
			//如尚未選取時間，取當天
			if(year == -1 || month == -1 || day == -1){
				// Date.getYear counts from 1900 and getMonth from 0, so both are shifted to
				// calendar values here. The picker below is given month - 1 to go back to its
				// 0-based form.
				Date date = new Date();
				year = (date.getYear() + 1900);
				month = date.getMonth() + 1;
				day = date.getDate();
			}
			//開啟時間選取對話框
			(new DatePickerDialog(TaskSettingProfile.this, dateSetListener, year, month - 1, day)).show();
			break;
			
		case R.id.TextView_Married:
			showMarriedDialog();
			break;
			
		case R.id.TextView_Education:
			showEducationDialog();
			break;
			
		case R.id.TextView_Occupation:
			showOccupationDialog();
			break;
			
		case R.id.TextView_Office:
			showOfficeDialog();
			break;
			
		case R.id.TextView_Income:
			showIncomeDialog();
			break;

		case R.id.Button_Save:
			saveProfile();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * The two ProfilePrefs objects are created before initViews and loadProfile, so dialogs opened
	 * before loading ends still have an editedProfile to write into.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_setting_profile);
		
		profile = new ProfilePrefs();
		editedProfile = new ProfilePrefs();
		
		initViews();
		loadProfile();
	}
	
	
	/**
	 * Paired with trackScreenExit in onStop, so each visible period of the screen is reported as
	 * one enter and one exit.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
	}
	
}
