/*
 * Lists the commands the selected tracker supports, sends the one the user confirms through the
 * web service, and then waits for the device to answer. onCreate works out the device model,
 * builds the row titles for that model and calls loadData. loadData fetches the current settings,
 * which fill the fields used as dialog defaults. A confirmed dialog stores its new value in a
 * matching bak field and calls sendCommand. onWebServiceReceive routes each reply by its id: 0 is
 * settings, 1 is a command that is then polled, 10 is a command that is not polled, and 2 is a
 * poll result. The `command` field links the single pending command to its bak value.
 */
package com.fw.gps.sjtc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sjtc.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandSend extends Activity implements
		WebService.WebServiceListener {
	/**
	 * The wait dialog shown while polling for a device reply; it is non-null only during a wait,
	 * and the timeout task reads it for that reason.
	 */
	private ProgressDialog loadingProgressDialog;

	/**
	 * Row titles for the current model. Their order fixes the position numbers that
	 * showAlertDialog switches on.
	 */
	private List<String> list;

	private ListView listView;

	private MyListAdapter myListAdapter;

	/**
	 * Last known center number from GetDeviceSetInfo, shown as the default in the center-number
	 * dialogs.
	 */
	private String centerPhone;

	private String bmd;

	/**
	 * SOS numbers from the settings reply. sos1 and sos2 prefill the two SOS inputs.
	 */
	private String sos1;
	private String sos2;
	private String sos3;

	/**
	 * Pending SOS numbers from the last confirmed SOS dialog. They are copied into sos1..sos3 only
	 * once the server accepts the command.
	 */
	private String baksos1;
	private String baksos2;
	private String baksos3;

	/**
	 * Pending center number, committed to centerPhone when the send is accepted.
	 */
	private String bakcenterPhone;

	/**
	 * Pending comma-joined whitelist, committed to bmd when a WHITELIST1 send is accepted.
	 */
	private String bakbmd;

	/**
	 * Type of the most recent command sent. The reply handler uses it to pick which bak value to
	 * commit.
	 */
	private String command;

	/**
	 * Timer for the 50-second timeout on a device reply. It is replaced on each accepted polled
	 * send, so only one timeout is pending at a time.
	 */
	Timer timer;

	/**
	 * Upload interval in seconds. It keeps 30 until the settings reply supplies a value.
	 */
	private int uploadTime = 30;
	private int workTime = 10;

	private int bakWorkTime = 10;
	private int bakuploadTime = 30;
	/**
	 * Id returned by the server for the last accepted command, sent back in each GetResponse
	 * query.
	 */
	private int commandId;
	/**
	 * Number of GetResponse queries made for the current command, counted from 1.
	 */
	private int getResponseTimes;

	/**
	 * Device model. It stays 71 if no device-list entry matches the selected device id.
	 */
	private int model = 71;

	/**
	 * Current alarm-removal setting. It is used directly as the spinner position, so 0 selects the
	 * first item and 1 the second.
	 */
	private int remove = 1;

	private int bakremove = 1;

	/**
	 * Builds and shows a spinner dialog that the user cannot cancel. Because this Handler is
	 * created with the activity, the work runs on that thread even when a message comes from
	 * elsewhere.
	 */
	private Handler loadingDialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(CommandSend.this);
				loadingProgressDialog.setMessage(getResources().getString(
						R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismisses the wait dialog and clears the field, which tells the pending timeout task the
	 * wait is over. It does nothing if no dialog is showing.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends one GetResponse query for commandId, tagged 2 so the reply reaches the poll branch of
	 * onWebServiceReceive. The branch can post this message again to repeat the query.
	 */
	private Handler getResponseHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(CommandSend.this,
						2, false, "GetResponse");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones",
						AppData.GetInstance(CommandSend.this).getTimeZone());
				ws.addWebServiceListener(CommandSend.this);
				ws.SyncGetReturnByThread(property);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command_send);

		// With login type 0 the model comes from the cached device list entry whose id matches the
		// selected device. Otherwise AppData holds the model directly.
		if (AppData.GetInstance(CommandSend.this).getLoginType() == 0) {
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				JSONObject result;
				try {
					// A malformed entry is printed and skipped, and the loop goes on to the next
					// one.
					result = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(CommandSend.this)
							.getSelectedDevice() == result.getInt("id")) {
						model = result.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else {
			model = AppData.GetInstance(CommandSend.this)
					.getSelectedDeviceModel();
		}
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
		// Both the list button and the send button open the same Command screen.
		findViewById(R.id.button_list).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent _intent = new Intent();
						_intent.setClass(CommandSend.this, Command.class);
						startActivity(_intent);
					}

				});
		findViewById(R.id.button_send).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent _intent = new Intent();
						_intent.setClass(CommandSend.this, Command.class);
						startActivity(_intent);
					}

				});

		// Each model gets its own row order: 7 rows for model 71 and 9 for model 150. Any other
		// model gets no rows, and showAlertDialog then has no case to run.
		list = new LinkedList<String>();
		if (model == 71) {
			list.add(getResources().getString(R.string.centernumber));
			list.add(getResources().getString(R.string.sosnumber));
			list.add(getResources().getString(R.string.traninterval));
			list.add(getResources().getString(R.string.callcenternumber));
			list.add(getResources().getString(R.string.shutdown));
			list.add(getResources().getString(R.string.deviceinfo));
			list.add(getResources().getString(R.string.change_password));
		} else if (model == 150) {
			list.add(getResources().getString(R.string.traninterval));
			list.add(getResources().getString(R.string.center_number));
			list.add(getResources().getString(R.string.monitor_number));
			list.add(getResources().getString(R.string.sosnumber));
			list.add(getResources().getString(R.string.whitelist));
			list.add(getResources().getString(R.string.removeAlert));
			list.add(getResources().getString(R.string.shutdown));
			list.add(getResources().getString(R.string.deviceinfo));
			list.add(getResources().getString(R.string.change_password));
		}

		// The adapter reads `list` directly, so the list is filled before it is attached.
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showAlertDialog(position);
			}
		});
		// Settings load after the rows are shown. Any dialog opened before the reply arrives shows
		// the field defaults.
		loadData();
	}

	/**
	 * Requests the current settings of the selected device under id 0. The reply fills
	 * centerPhone, SOS numbers, bmd, uploadTime, workTime and remove.
	 */
	private void loadData() {
		WebService ws = new WebService(CommandSend.this,
				0, (String) getResources()
						.getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(CommandSend.this)
				.getSelectedDevice());
		ws.addWebServiceListener(CommandSend.this);
		ws.SyncGet(property);
	}

	/**
	 * Opens the dialog or screen for the row tapped. The case numbers must stay in step with the
	 * row order built in onCreate for the same model.
	 */
	private void showAlertDialog(final int position) {
		LinearLayout linearLayout;
		if (model == 150) {
			switch (position) {
			case 0:
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items1 = new String[] {
						getResources().getString(R.string.gps_location_30),
						getResources().getString(R.string.gps_location_600),
						getResources().getString(R.string.gps_location_3600) };
				ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, items1);
				final Spinner spinner1 = new Spinner(this);
				spinner1.setAdapter(aa);
				// Presets the spinner from the current interval. A value other than 30, 600 or
				// 3600 leaves the spinner on its first item.
				switch (uploadTime) {
				case 30:
					spinner1.setSelection(0);
					break;
				case 600:
					spinner1.setSelection(1);
					break;
				case 3600:
					spinner1.setSelection(2);
					break;
				default:
					break;
				}
				linearLayout.addView(spinner1);
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Turns the spinner position back into seconds; for
										// example, choosing the second item gives position 1,
										// which becomes 600 and is sent as "600".
										bakuploadTime = spinner1
												.getSelectedItemPosition();
										switch (bakuploadTime) {
										case 0:
											bakuploadTime = 30;
											break;
										case 1:
											bakuploadTime = 600;
											break;
										case 2:
											bakuploadTime = 3600;
											break;
										default:
											break;
										}
										// Sent with id 1, so an accepted send starts the wait
										// dialog and polling.
										sendCommand("UPLOAD",
												String.valueOf(bakuploadTime), 1);
									}
								});
				builder1.create();
				builder1.show();
				break;
			case 1:

				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input = new EditText(this);
				input.setHint(getResources().getString(R.string.center_number));
				input.setFocusable(true);
				input.setInputType(InputType.TYPE_CLASS_PHONE);
				input.setText(centerPhone);

				linearLayout.addView(input);

				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										bakcenterPhone = input.getText()
												.toString();
										sendCommand("CENTER", bakcenterPhone, 1);
									}
								});
				builder2.create();
				builder2.show();
				break;
			case 2:
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input2 = new EditText(this);
				input2.setHint(getResources().getString(R.string.monitor_number));
				input2.setFocusable(true);
				input2.setInputType(InputType.TYPE_CLASS_PHONE);
				input2.setText(AppData.GetInstance(CommandSend.this)
						.getMonitorPhone());

				linearLayout.addView(input2);

				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				builder3.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The monitor number is saved locally even when empty. The
										// command is only sent when the input has text.
										AppData.GetInstance(CommandSend.this)
												.setMonitorPhone(
														input2.getText()
																.toString());
										if (input2.getText().toString().length() > 0) {
											sendCommand("MONITOR", input2
													.getText().toString(), 1);
										}
									}
								});
				builder3.create();
				builder3.show();
				break;
			case 3:
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input7 = new EditText(this);
				input7.setHint(getResources().getString(R.string.father));
				input7.setFocusable(true);
				input7.setInputType(InputType.TYPE_CLASS_PHONE);
				input7.setText(sos1);
				linearLayout.addView(input7);

				final EditText input8 = new EditText(this);
				input8.setHint(getResources().getString(R.string.mother));
				input8.setFocusable(true);
				input8.setInputType(InputType.TYPE_CLASS_PHONE);
				input8.setText(sos2);
				linearLayout.addView(input8);

				AlertDialog.Builder builder8 = new AlertDialog.Builder(this);
				builder8.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										baksos1 = input7.getText().toString();
										baksos2 = input8.getText().toString();
										// Only two inputs exist, so the third slot is sent empty;
										// for example, "111" and "222" become "111,222,".
										baksos3 = "";
										sendCommand("SOS", baksos1 + ","
												+ baksos2 + "," + baksos3, 1);
									}
								});
				builder8.create();
				builder8.show();
				break;
			case 4:
				String[] bmdArray = null;
				// The stored whitelist is only split when it is longer than 4 characters. Each of
				// the five inputs is filled only if that many parts exist.
				if (bmd != null && bmd.length() > 4) {
					bmdArray = bmd.split(",");
				}
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input3 = new EditText(this);
				input3.setHint(getResources().getString(R.string.phoneNumber)
						+ "1");
				input3.setFocusable(true);
				input3.setInputType(InputType.TYPE_CLASS_PHONE);
				if (bmdArray != null && bmdArray.length >= 1) {
					input3.setText(bmdArray[0]);
				}

				linearLayout.addView(input3);

				final EditText input4 = new EditText(this);
				input4.setHint(getResources().getString(R.string.phoneNumber)
						+ "2");
				input4.setFocusable(true);
				input4.setInputType(InputType.TYPE_CLASS_PHONE);
				if (bmdArray != null && bmdArray.length >= 2) {
					input4.setText(bmdArray[1]);
				}

				linearLayout.addView(input4);

				final EditText input5 = new EditText(this);
				input5.setHint(getResources().getString(R.string.phoneNumber)
						+ "3");
				input5.setFocusable(true);
				input5.setInputType(InputType.TYPE_CLASS_PHONE);
				if (bmdArray != null && bmdArray.length >= 3) {
					input5.setText(bmdArray[2]);
				}
				linearLayout.addView(input5);

				final EditText input6 = new EditText(this);
				input6.setHint(getResources().getString(R.string.phoneNumber)
						+ "4");
				input6.setFocusable(true);
				input6.setInputType(InputType.TYPE_CLASS_PHONE);
				if (bmdArray != null && bmdArray.length >= 4) {
					input6.setText(bmdArray[3]);
				}

				linearLayout.addView(input6);

				final EditText input9 = new EditText(this);
				input9.setHint(getResources().getString(R.string.phoneNumber)
						+ "5");
				input9.setFocusable(true);
				input9.setInputType(InputType.TYPE_CLASS_PHONE);
				if (bmdArray != null && bmdArray.length >= 5) {
					input9.setText(bmdArray[4]);
				}

				linearLayout.addView(input9);

				AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
				builder5.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// All five slots are always joined; for example, with only
										// the first input "123" filled, the result is "123,,,,".
										bakbmd = input3.getText().toString()
												+ ","
												+ input4.getText().toString()
												+ ","
												+ input5.getText().toString()
												+ ","
												+ input6.getText().toString()
												+ ","
												+ input9.getText().toString();
										sendCommand("WHITELIST1", bakbmd, 1);
									}
								});
				builder5.create();
				builder5.show();
				break;
			case 5:
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items = new String[] {
						getResources().getString(R.string.close),
						getResources().getString(R.string.open) };
				ArrayAdapter<String> aa1 = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, items);
				final Spinner spinner = new Spinner(this);
				spinner.setAdapter(aa1);
				spinner.setSelection(remove);
				linearLayout.addView(spinner);

				AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
				builder6.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The spinner position itself is sent, 0 for the first
										// item and 1 for the second.
										bakremove = spinner
												.getSelectedItemPosition();
										sendCommand("REMOVE",
												String.valueOf(bakremove), 1);
									}
								});
				builder6.create();
				builder6.show();
				break;
			case 6:
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				AlertDialog.Builder builder7 = new AlertDialog.Builder(this);
				builder7.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Shutdown is sent with id 10, so its reply only shows a
										// toast and no response polling follows.
										sendCommand("POWEROFF", "", 10);
									}
								});
				builder7.create();
				builder7.show();
				break;
			case 7:
				Intent intentD = new Intent();
				intentD.setClass(this, DeviceInfo.class);
				startActivity(intentD);
				break;
			case 8:
				Intent intentP = new Intent();
				intentP.setClass(this, Password.class);
				startActivity(intentP);
				break;
			}
		} else if (model == 71) {
			switch (position) {
			case 0:
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input = new EditText(this);
				input.setHint(getResources().getString(R.string.centernumber));
				input.setFocusable(true);
				input.setInputType(InputType.TYPE_CLASS_PHONE);
				input.setText(centerPhone);

				linearLayout.addView(input);

				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										bakcenterPhone = input.getText()
												.toString();
										sendCommand("S2", bakcenterPhone, 1);
									}
								});
				builder2.create();
				builder2.show();
				break;
			case 1:

				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				final EditText input7 = new EditText(this);
				input7.setHint(getResources().getString(R.string.father));
				input7.setFocusable(true);
				input7.setInputType(InputType.TYPE_CLASS_PHONE);
				input7.setText(sos1);
				linearLayout.addView(input7);

				final EditText input8 = new EditText(this);
				input8.setHint(getResources().getString(R.string.mother));
				input8.setFocusable(true);
				input8.setInputType(InputType.TYPE_CLASS_PHONE);
				input8.setText(sos2);
				linearLayout.addView(input8);

				AlertDialog.Builder builder8 = new AlertDialog.Builder(this);
				builder8.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										baksos1 = input7.getText().toString();
										baksos2 = input8.getText().toString();
										baksos3 = "";
										sendCommand("S8", baksos1 + ","
												+ baksos2 + "," + baksos3, 1);
									}
								});
				builder8.create();
				builder8.show();
				break;
			case 2:
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				String[] items1 = new String[] {
						getResources().getString(R.string.gps_location_30),
						getResources().getString(R.string.gps_location_600),
						getResources().getString(R.string.gps_location_3600) };
				ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, items1);
				final Spinner spinner1 = new Spinner(this);
				spinner1.setAdapter(aa);
				switch (uploadTime) {
				case 30:
					spinner1.setSelection(0);
					break;
				case 600:
					spinner1.setSelection(1);
					break;
				case 3600:
					spinner1.setSelection(2);
					break;
				default:
					break;
				}
				linearLayout.addView(spinner1);
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										bakuploadTime = spinner1
												.getSelectedItemPosition();
										switch (bakuploadTime) {
										case 0:
											bakuploadTime = 30;
											break;
										case 1:
											bakuploadTime = 600;
											break;
										case 2:
											bakuploadTime = 3600;
											break;
										default:
											break;
										}
										sendCommand("D1",
												String.valueOf(bakuploadTime), 1);
									}
								});
				builder1.create();
				builder1.show();
				break;
			case 3:
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);

				final EditText madmin = new EditText(this);
				madmin.setHint(getResources()
						.getString(R.string.callcenternumber));
				madmin.setFocusable(true);
				madmin.setInputType(InputType.TYPE_CLASS_PHONE);
				madmin.setText(AppData.GetInstance(CommandSend.this)
						.getPhoneNumber());
				linearLayout.addView(madmin);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.call),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// An empty number reopens the same dialog rather than
										// dialing.
										String str = madmin.getText()
												.toString();
										if (str.length() == 0) {
											showAlertDialog(position);
										} else {
											// The number is saved before dialing, so it prefills
											// this dialog next time.
											AppData.GetInstance(
													CommandSend.this)
													.setPhoneNumber(str);
											// ACTION_CALL dials the number straight away rather
											// than opening the dialer.
											Intent intent = new Intent(
													Intent.ACTION_CALL,
													Uri.parse("tel:" + str));
											startActivity(intent);
										}
									}
								});
				builder.create();
				builder.show();
				break;
			case 4:
				linearLayout = new LinearLayout(this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				AlertDialog.Builder builder9 = new AlertDialog.Builder(this);
				builder9.setTitle(list.get(position))
						.setView(linearLayout)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int i) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Sent with id 10, like the model 150 shutdown, so no
										// polling follows.
										sendCommand("S81", "", 10);
									}
								});
				builder9.create();
				builder9.show();
				break;
			case 5:
				Intent intentD = new Intent();
				intentD.setClass(this, DeviceInfo.class);
				startActivity(intentD);
				break;
			case 6:
				Intent intentP = new Intent();
				intentP.setClass(this, Password.class);
				startActivity(intentP);
				break;
			}
		}

	}

	/**
	 * Posts one command for the selected device with its type and parameter string. The `id`
	 * argument decides how the reply is handled: 1 for polling, 10 for a toast only.
	 */
	private void sendCommand(final String commandType, final String content,
			int id) {
		// Recorded before the request so the reply branch knows which pending bak value belongs to
		// this send.
		command = commandType;
		WebService ws = new WebService(CommandSend.this, id, true,
				"SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(CommandSend.this)
				.getSelectedDevice());
		property.put("CommandType", commandType);
		property.put("Model", 0);
		property.put("Paramter", content);
		ws.addWebServiceListener(CommandSend.this);
		ws.SyncGet(property);
	}

	/**
	 * Handles every web service reply, split by the id given when the request was made. Only
	 * JSONException is caught here.
	 */
	@Override
	public void onWebServiceReceive(String method, int id, String data) {
		try {
			if (id == 0) {
				JSONObject jsonObject = new JSONObject(data);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					// An empty bmd keeps the previous whitelist, while the SOS and center numbers
					// are always overwritten.
					if (jsonObject.getString("bmd").length() > 0) {
						bmd = jsonObject.getString("bmd");
					}
					sos1 = jsonObject.getString("sos1");
					sos2 = jsonObject.getString("sos2");
					sos3 = jsonObject.getString("sos3");
					centerPhone = jsonObject.getString("centerPhone");

					// Numeric settings are parsed only when non-empty, so an empty value keeps the
					// current default.
					if (jsonObject.getString("uploadTime").length() > 0) {
						uploadTime = Integer.parseInt(jsonObject
								.getString("uploadTime"));
					}

					if (jsonObject.getString("workTime").length() > 0) {
						workTime = Integer.parseInt(jsonObject
								.getString("workTime"));
					}
					if (jsonObject.getString("remove").length() > 0) {
						remove = Integer.parseInt(jsonObject.getString("remove"));
					}

				}

			} else if (id == 1) {
				// Negative replies are error codes, each shown as its own toast. Any other reply
				// is taken as the new command id.
				if (data.equals("-1")) {
					Toast.makeText(CommandSend.this, R.string.device_notexist,
							3000).show();
				} else if (data.equals("-2")) {
					Toast.makeText(CommandSend.this, R.string.device_offline,
							3000).show();
				} else if (data.equals("-3")) {
					Toast.makeText(CommandSend.this,
							R.string.command_send_failed,
							3000).show();
				} else if (data.equals("-4")) {
					Toast.makeText(CommandSend.this, R.string.command_invalid,
							3000).show();
				} else if (data.equals("-5")) {
					Toast.makeText(CommandSend.this, R.string.commandsave,
							3000).show();
				} else {
					// Commits the pending value as soon as the server accepts the command, before
					// the device has answered.
					if (command.equals("S2") || command.equals("CENTER")) {
						centerPhone = bakcenterPhone;
					} else if (command.equals("S8") || command.equals("SOS")) {
						sos1 = baksos1;
						sos2 = baksos2;
						sos3 = baksos3;
					} else if (command.equals("WORKTIME")) {
						workTime = bakWorkTime;
					} else if (command.equals("D1")
							|| command.equals("UPLOAD")) {
						uploadTime = bakuploadTime;
					} else if (command.equals("REMOVE")) {
						remove = bakremove;
					} else if (command.equals("WHITELIST1")) {
						bmd = bakbmd;
					}
					// The wait dialog is requested before the first poll is posted, so it is up
					// while GetResponse runs.
					loadingDialogHandler.sendEmptyMessage(0);
					// Cancels any earlier timeout so a stale timer cannot close this new wait.
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					timer = new Timer();
					// Gives up waiting for the device's response after 50 seconds
					timer.schedule(new TimerTask() {
						@SuppressWarnings("deprecation")
						@Override
						public void run() {
							// A non-null dialog means no GetResponse reply has ended the wait yet.
							// Every ending path cancels the timer and dismisses the dialog, so the
							// timeout Toast only shows while still waiting. The Toast is shown on
							// the UI thread, so this timer thread is left free to end.
							if (loadingProgressDialog != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(CommandSend.this,
												R.string.commandsendtimeout,
												3000).show();
									}
								});
								loadingDialogDismissHandler
										.sendEmptyMessage(0);
							}
							// Clears the spent timer so later paths skip cancelling it.
							timer = null;
						}
					}, 50000);

					// The first query counts as 1. With the limit of 3 below, at most three
					// queries are made for one command.
					getResponseTimes = 1;
					// The accepted reply is the numeric command id; for example, "1234" polls
					// command 1234.
					commandId = Integer.parseInt(data);
					getResponseHandler.sendEmptyMessage(0);
				}
			} else if (id == 10) {
				if (data.equals("-1")) {
					Toast.makeText(CommandSend.this, R.string.device_notexist,
							3000).show();
				} else if (data.equals("-2")) {
					Toast.makeText(CommandSend.this, R.string.device_offline,
							3000).show();
				} else if (data.equals("-3")) {
					Toast.makeText(CommandSend.this,
							R.string.command_send_failed,
							3000).show();
				} else if (data.equals("-4")) {
					Toast.makeText(CommandSend.this, R.string.command_invalid,
							3000).show();
				} else if (data.equals("-5")) {
					Toast.makeText(CommandSend.this, R.string.commandsave,
							3000).show();
				} else {
					// This branch commits fewer kinds of pending value than the id 1 branch. Only
					// commands of these types can reach it with a pending value.
					if (command.equals("S2") || command.equals("CENTER")) {
						centerPhone = bakcenterPhone;
					} else if (command.equals("S8")) {
						sos1 = baksos1;
						sos2 = baksos2;
						sos3 = baksos3;
					} else if (command.equals("D1")) {
						uploadTime = bakuploadTime;
					}

					Toast.makeText(CommandSend.this,
							R.string.commandsending,
							3000).show();

				}
			} else if (id == 2) {
				JSONObject jsonObject = new JSONObject(data);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					// isResponse 0 means the device has not answered yet. The query is repeated
					// until three queries have been made.
					if (jsonObject.getInt("isResponse") == 0) {
						if (getResponseTimes < 3) {
							try {
								// Blocks the thread that delivers this callback for 5 seconds
								// between queries; for example, the third query goes out about 10
								// seconds after the first reply arrives.
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseTimes++;
							getResponseHandler.sendEmptyMessage(0);
						} else {
							Toast.makeText(CommandSend.this,
									R.string.commandsendtimeout,
									3000).show();
							// Each path that ends the wait cancels the timer and dismisses the
							// dialog, so the timeout task shows nothing afterwards.
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					} else {
						Toast.makeText(CommandSend.this,
								R.string.commandsendsuccess,
								3000).show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);

						// Reloads the settings so the fields match what the device now holds.
						loadData();
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(CommandSend.this, R.string.no_result,
							3000)
							.show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(CommandSend.this, R.string.getdataerror,
							3000)
							.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows one row per title in the activity's `list`, reading the field directly so the rows
	 * follow whatever list onCreate built.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			super();
			mContext = context;
		}

		/**
		 * The number of items is the number of command names in the list.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the index itself as the item.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout _rl;

			// When convertView is not null, we can reuse it directly, there is
			// no need to reinflate it. We only inflate a new View when the
			// convertView supplied by ListView is null.
			if (convertView == null) {
				_rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.command_send_item, parent, false);
			} else {
				_rl = (RelativeLayout) convertView;
			}

			TextView textView_name = (TextView) _rl
					.findViewById(R.id.textView_name);

			// The row title is taken from `list` at the same position that showAlertDialog
			// receives when the row is tapped.
			textView_name.setText(list.get(position));

			return _rl;
		}
	}
}
