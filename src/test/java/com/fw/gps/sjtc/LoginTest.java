/*
 * Drives Login under Robolectric against the server rule. Both tabs share one name field and one
 * password field; account logins go to Main and plate logins go to Home. Results are checked in
 * AppData and directly in the AppData preferences file. Responses arrive off the test thread, so
 * waitUntil polls for the started activity or the latest toast. Checks that fail before any
 * request is made are asserted at once.
 */
package com.fw.gps.sjtc;

import static com.fw.gps.sjtc.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.sjtc.activity.Home;
import com.fw.gps.sjtc.activity.Login;
import com.fw.gps.sjtc.activity.Main;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public StandInServer server = new StandInServer();

	private static EditText userName(Login login) {
		return (EditText) login.findViewById(R.id.editText_UserName);
	}

	private static EditText password(Login login) {
		return (EditText) login.findViewById(R.id.editText_Password);
	}

	private static void login(Login login, String name, String pass) {
		userName(login).setText(name);
		password(login).setText(pass);
		login.findViewById(R.id.button_login).performClick();
	}

	/**
	 * Polls with peek so the intent stays queued, then takes it.
	 */
	private static Intent waitForStart(final Login login) throws Exception {
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	private static void waitForToast(final Context context, final int message) throws Exception {
		waitUntil(() -> context.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Registers the Google Maps package; without it, in the default locale, an account login stops
	 * at not_support_google_map.
	 */
	private static void installGoogleMaps(Context context) {
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		maps.applicationInfo = new ApplicationInfo();
		maps.applicationInfo.packageName = maps.packageName;
		shadowOf(context.getPackageManager()).installPackage(maps);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Reads the same file that AppData writes, for keys that AppData has no getter for.
	 */
	private static SharedPreferences stored(Context context) {
		return context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	@Test
	@Config(qualifiers = "zh")
	public void accountLoginOpensMainWithTheStoredOrFirstDevice() throws Exception {
		Login login = Robolectric.setupActivity(Login.class);
		TabHost tabHost = login.getTabHost();
		assertEquals("Plate", ((TextView) shadowOf(shadowOf(tabHost).getSpecByTag("tab_plate"))
				.getIndicatorAsView().findViewById(R.id.tab_item_view_textview)).getText());
		assertEquals("tab_username", tabHost.getCurrentTabTag());
		assertEquals(2, AppData.GetInstance(login).getMapType());
		login(login, "demo", "123456");
		assertEquals(Main.class.getName(), waitForStart(login).getComponent().getClassName());
		// The account's three devices are kept, and with no device stored yet, the first one,
		// 71001, is selected.
		assertEquals(3, Application.GetDeviceListArray().length());
		assertEquals(1, AppData.GetInstance(login).getUserId());
		assertEquals("8:00", AppData.GetInstance(login).getTimeZone());
		assertEquals(71001, AppData.GetInstance(login).getSelectedDevice());
		assertEquals("Car 71", AppData.GetInstance(login).getSelectedDeviceName());
		// The server's command list is stored exactly as given.
		assertEquals("S2,S8,D1,S81", stored(login).getString("Command", null));
		// warnStr 1-0-1-1-1-1-1-1-1-1-0-1-1
		assertTrue(stored(login).getBoolean("AlarmAlert", false));
		assertFalse(stored(login).getBoolean("AlertSound", true));
		assertTrue(stored(login).getBoolean("AlertVibration", false));
		assertEquals("1000", stored(login).getString("AlarmSet", null));

		// A stored device that appears in the list is kept rather than replaced by the first
		// device.
		AppData.GetInstance(login).setSelectedDevice(150001);
		login = Robolectric.setupActivity(Login.class);
		login(login, "demo", "123456");
		waitForStart(login);
		assertEquals(150001, AppData.GetInstance(login).getSelectedDevice());
		assertEquals("Watch 150", AppData.GetInstance(login).getSelectedDeviceName());
	}

	@Test
	public void plateLoginStoresTheDeviceAndOpensHome() throws Exception {
		installGoogleMaps(app());
		Login login = Robolectric.setupActivity(Login.class);
		// Tab 0 is the plate tab, so the name field takes a plate.
		login.getTabHost().setCurrentTab(0);
		login(login, "Car 71", "710001");
		assertEquals(Home.class.getName(), waitForStart(login).getComponent().getClassName());
		AppData appData = AppData.GetInstance(login);
		assertEquals(1, appData.getLoginType());
		assertEquals(71001, appData.getSelectedDevice());
		assertEquals("Car 71", appData.getSelectedDeviceName());
		assertEquals(71, appData.getSelectedDeviceModel());
		// The user id is 0 after a plate login.
		assertEquals(0, appData.getUserId());
		assertEquals("8:00", appData.getTimeZone());
		// an empty warnStr takes the default 0-0-0-1-1-1-1-1-1-1-1-1-1
		assertFalse(stored(login).getBoolean("AlarmAlert", true));
		assertEquals("0000", stored(login).getString("AlarmSet", null));
		// Login closes itself after opening Home.
		assertTrue(login.isFinishing());
	}

	@Test
	public void refusalsShowTheirMessageAndStayOnLogin() throws Exception {
		Login login = Robolectric.setupActivity(Login.class);
		login(login, "demo", "123456");
		// No Google Maps package is installed yet, so the first attempt is refused locally.
		assertEquals(login.getString(R.string.not_support_google_map), ShadowToast.getTextOfLatestToast());
		installGoogleMaps(login);
		// Empty-field refusals happen before any request, so their toasts are checked immediately.
		login(login, "", "123456");
		assertEquals(login.getString(R.string.username_cannot_be_null), ShadowToast.getTextOfLatestToast());
		login(login, "demo", "");
		assertEquals(login.getString(R.string.password_cannot_be_null), ShadowToast.getTextOfLatestToast());
		login.getTabHost().setCurrentTab(0);
		login(login, "", "710001");
		assertEquals(login.getString(R.string.plate_cannot_be_null), ShadowToast.getTextOfLatestToast());
		login(login, "Car 71", "wrong");
		// The server refuses a wrong plate password, hence the wait.
		waitForToast(login, R.string.plate_or_password_error);
		login.getTabHost().setCurrentTab(1);
		login(login, "demo", "wrong");
		waitForToast(login, R.string.username_or_password_error);
		login(login, "nodevice", "123456");
		waitForToast(login, R.string.nodevice);
		// With the server stopped, WebService's network-error toast appears.
		server.stop();
		login(login, "demo", "123456");
		waitForToast(login, R.string.waring_internet_error);
		// None of the attempts opened a screen or closed Login.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void rememberKeepsTheNameAndEachTabKeepsItsOwnFields() throws Exception {
		installGoogleMaps(app());
		Login login = Robolectric.setupActivity(Login.class);
		((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(true);
		// Remember stores the name and password, and a new Login restores them.
		login(login, "demo", "123456");
		waitForStart(login);
		login = Robolectric.setupActivity(Login.class);
		assertTrue(((CheckBox) login.findViewById(R.id.checkBox_Remember)).isChecked());
		assertEquals("demo", userName(login).getText().toString());
		assertEquals("123456", password(login).getText().toString());

		login.getTabHost().setCurrentTab(0);
		// The plate tab keeps its own empty text and the plate hint, and switching tabs restores
		// each tab's text.
		assertEquals("", userName(login).getText().toString());
		assertEquals(login.getString(R.string.plate), userName(login).getHint());
		userName(login).setText("Car 71");
		login.getTabHost().setCurrentTab(1);
		assertEquals("demo", userName(login).getText().toString());
		assertEquals("123456", password(login).getText().toString());
		assertEquals(login.getString(R.string.username), userName(login).getHint());
		login.getTabHost().setCurrentTab(0);
		assertEquals("Car 71", userName(login).getText().toString());

		login.getTabHost().setCurrentTab(1);
		((CheckBox) login.findViewById(R.id.checkBox_Remember)).setChecked(false);
		// Logging in with the box unchecked clears the stored name and password for the next
		// Login.
		login(login, "demo", "123456");
		waitForStart(login);
		login = Robolectric.setupActivity(Login.class);
		assertFalse(((CheckBox) login.findViewById(R.id.checkBox_Remember)).isChecked());
		assertEquals("", userName(login).getText().toString());
		assertEquals("", AppData.GetInstance(login).getUserPass());
	}

	@Test
	public void anotherServerVersionOffersTheUpdate() throws Exception {
		installGoogleMaps(app());
		shadowOf(app().getPackageManager())
				.getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9";
		Login login = Robolectric.setupActivity(Login.class);
		login(login, "demo", "123456");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.update_message), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Confirming opens the download url that the server sent.
		assertEquals("http://localhost:8088/download", view.getDataString());
		// The selected device stays 0 after the update offer.
		assertEquals(0, AppData.GetInstance(login).getSelectedDevice());
	}

	@Test
	public void backAsksBeforeLeaving() {
		Login login = Robolectric.setupActivity(Login.class);
		// Back opens the exit confirmation instead of finishing.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.sure_to_exit), shadowOf(dialog).getMessage());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only confirming kills the process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
