/*
 * Checks runtime permissions for location, camera, storage, audio and phone calls, and routes the
 * results. Each needs method reports whether its permission is missing. Each request method goes
 * through checkPermission, which fires exactly one of four StateListener callbacks. Below API 23
 * every permission counts as granted, so the needs methods return false and the request methods
 * always call onDisable.
 */
package com.sellalin.playboytvchat.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.util.Log
import com.sellalin.playboytvchat.utils.PreferencesHelper

object PermissionUtil {
    private var TAG = "PermissionUtil"

    /**
     * True from API level 23 (Build.VERSION_CODES.M), the level where runtime permission checks
     * apply.
     */
    val onBrowseStart: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    private fun isPermissionMissing(activity: Context, permission: String): Boolean {
        return onBrowseStart && ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
    }


    fun needsLocationPermission(context: Activity): Boolean {
        return isPermissionMissing(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun requestLocationPermission(context: Activity, listener: StateListener) {
        checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION, listener)
    }


    fun needsCameraPermission(context: Activity): Boolean {
        return isPermissionMissing(context, Manifest.permission.CAMERA)
    }

    fun requestCameraPermission(context: Activity, listener: StateListener) {
        checkPermission(context, Manifest.permission.CAMERA, listener)
    }

    fun needsStoragePermission(context: Activity): Boolean {
        return isPermissionMissing(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun requestStoragePermission(context: Activity, listener: StateListener) {
        checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, listener)
    }

    @JvmStatic
    fun needsAudioPermission(context: Activity): Boolean {
        return isPermissionMissing(context, Manifest.permission.RECORD_AUDIO)
    }

    @JvmStatic
    fun requestAudioPermission(context: Activity, listener: StateListener) {
        checkPermission(context, Manifest.permission.RECORD_AUDIO, listener)
    }

    @JvmStatic
    fun needsPhonePermission(context: Activity): Boolean {
        return isPermissionMissing(context, Manifest.permission.CALL_PHONE)
    }

    @JvmStatic
    fun requestPhonePermission(context: Activity, listener: StateListener) {
        checkPermission(context, Manifest.permission.CALL_PHONE, listener)
    }

    /**
     * For a missing permission, a set preference flag, keyed by the permission name itself, is
     * cleared first and then onShow fires, so onShow fires at most once each time the flag is set.
     * After that, shouldShowRequestPermissionRationale picks onHide when it is true and onEnable
     * when it is false. A granted permission goes to onDisable.
     */
    private fun checkPermission(activity: Activity, permission: String, listener: StateListener) {
        if (isPermissionMissing(activity, permission)) {
            if (PreferencesHelper.getPreferenceFlag(activity, permission)) {
                PreferencesHelper.setPreferenceFlag(activity, permission, false)
                Log.w(TAG, "First time Permission")

                listener.onShow()
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    Log.w(TAG, "PreviouslyDenied")
                    listener.onHide()
                } else {
                    Log.w(TAG, "PermissionDisabled")
                    listener.onEnable()
                }
            }
        } else {
            listener.onDisable()
        }
    }
}
