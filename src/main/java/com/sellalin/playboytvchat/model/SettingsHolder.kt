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

    companion object {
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
        fun getInstance(context: Context): SettingsHolder {
            if (getInstance() == null) {
                setInstance(SettingsHolder(context))
            }
            return getInstance()!!
        }
    }

}
