/*
 * Collects a quantity and delivery details for one gift and hands them to TaskGiftExchangeCheck
 * for confirmation. The gift and an optional picture path come in through the intent, and giftType
 * decides which extra fields the form shows and how many units may be taken. The Increase and
 * Decrease buttons keep the count between zero and what the stored bonus points cover.
 * submitExchange checks the fields in a fixed order before starting the check screen with request
 * code 103. Results 1002 and 1003 from that screen are passed back to the caller, and then this
 * screen closes.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.profile.GiftInfo;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

public class TaskGiftExchange extends Activity implements View.OnClickListener 
{
	private GiftInfo gift = new GiftInfo();
	private TextView exchangeNumberView;
	private TextView exchangePointView;
	private EditText nameInput;
	private EditText addressInput;
	private EditText phoneInput;
	private EditText idNumInput;
	private EditText lineIdInput;
	private EditText emailInput;
	
	/**
	 * Points for one unit, parsed from gift.point in initViews; the counters multiply it by
	 * exchangeCount.
	 */
	private int unitPoint;
	private int exchangeCount = 0;
	/**
	 * The user's bonus points as an int; it stays 0 when the stored bonus is empty, which blocks
	 * Increase for any gift with positive points.
	 */
	private int ownedPoints = 0;
	private Bitmap picture;
	
	private void readIntent()
	{
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();	
		gift.readFromBundle(bundle);
		// BitmapImage is the path of the picture file that TaskGiftDetail wrote, or absent.
		String picturePath = intent.getStringExtra("BitmapImage");
		if (picturePath != null)
			picture = BitmapFactory.decodeFile(picturePath);
	}
	
	private void initViews()
	{
		// Types 1 and 2 show the base form, 3 adds the Line ID row and 4 the e-mail row; any other
		// type hides the whole form. Type 1 is the only one of these with no one-unit limit in
		// onClick.
		switch(gift.giftType) 
		{
			case 1:
				findViewById(R.id.ScrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.LinearLayout_LineId).setVisibility(View.GONE);
				findViewById(R.id.LinearLayout_Email).setVisibility(View.GONE);
				break;
			case 2:
				findViewById(R.id.ScrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.LinearLayout_LineId).setVisibility(View.GONE);
				findViewById(R.id.LinearLayout_Email).setVisibility(View.GONE);
				break;
			case 3:
				findViewById(R.id.ScrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.LinearLayout_LineId).setVisibility(View.VISIBLE);
				findViewById(R.id.LinearLayout_Email).setVisibility(View.GONE);
				break;
			case 4:
				findViewById(R.id.ScrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.LinearLayout_LineId).setVisibility(View.GONE);
				findViewById(R.id.LinearLayout_Email).setVisibility(View.VISIBLE);
				break;
			default:
				findViewById(R.id.ScrollView).setVisibility(View.GONE);
				break;
		}
		
		//Buttons
		this.findViewById(R.id.Button_Back).setOnClickListener(this);
		this.findViewById(R.id.Button_Decrease).setOnClickListener(this);
		this.findViewById(R.id.Button_Increase).setOnClickListener(this);
		this.findViewById(R.id.Button_SameMemberInfo).setOnClickListener(this);
		this.findViewById(R.id.Button_Exchange).setOnClickListener(this);
	
		//Imageviews
		ImageView imgView = (ImageView)findViewById(R.id.ImageView_Picture);
		if(picture != null) 
		{
			imgView.setImageBitmap(picture);
		}
		
		//Textviews
		((TextView)findViewById(R.id.TextView_GiftName)).setText(gift.giftName);	
		((TextView)findViewById(R.id.TextView_GiftPoint)).setText(gift.point);
		exchangeNumberView = (TextView)findViewById(R.id.TextView_GiftExchangeNum);
		exchangePointView = (TextView)findViewById(R.id.TextView_ExchangePoint);
		
		//EditViews
		nameInput = (EditText)findViewById(R.id.EditText_Name);
		addressInput = (EditText)findViewById(R.id.EditText_Address);
		phoneInput = (EditText)findViewById(R.id.EditText_Phone);
		idNumInput = (EditText)findViewById(R.id.EditText_IdNum);
		lineIdInput = (EditText)findViewById(R.id.EditText_LineId);
		emailInput = (EditText)findViewById(R.id.EditText_Email);
		
		//Textviews
		exchangeNumberView.setText(String.valueOf(exchangeCount));
		// gift.point must hold a decimal integer here, or Integer.valueOf throws
		// NumberFormatException.
		unitPoint = Integer.valueOf(gift.point);
		// Shows 0 at first, since exchangeCount is 0 until Increase is pressed.
		exchangePointView.setText(String.valueOf(exchangeCount * unitPoint));
		
		//Imageviews
		String photo = ProfilePrefs.getPhoto(this);
	    if (!photo.equals(""))
	    {
	    	Bitmap myPicture = DialogHelper.decodeBase64Bitmap(photo);
			((ImageView)findViewById(R.id.ImageView_MyPicture)).setImageBitmap(myPicture);
	    }	
		
		//Textviews 
		((TextView)findViewById(R.id.TextView_MyName)).setText(ProfilePrefs.getName(this));
		((TextView)findViewById(R.id.TextView_MyPoint)).setText(ProfilePrefs.getBonus(this));
		
		if (ProfilePrefs.getBonus(this).equals("") == false) 
		{
			// Reads the bonus again from ProfilePrefs; when not empty it must be a decimal
			// integer.
			ownedPoints = Integer.valueOf(ProfilePrefs.getBonus(this));
		}
	}
	
	// Validates the form, then opens the confirmation screen
	private void submitExchange()
	{
		// Checks run in this order, and the first one that fails shows its alert and stops: count,
		// name, address, phone, Line ID for type 3, e-mail for type 4, then tax ID.
		if (exchangeCount == 0)
		{
			DialogHelper.showAlertDialog(this, "", "兌換數量至少為1", null);
		}
		else
		{
			String name = nameInput.getText().toString();
			if (name.equals(""))
			{
				DialogHelper.showAlertDialog(this, "", "請輸入姓名", null);
			}
			else
			{
				String addr = addressInput.getText().toString();
				if (addr.equals(""))
				{
					DialogHelper.showAlertDialog(this, "", "請輸入地址", null);
				}
				else
				{
					String phone = phoneInput.getText().toString();
					if (phone.equals(""))
					{
						DialogHelper.showAlertDialog(this, "", "請輸入電話", null);
					}
					else
					{
						// Line ID and e-mail stay empty strings for types that do not ask for
						// them, and are still sent as extras.
						String lineId = "";
						if (gift.giftType == 3)
						{
							lineId = lineIdInput.getText().toString();
							if (lineId.equals(""))
							{
								DialogHelper.showAlertDialog(this, "", "請輸入Line ID", null);
								return;
							}
						}
						
						String email = "";
						if (gift.giftType == 4)
						{
							email = emailInput.getText().toString();
							if (email.equals(""))
							{
								DialogHelper.showAlertDialog(this, "", "請輸入 e-mail", null);
								return;
							}
							else if (TaskHelper.isValidEmail(email) == false)
							{
								DialogHelper.showAlertDialog(this, "", "請輸入正確的 e-mail", null);
								return;
							}
						}
						
						// Beyond being non-empty, the tax ID must pass
						// DialogHelper.isValidCardNumber.
						String idNum = idNumInput.getText().toString();
						if (idNum.equals(""))
						{
							DialogHelper.showAlertDialog(this, "", "請輸入稅務ID(身分證字號)", null);
						}
						else if (DialogHelper.isValidCardNumber(idNum) == false)
						{
							DialogHelper.showAlertDialog(this, "", "請輸入正確的稅務ID(身分證字號)", null);
						}
						else
						{
							Intent intent = new Intent(this, TaskGiftExchangeCheck.class);
				    		Bundle bundle = new Bundle();
							gift.writeToBundle(bundle);
							intent.putExtras(bundle);
				    		// Forwards the picture path as it was received, or null when none came
				    		// in; the file is not read again here.
				    		intent.putExtra("BitmapImage", getIntent().getStringExtra("BitmapImage"));
				    		intent.putExtra("exchangeNumber", exchangeCount);
				    		// Recomputed from gift.point rather than unitPoint; for example, 300
				    		// points and a count of 2 send 600.
				    		intent.putExtra("exchangePoint", Integer.valueOf(gift.point)*exchangeCount);
				    		intent.putExtra("name", name);
				    		intent.putExtra("address", addr);
				    		intent.putExtra("phone", phone);
				    		intent.putExtra("lineId", lineId);
				    		intent.putExtra("email", email);
				    		intent.putExtra("idNum", idNum);
				    		// Request code 103 is matched in onActivityResult.
				    		startActivityForResult(intent, 103);
						}
					}
				}
			}
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
        	if (resultCode == RESULT_OK)
        	{
        		switch(requestCode)
        		{
        			case 103:
        				int giftResult = data.getIntExtra("gitfResult", -1);
        				Intent i;
        				Bundle bundle;
        				// 1002 and 1003 go back in a fresh intent under "gitfResult" so the caller
        				// can pass them on in turn; any other code leaves this screen open.
        				switch(giftResult)
        				{
        					case 1002:
        						//goto gift box
        						i = new Intent();
        						bundle = new Bundle();
        						bundle.putInt("gitfResult", 1002);
        						i.putExtras(bundle);
        						setResult(RESULT_OK, i);
        						this.finish();
        						break;
        					case 1003:
            					//goto task record
            					i = new Intent();
            					bundle = new Bundle();
            					bundle.putInt("gitfResult", 1003);
            					i.putExtras(bundle);
            					setResult(RESULT_OK, i);
            					this.finish();
            					break;
        				}
        				break;
        		}
        	}
       
    }
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.Button_Back:
				finish();
				break;
			case R.id.Button_Exchange:
				submitExchange();
				break;
			case R.id.Button_Decrease:
				// The count never goes below 0.
				if(exchangeCount != 0)
				{
					exchangeCount -= 1;
					exchangeNumberView.setText(String.valueOf(exchangeCount));
					exchangePointView.setText(String.valueOf(exchangeCount * unitPoint));
				}
				else
				{
				//do nothing
				}		
				break;
			// Example of the limit below: with 300 points a unit and 1000 owned, the count goes 1
			// (300), 2 (600), 3 (900), and a fourth unit (1200) is refused.
			case R.id.Button_Increase:
				//這些類型每次最多兌換1個
				if( ((gift.giftType == 2) || (gift.giftType == 3) || (gift.giftType == 4)) && exchangeCount == 1)
				{
					//do nothing
				}
				else
				{
					if((exchangeCount + 1) * unitPoint <= ownedPoints) 	//兌換總點數不可超過已有點數
					{
						exchangeCount += 1;				
						exchangeNumberView.setText(String.valueOf(exchangeCount));
						exchangePointView.setText(String.valueOf(exchangeCount * unitPoint));
						
					}
					else
					{
					//do nothing
					}
				}
				break;
			case R.id.Button_SameMemberInfo:
				// Fills name, phone, address and tax ID from the stored receiver details; Line ID
				// and e-mail are left as typed.
				nameInput.setText(ProfilePrefs.getReceiveName(this));
				phoneInput.setText(ProfilePrefs.getReceivePhone(this));
				addressInput.setText(ProfilePrefs.getReceiveAddress(this));
				idNumInput.setText(ProfilePrefs.getReceiveId(this));
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_gift_exchange);
		
		// readIntent must run first, since initViews reads the gift and picture it sets.
		readIntent();
		initViews();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Paired with trackScreenExit in onStop for each visible span.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}	

}
