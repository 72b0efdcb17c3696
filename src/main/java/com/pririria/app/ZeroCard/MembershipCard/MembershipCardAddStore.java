package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a card of a store the user names: name, address, phone, opening hours (one OpeningTimeRow
 * each), card number and note. The store id is the next custom number from AppConfig. RESULT_OK
 * when the card was added.
 */
public class MembershipCardAddStore extends Activity implements View.OnClickListener {

	/**
	 * This default is used until onCreate reads the saved theme. It is passed to every
	 * OpeningTimeRow.
	 */
	private String theme = "s00";
	private LinearLayout timeContainer;
	private List<OpeningTimeRow> timeRows = new ArrayList<OpeningTimeRow>();

	private String textOf(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/**
	 * One line "days hh:mm~hh:mm" for each row still shown and filled in.
	 */
	private String readOpeningTimes() {
		String times = "";
		for (OpeningTimeRow row : timeRows) {
			String time = row.timeEdit.getText().toString().trim();
			// Removed rows stay in timeRows and are skipped here. A row with an empty time is
			// skipped even if its days are filled. For example, ("Mon-Fri", "09:00~18:00"),
			// ("Sat", "") and ("Sun", "10:00~12:00") give "Mon-Fri 09:00~18:00\nSun 10:00~12:00".
			if (!row.removed && !time.equals("")) {
				if (!times.equals(""))
					times += "\n";
				// The trim drops the leading space when the days field is empty.
				times += (row.dateEdit.getText().toString() + " " + time).trim();
			}
		}
		return times;
	}

	private void addCard() {
		StoreInfo2 card = new StoreInfo2();
		card.storeName = textOf(R.id.EditText_StoreName);
		if (card.storeName.equals("")) {
			DialogHelper.showAlertDialog(this, "", getString(R.string.cards_membership_add_store_no_name), null);
			return;
		}
		card.storeAddress = textOf(R.id.EditText_StoreAddress);
		card.storePhone = textOf(R.id.EditText_StorePhone);
		card.storeTime = readOpeningTimes();
		card.note = textOf(R.id.EditText_Note);
		card.barcodeNumber = textOf(R.id.EditText_BarcodeNumber);
		// A card without a number shows no barcode (MembershipCardContent reads an empty format so).
		card.barcodeFormat = card.barcodeNumber.equals("") ? "" : "CODE-128";

		// The id is read now but advanced only after a successful insert, so a failed insert
		// leaves it free for the next try.
		int idNumber = AppConfig.getCustomCardIdNumber(this);
		card.storeId = String.valueOf(idNumber);

		MembershipCardDatabase database = new MembershipCardDatabase(this);
		database.open();
		long result = database.insertCard(this, card);
		database.close();

		// -1 means the insert failed; the screen stays open with the typed data.
		if (result == -1) {
			DialogHelper.showAlertDialog(this, "", getString(R.string.add_card_fail), null);
		} else {
			AppConfig.setCustomCardIdNumber(this, idNumber + 1);
			// As after every added card: the list uploads the cards and reads the card table again.
			AppConfig.setCardEditOrNot(this, true);
			AppConfig.setRestartSmart(this, true);
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
		case R.id.Button_AddTime:
			timeRows.add(new OpeningTimeRow(this, timeContainer, theme));
			break;
		case R.id.RelativeLayout_Finish:
			addCard();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theme = AppConfig.getLayoutStyle(this);
		setContentView(R.layout.membership_card_add_store);

		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.Button_AddTime).setOnClickListener(this);
		findViewById(R.id.RelativeLayout_Finish).setOnClickListener(this);
		timeContainer = (LinearLayout) findViewById(R.id.LinearLayout_StoreTime);
		// The form starts with one opening-time row; Button_AddTime adds more.
		timeRows.add(new OpeningTimeRow(this, timeContainer, theme));
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
