/*
 * Splash screen that runs start-up loading through a SplashPresenter and decides where the user
 * goes next. onCreate attaches the presenter and starts the downloads; each progress callback
 * moves to the UI thread and asks the presenter for the next feed, so the order of downloads
 * follows the order in which those callbacks arrive. Other callbacks open the auto-login,
 * maintenance or connection-error screens, show an upgrade or blocked-page dialog, or move on to
 * the drawer or welcome screen. Auto-login and maintenance report back through onActivityResult
 * with request codes 41 and 10.
 */
package com.sellalin.playboytvchat.splash;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.WelcomeActivity;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.error.ConnectionErrorView;
import com.sellalin.playboytvchat.error.MaintenanceView;
import com.sellalin.playboytvchat.login.AutoLoginActivity;
import com.sellalin.playboytvchat.model.SettingsHolder;
import com.sellalin.playboytvchat.ui.AlertPopupDialog;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.xpandedlibrary.R;

public class SplashActivity extends BaseActivity implements SplashContract.SplashView {
    /**
     * Stays null when relaunchIfDead ends onCreate early, which is why onDestroy checks it.
     */
    private SplashPresenter presenter;

    /**
     * Extras from the launching intent, handed on to whichever screen navigateToHome opens; null
     * when the intent carried none.
     */
    private Bundle intentExtras = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (relaunchIfDead()) {
            return;
        }

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        setOpenTokEnabled(false);

        // Attached before startDownloads, so the view is registered before any download is asked
        // for.
        presenter = new SplashPresenter(this);
        presenter.onAttach();
        intentExtras = getIntent().getExtras();

        animateLogo(findViewById(R.id.splash_image_logo));

        presenter.startDownloads();
        AnalyticsTracker.getInstance(this.getApplication(), this).trackView("splash");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 10 comes from openMaintenanceView and closes the splash as cancelled whatever that
        // screen returned; code 41 comes from openAutoLogin and resumes start-up through
        // applyCountrySettings regardless of resultCode.
        if (requestCode == 10) {
            // returned from the maintenance view
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (requestCode == 41) {
            // returned from the auto login
            presenter.applyCountrySettings();
        }
    }

    @Override
    public void onError(Exception ex, String message) {
        // The exception and message are ignored; every error ends on the connection-error screen.
        runOnUiThread(this::showConnectionErrorAndExit);
    }

    private void startLoading() {
        presenter.downloadInitialiseFeed();
    }

    /**
     * These callbacks may arrive off the main thread, so each one hops to the UI thread before
     * asking the presenter for the next download.
     */
    @Override
    public void onRegistered() {
        runOnUiThread(this::startLoading);
    }

    private void finishLoading() {
        presenter.downloadNasFeed();

    }

    @Override
    public void onLoadingFinished() {
        runOnUiThread(this::finishLoading);
    }

    private void retryLoading() {
        presenter.downloadWalletFeed();
    }

    @Override
    public void onRetry() {
        runOnUiThread(this::retryLoading);
    }

    private void grantPermission() {
        presenter.downloadConfig();
    }

    @Override
    public void onPermissionGranted() {
        runOnUiThread(this::grantPermission);
    }

    private void checkUpdate() {
        presenter.downloadVotesFeed();
    }

    @Override
    public void onUpdateCheck() {
        runOnUiThread(this::checkUpdate);
    }

    /**
     * Call-end and disconnect events are deliberately ignored on the splash screen.
     */
    @Override
    public void onCallEnded() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void navigateHome() {
        runOnUiThread(this::navigateToHome);
    }

