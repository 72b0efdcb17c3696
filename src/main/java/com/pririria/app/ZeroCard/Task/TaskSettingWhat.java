/*
 * Shows a back button and a swipeable set of five pages, each a LoginPageFragment built for its
 * position, with a CirclePageIndicator bound to the ViewPager. onCreate inflates the layout and
 * then calls initViews, which gives the pager its adapter and then attaches the indicator.
 */
package com.pririria.app.ZeroCard.Task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.CirclePageIndicator;
import com.pririria.app.ZeroCard.TaskLogin.LoginPageFragment;

public class TaskSettingWhat extends FragmentActivity {
	/**
	 * FragmentPagerAdapter calls getItem only when it holds no fragment for that position, so
	 * newInstance receives indices 0 to 4, bounded by getCount.
	 */
	public class WhatPagerAdapter extends FragmentPagerAdapter {
		public WhatPagerAdapter(final FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(final int index) {
			return LoginPageFragment.newInstance(index);
		}
		
		@Override
		public int getCount() {
			return 5; 
		}
	}
	
	
	private ViewPager viewPager;
	private WhatPagerAdapter adapter;
	private CirclePageIndicator indicator;
	
	
	private void initViews() {
		findViewById(R.id.Button_Back).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TaskSettingWhat.this.finish();
				}
			});
		
		viewPager = (ViewPager)findViewById(R.id.ViewPager);
		adapter = new WhatPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		
		//circle view
		indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_setting_what);
		
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports entering the screen; the matching exit is sent from onStop.
		AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
	}
	
}
