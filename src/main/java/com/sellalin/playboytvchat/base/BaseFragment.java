package com.sellalin.playboytvchat.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.sellalin.nas.callback.LoadCallback;
import com.sellalin.nas.callback.NasNumberPresenter;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.DocumentController;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.StatusWatcher;
import com.sellalin.playboytvchat.controller.VoipServiceParser;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VoipServiceModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.playboytvchat.opentok.OpenTokSessionManager;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.ui.AlertPopupDialog;
import com.sellalin.playboytvchat.user_managment.premium.PremiumUpgradeActivity;
import com.sellalin.playboytvchat.utils.AnalyticsTracker;
import com.sellalin.playboytvchat.voip.VoipPhoneActivity;
import com.sellalin.xpandedlibrary.R;

/**
 * Base for screens, giving no-op defaults for the scroll, status, document and number presenter
 * callbacks, plus shared dialog, navigation, logout and permission helpers that subclasses
 * override or call.
 */
public class BaseFragment extends Fragment implements AbsListView.OnScrollListener, NasNumberPresenter, StatusWatcher.StatusCallback, DocumentCallback {

	private Activity hostActivity;
	private ProgressDialog progressDialog;
	private LoadCallback statusListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.e("BaseFragment", "onDetach");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	
	/**
	 * Empty scroll callbacks let subclasses register this fragment as a list scroll listener and
	 * override only what they need.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	public void logFilterSelected() {
		Log.e("BaseFragment", "onFilterSelected");
	}
	
	public void logGpsSelected() {
		Log.e("BaseFragment", "onGPSSelected");
	}
	
	public Activity getHostActivity() {
		return hostActivity;
	}
	
	/**
	 * Check if the fragment is attached and ready
	 * @return true when the fragment is attached to its activity
	 */
	public boolean isActivityReady() {
		// All three must hold; hostActivity is set in onAttach and not reset in onDetach, so the
		// getActivity() and isAdded() checks are what reflect detachment.
		return hostActivity != null && getActivity() != null && isAdded();
	}
	
	/**
	 * Open the specified activity as per the class
	 * @param objectClass The activity class to open
	 * @param bundle Optional extras for the intent
	 */
	public void openActivity(Class<?> objectClass, Bundle bundle){
		Intent i = new Intent(getActivity(), objectClass); 
		
		if(bundle != null)
			i.putExtras(bundle);
		
		startActivity(i);
	}
	
	/**
	 * Open the specified activity as per the class
	 * @param objectClass The activity class to open
	 * @param requestCode The request code for the result
	 * @param bundle Optional extras for the intent
	 */
	public void openActivityForResult(Class<?> objectClass, int requestCode, Bundle bundle){
		Intent i = new Intent(getActivity(), objectClass); 
		
		if(bundle != null)
			i.putExtras(bundle);
		
		startActivityForResult(i, requestCode);
	}

	public void showToast(String message, int duration) {
		Toast.makeText(getActivity(), message, duration).show();
	}
	