    /**
     * Logged-in users go to NavigationDrawerActivity and everyone else goes to WelcomeActivity,
     * each receiving the original extras; the splash then sets RESULT_OK and finishes.
     */
    private void navigateToHome() {
        if (BaseActivity.isLoggedIn()) {
            Log.e("SplashActivity", "hasBundle: " + (intentExtras != null));
            if (SettingsHolder.Companion.getInstance(this).isEnabled()) {
                openActivity(NavigationDrawerActivity.class, intentExtras);
            } else {
                openActivity(NavigationDrawerActivity.class, intentExtras);
            }
        } else {
            openActivity(WelcomeActivity.class,intentExtras);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void proceed() {
        // Unlike the other callbacks, this runs on the calling thread without a runOnUiThread hop.
        logout2();
    }

    private void openAutoLogin() {
        openActivityForResult(AutoLoginActivity.class, 41, null);
    }

    @Override
    public void onLoginRequired() {
        runOnUiThread(this::openAutoLogin);
    }

    @Override
    public void onLogout() {
        runOnUiThread(this::logoutAndFinish);
    }

    /**
     * restartApp runs first and finish closes this screen afterwards.
     */
    private void logoutAndFinish() {
        restartApp();
        finish();
    }

    private void openMaintenanceView() {
        openActivityForResult(MaintenanceView.class, 10, null);
    }

    @Override
    public void onMaintenanceRequired() {
        runOnUiThread(this::openMaintenanceView);
    }

    @Override
    public void onInitialised(InitialiseModel model) {
        runOnUiThread(() -> showUpgradeDialog(model));
    }

    /**
     * Non-blank release notes take priority; if there are none, optional upgrades get the optional
     * text and every other status gets the mandatory text. For example, status 5 with notes of
     * only spaces trims to empty and shows the mandatory message. Only optional upgrades get a Not
     * now button; cancelling the dialog finishes the activity.
     */
    private void showUpgradeDialog(InitialiseModel model) {
        final AlertPopupDialog dialog = AlertPopupDialog.create(this);
        dialog.setTitleText(R.string.upgrade_available);
        final boolean isOptional = model.getUpgradeStatus() == InitialiseModel.UPGRADE_STATUS_OPTIONAL;
        if (model.getReleaseNotes() != null && model.getReleaseNotes().trim().length() > 0) {
            dialog.setMessageText(model.getReleaseNotes());
        } else if (isOptional) {
            dialog.setMessageText(R.string.optional_upgrade_message);
        } else {
            dialog.setMessageText(R.string.manditory_upgrade_message);
        }
        dialog.setLeftButton(R.string.upgrade, (v) -> onUpgradeClicked(dialog, model, v));
        if (isOptional) {
            dialog.setRightButton(R.string.not_now, (v) -> onUpgradeLaterClicked(dialog, v));
        }
        dialog.setOnCancelListener((dlog) -> onUpgradeDialogCancelled(dlog));
        dialog.show();
    }

    private void onUpgradeClicked(AlertPopupDialog dialog, InitialiseModel model, View view) {
        dialog.dismiss();
        try {
            // finish only runs once the viewer has launched. If it fails, the exception is logged;
            // an optional upgrade continues loading, otherwise the connection error screen opens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUpgradeUrl())));
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (model.getUpgradeStatus() == InitialiseModel.UPGRADE_STATUS_OPTIONAL) {
                presenter.downloadNasFeed();
            } else {
                showConnectionErrorAndExit();
            }
        }

    }

    /**
     * Skipping an optional upgrade carries start-up on with downloadNasFeed.
     */
    private void onUpgradeLaterClicked(AlertPopupDialog dialog, View view) {
        dialog.dismiss();
        presenter.downloadNasFeed();
    }

    /**
     * Cancelling finishes the splash without loading anything further.
     */
    private void onUpgradeDialogCancelled(DialogInterface dialog) {
        finish();
    }


    /**
     * The isFinishing check stops a second error screen from opening when an earlier path has
     * already finished the splash.
     */
    private void showConnectionErrorAndExit() {
        if (this.isFinishing())
            return;
        openActivity(ConnectionErrorView.class, null);
        finish();
    }

    @Override
    public void showBlockedPage(final String url) {
        runOnUiThread(() -> showBlockedDialog(url));

    }

    /**
     * Try again restarts loading from downloadInitialiseFeed, Unblock leaves for url in an
     * external viewer, and cancelling finishes the splash.
     */
    private void showBlockedDialog(final String url) {
        final AlertPopupDialog dialog = AlertPopupDialog.create(this);
        dialog.setTitleText(R.string.error);
        dialog.setMessageText(R.string.access_to_this_page_blocked);
        dialog.setLeftButton(R.string.try_again, (v) -> onTryAgainClicked(dialog, v));
        dialog.setRightButton(R.string.unblock, (v) -> onUnblockClicked(dialog, url, v));
        dialog.setOnCancelListener((dlog) -> onBlockedDialogCancelled(dlog));
        dialog.show();
    }

    private void onTryAgainClicked(final AlertPopupDialog dialog, View view) {
        dialog.dismiss();
        presenter.downloadInitialiseFeed();
    }

    private void onUnblockClicked(final AlertPopupDialog dialog, String url, View view) {
        dialog.dismiss();
        // finish is called before startActivity, so the splash is already closing when the viewer
        // opens.
        finish();
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void onBlockedDialogCancelled(DialogInterface dialog) {
        finish();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing 0 with the fullscreen mask clears only the flag that onCreate set.
        getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (presenter != null) {
            presenter.onDetach();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    @Override
    public Activity getUiActivity() {
        return this;
    }
}
