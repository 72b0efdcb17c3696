package com.pririria.app.ZeroCard.Setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings menu: backup of the cards to the server under a password, the backup QR code and
 * restore (SettingData), and the theme (SettingStyle).
 */
public class Setting extends Activity implements View.OnClickListener
{
  private Handler handler = new Handler();
  private ProgressDialog progressDialog;

  /**
   * The menu closed itself when it opened this screen, so leaving goes back to a new menu in the
   * current theme. SettingStyle opens this screen again when it closes, so it is not needed then.
   */
  private boolean returnToMenu = true;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setting);

    findViewById(R.id.ImageButton_Back).setOnClickListener(this);
    findViewById(R.id.Button_Backup).setOnClickListener(this);
    findViewById(R.id.Button_Data).setOnClickListener(this);
    findViewById(R.id.Button_Style).setOnClickListener(this);
  }

  /**
   * The card_data that ZeroCardApi.restoreBackup reads back: every card with its store id, number,
   * format and note, custom stores with their details, and the e-receipt number.
   */
  private String exportCards() throws JSONException
  {
    JSONArray cards = new JSONArray();
    MembershipCardDatabase db = new MembershipCardDatabase(this);
    db.open();
    Cursor cursor = db.queryAll();
    while (cursor.moveToNext())
    {
      JSONObject card = new JSONObject();
      String storeId = cursor.getString(cursor.getColumnIndex("cardId"));
      card.put("cid", storeId);
      card.put("no", cursor.getString(cursor.getColumnIndex("barcodeNumber")));
      card.put("type", cursor.getString(cursor.getColumnIndex("barcodeFormat")));
      card.put("hint", cursor.getString(cursor.getColumnIndex("storeNote")));
      // Only custom stores, whose ids lack the card prefix, carry their own name, address, phone
      // and hours under "cus".
      if (!DialogHelper.isCardPrefix(storeId))
      {
        JSONObject cus = new JSONObject();
        cus.put("name", cursor.getString(cursor.getColumnIndex("storeName")));
        cus.put("addr", cursor.getString(cursor.getColumnIndex("storeAddress")));
        cus.put("phone", cursor.getString(cursor.getColumnIndex("storePhone")));
        cus.put("service", cursor.getString(cursor.getColumnIndex("storeTime")));
        card.put("cus", cus);
      }
      cards.put(card);
    }
    cursor.close();
    db.close();

    JSONArray receipts = new JSONArray();
    // An empty e-receipt number gives an empty array, not an entry with an empty number.
    if (!AppConfig.getEReceiptNumber(this).equals(""))
      receipts.put(new JSONObject().put("no", AppConfig.getEReceiptNumber(this)));

    // Key names, including "eReciept", must match what restoreBackup reads. A null column is left
    // out, since put with a null value removes the key. Example:
    // {"v":2,"cards":[{"cid":"12","no":"123","type":"CODE-128","hint":""}],"eReciept":[]}.
    return new JSONObject().put("v", 2).put("cards", cards).put("eReciept", receipts).toString();
  }

  private void saveBackup(final String password)
  {
    // The dialog cannot be cancelled, so the user waits for the answer; the posted runnable
    // dismisses it.
    progressDialog = ProgressDialog.show(this, "", getString(R.string.waiting), false, false);
    // The database export and the upload run off the UI thread. The answer goes back through
    // handler, which was created on the UI thread.
    new Thread()
    {
      public void run()
      {
        String result;
        try
        {
          // The string saveBackup returns is shown to the user as it is.
          result = ZeroCardApi.saveBackup(DialogHelper.getDeviceId(Setting.this), password, exportCards());
        }
        catch (JSONException e)
        {
          // A JSON failure shows a fixed message instead of an answer from the server.
          result = "資料備份失敗！";
        }
        final String message = result;
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            progressDialog.dismiss();
            DialogHelper.showAlertDialog(Setting.this, "", message, null);
          }
        });
      }
    }.start();
  }

  private void askPassword()
  {
    View editPasswordModule = getLayoutInflater().inflate(R.layout.setting_password_returnbackup, null);
    final EditText passwordField = (EditText) editPasswordModule.findViewById(R.id.EditText_Password);

    new AlertDialog.Builder(this).setTitle(getString(R.string.cards_setting_backup_password)).setView(editPasswordModule)
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // The password is sent as typed, including an empty one.
            saveBackup(passwordField.getText().toString());
          }
        })
        .setNegativeButton(getString(R.string.no), null)
        .show();
  }

  @Override
  public void finish()
  {
    if (returnToMenu)
      startActivity(new Intent(this, ZeroCardMenu.class));
    super.finish();
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.ImageButton_Back:
      finish();
      break;

    case R.id.Button_Backup:
      // Checked before the password is asked, so no password is asked for while offline.
      if (DialogHelper.isNetworkAvailable(this))
        askPassword();
      else
        DialogHelper.showAlertDialog(this, "", getString(R.string.cards_setting_backup_no_internet), null);
      break;

    case R.id.Button_Data:
      // SettingData opens on top; this screen stays.
      startActivity(new Intent(this, SettingData.class));
      break;

    case R.id.Button_Style:
      // The theme screen reopens this screen when it closes, so the new theme's layouts load.
      startActivity(new Intent(this, SettingStyle.class));
      // Cleared before finish so the overridden finish opens no menu.
      returnToMenu = false;
      finish();
      break;
    }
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
}
