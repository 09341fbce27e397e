package com.sellalin.playboytvchat.login;

import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;

/**
 * The login state: the session token and status from the login reply, its message and nick, and
 * the logged-in member. Saved with BaseActivity.saveLoginModel and restored at launch.
 */
public class LoginModel extends DataModel {

	private static final long serialVersionUID = 5392186094326110547L;

	/**
	 * Login status the server sends for a successful login; 0 or none means logged out.
	 */
	public static final int STATUS_LOGGED_IN = 1;

	private String mLoginToken = null;
	private Integer mLoginStatus = null;
	private String mLoginMessage = null;
	private String mNickName = null;
	private UserModel mUserModel = null;

	public LoginModel() {
		super("login");
	}

	/**
	 * Logged in only with a token and the logged-in status, both from the same reply.
	 */
	public boolean isLoggedIn() {
		return hasLoginToken() && mLoginStatus != null && mLoginStatus.intValue() == STATUS_LOGGED_IN;
	}

	/**
	 * Drops the session: token, status, message, nick and member.
	 */
	public void logout() {
		mLoginToken = null;
		mLoginStatus = 0;
		mLoginMessage = null;
		mNickName = null;
		mUserModel = null;
	}

	public boolean hasLoginToken() {
		return mLoginToken != null && mLoginToken.length() > 0;
	}

	public String getLoginToken() {
		return mLoginToken;
	}

	public void setLoginToken(String loginToken) {
		mLoginToken = loginToken;
	}

	public Integer getLoginStatus() {
		return mLoginStatus;
	}

	public void setLoginStatus(Integer loginStatus) {
		mLoginStatus = loginStatus;
	}

	public String getLoginMessage() {
		return mLoginMessage;
	}

	public void setLoginMessage(String loginMessage) {
		mLoginMessage = loginMessage;
	}

	public void setNickName(String nickName) {
		mNickName = nickName;
	}

	public UserModel getUserModel() {
		return mUserModel;
	}

	public void setUserModel(UserModel userModel) {
		mUserModel = userModel;
	}
}
