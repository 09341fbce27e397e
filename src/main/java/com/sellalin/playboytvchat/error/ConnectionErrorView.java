/*
 * Full-screen activity shown when there is no network connection; it offers a retry that restarts
 * the app. It reports the view when it opens, and navigation events on retry and on back, through
 * the shared AnalyticsTracker.
 */
package com.sellalin.playboytvchat.error;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

public class ConnectionErrorView extends BaseActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When relaunchIfDead returns true, setup stops here and no layout is inflated.
		if (relaunchIfDead())
			return;

		prepareWindow();
		setContentView(R.layout.connection_error);

		TextView body = (TextView) findViewById(R.id.connection_error_body);
		UiUtils.setTextViewFont(this, body, 0);

		TextView title = (TextView) findViewById(R.id.connection_error_title);
		// The title comes from the no-connection string, upper-cased using the default locale.
		title.setText(getString(R.string.error_no_connection).toUpperCase());
		UiUtils.setTextViewFont(this, title, 1);

		Button btnTryAgain = (Button) findViewById(R.id.btn_try_again);
		UiUtils.setButtonFont(this, btnTryAgain, 0);
		btnTryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance(getApplication(), ConnectionErrorView.this).trackEvent("Navigation", "select_try_again", "network_error_alert", 0);			

				// The app is restarted first, and then this screen is finished so it does not stay
				// in the back stack.
				restartApp();
				finish();
			}
		});

		AnalyticsTracker.getInstance(getApplication(), ConnectionErrorView.this).trackView("network_error");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AnalyticsTracker.getInstance(getApplication(), ConnectionErrorView.this).trackEvent("Navigation", "close_alert", "network_error_alert", 0);			
	}
}
