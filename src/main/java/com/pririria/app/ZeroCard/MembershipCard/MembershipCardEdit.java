package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo2;

/**
 * Changes the number and note of one card (StoreInfo2 extras from MembershipCardContent) or
 * deletes it. Every exit opens the card list, which the content screen did not keep.
 */
public class MembershipCardEdit extends Activity implements View.OnClickListener {

	private StoreInfo2 card = new StoreInfo2();
	private EditText numberEdit;
	private EditText noteEdit;

	/**
	 * Cards the list read from its smart table carry that table's row id and no opening hours, so
	 * the card is read again from the card table: the row with the given id among the rows of the
	 * store, else the store's row with the same number.
	 */
	private void loadCard() {
		card.readFromBundle(getIntent().getExtras());
		MembershipCardDatabase database = new MembershipCardDatabase(this);
		database.open();
		Cursor cursor = database.queryByCardId(card.storeId);
		StoreInfo2 found = null;
		while (cursor.moveToNext()) {
			int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
			String number = cursor.getString(cursor.getColumnIndex("barcodeNumber"));
			// A row id match wins and ends the search. A number match is taken only while nothing
			// has been found, so the first such row is the fallback. For example, with rows (5,
			// "123") and (9, "123"): card.rowId 9 gives row 9, and rowId 2 gives row 5.
			if (rowId == card.rowId || (found == null && card.barcodeNumber.equals(number))) {
				found = new StoreInfo2();
				found.rowId = rowId;
				found.storeId = card.storeId;
				found.barcodeNumber = number;
				found.barcodeFormat = cursor.getString(cursor.getColumnIndex("barcodeFormat"));
				found.storeName = cursor.getString(cursor.getColumnIndex("storeName"));
				found.note = cursor.getString(cursor.getColumnIndex("storeNote"));
				found.storeAddress = cursor.getString(cursor.getColumnIndex("storeAddress"));
				found.storePhone = cursor.getString(cursor.getColumnIndex("storePhone"));
				found.storePicture = cursor.getString(cursor.getColumnIndex("storePicture"));
				found.storeTime = cursor.getString(cursor.getColumnIndex("storeTime"));
				if (rowId == card.rowId)
					break;
			}
		}
		cursor.close();
		database.close();
		// With no match, the card stays as read from the extras, including their row id.
		if (found != null) {
			// The name shown stays the one the list showed (listed stores take it from the store
			// database).
			found.storeName = card.storeName;
			card = found;
		}
	}

	private void saveCard() {
		String number = numberEdit.getText().toString().trim();
		card.note = noteEdit.getText().toString();
		// A changed number is a typed one: CODE-128, as when a card is added by typing.
		if (number.equals(""))
			card.barcodeFormat = "";
		else if (card.barcodeFormat.equals("") || !number.equals(card.barcodeNumber))
			card.barcodeFormat = "CODE-128";
		// For example: clearing the number sets the format to "". The same number with format
		// "QR_CODE" keeps that format. A new number gets "CODE-128".
		card.barcodeNumber = number;

		MembershipCardDatabase database = new MembershipCardDatabase(this);
		database.open();
		database.updateCard(card);
		database.close();
		cardsChanged();
	}

	private void deleteCard() {
		MembershipCardDatabase database = new MembershipCardDatabase(this);
		database.open();
		// This deletes by row id, so other cards of the same store stay.
		database.deleteCard(card.rowId);
		// Counted after the delete, so 0 means this was the store's last card.
		int left = database.countByCardId(card.storeId);
		database.close();
		// The store leaves the pushed shop ids with its last card, as insertCard added it.
		if (DialogHelper.isCardPrefix(card.storeId) && left == 0)
			ZeroCardApi.updateLocalShopIds(this, false, card.storeId);
		cardsChanged();
	}

	/**
	 * As after an added card: the list uploads the cards and reads the card table again.
	 */
	private void cardsChanged() {
		AppConfig.setCardEditOrNot(this, true);
		AppConfig.setRestartSmart(this, true);
		finish();
	}

	@Override
	public void finish() {
		// saveCard and deleteCard reach here through cardsChanged, so the list opens after the
		// flags it reads are set.
		startActivity(new Intent(this, MembershipCardList.class));
		super.finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
		case R.id.RelativeLayout_Finish:
			saveCard();
			break;
		case R.id.Button_Delete:
			DialogHelper.showConfirmDialog(this, "", getString(R.string.confirm_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteCard();
						}
					}, null);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membership_card_edit);

		// Read before the views are filled, so they show the card table's values.
		loadCard();
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.RelativeLayout_Finish).setOnClickListener(this);
		findViewById(R.id.Button_Delete).setOnClickListener(this);
		((TextView) findViewById(R.id.TextView_StoreName)).setText(card.storeName);
		numberEdit = (EditText) findViewById(R.id.EditText_BarcodeNumber);
		numberEdit.setText(card.barcodeNumber);
		noteEdit = (EditText) findViewById(R.id.EditText_Note);
		noteEdit.setText(card.note);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreenWithLabel(this, getClass().getName(), card.storeId);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
