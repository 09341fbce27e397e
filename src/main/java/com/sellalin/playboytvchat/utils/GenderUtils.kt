/*
 * Chooses a placeholder avatar drawable from a gender string. It also fills the saved "looking
 * for" setting once from the signed-in user's gender preference, normalizing it before writing the
 * settings back.
 */
package com.sellalin.playboytvchat.utils

import android.content.Context
import android.util.Log
import com.sellalin.playboytvchat.base.BaseActivity
import com.sellalin.playboytvchat.model.ApplicationModel
import com.sellalin.xpandedlibrary.R

object GenderUtils {
    fun getAvatarResource(gender: String?): Int {
        var result: Int

        // Null or empty gives the unisex image, and any non-empty value other than "male" (any
        // case) gives the female thumbnail.
        if (gender != null && !gender.isEmpty()) {
            result = if (gender.equals("male", true)) {
                R.drawable.avatar_male_thumbnail
            } else {
                R.drawable.avatar_female_thumbnail
            }
        } else {
            result = R.drawable.default_unisex
        }

        return result
    }

    fun updateLookingFor(context: Context) {
        val model = BaseActivity.loadSettingsModel(context)

        // Runs only while the setting is still unset and someone is logged in, so an existing
        // choice is never overwritten.
        if (model.lookingFor == null && BaseActivity.isLoggedIn()) {
            val loginModel = ApplicationModel.getInstance().loginModel
            val userModel = loginModel.getUserModel()
            var gender = userModel?.genderPreference
            // Prefix checks are case-sensitive, so "m…" becomes "male" and "f…" becomes "female".
            // Any other value, including null, is stored as is.
            if (gender != null && gender.startsWith("m")) {
                gender = "male"
            } else if (gender != null && gender.startsWith("f")) {
                gender = "female"
            }
            Log.e("GenderUtil", "looking for: $gender")
            model.lookingFor = gender
            BaseActivity.saveSettingsModel(context, model)
        }
    }
}
