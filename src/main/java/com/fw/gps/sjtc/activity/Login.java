/*
 * Runs the two-tab sign-in screen, where the first tab logs in by plate and the second by user
 * name, and both tabs share the same two text fields. onCreate builds the tabs and the map-type
 * spinner from values stored in AppData. onClick checks the input and sends a "Login" request.
 * onWebServiceReceive handles both that reply (id 0) and the "GetDeviceList" reply that follows it
 * (id 1). A user-name login passes through both replies before opening Main, while a plate login
 * opens Home after the first.
 */
package com.fw.gps.sjtc.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sjtc.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.UpdateManager;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements View.OnClickListener,
		WebService.WebServiceListener {
	private TabHost tabhost;
	private EditText editText_UserName;
	private EditText editText_Password;
	private Button button_login;
	private CheckBox checkBox_Remember;
	private Spinner spinner_mapType;

	private ProgressDialog loadingProgressDialog;
	/**
	 * Each message builds and shows a new spinner dialog that cannot be cancelled; only the latest
	 * one is kept in loadingProgressDialog, so the dismiss handler closes that one.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Login.this);
				loadingProgressDialog.setMessage(getResources().getString(
						R.string.loading));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// The null check covers a dismiss message that arrives before any dialog was
				// shown.
				if (loadingProgressDialog != null)
					loadingProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The handler is created in a field initializer, so the toast is posted on the thread that
	 * built the activity.
	 */
	private Handler loadingErrorHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.waring_internet_error, 3000)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login);

		tabhost = getTabHost();

		// Both tab indicators reuse one layout; only the icon and the label differ.
		View _view_loginbyUsername = LayoutInflater.from(Login.this).inflate(
				R.layout.tab_item_view, null);
		TextView _textView_loginbyUsername = (TextView) _view_loginbyUsername
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_loginbyUsername = (ImageView) _view_loginbyUsername
				.findViewById(R.id.tab_item_view_imageview);
		_imageview_loginbyUsername
				.setImageResource(R.drawable.login_tab_account);
		_textView_loginbyUsername.setText(R.string.loginbyUserName);

		View _view_loginbyPlate = LayoutInflater.from(Login.this).inflate(
				R.layout.tab_item_view, null);
		TextView _textView_loginbyPlate = (TextView) _view_loginbyPlate
				.findViewById(R.id.tab_item_view_textview);
		ImageView _imageview_loginbyPlate = (ImageView) _view_loginbyPlate
				.findViewById(R.id.tab_item_view_imageview);
		_imageview_loginbyPlate.setImageResource(R.drawable.login_tab_car);
		_textView_loginbyPlate.setText(R.string.loginbyPlate);

		// The plate tab is added first, so it is index 0 and the user-name tab is index 1; onClick
		// and onWebServiceReceive choose the login type from these indices.
		tabhost.addTab(tabhost.newTabSpec("tab_plate")
				.setIndicator(_view_loginbyPlate)
				.setContent(R.id.login_layout_plate));

		tabhost.addTab(tabhost.newTabSpec("tab_username")
				.setIndicator(_view_loginbyUsername)
				.setContent(R.id.login_layout_user));

		// Because both tabs share the same two EditTexts, switching tabs saves the text of the tab
		// being left into its pair of fields, restores the other tab's saved text and changes the
		// hint to match.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Log.i(tabId, tabId);
				if (tabId == "tab_username") {
					editText_UserName.setHint(R.string.username);
					plateTabName = editText_UserName.getText().toString()
							.trim();
					plateTabPassword = editText_Password.getText().toString()
							.trim();
					editText_UserName.setText(usernameTabName);
					editText_Password.setText(usernameTabPassword);
				} else {
					editText_UserName.setHint(R.string.plate);
					usernameTabName = editText_UserName.getText().toString()
							.trim();
					usernameTabPassword = editText_Password.getText().toString()
							.trim();
					editText_UserName.setText(plateTabName);
					editText_Password.setText(plateTabPassword);
				}
			}
		});

		editText_UserName = (EditText) findViewById(R.id.editText_UserName);
		editText_Password = (EditText) findViewById(R.id.editText_Password);

		spinner_mapType = (Spinner) findViewById(R.id.spinner_mapType);
		ArrayAdapter<String> aa;
		// Two map choices are offered only when the locale language contains "zh"; otherwise only
		// the Google entry exists.
		if (this.getResources().getConfiguration().locale.getLanguage()
				.indexOf("zh") > -1) {
			String[] items = {
					this.getResources().getString(R.string.googleMap),
					this.getResources().getString(R.string.baiduMap) };
			aa = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, items);
		} else {
			String[] items = { this.getResources().getString(
					R.string.googleMap) };
			aa = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, items);
		}
		spinner_mapType.setAdapter(aa);
		// The stored map type is 1-based (position + 1). With two entries and a stored 2, entry 1
		// is selected. With no stored value or a single entry, the type is reset to the entry
		// count and the last entry is selected: 1 for a one-item list, 2 for a two-item list.
		if (AppData.GetInstance(Login.this).getMapType() > 0
				&& spinner_mapType.getCount() > 1)
			spinner_mapType.setSelection(AppData.GetInstance(Login.this)
					.getMapType() - 1);
		else {
			AppData.GetInstance(Login.this).setMapType(
					spinner_mapType.getCount());
			spinner_mapType.setSelection(spinner_mapType.getCount() - 1);
		}
		// A spinner with one entry offers no choice, so it is hidden.
		if (spinner_mapType.getCount() < 2)
			spinner_mapType.setVisibility(View.GONE);
		spinner_mapType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the 1-based type that onClick reads and that Main uses to pick its
				// monitoring screen.
				AppData.GetInstance(Login.this).setMapType(position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		checkBox_Remember = (CheckBox) findViewById(R.id.checkBox_Remember);
		checkBox_Remember.setChecked(AppData.GetInstance(Login.this)
				.getLoginRemember());

		button_login = (Button) findViewById(R.id.button_login);
		button_login.setOnClickListener(this);

		// Login type 0 means user-name login, which is shown on tab 1; any other value opens the
		// plate tab.
		if (AppData.GetInstance(Login.this).getLoginType() == 0) {
			editText_UserName.setHint(R.string.username);
			tabhost.setCurrentTab(1);
		} else {
			editText_UserName.setHint(R.string.plate);
			tabhost.setCurrentTab(0);
		}

		if (AppData.GetInstance(Login.this).getLoginRemember()) {
			editText_UserName.setText(AppData.GetInstance(Login.this)
					.getUserName());
			editText_Password.setText(AppData.GetInstance(Login.this)
					.getUserPass());
		}
	}

	/**
	 * Hold the saved text for whichever tab is not currently shown; the tab-change listener swaps
	 * them.
	 */
	private String usernameTabName;
	private String usernameTabPassword;
	private String plateTabName;
	private String plateTabPassword;

	@Override
	public void onClick(View view) {
		// Map type 1 is the Google entry, so login is refused while the Google Maps app is absent.
		if (AppData.GetInstance(Login.this).getMapType() == 1
				&& !isGoogleMapsInstalled()) {
			Toast.makeText(Login.this, R.string.not_support_google_map, 3000)
					.show();
			return;
		}
		// The remember flag is saved before the input is checked, so it persists even when no
		// request is sent.
		AppData.GetInstance(Login.this).setLoginRemember(
				checkBox_Remember.isChecked());
		String userName = editText_UserName.getText().toString().trim();
		String password = editText_Password.getText().toString().trim();
		// trim() never returns null, so the length checks decide; an empty name gets a message
		// that matches the active tab.
		if (userName != null && userName.length() != 0) {
			if (password != null && password.length() != 0) {
				// Request id 0 routes the reply into the first branch of onWebServiceReceive.
				WebService ws = new WebService(Login.this, 0,
						(String) getResources().getText(R.string.loging),
						"Login");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("Name", userName);
				property.put("Pass", password);
				// LoginType is 1 for the plate tab (index 0) and 0 for the user-name tab.
				if (tabhost.getCurrentTab() == 0)
					property.put("LoginType", 1);
				else
					property.put("LoginType", 0);
				ws.addWebServiceListener(this);
				ws.SyncGet(property);
			} else {
				Toast.makeText(Login.this, R.string.password_cannot_be_null,
						3000).show();
			}
		} else {
			if (tabhost.getCurrentTabTag() == "tab_username") {
				Toast.makeText(Login.this, R.string.username_cannot_be_null,
						3000).show();
			} else {
				Toast.makeText(Login.this, R.string.plate_cannot_be_null, 3000)
						.show();
			}
		}
	}

	// 捕获back键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key opens the exit dialog. Back is always
		// consumed, and other keys fall through to the default handling.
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
						// Confirming ends the whole process, not just this activity.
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
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			// Id 0 is the Login reply; id 1 is the GetDeviceList reply, which is sent from here
			// after a user-name login.
			if (id == 0) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					// The credentials are stored untrimmed, taken straight from the fields, or
					// cleared when remember is off.
					if (checkBox_Remember.isChecked()) {
						AppData.GetInstance(Login.this).setUserName(
								editText_UserName.getText().toString());
						AppData.GetInstance(Login.this).setUserPass(
								editText_Password.getText().toString());
					} else {
						AppData.GetInstance(Login.this).setUserName("");
						AppData.GetInstance(Login.this).setUserPass("");
					}
					String version = getVersion();
					JSONObject infoObject;
					// The reply carries userInfo for user-name logins (tab 1) and deviceInfo for
					// plate logins. The stored login type is set to match, so the same tab opens
					// next time.
					if (tabhost.getCurrentTab() == 1) {
						AppData.GetInstance(Login.this).setLoginType(0);
						infoObject = new JSONObject(
								jsonObject.getString("userInfo"));
					} else {
						AppData.GetInstance(Login.this).setLoginType(1);
						infoObject = new JSONObject(
								jsonObject.getString("deviceInfo"));
					}
					// When the installed version name differs from the server's, only the update
					// dialog is shown and the login goes no further. If the version could not be
					// read, the check is skipped.
					if (version != null
							&& !infoObject.getString("version").equals(version)) {
						UpdateManager um = new UpdateManager(Login.this);
						um.showNoticeDialog(infoObject.getString("url"));
					} else {
						try {
							String warnStr = infoObject.getString("warnStr");
							// An empty warnStr falls back to a default of 13 dash-separated flags.
							if (warnStr == null || warnStr.length() == 0)
								warnStr = "0-0-0-1-1-1-1-1-1-1-1-1-1";
							String[] warnArray = warnStr.split("-");
							AppData.GetInstance(Login.this).setAlarmAlert(
									Integer.parseInt(warnArray[0]) == 1);
							AppData.GetInstance(Login.this).setAlertSound(
									Integer.parseInt(warnArray[1]) == 1);
							AppData.GetInstance(Login.this).setAlertVibration(
									Integer.parseInt(warnArray[2]) == 1);
							// The alarm set string has four characters taken from flags 10, 4, 11
							// and 12, each inverted so that a flag of 1 gives "0". With the
							// default string all four flags are 1, which gives "0000".
							AppData.GetInstance(
									Login.this)
									.setAlarmSet(
											new StringBuilder(
													Integer.parseInt(warnArray[10]) == 1 ? "0"
															: "1")
													.append(Integer
															.parseInt(warnArray[4]) == 1 ? "0"
															: "1")
													.append(Integer
															.parseInt(warnArray[11]) == 1 ? "0"
															: "1")
													.append(Integer
															.parseInt(warnArray[12]) == 1 ? "0"
															: "1").toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (tabhost.getCurrentTab() == 1) {
							int userId = infoObject.getInt("userID");
							// A different user from last time clears the remembered device, so one
							// from the new list is chosen.
							if (AppData.GetInstance(Login.this).getUserId() != userId) {
								AppData.GetInstance(Login.this)
										.setSelectedDevice(0);
								AppData.GetInstance(Login.this)
										.setSelectedDeviceName(null);
							}
							AppData.GetInstance(Login.this).setUserId(userId);
							AppData.GetInstance(Login.this).setTimeZone(
									infoObject.getString("timeZone"));
							// Request id 1 brings the device list back into the second branch;
							// PageNo 1 with PageCount 10000 asks for a single page of up to 10000
							// entries.
							WebService ws = new WebService(
									Login.this,
									1,
									(String) getResources()
											.getText(R.string.loading),
									"GetDeviceList");
							HashMap<String, Object> property = new HashMap<String, Object>();
							property.put("ID", AppData.GetInstance(Login.this)
									.getUserId());
							property.put("PageNo", 1);
							property.put("PageCount", 10000);
							property.put("TypeID", 0);
							property.put("IsAll", true);
							property.put("Language", getResources()
									.getConfiguration().locale.getLanguage());
							ws.addWebServiceListener(this);
							ws.SyncGetReturnByThread(property);
						} else {
							// A plate login binds directly to one device, stores user id 0 and
							// goes to Home without fetching a list.
							int deviceId = infoObject.getInt("deviceID");
							AppData.GetInstance(Login.this).setSelectedDevice(
									deviceId);
							AppData.GetInstance(Login.this)
									.setSelectedDeviceName(
											infoObject.getString("deviceName"));
							AppData.GetInstance(Login.this)
									.setSelectedDeviceModel(
											infoObject.getInt("model"));
							AppData.GetInstance(Login.this).setUserId(0);
							AppData.GetInstance(Login.this).setTimeZone(
									infoObject.getString("timeZone"));
							Intent _intent = new Intent();
							_intent.setClass(Login.this, Home.class);
							startActivity(_intent);
							finish();
						}
					}
				} else {
					if (tabhost.getCurrentTab() == 1)
						Toast.makeText(Login.this,
								R.string.username_or_password_error, 3000)
								.show();
					else
						Toast.makeText(Login.this,
								R.string.plate_or_password_error, 3000).show();
				}
			} else if (id == 1) {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					// The parsed array and the raw reply are handed to Application, and the loop
					// reads them back through its static getter.
					Application app = (Application) getApplication();
					app.SetDeviceListArray(jsonObject.getJSONArray("arr"),
							result);
					// The previously selected device is kept if its id is still in the list;
					// otherwise the selection is reset to 0 and the first entry is used. For
					// example, with a stored 7 and list ids 3 and 5, device 3 is chosen. An empty
					// list leaves 0 selected.
					int deviceId = AppData.GetInstance(Login.this)
							.getSelectedDevice();
					AppData.GetInstance(Login.this).setSelectedDevice(0);
					for (int i = 0; i < Application.GetDeviceListArray()
							.length(); i++) {
						JSONObject item = Application.GetDeviceListArray()
								.getJSONObject(i);
						if (deviceId == item.getInt("id")) {
							AppData.GetInstance(Login.this).setSelectedDevice(
									item.getInt("id"));
							AppData.GetInstance(Login.this)
									.setSelectedDeviceName(
											item.getString("name"));
							AppData.GetInstance(Login.this).setCommand(
									item.getString("sendCommand"));
							break;
						}
					}
					if (AppData.GetInstance(Login.this).getSelectedDevice() == 0
							&& Application.GetDeviceListArray().length() > 0) {
						JSONObject item = Application.GetDeviceListArray()
								.getJSONObject(0);
						AppData.GetInstance(Login.this).setSelectedDevice(
								item.getInt("id"));
						AppData.GetInstance(Login.this).setSelectedDeviceName(
								item.getString("name"));
						AppData.GetInstance(Login.this).setCommand(
								item.getString("sendCommand"));
					}
					Intent _intent = new Intent();
					_intent.setClass(Login.this, Main.class);
					startActivity(_intent);
					finish();
				} else if (state == 2002) {
					Toast.makeText(Login.this, R.string.nodevice, 3000).show();
				} else {
					Toast.makeText(Login.this, R.string.getdataerror, 3000)
							.show();
				}
			}
		} catch (JSONException e) {
			// A missing key or a malformed reply in either branch ends here with the generic error
			// toast.
			e.printStackTrace();
			Toast.makeText(Login.this, R.string.getdataerror, 3000).show();
		}
	}

	/**
	 * Detects the Google Maps app by its package name; a failed lookup means it is not installed.
	 */
	public boolean isGoogleMapsInstalled() {
		try {
			getPackageManager().getApplicationInfo(
					"com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns this app's version name, or null if it cannot be read, and a null skips the update
	 * check.
	 */
	public String getVersion() {
		String version = null;
		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					this.getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
}
