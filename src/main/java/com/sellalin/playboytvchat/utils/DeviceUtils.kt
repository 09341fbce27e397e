/*
 * Builds a readable device name from the Build manufacturer and model strings, and checks that
 * name for two brand keywords without regard to case.
 */
@file:JvmName("DeviceUtils")

package com.sellalin.playboytvchat.utils

import android.os.Build

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // Avoids repeating the brand when the model already starts with it, in which case only the
    // manufacturer is returned.
    return if (model.lowercase().startsWith(manufacturer.lowercase())) {
        manufacturer
    } else {
        "$manufacturer $model"
    }
}

fun isXiaomiDevice(): Boolean {
    val deviceName = getDeviceName()
    return (deviceName.contains("xiaomi", ignoreCase = true) ||
            deviceName.contains("redmi", ignoreCase = true))
}
