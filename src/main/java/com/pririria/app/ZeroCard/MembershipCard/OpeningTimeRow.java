/*
 * Builds one editable opening-hours row, inflated from a theme-prefixed layout and appended to a
 * caller-supplied container, with a time field, a day-type field and a delete icon. A text watcher
 * records the time field's length before each edit. After the edit it calls formatTime only when
 * the text grew and the cursor sits at the end, so separators are added while typing forward but
 * not while deleting or editing mid-text. Tapping the day field opens a single-choice dialog whose
 * pick also switches the time field's keyboard. Tapping the delete icon detaches the row's
 * inflated view from the container.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pririria.app.Barcode.R;

public class OpeningTimeRow extends LinearLayout implements View.OnClickListener
{
  EditText timeEdit;
  EditText dateEdit;
  ImageView deleteButton;  
  
  LinearLayout container;
  LinearLayout rootView;
  LayoutInflater inflater;
  Context context;
  /**
   * Set when the delete icon detaches this row, so a holder of the object can tell that the row is
   * gone.
   */
  Boolean removed = false;
  /**
   * Position in the dialog's options array of the choice that lets the time field take free text;
   * every other choice restricts it to phone-style input.
   */
  int otherChoiceIndex = 2;
  int previousLength = 0;
  int currentLength = 0;
  
  public OpeningTimeRow(Context context, LinearLayout container, String theme)
  {
    super(context);
    
    this.context = context;
    this.container = container;
    
    // The layout is looked up by name at runtime, so theme "s00" resolves
    // s00_membership_card_add_custom_store_time; getIdentifier returns 0 when no such layout
    // exists.
    int layoutId = getResources().getIdentifier(theme + "_membership_card_add_custom_store_time", "layout", context.getPackageName());
    
    inflater = LayoutInflater.from(context);
    // The visible row is the inflated rootView, not this LinearLayout; rootView is the view added
    // to the container here and removed from it on delete.
    rootView = (LinearLayout) inflater.inflate(layoutId, null);
    container.addView(rootView);
    
    timeEdit = (EditText) rootView.findViewById(R.id.EditText_StoreTime);
    dateEdit = (EditText) rootView.findViewById(R.id.EditText_StoreDate);
    deleteButton = (ImageView) rootView.findViewById(R.id.ImageView_Delete);
    
    timeEdit.setOnClickListener(this);
    dateEdit.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
    
    timeEdit.setSingleLine();
    timeEdit.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void afterTextChanged(Editable s)
      {
        currentLength = timeEdit.getText().length();
        int position = timeEdit.getSelectionStart();
        
        // Example: typing the second digit takes the length from 1 to 2 with the cursor at 2, so
        // ":" is appended. Backspacing from 3 to 2 is skipped because the length shrank, which
        // lets the user delete a separator.
        if (currentLength > previousLength)
        {          
          if (position == currentLength)
            formatTime();
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
        // The length before the edit, compared in afterTextChanged to tell typing from deleting.
        previousLength = timeEdit.getText().length();
      }
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
    });
  }
  
  // Appends the separators of an "hh:mm~hh:mm" range while the user types
  public void formatTime()
  {
    String time = timeEdit.getText().toString();
    int position = timeEdit.getSelectionStart();
    
    switch (time.length())
    {
    case 2:
    case 8:
      // Lengths 2 and 8 end an hour part ("09", "09:00~18"), so a colon follows; length 5
      // ("09:00") ends the start time. setText fires the watcher again, but the new lengths 3, 6
      // and 9 match no case, so nothing is appended twice.
      time += ":";
      timeEdit.setText(time);
      // The cursor moves one past its old spot so it lands after the separator just appended.
      timeEdit.setSelection(position + 1);
      break;

    case 5:
      time += "~";
      timeEdit.setText(time);
      timeEdit.setSelection((position + 1));
      break;
    
    default:
    }
  }
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.EditText_StoreDate:
      final String options[] = {"平日", "假日", "其它"};
      
      new AlertDialog.Builder(context)
          .setTitle("請選擇營業時間")
          .setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dateEdit.setText(options[which]);
              if (which == otherChoiceIndex)
                timeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
              else
                timeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
              dialog.dismiss();
            }
          })
          .show();
      
      break;

    case R.id.ImageView_Delete:
      // Only the inflated view leaves the container; this object stays referenced by whoever
      // created it.
      container.removeView(rootView);
      removed = true;
      break;
    }
  }
}