	/**
	 * Show the progress dialog
	 * @param message
	 * @param isCancellable
	 */
	public void showProgress(String message, boolean isCancellable) {
		// Each call dismisses any previous dialog and replaces progressDialog with a new
		// indeterminate dialog with an empty title.
		hideProgressDialog();
		progressDialog = ProgressDialog.show(getActivity(), "", message, true, isCancellable);
	}
	
	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Called to make a view visible
	 * @param fragment The layout of the Activity
	 * @param viewId The id of the View to show
	 * @param animate True to show the view with a fade in
	 */
	public void showView(View fragment, int viewId, boolean animate) {
		final View target = fragment.findViewById(viewId);
		
		if (target != null) {
			if (animate) {
				fadeIn(target);
				// new Handler() binds to the calling thread's Looper, so this must be called on a
				// thread that has one, normally the main thread; visibility changes 400 ms after
				// the fade starts.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						target.setVisibility(View.VISIBLE);
					}
				}, 400);
			}
			else {
				target.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Called to hide a view
	 * @param fragment The layout of the Activity
	 * @param viewId The id of the View to hide
	 * @param animate True to hide the view with a fade out
	 */
	public void hideView(View fragment, int viewId, boolean animate) {
		final View target = fragment.findViewById(viewId);
		
		if (target != null) {
			if (animate) {
				fadeOut(target);
				// GONE is applied only after 400 ms so the fade-out is not cut off by the view
				// disappearing at once.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						target.setVisibility(View.GONE);
					}
				}, 400);
			}
			else {
				target.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fade Out a view
	 * @param target The view to animate
	 */
	public void fadeOut(View target){
		if(target != null){
			Animation fadeOut = AnimationUtils.loadAnimation(getHostActivity(), R.anim.fade_out);
			target.startAnimation(fadeOut);
		}
	}
	
	 /**
	 * Fade In a view
	 * @param target The view to animate
	 */
	public void fadeIn(View target){
		if(target != null){
			Animation fadeIn = AnimationUtils.loadAnimation(getHostActivity(), R.anim.fade_in);
			target.startAnimation(fadeIn);
		}
	}
	
	/**
	 * Show a AlertDialog Popup with one or two options
	 * @param action The id passed back to the button callbacks
	 * @param title
	 * @param message
	 * @param positive
	 * @param negative Optional, no negative button when null
	 */
	protected void showAlertDialog(final int action, String title, String message, String positive, String negative){
		AlertDialog alert = new AlertDialog.Builder(getHostActivity()).create();
		
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onAlertPositive(action);
			}
		});
		
		if(negative != null){
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, negative, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onAlertNegative(action);
				}
			});
		}
		
		// Back acts as the negative choice and is consumed, so onAlertNegative(action) runs even
		// when no negative button was added.
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean rt = false;
				if(keyCode == KeyEvent.KEYCODE_BACK){
					dialog.dismiss();
					onAlertNegative(action);
					rt = true;	
				}
				
				return rt;
			}
		});
		
		alert.show();
	}
	
	/**
	 * Log out locally and save the login state
	 */
	public void logoutUser(){
		// The logged-out model is saved after the key is deleted, so the persisted state matches
		// the in-memory logout.
		ApplicationModel.getInstance().getLoginModel().logout();
		DocumentController.getInstance().deleteBcKey();
		BaseActivity.saveLoginModel(ApplicationModel.getInstance().getLoginModel(), getHostActivity());
	}
	
	/**
	 * Helper method to open the member profile activity
	 * @param member The UserModel to display
	 * @param data The Data to display
	 */
	protected void openMemberProfile(UserModel member, DataModel data) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(getHostActivity(), MemberProfileActivity.class);
		
		bundle.putSerializable("USER", member);
		// A new DataModel built from data is put in the bundle rather than data itself; results
		// return with request code 11, the same as openMemberProfileWithFlag.
		bundle.putSerializable("DATA", new DataModel(data));
		
		intent.putExtras(bundle);
		startActivityForResult(intent, 11);
	}
	
	/**
	 * Helper method to open the member profile activity with an extra flag
	 * @param member The UserModel to display
	 * @param data The Data to display
	 * @param enableFlirtEnterButton Flag passed to the profile screen
	 */
	protected void openMemberProfileWithFlag(UserModel member, DataModel data, boolean enableFlirtEnterButton) {
		Bundle bundle = new Bundle();
		Intent intent = new Intent(getHostActivity(), MemberProfileActivity.class);
		
		bundle.putSerializable("USER", member);
		bundle.putSerializable("DATA", new DataModel(data));
		// The profile screen reads this flag under the key "BOOLEAN".
		bundle.putBoolean("BOOLEAN", enableFlirtEnterButton);

		intent.putExtras(bundle);
		startActivityForResult(intent, 11);
	}
	
	/**
	 * Show the large premium banner for non premium members
	 * @param fragment The root view holding the banner
	 * @param promoImage The drawable of the image for the promotion
	 * @param moxieCategory The analytics label for the open action
	 */
	public void showPremiumBanner(View fragment, int promoImage, final String moxieCategory) {
		// The layout passed in must contain premium_banner_img, as the result is used without a
		// null check.
		ImageView premium_banner = (ImageView) fragment.findViewById(R.id.premium_banner_img);
		// The image is set even when the banner is then hidden for premium users.
		premium_banner.setImageResource(promoImage);
		
		if (BaseActivity.isPremiumUser()) {
			premium_banner.setVisibility(View.GONE);
		}
		else {
			premium_banner.setVisibility(View.VISIBLE);
			
			premium_banner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View target) {
					// Upgrade results come back with request code 13.
					openActivityForResult(PremiumUpgradeActivity.class, 13, null);
					AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackEvent("Upgrade", "select_upgrade", moxieCategory, 0);
				}
			});
		}
	}
	
	
	/**
	 * Show a styled alert when content is in moderation
	 * @param contentName The name of the moderated content
	 */
	public void showModerationDialog(String contentName) {
		// format the message
		String placeholder = getString(R.string.content_in_moderation_formatter);
		// contentName is the replacement string of replaceAll, so any '$' or '\' in it is read as
		// a group reference or escape rather than literally.
		final String output = placeholder.replaceAll("--content--", contentName);

		// show the popup
		final AlertPopupDialog popup = AlertPopupDialog.create(getHostActivity());
		popup.setTitleText(R.string.under_review);
		popup.setMessageText(output);
		popup.setLeftButton(R.string.ok_uc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.show();
	}
	
	/**
	 * Open the application's listing on Google Play
	 */
	public void openStoreListing() {
		Uri uri = Uri.parse("market://details?id=" + getHostActivity().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
		try {
			startActivity(goToMarket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void onUnreadChanged(int count) {
		Log.i("BaseFragment", "onStatusUpdated: " + count);
	}

	@Override
	public void saveNumber(NasNumberModel nasNumberModel, String number, String enter_num, String routeId, boolean isPhoneDialer, boolean deviceHasCallEnabled) {
		// number, enter_num and routeId are not used here; only the dial number inside
		// nasNumberModel is used for the call.
		startVoipCall(nasNumberModel, isPhoneDialer, deviceHasCallEnabled);
	}

	@Override
	public void updateNumber(NasNumberModel nasNumberModel, String number, String enter_num, String routeId, boolean isPhoneDialer, boolean deviceHasCallEnabled) {
		loadVoipService(nasNumberModel, number, enter_num, routeId, isPhoneDialer, deviceHasCallEnabled);
	}
	
	@Override
	public void showLoading() {
		// Despite the name, this opens the login screen.
		openActivity(LoginActivity.class, null);
	}

	@Override
	public void hideLoading() {
		// Despite the name, this opens the buy points screen.
		openActivity(BuyPointsActivity.class, null);
	}
	
	/**
	 * Set the load callback for the operation
	 * @param callback
	 */
	@Override
	public void setCallback(LoadCallback callback) {
		statusListener = callback;
	}
	
	public void loadVoipService(final NasNumberModel nasNumberModel, final String number, final String enter_num, final String routeId, final boolean isPhoneDialer, final boolean deviceHasCallEnabled) {
		String communityUrl = "services/voip";
		// The target id is appended only when enter_num is non-empty; for example "123" gives
		// "services/voip?target_id=123".
		if (enter_num != null && enter_num.length() > 0) {
			communityUrl += "?target_id=" + enter_num;
		}
		FlirtController.getInstance().loadDocument(getHostActivity(), new DocumentCallback() {		
			@Override
			public void onDocumentError(String communityXmlUrl, Exception e) {
				// statusListener may be null, in which case load results are not reported beyond
				// the models set here.
				if(statusListener != null) {
					statusListener.onError(e);
				}
			}

			@Override
			public void onDocumentReady(String communityUrl) {

				//set the last update time
				VoipServiceModel.getInstance().setLastUpdate(System.currentTimeMillis());
				VoipServiceModel.getInstance().setPhotoUrl(routeId);
				
				// The operator code is stored only for the non-dialer path.
				if (!isPhoneDialer) {
					VoipServiceModel.getInstance().setDirectOperatorLiveCode(enter_num);
				}
				
				//extra success callback
				if(statusListener != null) {
					statusListener.onSuccess();
				}
			}
		}, communityUrl, new VoipServiceParser());
	}
	
	public void startVoipCall(NasNumberModel nasNumberModel, boolean isPhoneDialer, boolean deviceHasCallEnabled) {
		//make sure we have a phone number
		if(nasNumberModel != null && nasNumberModel.hasDialNumber()) {
			VoipServiceModel.getInstance().setPhoneNumber(nasNumberModel.getDial());
			startActivity(new Intent(getHostActivity(), VoipPhoneActivity.class));
		}
		else {
			Toast.makeText(getHostActivity(), getString(R.string.call_operator_cannot_call_now), Toast.LENGTH_SHORT).show();
			Log.e("BaseFragment", "Error getting Number Model for VoIP");
		}
	}
	
	/**
	 * Perform the logout request
	 */
	public void logout4(){
		// Large screens also disconnect the OpenTok session and log out through
		// ResponseTransaction at "logout/"; other screens use XmlHttpTransaction at "user/logout".
		if(BaseActivity.isLargeScreen(getHostActivity())) {
			OpenTokSessionManager.getInstance().disconnectFromSession();
			
			new ResponseTransaction(getHostActivity()) {
				@Override
				protected void notifySuccess(int id) {
					ApplicationModel.getInstance().getOpenTokHolderModel().reset(); // clear it back out before saving the user state
					ApplicationModel.getInstance().getLoginModel().logout();
					BaseActivity.saveLoginModel(ApplicationModel.getInstance().getLoginModel(), getHostActivity());
					BaseActivity.setAudioOutput(getHostActivity(), false);
					restartLauncher(false);
					AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("/LogoutEvent");
				}
			}.setProgressMessage(R.string.logging_out).setBaseUrl("logout/").start();
		}
		else {
			new XmlHttpTransaction(getHostActivity()) {
				@Override
				protected void notifySuccess(int id) {
					// Local login state is cleared and saved only after the server call reports
					// success.
					ApplicationModel.getInstance().getLoginModel().logout();
					BaseActivity.saveLoginModel(ApplicationModel.getInstance().getLoginModel(), getHostActivity());
					BaseActivity.setAudioOutput(getHostActivity(), false);
					restartLauncher(false);
					AnalyticsTracker.getInstance(getHostActivity().getApplication(), getHostActivity()).trackView("/LogoutEvent");
				}
			}.setProgressMessage(R.string.logging_out).withPrefixedUrl("user/logout").start();
		}
	}
	
	/**
	 * Helper method to request permissions for call
	 */
	public void requestCallPermission() {
		// Request codes: 300 call, 200 audio, 1100 audio and call together, 100 location, 400
		// storage.
		ActivityCompat.requestPermissions(getHostActivity(), new String[] { "android.permission.CALL_PHONE" }, 300);
	}
	
	/**
	 * Helper method  to request permissions for audio
	 */
	public void requestRecordAudioPermission() {
		ActivityCompat.requestPermissions(getHostActivity(), new String[] { "android.permission.RECORD_AUDIO" }, 200);
	}
	
	/**
	 * Helper method to request permissions for multiple privileged features
	 */
	public void requestCallAndAudioPermissions() {
		ActivityCompat.requestPermissions(getHostActivity(), new String[] { 
				"android.permission.RECORD_AUDIO", 
				"android.permission.CALL_PHONE"
		}, 1100);
	}
	
	/**
	 * Helper method to request permissions for location
	 */
	public void requestLocationPermission() {
		ActivityCompat.requestPermissions(getHostActivity(), new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 100);
	}
	
	/**
	 * Helper method to request permissions for storage
	 */
	public void requestStoragePermission() {
		ActivityCompat.requestPermissions(getHostActivity(), new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 400);
	}

	
	/**
	 * Notification received when the requested permissions are either granted or denied
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for requests made through ActivityCompat with the host activity go to that
		// activity's onRequestPermissionsResult, so this method only runs if the activity forwards
		// them here.
		Log.e("BaseFragment", "onRequestPermissionsResult: " + requestCode);
		// Only codes 100, 800, 1100 and 400 reach a hook; any other code, including 200 and 300
		// from the request helpers, goes to super, so a subclass wanting those results has to
		// override this method.
		switch(requestCode) {
		case 100:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				onLocationPermissionGranted();
				Log.e("BaseFragment", "onRequestPermissionsResult: GRANTED: " + requestCode);
			} else{
				Log.e("BaseFragment", "onRequestPermissionsResult: NOT_GRANTED: " + requestCode);
			}
			break;

		case 800:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onCallPermissionGranted();
			} else {
				onCallPermissionDenied();
			}

			break;	
			
			
		case 1100:
			int counter = 0;
			
			// loop over all and see if they are all granted
			for(int index = 0; index < grantResults.length; index++) {
				if(grantResults[index] == PackageManager.PERMISSION_GRANTED){
					counter++;
				}
			}

			// if all passed, call that method, else, call that in case we care
			if(grantResults.length > 0 && counter == grantResults.length){
				onMultiplePermissionsGranted();
			} else{
				onCombinedPermissionsDenied();
			}
			break;
		
		case 400:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onStoragePermissionGranted();
			} else {
				onStoragePermissionDenied();
			}
			
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
	/**
	 * Helper method to open the device wide settings for permissions for the current app
	 * @param packageName The package whose settings are opened
	 */
	public void openAppSettings(String packageName){
	    try {
	        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.setData(Uri.parse("package:" + packageName));
	        startActivity(intent);
	    } catch (Exception e) {
	        // Falls back to the general applications list when the app details screen cannot be
	        // opened; a second failure is ignored.
	        try {
	            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            startActivity(intent);
	        } catch (Exception e2) {
	        }
	    }
	}
	
	/**
	 * Called when the Location permission is granted
	 */
	public void onLocationPermissionGranted() {}

	/**
	 * Called when the audio permission has been granted
	 */
	public void onRecordAudioPermissionGranted() {}
	
	/**
	 * Called when the Call permission is granted
	 */
	public void onCallPermissionGranted() {}
	
	/**
	 * Called when the call permissions are denied
	 */
	public void onCallPermissionDenied() {}
	
	/**
	 * Called when the permission to write storage is granted
	 */
	public void onStoragePermissionGranted() {}
	
	/**
	 * Called when the permission to write storage is denied
	 */
	public void onStoragePermissionDenied() {}
	
	/**
	 * Called when not all the combined permissions are granted
	 */
	public void onCombinedPermissionsDenied() {}
	
	/**
	 * Called when all the requested permissions are granted
	 */
	public void onMultiplePermissionsGranted() {}
	
	
	/**
	 * Both hooks receive the action id passed to showAlertDialog, so one subclass can tell several
	 * dialogs apart.
	 */
	protected void onAlertPositive(int id){}
	protected void onAlertNegative(int id){}
	
	@Override
	public void onDocumentReady(String communityXmlUrl) {}
	
	@Override
	public void onDocumentError(String communityXmlUrl, Exception e) {}
	
	// hook to refresh data
	public void onRefreshData() {}
	
	protected void restartLauncher(boolean isError) {
		// The "ERROR" extra is added only when isError is true, so receivers test for its
		// presence; its value is always 0.
		BaseActivity.startLauncher(getHostActivity(), isError);
	}
}
