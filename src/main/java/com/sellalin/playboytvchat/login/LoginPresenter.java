package com.sellalin.playboytvchat.login;

import android.app.Activity;
import android.util.Log;

import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.controller.LoginParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.TransactionListener;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs in: posts the user name and password to LOGIN_PATH under the base URL, in the dialect the
 * build uses (tablet: ResponseTransaction, bare reply; phone: XmlHttpTransaction, reply inside the
 * response tag), and reads the reply with LoginParser into the application's LoginModel:
 * <pre>
 * &lt;data status="1" token="..." message="..." nick="..."&gt;
 *   &lt;login status="1" token="..." message="..." nick="..."&gt;&lt;user .../&gt;&lt;hotlist/&gt;&lt;limits/&gt;&lt;/login&gt;
 * &lt;/data&gt;
 * </pre>
 * A logged-in model is saved, with the credentials for the auto-login.
 */
public class LoginPresenter extends BasePresenter<LoginContract.LoginCallback> {

    private static final String TAG = "LoginPresenter";

    /** The login request, relative to the base URL. */
    public static final String LOGIN_PATH = "user/login";

    /** The element inside &lt;data&gt; that carries the member. */
    public static final String LOGIN_ROOT = "login";

    private boolean progressVisible = true;

    public LoginPresenter(LoginContract.LoginCallback view) {
        super(view);
    }

    /**
     * With false no progress dialog is shown while the request runs (the auto-login).
     */
    public void setProgressVisible(boolean visible) {
        progressVisible = visible;
    }

    public void login(final String username, final String password) {
        if (!isViewAttached()) {
            return;
        }
        final Activity activity = view.getUiActivity();
        // A login starts a new session: the reply alone decides whether it is logged in.
        ApplicationModel.getInstance().getLoginModel().logout();
        List<String[]> params = new ArrayList<String[]>();
        params.add(new String[] { "username", username });
        params.add(new String[] { "password", password });

        TransactionListener listener = new TransactionListener() {
            @Override
            public void onCompleted(int status) {
                onLoginReply(activity, username, password);
            }

            @Override
            public boolean onError(Exception e) {
                Log.e(TAG, "login failed", e);
                if (isViewAttached()) {
                    view.onLoginNetworkError(e, e != null ? e.getMessage() : null);
                }
                return true;
            }
        };

        if (BaseActivity.isLargeScreen(activity)) {
            ResponseTransaction transaction = new ResponseTransaction(activity);
            if (progressVisible) {
                transaction.setProgressMessage(R.string.please_wait);
            }
            transaction.setBaseUrl(LOGIN_PATH);
            transaction.addHandler(new LoginParser(LOGIN_ROOT));
            transaction.setUploadProgressListener(listener);
            transaction.setFormParams(params);
            transaction.setUsePost(true);
            transaction.start();
        } else {
            XmlHttpTransaction transaction = new XmlHttpTransaction(activity);
            if (progressVisible) {
                transaction.setProgressMessage(R.string.please_wait);
            }
            transaction.withPrefixedUrl(LOGIN_PATH);
            transaction.addHandler(new LoginParser(LOGIN_ROOT));
            transaction.setUploadProgressListener(listener);
            transaction.setFormParams(params);
            transaction.setUsePost(true);
            transaction.start();
        }
    }

    /**
     * LoginParser has filled the application's LoginModel by now.
     */
    private void onLoginReply(Activity activity, String username, String password) {
        LoginModel loginModel = ApplicationModel.getInstance().getLoginModel();
        if (loginModel.isLoggedIn()) {
            ApplicationModel.getInstance().setLoginModel(loginModel);
            BaseActivity.saveLoginModel(loginModel, activity);

            // AutoLoginController reads these back when the session expires.
            SettingsModel settingsModel = BaseActivity.loadSettingsModel(activity);
            settingsModel.setUsername(username);
            settingsModel.setPassword(password);
            BaseActivity.saveSettingsModel(activity, settingsModel);
            PreferencesHelper.setAutoLogin(activity, true);

            if (isViewAttached()) {
                view.onRegistered();
            }
        } else {
            String message = loginModel.getLoginMessage();
            Log.e(TAG, "login refused: " + loginModel.getLoginStatus() + " " + message);
            if (isViewAttached()) {
                view.onLoginError(new Exception(message != null ? message : "login refused"), message);
            }
        }
    }
}
