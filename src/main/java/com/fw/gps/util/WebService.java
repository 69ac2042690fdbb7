/*
 * Runs one named server call per request. If there is a loading message, the dialog is shown
 * through the main-thread handler. A fresh thread then POSTs the parameters, and the response body
 * goes to every listener, either on the main thread or on that worker thread. A network failure
 * never reaches the listeners; instead it dismisses the dialog and shows a toast.
 */
package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.sjtc.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls one method of the tracking server: POSTs the parameters form-encoded to webservice_url +
 * method on a worker thread and hands the response body to each listener.
 */
public class WebService {
	/**
	 * method and id echo the constructor arguments, so one listener can tell several calls apart.
	 */
	public interface WebServiceListener {
		void onWebServiceReceive(String method, int id, String result);
	}

	private Context context;
	private int id;
	private String loadingMessage;
	private String method;
	private List<WebServiceListener> listeners = new ArrayList<WebServiceListener>();
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private ProgressDialog loadingProgressDialog;

	public WebService(Context context, int id, String loadingMessage,
			String method) {
		this.context = context;
		this.id = id;
		this.loadingMessage = loadingMessage;
		this.method = method;
	}

	/**
	 * true shows the loading string resource as the dialog message; false shows no dialog.
	 */
	public WebService(Context context, int id, boolean showLoading,
			String method) {
		this(context, id, showLoading ? context.getResources().getString(
				R.string.loading) : null, method);
	}

	public void addWebServiceListener(WebServiceListener listener) {
		listeners.add(listener);
	}

	/** The listeners get the result on the main thread. */
	public void SyncGet(HashMap<String, Object> property) {
		request(property, false);
	}

	/** The listeners get the result on the worker thread, which has a Looper prepared. */
	public void SyncGetReturnByThread(HashMap<String, Object> property) {
		request(property, true);
	}

	private void request(final HashMap<String, Object> property,
			final boolean returnByThread) {
		// The dialog is posted rather than shown directly, so request may be called from any
		// thread. The worker's dismiss is posted later to the same queue, so it always runs after
		// show.
		if (loadingMessage != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						loadingProgressDialog = new ProgressDialog(context);
						loadingProgressDialog.setMessage(loadingMessage);
						loadingProgressDialog.setCancelable(false);
						loadingProgressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		new Thread() {
			@Override
			public void run() {
				final String result;
				try {
					result = post(property);
				} catch (Exception e) {
					e.printStackTrace();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							Toast.makeText(context,
									R.string.waring_internet_error, 3000)
									.show();
						}
					});
					return;
				}
				if (returnByThread) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
						}
					});
					// Prepares a Looper so listeners can create Handlers or toasts on this worker
					// thread. Each request gets a new thread, so prepare never runs twice on one
					// thread.
					Looper.prepare();
					receive(result);
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Dismisses the dialog first, then delivers the result on the main
							// thread in the same task.
							dismissLoading();
							receive(result);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * The dialog is null when no loading message was given. Errors from dismiss, such as a window
	 * that is already gone, are only printed.
	 */
	private void dismissLoading() {
		try {
			if (loadingProgressDialog != null)
				loadingProgressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void receive(String result) {
		for (WebServiceListener listener : listeners)
			listener.onWebServiceReceive(method, id, result);
	}

	/**
	 * Builds key=value pairs joined by &, with each side URL-encoded as UTF-8 and values turned to
	 * text with String.valueOf. For example, name "a b" and id 7 give name=a+b&id=7, in HashMap
	 * iteration order rather than insertion order.
	 */
	private String post(HashMap<String, Object> property) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> entry : property.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
					.append('=')
					.append(URLEncoder.encode(
							String.valueOf(entry.getValue()), "UTF-8"));
		}
		// The method name is appended to the webservice_url string resource.
		HttpURLConnection connection = (HttpURLConnection) new URL(context
				.getResources().getString(R.string.webservice_url) + method)
				.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes this throw, and request turns that into the network-error
			// toast.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
