/*
 * Turns account-setting changes from the view into server requests and, on success, mirrors them
 * into the cached user. Each request is an anonymous ResponseTransaction subclass that is
 * configured in apply and then started; its notifySuccess callback reads the shared
 * ApplicationModel singleton, updates the UserModel of the logged-in LoginModel and usually
 * persists it with BaseActivity.saveLoginModel. Callbacks check isViewAttached before touching the
 * view, because the view may be gone when the response arrives. The consent updates and the
 * password change run only when SettingsHolder reports the tablet flag. The share-location and
 * accuracy requests are not gated that way.
 */
package com.sellalin.playboytvchat.user_managment.profile

import android.app.Activity
import android.util.Log
import com.sellalin.common.locale.EncryptionUtils
import com.sellalin.playboytvchat.network.ResponseTransaction
import com.sellalin.playboytvchat.base.BaseActivity
import com.sellalin.playboytvchat.base.BasePresenter
import com.sellalin.playboytvchat.login.LoginModel
import com.sellalin.playboytvchat.model.ApplicationModel
import com.sellalin.playboytvchat.model.SettingsHolder
import com.sellalin.playboytvchat.model.SettingsModel
import com.sellalin.playboytvchat.model.UserModel
import com.sellalin.playboytvchat.utils.UiUtils
import com.sellalin.xpandedlibrary.R
import java.util.Locale

class ProfileSettingsPresenter : BasePresenter<AccountContract.AccountView>, AccountContract.AccountModel {

    constructor(accountView: AccountContract.AccountView) : super(accountView)

