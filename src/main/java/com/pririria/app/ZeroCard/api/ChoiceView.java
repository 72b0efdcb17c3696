/*
 * Shows a mission's keyword as a question label above a button holding one of its tags, with the
 * first tag at the start. Tapping the button opens a single-choice dialog over the tags, and a
 * pick replaces the button text. init must run after inflation because it finds the label and the
 * button by id.
 */
package com.pririria.app.ZeroCard.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.profile.FilterState;

import org.json.JSONArray;

public class ChoiceView extends RelativeLayout {
    private Button button;
    private String[] choices;
    private Context context;
    private FilterState mission = new FilterState();
    private int selectedIndex = 0;
    private String selectedText = "";

    public ChoiceView(Context context, FilterState mission) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.t_task_9_2, this);
        this.context = context;
        this.mission = mission;
        init();
    }

    private void init() {
        // Tags must be non-empty, since get(0) on an empty list throws.
        this.choices = this.mission.tags.toArray(new String[this.mission.tags.size()]);
        ((TextView) findViewById(R.id.TextView_Q)).setText(String.valueOf(this.mission.keyword) + QuestionLabel.suffix(this.mission.required));
        this.selectedText = this.mission.tags.get(this.selectedIndex);
        this.button = (Button) findViewById(R.id.Button_A);
        this.button.setText(this.selectedText);
        this.button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ChoiceView.this.showChoiceDialog();
            }
        });
    }

    /**
     * Reads the button text, so the result is always a one-element array, such as ["Red"] after
     * picking Red.
     */
    public JSONArray getResult() {
        String s = this.button.getText().toString();
        JSONArray array = new JSONArray();
        array.put(s);
        return array;
    }

    private void showChoiceDialog() {
        // The dialog preselects selectedIndex, so reopening it marks the last pick; cancel has no
        // listener and only closes the dialog, leaving the button text as it was.
        new AlertDialog.Builder(this.context).setTitle(this.mission.keyword).setIcon(android.R.drawable.btn_star).setSingleChoiceItems(this.choices, this.selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ChoiceView.this.selectedIndex = which;
                ChoiceView.this.button.setText(ChoiceView.this.choices[ChoiceView.this.selectedIndex]);
                dialog.dismiss();
            }
        }).setNegativeButton(this.context.getString(R.string.cancel), null).show();
    }
}
