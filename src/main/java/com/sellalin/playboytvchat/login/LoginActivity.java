/*
 * Login screen that checks the user name and password fields, passes them to a LoginPresenter and
 * reacts to its callbacks. A success ends with RESULT_OK, or with an app restart when no caller
 * waits for a result. Failures show a message in the login_message view. The callbacks may arrive
 * off the main thread, so each one that touches the UI posts its work with runOnUiThread.
 */
package com.sellalin.playboytvchat.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.xpandedlibrary.R;

/**
 * The login screen: user name, password and a Log in button. Opened by Welcome (DESTINATION 2)
 * and by the screens that need a login (mostly for result, request code 4).
 */
public class LoginActivity extends BaseActivity implements LoginContract.LoginCallback {

    private static final String TAG = "LoginActivity";

    private LoginPresenter presenter;
    private EditText usernameField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // When relaunchIfDead returns true, onCreate stops here with no layout and no presenter,
        // which is why onDestroy checks presenter for null.
        if (relaunchIfDead()) {
            return;
        }
        prepareWindow();
        setContentView(R.layout.login);

        // The presenter is attached before the button can send a login.
        presenter = new LoginPresenter(this);
        presenter.onAttach();

        usernameField = (EditText) findViewById(R.id.login_username);
        passwordField = (EditText) findViewById(R.id.login_password);
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
    }

    private void submitLogin() {
        // Input is trimmed, so a value of only spaces counts as empty.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        if (username.length() == 0) {
            showToast(getString(R.string.cant_be_empty), Toast.LENGTH_SHORT);
            shakeView(usernameField);
            return;
        }
        if (password.length() == 0) {
            showToast(getString(R.string.cant_be_empty), Toast.LENGTH_SHORT);
            shakeView(passwordField);
            return;
        }
        // A message left from an earlier failure is hidden before the new request.
        hideView(R.id.login_message, false);
        presenter.login(username, password);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDetach();
        }
    }

    /**
     * A screen that asked for the login gets RESULT_OK back; otherwise (Welcome has finished) the
     * app starts again from the launcher, which now finds the member logged in.
     */
    @Override
    public void onRegistered() {
        // Runs on the UI thread because the presenter may report from elsewhere.
        runOnUiThread(new Runnable() {
            public void run() {
                setAudioOutput(LoginActivity.this, true);
                registerPushInBackground(LoginActivity.this);
                setResult(RESULT_OK);
                // getCallingActivity is null when this screen was started without asking for a
                // result.
                if (getCallingActivity() == null) {
                    restartApp();
                }
                finish();
            }
        });
    }

    @Override
    public void onLoginError(Exception e, final String message) {
        // The server's reason is shown when it sent a nonempty one, else the generic failure text.
        showMessage(message != null && message.length() > 0 ? message : getString(R.string.login_failed));
    }

    @Override
    public void onLoginNetworkError(Exception e, String message) {
        // Network failures always show the generic text, whatever the exception says.
        showMessage(getString(R.string.login_failed));
    }

    @Override
    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView messageView = (TextView) findViewById(R.id.login_message);
                messageView.setText(message);
                showView(R.id.login_message, false);
            }
        });
    }

    @Override
    public Activity getUiActivity() {
        return this;
    }

    @Override
    public void onCallEnded() {
    }

    @Override
    public void onDisconnected() {
    }
}
