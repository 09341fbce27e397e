package com.sellalin.playboytvchat.model

import android.content.Context
import com.sellalin.playboytvchat.utils.UiUtils

/**
 * Tablet flags are derived once, from the app id seen when the single instance is built.
 */
class SettingsHolder private constructor(context: Context) {

    private val isTablet: Boolean
    private val isLargeTablet: Boolean

    init {
        val appId = UiUtils.getAppId(context)
        // App id 3 or 4 counts as tablet, and 4 also as large tablet, so a large tablet always
        // reports isTablet() too.
        isTablet = appId == 3 || appId == 4
        isLargeTablet = appId == 4
    }

    fun isTablet(): Boolean {
        return isTablet
    }

    fun isLargeTablet(): Boolean {
        return isLargeTablet
    }

    fun isTabletOrLarger(): Boolean {
        return isTablet || isLargeTablet
    }

    // The names the callers use for the tablet flag: each of them picks the tablet API
    // (ResponseTransaction, DocumentController, edit_profile/ and users/ paths) over the phone
    // one (XmlHttpTransaction, FlirtController, mypage/ paths).
    fun isEnabled() = isTablet
    fun isAllowed() = isTablet
    fun isAccessAllowed() = isTablet
    fun isEmailAccount() = isTablet
    fun isNewApiEnabled() = isTablet
    fun useNewApi() = isTablet
    fun isPrivateSharingEnabled() = isTablet
    fun isMediaEditingEnabled() = isTablet
    fun isAutoLoginEnabled() = isTablet
    fun isLoggedIn() = isTablet
    fun isLoggedIn1() = isTablet
    fun isExtendedMenu() = isTablet
    fun isLandingEnabled() = isTablet
    fun isRestricted() = isTablet

    companion object {
        /** For Java callers that write SettingsHolder.companion. */
        @JvmField
        val companion = this

        private var instance: SettingsHolder? = null

        private fun setInstance(settingsHolder: SettingsHolder?) {
            instance = settingsHolder
        }

        fun getInstance(): SettingsHolder? {
            return instance
        }

        /**
         * The context is read only on the first call; later calls return the same holder whatever
         * context is passed.
         */
        @JvmStatic
        fun getInstance(context: Context): SettingsHolder {
            if (getInstance() == null) {
                setInstance(SettingsHolder(context))
            }
            return getInstance()!!
        }

        // The same holder under the names its callers use.
        fun getAccess(context: Context) = getInstance(context)
        fun getAccessManager(context: Context) = getInstance(context)
        fun getAccessState(context: Context) = getInstance(context)
        fun forActivity(context: Context) = getInstance(context)
    }

}
