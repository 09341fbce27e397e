/*
 * Translates the integer activity codes used elsewhere in the app into the Android activity
 * classes to start. The result is meant for places that need a Class, such as an Intent, and
 * callers must handle null for unmapped codes.
 */
package com.sellalin.playboytvchat.utils;

import com.sellalin.playboytvchat.NavigationDrawerActivity;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.livechat.LivePhoneChatActivity;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.psychics.PsychicsOnlineView;
import com.sellalin.playboytvchat.registration.RegistrationActivity;
import com.sellalin.playboytvchat.splash.SplashActivity;
import com.sellalin.playboytvchat.user_managment.albums.MyAlbumsActivity;
import com.sellalin.playboytvchat.user_managment.chat.MessageActivity;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.voip.VoipPhoneActivity;

public class ActivityResolver {

	// Maps an activity code to its activity class; codes without an activity give null
	public static Class<?> resolveActivityClass(int webActivityCode) {
		// Codes are sparse, not a range: 7, 8, 10 and every value not listed fall to the default,
		// so a new screen needs its own case here.
		switch (webActivityCode) {
		case 4:
			return LoginActivity.class;
		case 5:
			return RegistrationActivity.class;
		case 6:
			return NavigationDrawerActivity.class;
		case 9:
			return SplashActivity.class;
		case 11:
			return MemberProfileActivity.class;
		case 12:
			return MessageActivity.class;
		case 13:
			return PremiumUpgradeActivity.class;
		case 18:
			return BuyPointsActivity.class;
		case 24:
			return VoipPhoneActivity.class;
		case 33:
			return LivePhoneChatActivity.class;
		case 34:
			return PsychicsOnlineView.class;
		case 35:
			return MyAlbumsActivity.class;
		default:
			return null;
		}
	}
}
