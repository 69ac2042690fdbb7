/*
 * Drives CommandSend under Robolectric against the server rule. Each test stores a login type,
 * device and model in AppData, opens the screen and waits for its settings request. It then clicks
 * list rows, which open forms in an AlertDialog, and confirms them. Replies arrive on worker
 * threads and the main looper runs only when a helper idles it, so the tests wait by polling
 * request counts and toasts.
 */
package com.fw.gps.sjtc;

import static com.fw.gps.sjtc.StandInServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.fw.gps.sjtc.activity.Command;
import com.fw.gps.sjtc.activity.CommandSend;
import com.fw.gps.sjtc.activity.DeviceInfo;
import com.fw.gps.sjtc.activity.Password;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandSendTest {
	@Rule
	public StandInServer server = new StandInServer();

	private CommandSend screen;

	/** Opens CommandSend for the device (the model as a plate login stores it) and waits for its settings. */
	private void open(int loginType, int device, int model) throws Exception {
		// AppData keys on the application context, so these are the values the new screen reads.
		AppData appData = AppData.GetInstance(RuntimeEnvironment.getApplication());
		appData.setLoginType(loginType);
		appData.setSelectedDevice(device);
		appData.setSelectedDeviceModel(model);
		waitForLoad(() -> screen = Robolectric.setupActivity(CommandSend.class));
	}

	private void waitForLoad(Runnable action) throws Exception {
		// Expects exactly one more GetDeviceSetInfo call than before the action, and then the
		// loading dialog to be closed, so a reload counts only once it has finished.
		long loads = server.requests("GetDeviceSetInfo") + 1;
		action.run();
		waitUntil(() -> server.requests("GetDeviceSetInfo") == loads && !ShadowDialog.getLatestDialog().isShowing());
	}

	private LinearLayout row(int position) {
		ListView listView = (ListView) screen.findViewById(R.id.listView);
		// Clicks by position with no view, then idles the main looper so the form dialog is shown
		// before its custom view is read.
		listView.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/**
	 * index is the child position of an EditText within the form.
	 */
	private static String field(LinearLayout form, int index) {
		return ((EditText) form.getChildAt(index)).getText().toString();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForToast(int message) throws Exception {
		waitUntil(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Confirms a command: after success the waiting dialog closes and the settings are fetched again. */
	private void confirmAndWaitForReload() throws Exception {
		// Runs confirm inside waitForLoad, so the settings reload that follows a sent command is
		// counted.
		waitForLoad(CommandSendTest::confirm);
		assertEquals(screen.getString(R.string.commandsendsuccess), ShadowToast.getTextOfLatestToast());
		// No ProgressDialog may still be showing once the reload is in.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
	}

	@Test
	public void model71SendsTheCentreNumberPollsAndReloads() throws Exception {
		// A plate login (type 1) with model 71 gives seven rows, and row 0 holds the centre number
		// from the server.
		open(1, 71001, 71);
		assertEquals(7, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
		LinearLayout form = row(0);
		assertEquals("13900000000", field(form, 0));
		((EditText) form.getChildAt(0)).setText("13911112222");
		// The edited number is sent and polled once with GetResponse; after the reload, row 0
		// shows it.
		confirmAndWaitForReload();
		assertEquals(1, server.requests("GetResponse"));
		assertEquals("13911112222", field(row(0), 0));
		form = row(1);
		assertEquals("13800000001", field(form, 0));
		assertEquals("13800000002", field(form, 1));
		assertEquals(0, ((Spinner) row(2).getChildAt(0)).getSelectedItemPosition());
	}

	@Test
	public void model150FromTheDeviceListSendsTheWhitelistPollsAndReloads() throws Exception {
		((Application) RuntimeEnvironment.getApplication()).SetDeviceListArray(
				new JSONArray("[{\"id\":71001,\"model\":71},{\"id\":150001,\"model\":150}]"), null);
		// Login type 0 takes the model from the device list, where 150001 is model 150 rather than
		// the stored 71, which gives nine rows.
		open(0, 150001, 71);
		assertEquals(9, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals(1, ((Spinner) row(0).getChildAt(0)).getSelectedItemPosition());
		assertEquals("13500000000", field(row(1), 0));
		assertEquals(0, ((Spinner) row(5).getChildAt(0)).getSelectedItemPosition());
		LinearLayout form = row(4);
		assertEquals("13700000001", field(form, 0));
		assertEquals("13700000002", field(form, 1));
		// The third number stays empty until the test fills it in.
		assertEquals("", field(form, 2));
		((EditText) form.getChildAt(2)).setText("13700000003");
		confirmAndWaitForReload();
		assertEquals("13700000003", field(row(4), 2));
	}

	@Test
	public void refusedCommandsAndShutdownShowTheirMessages() throws Exception {
		// Row 2 is opened twice; the second dialog is the latest one, and it is the one that gets
		// edited and confirmed.
		open(1, 150001, 150);
		row(2);
		((EditText) row(2).getChildAt(0)).setText("13300000000");
		confirm();
		waitForToast(R.string.command_invalid);
		// The monitor number is stored even though the command is refused.
		assertEquals("13300000000", AppData.GetInstance(screen).getMonitorPhone());
		row(6);
		confirm();
		waitForToast(R.string.commandsending);
		// Row 6 ends at the sending message and never polls GetResponse.
		assertEquals(0, server.requests("GetResponse"));

		// The server answers device 71002 as offline and device 9 as not existing.
		open(1, 71002, 71);
		row(4);
		confirm();
		waitForToast(R.string.device_offline);
		open(1, 9, 71);
		row(0);
		confirm();
		waitForToast(R.string.device_notexist);
	}

	/** Whether a live thread's stack holds each of these names. */
	private static boolean threadIn(String... names) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (Arrays.stream(names).allMatch(Arrays.toString(stack)::contains))
				return true;
		return false;
	}

	@Test
	public void aCommandWithoutAResponseTimesOutAndLeavesNoThreadInALooper() throws Exception {
		open(1, 71001, 71);
		row(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only one task is run here; idling the looper waits until the server has been stopped.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// The command's reply waits on the main looper; the server is gone before GetResponse
		while (server.requests("SendCommandByAPP") == 0 || threadIn("WebService"))
			Thread.sleep(20);
		// Stopped only after SendCommandByAPP has been answered and no WebService thread remains,
		// so every GetResponse poll fails.
		server.stop();
		shadowOf(Looper.getMainLooper()).idle();
		// The waiting dialog stays until the 50 second timeout
		for (int i = 0; i < 3000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(screen.getString(R.string.commandsendtimeout), ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		// No thread may be left with both a timer and Looper.loop on its stack.
		assertFalse(threadIn("TimerThread", "Looper.loop"));
	}

	@Test
	public void callRowRowsThatOpenScreensAndTheButtons() throws Exception {
		open(1, 71001, 71);
		// Confirming the call row with an empty number opens another dialog and starts no
		// activity.
		row(3);
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		confirm();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != empty && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		((EditText) row(3).getChildAt(0)).setText("13912345678");
		confirm();
		// With a number entered, confirm starts ACTION_CALL on a tel: uri, and the row keeps the
		// number.
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13912345678", call.getDataString());
		assertEquals("13912345678", field(row(3), 0));

		row(5);
		assertEquals(DeviceInfo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		row(6);
		assertEquals(Password.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Both buttons start Command.
		for (int button : new int[] { R.id.button_list, R.id.button_send }) {
			screen.findViewById(button).performClick();
			assertEquals(Command.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
		screen.findViewById(R.id.button_back).performClick();
		assertTrue(screen.isFinishing());
	}
}
