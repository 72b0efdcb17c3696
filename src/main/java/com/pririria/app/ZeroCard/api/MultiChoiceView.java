/*
 * Lays out one toggle button per mission tag in a grid under the question label, and reports the
 * tags the user has switched on. The checked list runs parallel to options: initViews adds one
 * false entry at the same index each button closes over, and each click flips that entry along
 * with the button's background and text colour. getResult walks both lists by index, so their
 * sizes must stay equal.
 */
package com.pririria.app.ZeroCard.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.profile.FilterState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MultiChoiceView extends RelativeLayout {
    private Activity activity;
    private List<Boolean> checked = new ArrayList<>();
    private GridLayout gridLayout;
    private FilterState mission = new FilterState();
    private List<String> options = new ArrayList<>();

    public MultiChoiceView(Activity activity, FilterState mission) {
        super(activity);
        ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.t_task_9_3, this);
        this.activity = activity;
        this.mission = mission;
        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.TextView_Q)).setText(String.valueOf(this.mission.keyword) + QuestionLabel.suffix(this.mission.required));
        this.gridLayout = (GridLayout) findViewById(R.id.GridLayout_Button);
        // options is the mission's own tags list, not a copy, so getResult reads whatever tags
        // holds when it is called.
        this.options = this.mission.tags;
        this.checked = new ArrayList<>();
        for (int i = 0; i < this.options.size(); i++) {
            this.checked.add(Boolean.valueOf(false));
            this.gridLayout.addView(createOptionButton(this.options.get(i), i));
        }
    }

    private View createOptionButton(String title, final int index) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Width is half the screen width after subtracting DialogHelper.dpToPx(activity, 20): a
        // 1080-pixel screen with a 60-pixel result gives (1080 - 60) / 2 = 510, and integer
        // division drops any odd pixel.
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Two buttons per row
        int width = (metrics.widthPixels - DialogHelper.dpToPx(this.activity, 20)) / 2;
        final Button button = new Button(this.activity);
        button.setWidth(width);
        button.setText(title);
        button.setTextSize(16.0f);
        button.setTextColor(-8750470);
        button.setBackgroundResource(R.drawable.mission_name_checkbtn);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A tap on a selected button restores the unselected background and text colour
                // and returns early, so each click toggles exactly once.
                if (MultiChoiceView.this.checked.get(index).booleanValue()) {
                    MultiChoiceView.this.checked.set(index, Boolean.valueOf(false));
                    button.setBackgroundResource(R.drawable.mission_name_checkbtn);
                    button.setTextColor(-8750470);
                    return;
                }
                MultiChoiceView.this.checked.set(index, Boolean.valueOf(true));
                button.setBackgroundResource(R.drawable.mission_name_checkbtn_click);
                // White text for the selected state.
                button.setTextColor(Color.WHITE);
            }
        });
        return button;
    }

    public JSONArray getResult() {
        JSONArray array = new JSONArray();
        // Collects in tag order, not click order, and gives an empty array when nothing is
        // selected.
        for (int i = 0; i < this.options.size(); i++) {
            if (this.checked.get(i).booleanValue()) {
                array.put(this.options.get(i));
            }
        }
        return array;
    }
}