    /**
     * Posts share=1 or share=0 to edit_profile/share_location. A result of 1 stores the flag on
     * the user, saves it and hides the pin panel; any other result calls showAccountNumber.
     */
    override fun setEnabled(setToEnabled: Boolean) {
        Log.e(TAG, "updateShowOnMap: $setToEnabled")
        val params = ArrayList<Array<String>>()
        // Becomes "1" for true and "0" for false, so the server sees a numeric flag rather than a
        // boolean word.
        val num = (if (setToEnabled) 1 else 0).toString()
        params.add(arrayOf("share", "" + num))
        // Exceptions thrown while building or starting the transaction are only printed, so the
        // view gets no feedback in that case.
        try {
            object : ResponseTransaction(view?.uiActivity) {
                override fun notifySuccess(result: Int) {
                    if (result == 1) {
                        Log.d(TAG, "Success!")
                        if (this@ProfileSettingsPresenter.isViewAttached) {
                            val applicationModel: ApplicationModel = ApplicationModel.getInstance()
                            val loginModel: LoginModel? = applicationModel.getLoginModel()
                            // A logged-out or missing user skips the local update, but the panel
                            // is still hidden because the server already accepted the change.
                            if (loginModel != null && loginModel.isLoggedIn() && loginModel.getUserModel() != null) {
                                val userModel: UserModel = loginModel.getUserModel()
                                userModel.setShareLocationOnMap(setToEnabled)
                                BaseActivity.saveLoginModel(loginModel, view?.uiActivity)
                            }
                            view?.hidePinPanel()
                        }
                    } else {
                        if (this@ProfileSettingsPresenter.isViewAttached) {
                            view?.showAccountNumber()
                        }
                    }
                }
            }.apply {
                setUrl("edit_profile/share_location")
                setProgressMessage(R.string.updating)
                setFormParams(params)
                setUsePost(true)
            }.start()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Without the tablet flag this toggle sends nothing and leaves local state unchanged; the same
     * gate applies to the two setters below.
     */
    override fun setVisible(setToVisible: Boolean) {
        if (SettingsHolder.getInstance(view!!.uiActivity).isTablet()) {
            this.updateConsent(Consent.EMAIL, setToVisible)
        }
    }

    override fun setNotifications(setToOn: Boolean) {
        if (SettingsHolder.getInstance(view!!.uiActivity).isTablet()) {
            this.updateConsent(Consent.SMS, setToOn)
        }
    }

    override fun setAutoRenew(setToOn: Boolean) {
        if (SettingsHolder.getInstance(view!!.uiActivity).isTablet()) {
            this.updateConsent(Consent.FEATURE_ME, setToOn)
        }
    }

    /**
     * Maps the consent to a server key and sends it in the URL query rather than as form
     * parameters. For example, EMAIL with isYes true gives edit_profile/update?key=email&val=1.
     */
    private fun updateConsent(consent: Consent, isYes: Boolean) {
        try {
            var key = ""
            if (consent === Consent.FEATURE_ME) {
                key = "content"
            } else if (consent === Consent.EMAIL) {
                key = "email"
            } else if (consent === Consent.SMS) {
                key = "sms"
            }
            val suffix = "edit_profile/update?key=" + key + "&val=" + (if (isYes) 1 else 0)
            object : ResponseTransaction(view?.uiActivity) {
                override fun notifySuccess(result: Int) {
                    Log.e(TAG, "handleTransactionCompleted: $result")
                    Log.e(TAG, "RESULT VALUE: " + this.responseStatus)
                    // Success is judged on responseStatus, not on the result argument, and only 1
                    // counts as success.
                    if (this.responseStatus != 1) {
                        if (this@ProfileSettingsPresenter.isViewAttached) {
                            view?.showAccountNumber()
                        }
                    } else if (this@ProfileSettingsPresenter.isViewAttached) {
                        val am: ApplicationModel = ApplicationModel.getInstance()
                        val lm: LoginModel? = am.getLoginModel()
                        // Each consent writes a different UserModel field and then calls a
                        // different view method. The save happens only for a logged-in user with a
                        // user model, but the view call is made either way.
                        when (consent) {
                            Consent.FEATURE_ME -> {
                                if (lm != null && lm.isLoggedIn() && lm.getUserModel() != null) {
                                    val userModel: UserModel = lm.getUserModel()
                                    userModel.setFeatureMe(isYes)
                                    BaseActivity.saveLoginModel(lm, view?.uiActivity)
                                }
                                // FEATURE_ME ends with showProgress, EMAIL with showPinPanel and
                                // SMS with hideProgress; keep these pairings in step with the
                                // view.
                                view?.showProgress()
                            }
                            Consent.EMAIL -> {
                                if (lm != null && lm.isLoggedIn() && lm.getUserModel() != null) {
                                    val userModel: UserModel = lm.getUserModel()
                                    userModel.setHasEmailConsent(isYes)
                                    BaseActivity.saveLoginModel(lm, view?.uiActivity)
                                }
                                view?.showPinPanel()
                            }
                            Consent.SMS -> {
                                if (lm != null && lm.isLoggedIn() && lm.getUserModel() != null) {
                                    val userModel: UserModel = lm.getUserModel()
                                    userModel.setHasSmsConsent(isYes)
                                    BaseActivity.saveLoginModel(lm, view?.uiActivity)
                                }
                                view?.hideProgress()
                            }
                        }
                    }

                }
            }.apply {
                setUrl(suffix)
                setProgressMessage(R.string.updating)
                setErrorDialog(R.string.error_updating)
                createUpdateHandler()
                setSuccessToast(R.string.updated)
            }.start()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns early, calling showUserPhoto and sending nothing, when the new password and its
     * repeat differ. The old password is not checked locally.
     */
    override fun saveAccountDetails(oldPass: String, newPass: String, repeatPass: String) {
        if (SettingsHolder.getInstance(view!!.uiActivity).isTablet()) {
            if (newPass != repeatPass) {
                Log.e(TAG, "passwords don't match!")
                view?.showUserPhoto()
                return
            }

            // The three fields are joined as a form-encoded string. The transaction sends this
            // string, encrypted, as the single form parameter "e".
            var body: String = "old_password=" + oldPass + "&new_password=" + newPass + "&new_password_repeat=" + repeatPass

            try {
                var encryptedBody: String
                // Encrypt the body
                val key : String
                val iv : String
                // The lowercased platform string resource picks the AES key and IV. "dev." and
                // "test." select their own resources, and any other value falls back to the
                // default pair.
                when (view?.uiActivity!!.getString(R.string.platform).lowercase(Locale.getDefault())) {
                    "dev." -> {
                        key  = view?.uiActivity!!.getString(R.string.aes_key_dev)
                        iv   = view?.uiActivity!!.getString(R.string.aes_init_vector_dev)
                        encryptedBody = EncryptionUtils.encrypt(body, true, key, iv)
                    }
                    "test." -> {
                        key  = view?.uiActivity!!.getString(R.string.aes_key_test)
                        iv   = view?.uiActivity!!.getString(R.string.aes_init_vector_test)
                        encryptedBody = EncryptionUtils.encrypt(body, true, key, iv)
                    }
                    else -> {
                        key  = view?.uiActivity!!.getString(R.string.aes_key)
                        iv   = view?.uiActivity!!.getString(R.string.aes_init_vector)
                        encryptedBody = EncryptionUtils.encrypt(body, true, key, iv)
                    }
                }
                body =  encryptedBody;
            } catch (e: Exception) {
                Log.e(TAG, "encryption ERROR")
                e.printStackTrace()
            }
            val params = ArrayList<Array<String?>>()
            params.add(arrayOf("e", "" + body))
            object : ResponseTransaction(view?.uiActivity) {
                override fun notifySuccess(result: Int) {
                    Log.e(TAG, "handleTransactionCompleted: " + this.errorMessage)
                    if (isViewAttached)
                        // A result of 0 or -1 shows the server's errorMessage. Any other result
                        // calls showLoginError.
                        if (result == 0 || result == -1) {
                            view?.showMessage(this.errorMessage)
                        } else {
                            view?.showLoginError()
                        }
                }

                // A transport failure also shows errorMessage, guarded by isViewAttached like the
                // success path.
                override fun notifyError(e: Exception) {
                    Log.e(TAG, "handleTransactionError: " + this.errorMessage)
                    if (isViewAttached) {
                        view?.showMessage(errorMessage)
                    }
                }
            }.apply {
                setUrl("user/edit/change_password")
                setProgressMessage(R.string.updating)
                setFormParams(params)
                setUsePost(true)
            }.start()
        }
    }

    /**
     * Scales the setting by 10 before sending. For example, 5 becomes 50, while 0 becomes 1, the
     * value getAccountId shows as exact. The request is sent only for a logged-in user.
     */
    override fun setAccountStatus(accuracy: Int) {
        var acc = accuracy * 10
        if (acc == 0) {
            acc = 1
        }
        var base = "edit_profile/personal?"
        if (!BaseActivity.isLoggedIn()) {
            Log.e(TAG, "User Not Logged in")
        } else {
            // Gives, for example, edit_profile/personal?location_accuracy=50.
            base = "" + base + "location_accuracy=$acc"
            try {
                object : ResponseTransaction(view?.uiActivity) {
                    override fun notifySuccess(result: Int) {
                        if (result == 1) {
                            Log.d(TAG, "Success!")
                            if (this@ProfileSettingsPresenter.isViewAttached) {
                                val am: ApplicationModel = ApplicationModel.getInstance()
                                val lm: LoginModel = am.getLoginModel()
                                val userModel: UserModel = lm.getUserModel()
                                // The new accuracy is set on the in-memory user model only; unlike
                                // the consent updates, saveLoginModel is not called here.
                                userModel.setLocationAccuracy(acc)
                                view?.showPrompt()
                            }
                        } else {
                            if (this@ProfileSettingsPresenter.isViewAttached) {
                                view?.showAccountNumber()
                            }
                        }
                    }
                }.apply {
                    setUrl(base)
                    setProgressMessage(R.string.updating)
                }.start()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Builds the display text for the stored accuracy. It returns an empty string when the user is
     * logged out or the view is detached.
     */
    override fun getAccountId(): String {
        var accuracyString = ""
        if (BaseActivity.isLoggedIn() && this.isViewAttached) {
            val am: ApplicationModel = ApplicationModel.getInstance()
            val lm: LoginModel = am.getLoginModel()
            val userModel: UserModel = lm.getUserModel()
            var accuracy: Int? = userModel.getLocationAccuracy()
            // A missing accuracy is treated as 0, which then falls into the exact case below.
            accuracy = if (accuracy == null) 0 else accuracy
            val settingsModel: SettingsModel? = BaseActivity.loadSettingsModel(view?.uiActivity)
            Log.d(TAG, "Accuracy: $accuracy")
            // Both 0 and 1 mean exact, matching setAccountStatus, which sends 1 when the setting
            // is 0.
            if (accuracy == 0 || accuracy == 1) {
                val activity: Activity? = view?.uiActivity
                accuracyString = activity?.getString(R.string.exact)!!
                return accuracyString
            }

            // The settings model must be loaded here, since the !! throws if it is null. Imperial
            // units convert through UiUtils.convertMetersToFeet; otherwise the value is shown as
            // it is, so 50 gives "50 meters".
            accuracyString = if (settingsModel?.isImperial()!!) {
                UiUtils.convertMetersToFeet(accuracy).toString() + " feet"
            } else {
                accuracy.toString() + " meters"
            }
        }

        return accuracyString
    }

    companion object {
        private const val TAG = "ProfileSettingsPres"
    }

    /**
     * updateConsent maps FEATURE_ME, SMS and EMAIL to the server keys content, sms and email, and
     * chooses by identity comparison.
     */
    enum class Consent {
        FEATURE_ME,
        SMS,
        EMAIL
    }
}
