/*
 * Shows a modal error dialog with a message and a line of extra detail derived from an exception.
 * The static entry points move onto the activity's UI thread, create a fresh ErrorDialog, inflate
 * its layout and show it. Cancel and OK both just dismiss the dialog, and the caller's dismiss
 * listener, which may be null, is attached to it.
 */
package com.sellalin.playboytvchat.error;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sellalin.xpandedlibrary.R;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ErrorDialog {

	/**
	 * The constructor captures these values, and buildDialog reads them once.
	 */
	private Activity activity = null;
	private int errorResId = 0;
	private Exception cause = null;
	private DialogInterface.OnDismissListener dismissListener = null;

	/**
	 * Created in buildDialog; show depends on it, so it must run after buildDialog, as
	 * showErrorDialog does.
	 */
	private Dialog dialog = null;


	private ErrorDialog(Activity activity, int errorResId, Exception cause, DialogInterface.OnDismissListener dismissListener) {
		this.activity = activity;
		this.errorResId = errorResId;
		this.cause = cause;
		this.dismissListener = dismissListener;
	}
	
	public static void showError(Activity activity, int title, int desc) {
		// The desc string is wrapped in a plain Exception so its text becomes the detail line,
		// unless that text starts with http.
		showErrorDialog(activity, title, new Exception(activity.getString(desc)), null);
	}

	public static void showErrorDialog(final Activity activity, final int errorResId, final Exception cause, final DialogInterface.OnDismissListener dismissListener) {

		// Building and showing the dialog touches views, so all of it runs on the UI thread;
		// callers can therefore invoke this from background threads.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ErrorDialog errorDialog = new ErrorDialog(activity, errorResId, cause, dismissListener);
				errorDialog.buildDialog();
				errorDialog.show();
			}
		});
	}

	private void buildDialog() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View errorDialogView = inflater.inflate(R.layout.error_dialog, null);

		errorDialogView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView message = (TextView) errorDialogView.findViewById(R.id.message);
		// A zero or negative id falls back to the downloading string.
		if(errorResId > 0) {
			message.setText(errorResId);
		} else {
			message.setText(R.string.downloading);
		}

		TextView info = (TextView) errorDialogView.findViewById(R.id.info);
		// The detail line is chosen in order. Timeout and unknown-host exceptions get fixed
		// strings; a missing exception or message, or a message starting with http, gets the
		// no-additional-info string; anything else shows the raw message. So "http 500" shows
		// no-additional-info, while "Disk full" is shown as is.
		if (cause instanceof SocketTimeoutException) {
			info.setText(R.string.socket_timeout);
		} else if (cause instanceof  UnknownHostException) {
			info.setText(R.string.unknown_host);
		} else if (cause == null || cause.getMessage() == null || cause.getMessage().startsWith("http")){
			info.setText(R.string.no_additional_info_available);
		} else {
			info.setText(cause.getMessage());
		}

		Button more = (Button) errorDialogView.findViewById(R.id.more_button);
		more.setVisibility(Button.GONE);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		Button ok = (Button) errorDialogView.findViewById(R.id.ok_button);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(errorDialogView);
		// Dims the activity behind the translucent, title-less dialog window.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setOnDismissListener(dismissListener);
	}

	public void show() {
		dialog.show();
	}

}
