/*
 * Presents a pull-down menu pinned to the top-left corner and reports which entry was tapped to
 * the activity that started it for a result. Each button records one of the MENU_CLICK constants
 * and closes the screen. The overridden finish packs that value into the result intent, so the
 * caller reads it from the menuClickKey extra.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.pririria.app.Barcode.R;

public class TaskMenu extends Activity implements OnClickListener {

    ///////////////////////////////////////////////////////////////////////////////
    // Constants
    public static final int MENU_CLICK_CLOSE = 800;
    public static final int MENU_CLICK_TASK_LIST = 801;
    public static final int MENU_CLICK_GIFT = 802;
    public static final int MENU_CLICK_TASK_RECORD = 803;
    public static final int MENU_CLICK_TASK_SETTING = 804;
    public static final int MENU_CLICK_HOME = 805;
    public static final int MENU_CLICK_GAME = 806;
    

    ///////////////////////////////////////////////////////////////////////////////
    // Members
    private int selectedMenu;

    ///////////////////////////////////////////////////////////////////////////////
    // Private Methods

    // プルダウンメニューのリスナを有効化
    private void bindListeners() {
        findViewById(R.id.Button_CloseMenu).setOnClickListener(this);
        findViewById(R.id.Button_TaskList).setOnClickListener(this);
        findViewById(R.id.Button_Gift).setOnClickListener(this);
        findViewById(R.id.Button_TaskRecord).setOnClickListener(this);
        findViewById(R.id.Button_TaskSetting).setOnClickListener(this);
        findViewById(R.id.Button_Home).setOnClickListener(this);
        findViewById(R.id.Button_Game).setOnClickListener(this);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Activity Methods & Overrides

    // 画面を閉じる時の処理
    @Override
    public void finish()
    {
        // プルダウンメニューで選択されたメニューを呼び出し元に返す。
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("menuClickKey", selectedMenu);
        intent.putExtras(bundle);
        this.setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onAttachedToWindow() {
        // Configure Window
        super.onAttachedToWindow();
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams param = (WindowManager.LayoutParams)decorView.getLayoutParams();
        param.gravity = (Gravity.TOP | Gravity.LEFT);
        getWindowManager().updateViewLayout(decorView, param);
    }

    // プルダウンメニュー項目をクリックした時の処理
    @Override
    public void onClick(View view) {
        // Each case records its constant before calling finish, because finish reads selectedMenu
        // to build the result.
        switch (view.getId())
        {
            case R.id.Button_CloseMenu:
                selectedMenu = MENU_CLICK_CLOSE;
                finish();
                break;
            case R.id.Button_Home:
                selectedMenu = MENU_CLICK_HOME;
                finish();
                break;
            case R.id.Button_TaskList:
                selectedMenu = MENU_CLICK_TASK_LIST;
                finish();
                break;
            case R.id.Button_Gift:
                selectedMenu = MENU_CLICK_GIFT;
                finish();
                break;
            case R.id.Button_Game:
                selectedMenu = MENU_CLICK_GAME;
                finish();
                break;
            case R.id.Button_TaskRecord:
                selectedMenu = MENU_CLICK_TASK_RECORD;
                finish();
                break;
            case R.id.Button_TaskSetting:
                selectedMenu = MENU_CLICK_TASK_SETTING;
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_menu);
        // Listeners are bound after setContentView, since the buttons exist only once the layout
        // is inflated.
        bindListeners();
    }
}
