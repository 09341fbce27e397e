/*
 * Base screen that ties the shared OpenTok presenter singleton to each activity's lifecycle and
 * answers NAS number callbacks by loading VoIP service data or opening the VoIP phone screen.
 * onCreate binds this screen's listener and attaches, onStart/onPause/onResume forward lifecycle
 * steps, and onDestroy detaches only if this screen's listener is still the bound view. Call data
 * moves through shared singletons: VoipServiceModel gets the timestamp, photo, live code and dial
 * number, and ApplicationModel supplies the unread counts. Subclasses get dialog, progress, toast,
 * navigation and permission helpers, with empty hooks they override to react to dialog buttons and
 * granted permissions.
 */
package com.sellalin.playboytvchat.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sellalin.nas.callback.LoadCallback;
import com.sellalin.nas.callback.NasNumberPresenter;
import com.sellalin.nas.model.NasNumberModel;
import com.sellalin.playboytvchat.browse.MemberProfileActivity;
import com.sellalin.playboytvchat.controller.DocumentCallback;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.VoipServiceParser;
import com.sellalin.playboytvchat.login.LoginActivity;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.OpenTokModel;
import com.sellalin.playboytvchat.model.UserModel;
import com.sellalin.playboytvchat.model.VoipServiceModel;
import com.sellalin.playboytvchat.opentok.OpenTokContract;
import com.sellalin.playboytvchat.opentok.OpenTokPresenter;
import com.sellalin.playboytvchat.opentok.OpenTokUser;
import com.sellalin.playboytvchat.opentok.VideoCallActivity;
import com.sellalin.playboytvchat.points.BuyPointsActivity;
import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.playboytvchat.voip.VoipPhoneActivity;
import com.sellalin.xpandedlibrary.R;
import com.opentok.android.Connection;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.SubscriberKit;

/**
 * Base activity that binds the OpenTok presenter to the activity lifecycle and handles NAS call callbacks.
 */
public class BaseFragmentActivity extends AppCompatActivity implements NasNumberPresenter {
    private static final String TAG = "BaseFragmentActivity";

    /**
     * One presenter instance shared by every screen, so whichever screen bound last is the one
     * getView reports.
     */
    public OpenTokPresenter openTokManager;
    /**
     * Set through setCallback, and told whether requestVoipService succeeded; while null, those
     * results go nowhere.
     */
    private LoadCallback callListener;
    /**
     * Non-null from showProgressDialog until hideProgressDialog, which keeps a second progress
     * dialog from stacking on the first.
     */
    private ProgressDialog progressDialog;



    protected boolean relaunchIfProcessDead() {
        return BaseActivity.relaunchIfDead(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");


        this.openTokManager = OpenTokPresenter.getInstance();
        this.openTokManager.bindView(openTokListener);
        this.openTokManager.onAttach();

    }






    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        openTokManager.onStarted();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        // The presenter is stopped when this screen pauses, not when it stops, so it is idle
        // whenever another screen is in front; onResume starts it again.
        this.openTokManager.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        // The shared presenter's view is this screen's again (a call screen took it meanwhile)
        this.openTokManager.bindView(openTokListener);
        this.openTokManager.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        // Pairs with onAttach in onCreate. It runs after super.onDestroy. Only this screen's own
        // view is let go: the screen resumed meanwhile holds the shared presenter now.
        if (this.openTokManager.getView() == openTokListener) {
            this.openTokManager.onDetach();
        }
    }


    protected void startLauncher(boolean showError) {
        BaseActivity.startLauncher(this, showError);
    }


