package com.fw.gps.sjtc;

import static com.fw.gps.sjtc.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.sjtc.activity.Login;
import com.fw.gps.sjtc.activity.Main;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public StandInServer server = new StandInServer();

	@Test
	@Config(qualifiers = "zh")
	public void accountLoginOpensMainWithTheFirstDevice() throws Exception {
		final Login login = Robolectric.setupActivity(Login.class);
		TabHost tabHost = login.getTabHost();
		assertEquals("Plate", ((TextView) shadowOf(shadowOf(tabHost).getSpecByTag("tab_plate"))
				.getIndicatorAsView().findViewById(R.id.tab_item_view_textview)).getText());
		assertEquals("tab_username", tabHost.getCurrentTabTag());
		((EditText) login.findViewById(R.id.editText_UserName)).setText("demo");
		((EditText) login.findViewById(R.id.editText_Password)).setText("123456");
		login.findViewById(R.id.button_login).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals(3, Application.GetDeviceListArray().length());
		assertEquals(71001, AppData.GetInstance(login).getSelectedDevice());
		assertEquals("Car 71", AppData.GetInstance(login).getSelectedDeviceName());
	}
}
