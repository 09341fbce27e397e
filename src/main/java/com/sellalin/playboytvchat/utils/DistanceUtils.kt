/*
 * Measures the straight-line distance from the signed-in user's stored position to another user,
 * then turns metres into a localized "N units away" string in metric or imperial units per the
 * saved settings. The sentinel -1f links the two methods: failure in the first becomes an empty
 * string in the second.
 */
package com.sellalin.playboytvchat.utils

import android.content.Context
import android.location.Location
import com.sellalin.playboytvchat.base.BaseActivity
import com.sellalin.playboytvchat.model.ApplicationModel
import com.sellalin.playboytvchat.model.UserModel
import com.sellalin.xpandedlibrary.R
import kotlin.math.roundToInt

object DistanceUtils {
    /**
     * The declared type is nullable, but every path returns a number.
     */
    fun distanceFromUser(user: UserModel): Float? {
        try {
            val userLocation = Location(user.profileName)
            userLocation.latitude = user.latitude.toDouble()
            userLocation.longitude = user.longitude.toDouble()

            val myLocation = Location("me")
            myLocation.latitude = ApplicationModel.getInstance().latitude.toDouble()
            myLocation.longitude = ApplicationModel.getInstance().longitude.toDouble()

            return myLocation.distanceTo(userLocation)
        } catch (e: Exception) {
        }

        // Any exception while building either location ends here, so callers receive -1f rather
        // than an error.
        return -1f
    }

    fun formatDistance(context: Context, distance: Float): String {
        // Maps the -1f failure value from distanceFromUser to an empty label.
        if (distance == -1f) {
            return ""
        }

        val model = BaseActivity.loadSettingsModel(context)
        var result: String = ""

        if (!model.isImperial) {
            val kmAwayPlural = context.resources.getString(R.string.kilometres_away)
            val kmAwaySingle = context.resources.getString(R.string.kilometre_away)
            val mAway = context.resources.getString(R.string.metres_away)
            // Exactly 1000 m stays in metres as "1000". 1499 m gives 1.499 km, which rounds to 1
            // and takes the singular string.
            if (distance > 1000) {
                var calc = (distance / 1000).roundToInt()
                if (calc != 1) {
                    result = "$calc $kmAwayPlural"
                } else {
                    result = "$calc $kmAwaySingle"
                }
            } else {
                result = "${distance.roundToInt()} $mAway"
            }
        } else {
            val milesAway = context.resources.getString(R.string.miles_away)
            val mileAway = context.resources.getString(R.string.mile_away)
            val yAway = context.resources.getString(R.string.yards_away)
            // A yard is 0.9144 m, so 2000 m becomes about 2187 yards.
            var yardDistance = distance / 0.9144.toFloat()
            if (yardDistance > 1760) {
                // 2187 yards / 1760 is about 1.24, which rounds to 1 and uses the singular "mile"
                // string.
                var calc = (yardDistance / 1760).roundToInt()
                if (calc != 1) {
                    result = "$calc $milesAway"
                } else {
                    result = "$calc $mileAway"
                }
            } else {
                result = "${yardDistance.roundToInt()} $yAway"
            }
        }

        return result
    }
}