    public void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }


    /**
     * Empty hooks that get the id passed to showErrorDialog; the back key also lands in the
     * negative hook.
     */
    protected void onDialogPositiveClick(int id) {
    }

    protected void onDialogNegativeClick(int id) {
    }

    /**
     * Generic method for showing an error dialog with a positive and an optional negative button.
     */
    @SuppressWarnings("deprecation")
    protected void showErrorDialog(final int id, String title, String message, String positiveButton, String negativeButton) {
        // A dialog on a finishing activity has no window to attach to, so none is shown.
        if (isFinishing()) {
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onDialogPositiveClick(id);
            }
        });
        // With a null label the dialog has only the positive button.
        if (negativeButton != null) {
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    onDialogNegativeClick(id);
                }
            });
        }
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses and calls the negative hook even when there is no negative
                // button. Returning true consumes the key, so the dialog's own cancel does not run
                // as well.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    onDialogNegativeClick(id);
                    return true;
                } else {
                    return false;
                }
            }
        });
        alertDialog.show();
    }

    public void openActivity(Class<?> activityClass, Bundle bundle) {
        Intent newIntent = new Intent(this, activityClass);
        // A null bundle starts the screen with no extras.
        if (bundle != null) {
            newIntent.putExtras(bundle);
        }
        startActivity(newIntent);
    }

    public int getNewMessageCount() {
        int unreadCount = 0;
        // The stored count is ignored unless the user is logged in and the new-messages flag is
        // set, so this returns 0 otherwise.
        if (BaseActivity.isLoggedIn() && ApplicationModel.getInstance().hasNewMessages()) {
            unreadCount = ApplicationModel.getInstance().getNewMessages();
        }
        return unreadCount;
    }


    public int getUnreadFlashchatCount() {
        int unreadCount = 0;
        if (BaseActivity.isLoggedIn()) {
            UserModel userModel = ApplicationModel.getInstance().getLoginModel().getUserModel();
            // A null count from the user model is read as 0.
            int unreadFlashchats = userModel.getUnreadFlashchats() != null ? userModel.getUnreadFlashchats() : 0;
            // Only positive counts are returned, so a stored -2 gives 0.
            if (unreadFlashchats > 0) {
                unreadCount = unreadFlashchats;
            }
        }
        return unreadCount;
    }


    /**
     * Check if this is the first run and show the what's new dialogue
     */
    protected boolean showWhatsNewDialog() {
        // The dialog appears only when consumeFirstRun returns true, and the return value tells
        // the caller whether it was shown.
        if (PreferencesHelper.consumeFirstRun(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getText(R.string.whats_new));
            // The body and the feedback text are joined with a blank line between them.
            builder.setMessage(getResources().getText(R.string.whats_new_body) + "\n\n" + getResources().getText(R.string.whats_new_feedback));
            builder.setPositiveButton(getResources().getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.e(TAG, "onClick()");
                    dialog.dismiss();
                }
            });
            builder.show();
            return true;
        }
        return false;
    }

    public void showProgressDialog(CharSequence message, boolean isCancelable) {
        // While a dialog is up, a later call is ignored, even with a new message or cancelable
        // flag. A dialog the user cancels stays in the field until hideProgressDialog runs.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, null, message, true, isCancelable);
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Cleared even when no dialog existed, so the next showProgressDialog always creates a
        // fresh one.
        progressDialog = null;
    }

    /**
     * Opens the profile of the selected member, passing a copy of the current data.
     *
     * @param user   the selected member
     * @param result the current data
     */
    protected void openMemberProfile(UserModel user, DataModel result) {
        Bundle b = new Bundle();
        Intent newIntent = new Intent(this, MemberProfileActivity.class);
        b.putSerializable("USER", user);
        b.putSerializable("DATA", new DataModel(result));
        newIntent.putExtras(b);
        // Request code 11 comes back to onActivityResult once the profile screen finishes.
        startActivityForResult(newIntent, 11);
    }


    /**
     * Called after a NAS request.
     * Starts the VoIP phone screen.
     */
    @Override
    public void saveNumber(NasNumberModel nasModel, String message, String firstContact, String photoUrl,
                           boolean isMessageCall, boolean isSafeTeaseCaller) {
        // The dial number is checked in startVoipCall; this path makes no VoIP service request.
        startVoipCall(nasModel, isMessageCall, isSafeTeaseCaller);
    }


    /**
     * Called after a NAS request.
     * Requests the VoIP service data.
     */
    @Override
    public void updateNumber(NasNumberModel nasModel, String message, String firstContact, String photoUrl,
                             boolean isMessageCall, boolean isSafeTeaseCaller) {
        // Success or failure is reported later through the listener given to setCallback.
        requestVoipService(nasModel, message, firstContact, photoUrl, isMessageCall, isSafeTeaseCaller);
    }


    @Override
    public void showLoading() {
        openActivity(LoginActivity.class, null);
    }

    @Override
    public void hideLoading() {
        openActivity(BuyPointsActivity.class, null);
    }

    @Override
    public void setCallback(LoadCallback callListener) {
        this.callListener = callListener;
    }

    public void requestVoipService(final NasNumberModel nasModel, String message, String firstContact,
                                   final String photoUrl, boolean isMessageCall, boolean isSafeTeaseCaller) {
        String url;
        // For example, firstContact "4711" gives "services/voip?target_id=4711", while null or ""
        // gives "services/voip".
        if (firstContact != null && firstContact.length() > 0) {
            url = "services/voip?target_id=" + firstContact;
        } else {
            url = "services/voip";
        }


        // The controller loads the URL with VoipServiceParser and reports back through the two
        // methods below.
        FlirtController.getInstance().loadDocument(this, new DocumentCallback() {
            @Override
            public void onDocumentReady(String url) {
                // Time of this successful load, in milliseconds since the epoch.
                VoipServiceModel.getInstance().setLastUpdate(System.currentTimeMillis());
                VoipServiceModel.getInstance().setPhotoUrl(photoUrl);

                // Only direct calls store firstContact as the live code; for message calls the
                // earlier value is kept.
                if (!isMessageCall) {
                    VoipServiceModel.getInstance().setDirectOperatorLiveCode(firstContact);
                }

                // The listener is told only after the shared model has been updated, so it can
                // read the new values.
                if (callListener != null) {
                    callListener.onSuccess();
                }

            }

            @Override
            public void onDocumentError(String url, Exception e) {
                if (callListener != null) {
                    callListener.onError(e);
                }
            }
        }, url, new VoipServiceParser());

    }


    public void startVoipCall(NasNumberModel nasModel, boolean isMessageCall, boolean isSafeTeaseCaller) {

        // A missing model or dial number ends with a short toast and no call screen.
        if (nasModel == null || !nasModel.hasDialNumber()) {
            Toast.makeText(this, getString(R.string.call_operator_cannot_call_now), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error getting Number Model for VoIP");
            return;
        }

        //save the new number to the static class
        VoipServiceModel.getInstance().setPhoneNumber(nasModel.getDial());

        Intent intentPhone = new Intent(this, VoipPhoneActivity.class);
        startActivity(intentPhone);
    }





    //Permissions Management
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult: " + requestCode);
        // Requests 100 and 300 are handled here and all other codes go to the superclass.
        switch (requestCode) {
            case 100:
                // An empty result array, as when the request is interrupted, counts as denied, and
                // only the first permission's result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted100();
                    Log.e(TAG, "onRequestPermissionsResult: GRANTED: " + requestCode);
                } else {
                    Log.e(TAG, "onRequestPermissionsResult: NOT_GRANTED: " + requestCode);
                }
                break;

            case 300:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted300();
                    Log.e(TAG, "onRequestPermissionsResult: GRANTED: " + requestCode);
                } else {
                    Log.e(TAG, "onRequestPermissionsResult: NOT_GRANTED: " + requestCode);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Empty hooks for subclasses, called only when the first permission of request 100 or 300 is
     * granted.
     */
    public void onPermissionGranted100() {
    }

    public void onPermissionGranted300() {
    }


    /**
     * Field initializers run during construction, before onCreate, so this listener exists when
     * onCreate binds it. onDestroy compares it by identity, so it is one object for the screen's
     * whole life.
     */
    private OpenTokContract.View2 openTokListener = new OpenTokContract.View2() {

        @Override
        public Activity getUiActivity() {
            return BaseFragmentActivity.this;
        }


        // Callbacks left empty here are ignored by this base screen.
        @Override
        public void onUserLoaded(OpenTokUser user) {

        }

        @Override
        public void onUserChanged(OpenTokUser user) {

        }

        @Override
        public void onSessionConnected(Session session) {

        }

        @Override
        public void onConnectionCreated(Session session, Connection connection) {

        }

        @Override
        public void onStreamReceived(Session session, Stream stream) {

        }

        @Override
        public void onStreamDropped(Session session, Stream stream) {

        }

        @Override
        public void onPrivateSessionCreated(OpenTokUser user) {

        }

        @Override
        public void onPrivateSessionDownloaded(OpenTokUser user) {

        }

        @Override
        public void onPublisherStreamCreated(PublisherKit publisherKit, Stream stream) {

        }

        @Override
        public void onPublisherStreamDestroyed(PublisherKit publisherKit, Stream stream) {

        }

        @Override
        public void onConnectionDestroyed(Session session, Connection connection) {

        }

        @Override
        public void onVideoFrameReceived(SubscriberKit subscriberKit) {

        }

        @Override
        public void onCallStarted(final OpenTokUser user, boolean isOpenTalk) {
            // runOnUiThread runs the code at once on the main thread, or posts it there from any
            // other thread, before the call screen is started.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Opens the video call screen for the caller
                    Bundle b = new Bundle();

                    // The caller goes under "EXTRAS_CALLER" for VideoCallActivity to read.
                    b.putSerializable("EXTRAS_CALLER", user);
                    openActivity(VideoCallActivity.class, b);
                }
            });
        }

        @Override
        public void onCallEnded() {

        }

        @Override
        public void onCallEnded(OpenTokUser user, boolean isOpenTalk) {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onStart() {
            // Toasts shown for the presenter's start and stop events on this listener.
            showToast("Call accepted", Toast.LENGTH_SHORT);
        }

        @Override
        public void onStop() {
            showToast("Call rejected", Toast.LENGTH_SHORT);
        }

        @Override
        public void onModelLoaded(final OpenTokModel model) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Authorization errors show no dialog. Other errors show the model's message
                    // with only a Close button, and id 31 reaches the dialog hooks.
                    if (!model.getErrorModel().hasAuthorizationError()) {
                        showErrorDialog(
                                31,
                                getString(R.string.error),
                                "" + model.getErrorModel().getErrorMessage(),
                                getString(R.string.close),
                                null
                        );

                    }
                }
            });
        }

        @Override
        public void onModelUpdated(final OpenTokModel model) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same handling as onModelLoaded.
                    if (!model.getErrorModel().hasAuthorizationError()) {
                        showErrorDialog(
                                31,
                                getString(R.string.error),
                                "" + model.getErrorModel().getErrorMessage(),
                                getString(R.string.close),
                                null
                        );

                    }
                }
            });
        }

        @Override
        public void onRefresh() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Fixed connection error text, using the same id 31 as the model errors.
                    showErrorDialog(
                            31,
                            getString(R.string.error),
                            "Error connecting",
                            getString(R.string.close),
                            null
                    );
                }
            });
        }


    };

}
