package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;

/**
 * 觀看YouTube影片；關閉時把開始與結束的時間（毫秒）回傳給任務頁。
 */
public class TaskTask7_Youtube extends Activity implements View.OnClickListener
{
	/**
	 * Milliseconds, taken when the video page starts loading, so loading time counts as watching.
	 */
	private long startTs;

	@Override
	public void finish()
	{
		// Every way of closing (Back, the close button) reports the watching time.
		Intent intent = new Intent();
		intent.putExtra("startTs", startTs);
		// The closing time. The watched span is endTs - startTs, for example 1000 and 61000 give
		// 60000 ms.
		intent.putExtra("endTs", System.currentTimeMillis());
		this.setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	public void onClick(View v)
	{
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_task_7_youtube);
		findViewById(R.id.Button_Back).setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.WebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.youtube.com/embed/" + getIntent().getStringExtra("youtubeId"));
		startTs = System.currentTimeMillis();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
