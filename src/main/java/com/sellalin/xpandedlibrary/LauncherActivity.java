/*
 * Prepares the app at launch and then routes based on the launch intent. It first points the
 * shared file cache, status watcher and controllers at this activity and restores any saved login
 * into the application model. It then reads the intent's extras. With no "ERROR" extra, it
 * forwards the extras to the splash screen and closes. With an "ERROR" extra, code 0 logs the user
 * out and goes to splash, code 1 shows a blocked-access dialog, and a code above 1 shows a server
 * error dialog. A negative code leaves this activity open on the splash layout.
 */
package com.sellalin.xpandedlibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sellalin.common.filecache.FileObjectCache;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.StatusWatcher;
import com.sellalin.playboytvchat.error.ErrorDialog;
import com.sellalin.playboytvchat.login.LoginModel;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.playboytvchat.ui.AlertPopupDialog;

public class LauncherActivity extends BaseActivity {

    private ApplicationModel applicationModel = null;
    private Bundle launchExtras = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("LauncherActivity","onCreate");
        appProcessAlive = true;
        setContentView(R.layout.splash);

        // These singletons are pointed at this activity before anything else runs, so later steps
        // and the screens opened from here can use them.
        FileObjectCache.getInstance().init(this);
        StatusWatcher.getInstance().setContext(this);
        FlirtController.getInstance().setActivity(this);
        DocumentController.getInstance().setActivity(this);
        applicationModel = ApplicationModel.getInstance();

        launchExtras = getIntent().getExtras();
        if (launchExtras != null) {
            Log.e("LauncherActivity", "Destination: " + launchExtras.getInt("DESTINATION"));
        }

        // This must run after applicationModel is assigned, because it stores the restored login
        // into it. It also runs before the error handling, so a logout acts on the login that was
        // just loaded.
        onRegistered();
        Bundle b = this.getIntent().getExtras();
        if (b != null && b.containsKey("ERROR")) {
            int errorCode = b.getInt("ERROR");
            if (errorCode == 0) { // logout
                Log.d("LauncherActivity", "Log the user out");
                applicationModel.getLoginModel().logout();
                BaseActivity.saveLoginModel(applicationModel.getLoginModel(), this);
                // The original extras are passed on, so the splash screen still receives values
                // such as DESTINATION.
                openActivity(SplashActivity.class,launchExtras);
                finish();
            } else if (errorCode == 1) {
                showAccessBlockedDialog(b.getString("ERROR_MESSAGE"));
            } else if (errorCode > 1) {
                String errorMessage = b.getString("ERROR_MESSAGE");
                // A missing message becomes an empty string, so error code 5 with no message
                // formats as code 5 followed by nothing, not the text "null".
                if (errorMessage == null) {
                    errorMessage = "";
                }
                String message = String.format(getString(R.string.fatal_server_error), errorCode,
                        errorMessage);
                ErrorDialog.showErrorDialog(this, R.string.server_error, new Exception(message),
                        new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                // The activity closes only when the dialog is dismissed, so the
                                // error stays on screen until the user acts on it.
                                finish();
                            }
                        });
            }

        } else {
            openActivity(SplashActivity.class,launchExtras);
            finish();
        }
    }


    /**
     * Loads the saved login. If nothing is saved, or loading throws any exception, a fresh
     * LoginModel is stored instead, so the application model never keeps a null login. The saved
     * coordinates are copied only when both latitude and longitude are non-empty.
     */
    private void onRegistered() {
        try {
            LoginModel loginModel = BaseActivity.loadLoginModel(this);
            if (loginModel != null) {
                applicationModel.setLoginModel(loginModel);

                // Get user location

                if (loginModel.getUserModel().getLatitude() != null
                        && loginModel.getUserModel().getLatitude().length() > 0
                        && loginModel.getUserModel().getLongitude() != null
                        && loginModel.getUserModel().getLongitude().length() > 0) {
                    ApplicationModel.getInstance().setLatitude(loginModel.getUserModel().getLatitude());
                    ApplicationModel.getInstance().setLongitude(loginModel.getUserModel().getLongitude());
                }
                Log.d("LauncherActivity", "token loaded from file");
            } else {
                applicationModel.setLoginModel(new LoginModel());
            }

        } catch (Exception e) {
            applicationModel.setLoginModel(new LoginModel());
        }

    }

    /**
     * The url argument is the ERROR_MESSAGE extra. Close only finishes the activity. Unblock and
     * cancel both set RESULT_OK before finishing, and Unblock also opens the url when it is not
     * null.
     */
    private void showAccessBlockedDialog(final String url) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertPopupDialog dialog = AlertPopupDialog.create(LauncherActivity.this);
                dialog.setTitleText(R.string.error);
                dialog.setMessageText(R.string.access_to_this_page_blocked);
                dialog.setLeftButton(R.string.close, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.setRightButton(R.string.unblock, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                        // Default browser
                        if (url != null) {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // finish() only schedules the activity to close, so this launch still
                            // takes effect after it.
                            startActivity(intent);
                        }
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                dialog.show();
            }
        });

    }

}
