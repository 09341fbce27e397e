/*
 * Guards automatic login with a process-wide lock so that only one attempt runs at a time.
 * attemptAutoLogin either fails at once and releases the lock, or calls onLoginAttempt and keeps
 * the lock. The lock stays held until handleLoginResult gets type 41 and reports the outcome to
 * the listener stored by that attempt.
 */
package com.sellalin.playboytvchat.login

import android.content.Context
import android.util.Log
import com.sellalin.playboytvchat.base.BaseActivity
import com.sellalin.playboytvchat.utils.PreferencesHelper

object AutoLoginController {
    private var listener: AutoLoginListener? = null
    private var isLocked: Boolean = false

    fun attemptAutoLogin(context: Context, autoLoginListener: AutoLoginListener?) {
        Log.e("AutoLoginController", "attemptAutoLogin")

        // A call made while locked returns without touching its listener, so that listener gets no
        // callback at all.
        if (isLocked) {
            Log.e(
                "AutoLoginController",
                "access is locked: avoid calls while attempting to login"
            )
            return
        }

        isLocked = true
        listener = autoLoginListener
        val model = BaseActivity.loadSettingsModel(context)

        if (!PreferencesHelper.isAutoLogin(context) || !model.hasUsernameAndPassword()) {
            autoLoginListener?.onLoginFailed()
            isLocked = false
        } else {
            Log.e("AutoLoginController", "attempt Auto-Login")
            autoLoginListener?.onLoginAttempt()
        }
    }

    fun handleLoginResult(type: Int) {
        // Any other type leaves the lock held, so attemptAutoLogin stays blocked.
        if (type != 41) {
            return
        }

        if (BaseActivity.isLoggedIn()) {
            listener?.onLoginSuccess()
        } else {
            listener?.onLoginFailed()
        }
        isLocked = false // next call to attemptAutoLogin will be allowed
    }

    interface AutoLoginListener {
        fun onLoginAttempt()
        fun onLoginSuccess()
        fun onLoginFailed()
    }
}
