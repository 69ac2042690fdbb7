/*
 * Shows a notice dialog with two buttons. Confirming dismisses it and starts a VIEW intent on the
 * given url; cancelling only dismisses it.
 */
package com.fw.gps.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fw.gps.sjtc.R;

/**
 * Tells the user that the server offers another version of the app and opens its download url.
 */
public class UpdateManager {
	/**
	 * The same context builds the dialog and starts the viewer, so it must be one that can show a
	 * window, such as an Activity.
	 */
	private Context mContext;

	public UpdateManager(Context context) {
		mContext = context;
	}

	/**
	 * The url is parsed only when the confirm button is pressed.
	 */
	public void showNoticeDialog(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.notice);
		builder.setMessage(R.string.update_message);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mContext.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(url)));
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
