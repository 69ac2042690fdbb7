/*
 * Hosts the four main screens as tabs: home, device list, monitoring and messages, at indices 0 to
 * 3 in that order. The monitoring tab's screen depends on the map type chosen on the login screen.
 * While the activity is in the foreground, a broadcast receiver switches back to the home tab.
 * Back presses go through the same exit confirmation as the login screen.
 */
package com.fw.gps.sjtc.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.sjtc.R;
import com.fw.gps.util.AppData;

public class Main extends TabActivity {
	private TabHost tabhost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		tabhost = getTabHost();

		// tab_home
		View _view_home = LayoutInflater.from(Main.this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_home = (TextView) _view_home
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_home = (ImageView) _view_home
				.findViewById(R.id.tab_item_view_imageview);

		_textView_home.setText(R.string.Home);
		_imageview_home.setImageResource(R.drawable.main_tab_home);

		Intent _intent_home = new Intent().setClass(this, Home.class);
		tabhost.addTab(tabhost.newTabSpec("tab_home").setIndicator(_view_home)
				.setContent(_intent_home));

		// tab_list
		View _view_list = LayoutInflater.from(Main.this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_list = (TextView) _view_list
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_list = (ImageView) _view_list
				.findViewById(R.id.tab_item_view_imageview);

		_textView_list.setText(R.string.DeviceList);
		_imageview_list.setImageResource(R.drawable.main_tab_list);

		Intent _intent_list = new Intent().setClass(this, DeviceList.class);
		tabhost.addTab(tabhost.newTabSpec("tab_list").setIndicator(_view_list)
				.setContent(_intent_list));

		// tab_monitoring
		View _view_monitoring = LayoutInflater.from(Main.this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_monitoring = (TextView) _view_monitoring
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_monitoring = (ImageView) _view_monitoring
				.findViewById(R.id.tab_item_view_imageview);

		_textView_monitoring.setText(R.string.Monitoring);
		_imageview_monitoring.setImageResource(R.drawable.main_tab_tracking);

		// Map type 1 (the Google entry) opens MonitoringG, and any other value opens Monitoring.
		// The choice is fixed when the tab is built, so a later change only applies once this
		// activity is created again.
		Intent _intent_monitoring = new Intent();
		if (AppData.GetInstance(Main.this).getMapType() == 1)
			_intent_monitoring.setClass(this, MonitoringG.class);
		else
			_intent_monitoring.setClass(this, Monitoring.class);
		tabhost.addTab(tabhost
				.newTabSpec("tab_monitoring")
				.setIndicator(_view_monitoring)
				.setContent(_intent_monitoring));

		// tab_message
		View _view_message = LayoutInflater.from(Main.this).inflate(
				R.layout.main_tab_item_view, null);
		TextView _textView_message = (TextView) _view_message
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_message = (ImageView) _view_message
				.findViewById(R.id.tab_item_view_imageview);

		_textView_message.setText(R.string.Message);
		_imageview_message.setImageResource(R.drawable.main_tab_message);

		Intent _intent_message = new Intent().setClass(this, Message.class);
		tabhost.addTab(tabhost.newTabSpec("tab_message")
				.setIndicator(_view_message).setContent(_intent_message));

		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}
		});

	}

	// 捕获back键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Works like the back handling in Login: the first key-down asks to exit, and back is
		// always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
			dialog();
		return keyCode == KeyEvent.KEYCODE_BACK
				|| super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming kills the process, which closes all the hosted tab activities
						// with it.
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver registered in onResume is removed here, so the two calls must stay paired;
		// broadcasts sent while the activity is paused are not received.
		this.unregisterReceiver(this.deviceReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter_device = new IntentFilter();
		filter_device.addAction("com.fw.gps.device");
		registerReceiver(this.deviceReceiver, filter_device);
	}

	/**
	 * Any "com.fw.gps.device" broadcast received while the activity is resumed brings the home tab
	 * (index 0) to the front.
	 */
	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.fw.gps.device")) {
				tabhost.setCurrentTab(0);
			}
		}
	};
}
