/*
 * Runs a silent login with the saved username and password and closes itself on every outcome the
 * presenter reports. The presenter calls back into this activity through LoginCallback. Callbacks
 * this flow does not use are left empty.
 */
package com.sellalin.playboytvchat.login

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.sellalin.playboytvchat.base.BaseActivity
import com.sellalin.playboytvchat.login.LoginContract.LoginCallback
import com.sellalin.playboytvchat.utils.PreferencesHelper
import com.sellalin.xpandedlibrary.R

class AutoLoginActivity : BaseActivity(), LoginCallback {
    private var presenter: LoginPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "onCreate")
        setContentView(R.layout.auto_login)

        // The auto-login flag is cleared before the attempt. A later
        // AutoLoginController.attemptAutoLogin therefore reports failure at once unless something
        // sets the flag again.
        PreferencesHelper.setAutoLogin(this, false)
        val model = loadSettingsModel(this)

        presenter = LoginPresenter(this)
        presenter?.setProgressVisible(false)
        presenter?.login(model.username, model.password)
    }

    /**
     * Every outcome finishes this screen, so the caller (the splash, request 41) goes on.
     */
    override fun onLoginError(ex: Exception, message: String) {
        Log.e(TAG, "onLoginError: $message")
        finish()
    }

    override fun onLoginNetworkError(ex: Exception, message: String) {
        Log.e(TAG, "onLoginNetworkError: $message")
        finish()
    }

    /**
     * On success, push registration starts before the screen finishes.
     */
    override fun onRegistered() {
        Log.e(TAG, "onLoginSuccess")
        registerPushInBackground(this)
        finish()
    }

    override fun onDisconnected() {

    }

    override fun getUiActivity(): Activity {
        return this
    }

    override fun showMessage(message: String) {

    }

    override fun onCallEnded() {

    }

    companion object {
        private const val TAG = "AutoLoginActivity"
    }
}
