/*
 * A Robolectric test of the Main tab screen, in one pass. It stores map type 1 and starts Main,
 * then checks each of the four tabs: the label and icon on its indicator, and the activity that
 * its content intent names. It sends a "com.fw.gps.device" broadcast and checks that the screen
 * goes back to the first tab. It checks that Back opens the exit prompt and that another key is
 * not consumed. Last, it sets map type 2 and builds a second Main, whose monitoring tab must then
 * be Monitoring instead of MonitoringG.
 */
package com.fw.gps.sjtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.sjtc.activity.DeviceList;
import com.fw.gps.sjtc.activity.Home;
import com.fw.gps.sjtc.activity.Main;
import com.fw.gps.sjtc.activity.Message;
import com.fw.gps.sjtc.activity.Monitoring;
import com.fw.gps.sjtc.activity.MonitoringG;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Reads the tag's content intent through ShadowTabHost and returns the class name of its
	 * component, which is the activity that the tab would start.
	 */
	private static String tabScreen(TabHost tabHost, String tag) {
		return shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent().getComponent()
				.getClassName();
	}

	@Test
	public void fourTabsTheDeviceBroadcastAndBack() {
		// Map type 1 is why the monitoring tab below is expected to be MonitoringG. It is set
		// before setupActivity because Main fixes its tabs when it is created.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setMapType(1);
		Main main = Robolectric.setupActivity(Main.class);
		TabHost tabHost = main.getTabHost();
		ShadowTabHost tabs = shadowOf(tabHost);
		// Parallel arrays: tags[i] goes with the label names[i], so both must keep the same order.
		String[] tags = { "tab_home", "tab_list", "tab_monitoring", "tab_message" };
		int[] names = { R.string.Home, R.string.DeviceList, R.string.Monitoring, R.string.Message };
		for (int i = 0; i < tags.length; i++) {
			View indicator = shadowOf(tabs.getSpecByTag(tags[i])).getIndicatorAsView();
			assertEquals(main.getString(names[i]),
					((TextView) indicator.findViewById(R.id.tab_item_view_textview)).getText());
			assertNotNull(((ImageView) indicator.findViewById(R.id.tab_item_view_imageview)).getDrawable());
		}
		assertEquals(Home.class.getName(), tabScreen(tabHost, "tab_home"));
		assertEquals(DeviceList.class.getName(), tabScreen(tabHost, "tab_list"));
		assertEquals(MonitoringG.class.getName(), tabScreen(tabHost, "tab_monitoring"));
		assertEquals(Message.class.getName(), tabScreen(tabHost, "tab_message"));

		// Starting on tab 3 makes the switch observable; if the current tab were already 0, the
		// check on tab 0 would pass even if the broadcast did nothing.
		tabHost.setCurrentTab(3);
		main.sendBroadcast(new Intent("com.fw.gps.device"));
		// The broadcast is delivered on the main looper, so idle() runs the receiver before the
		// tab is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, tabHost.getCurrentTab());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.sure_to_exit), shadowOf(dialog).getMessage());
		// A key other than Back must return false, which leaves it to the system.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// A new Main is started because the first one built its tabs under map type 1; changing
		// the setting does not rebuild them.
		AppData.GetInstance(main).setMapType(2);
		assertEquals(Monitoring.class.getName(),
				tabScreen(Robolectric.setupActivity(Main.class).getTabHost(), "tab_monitoring"));
	}
}
