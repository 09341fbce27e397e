/*
 * Validates a registration form and builds a form body from it, plus device, country and optional
 * location data. It then encrypts that body, posts it as a single parameter and reports the
 * outcome to the attached view. Screen size picks the flow. Large screens skip the gender checks,
 * add marketing flags, post to user/register through ResponseTransaction and read the status from
 * a <response> element. Other screens post to user/registration through XmlHttpTransaction. Both
 * flows use error handlers that clear the field errors and route server field messages to the
 * view. settingsModel is loaded in onAttach, filled during submission and saved only after a
 * successful response.
 */
package com.sellalin.playboytvchat.registration;

import android.util.Log;

import com.sellalin.common.locale.DeviceIdentifier;
import com.sellalin.common.locale.EncryptionUtils;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.base.BaseActivity;
import com.sellalin.playboytvchat.base.BasePresenter;
import com.sellalin.playboytvchat.model.LocationModel;
import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.playboytvchat.model.UserFilterModel;
import com.sellalin.playboytvchat.network.ResponseTransaction;
import com.sellalin.playboytvchat.network.XmlHttpTransaction;
import com.sellalin.xpandedlibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter for the registration view.
 * <p/>
 * Validates the registration form, sends the encrypted registration request and
 * reports field errors and the result back to the view.
 */

public class RegistrationPresenter extends BasePresenter<RegistrationContract.RegistrationView> {

    /**
     * Written by the <response> handler and read in sendRegistration's notifySuccess. It stays
     * null when no <response> element was parsed, and that check treats null as success.
     */
    private Integer statusCode = null;
    private String statusMessage = null;
    /**
     * Loaded in onAttach. submitRegistration writes into it, so onAttach must have run before any
     * submission.
     */
    private SettingsModel settingsModel;
    private LocationModel locationModel;

    public RegistrationPresenter(RegistrationContract.RegistrationView view) {
        super(view);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: username, password, email,
     * birthday, then gender and gender preference on non-large screens only. The first four
     * strings are dereferenced, so they must be non-null; gender and genderPref may be null.
     * Nothing happens when no view is attached.
     */
    public void submitRegistration(String username,
                                   String password, String email,
                                   String birthday,
                                   String gender,
                                   String genderPref,
                                   boolean emailMarketing,
                                   boolean receiveNotification) {
        if (isViewAttached()) {
            if (username.length() == 0) {
                view.showUsernameRequired();
                return;
            }

            if (password.length() == 0) {
                view.showPasswordRequired();
                return;
            } else if (email.length() == 0) {
                view.showEmailRequired();
                return;
            } else if (birthday.length() == 0) {
                view.showBirthdayRequired();
                return;
            }

            // Large screens accept a missing gender or preference; those pairs are then simply
            // left out of the body further down.
            if(!BaseActivity.isLargeScreen(view.getUiActivity())) {
                if(gender == null || gender.length() == 0) {
                    view.showGenderRequired();
                    return;
                }

                if(genderPref == null || genderPref.length() == 0) {
                    view.showGenderPreferenceRequired();
                    return;
                }
            }

            // store the credentials and the preferred gender in the settings model
            settingsModel.setUsername(username);
            settingsModel.setPassword(password);
            // Only "f" or "m", in either case, changes lookingFor; any other preference leaves the
            // stored value as it was.
            if( (genderPref != null) && (genderPref.equalsIgnoreCase("f") ) )
                settingsModel.setLookingFor("female");
            else if((genderPref != null) && (genderPref.equalsIgnoreCase("m") ) )
                settingsModel.setLookingFor("male");

            String iso = BaseActivity.getCountryCode(view.getUiActivity());
            // The body is built as name=value pairs joined with &. Without location or optional
            // fields it reads
            // username=...&password=...&device_id=...&country_iso2=...&email=...&birthday=...,
            // with each value appended exactly as passed.
            StringBuilder body = new StringBuilder();
            DeviceIdentifier deviceId = new DeviceIdentifier(view.getUiActivity());
            String carrier = deviceId.getDeviceId().toString();
            body.append("username=");
            body.append(username);
            body.append("&");
            body.append("password=");
            body.append(password);
            body.append("&");
            body.append("device_id=");
            body.append(carrier);
            body.append("&");
            body.append("country_iso2=");
            body.append(iso);
            body.append("&");
            body.append("email=");
            body.append(email);
            body.append("&");
            body.append("birthday=");
            body.append(birthday);

            // The four location pairs are added together, and only when a location model is set.
            if(locationModel !=null) {
                body.append("&");
                body.append("latitude=");
                body.append(locationModel.getLatitude());
                body.append("&");
                body.append("longitude=");
                body.append(locationModel.getLongitude());
                body.append("&");
                body.append("postcode=");
                body.append(locationModel.getPostcode());
                body.append("&");
                body.append("current_location=");
                body.append(locationModel.getAddress());
            }

            if (gender != null && gender.length() > 0) {
                body.append("&gender=");
                body.append(gender);
            }

            if (genderPref != null &&genderPref.length() > 0) {
                body.append("&gender_preference=");
                body.append(genderPref);
            }

            // The flag is appended only when it is true, so the value written is always 1; a false
            // flag is expressed by leaving the pair out. The same holds for
            // content_marketing_allowed below.
            if (BaseActivity.isLargeScreen(view.getUiActivity()) && emailMarketing) {
                final String emailMarketingAllowed = emailMarketing ? "1" : "0";
                body.append("&email_marketing_allowed=");
                body.append(emailMarketingAllowed);
            }

            if (BaseActivity.isLargeScreen(view.getUiActivity()) && receiveNotification) {
                String receiveNotificationStr = receiveNotification ? "1" : "0";
                body.append("&content_marketing_allowed=");
                body.append(receiveNotificationStr);
            }

            // The endpoint follows the same screen-size split as the transaction type chosen at
            // the end of this method.
            String endUrl = "user/registration";
            if (BaseActivity.isLargeScreen(view.getUiActivity())) {
                endUrl = "user/register";
            }

            // After the try block this variable holds the encrypted text, not the plain body.
            String unencryptedBody = body.toString();
            try {
                // The platform string picks the AES key and IV resources: "dev." and "test.", in
                // any case, each use their own pair, and anything else uses the default pair. On
                // any exception the view gets onRegistrationFailed and no request is sent.
                if(view.getUiActivity().getString(R.string.platform).equalsIgnoreCase("dev.")) {
                    unencryptedBody = EncryptionUtils.encrypt(body.toString(), true, view.getUiActivity().getString(R.string.aes_key_dev), view.getUiActivity().getString(R.string.aes_init_vector_dev));
                }
                else if (view.getUiActivity().getString(R.string.platform).equalsIgnoreCase("test.")) {
                    unencryptedBody = EncryptionUtils.encrypt(body.toString(), true, view.getUiActivity().getString(R.string.aes_key_test), view.getUiActivity().getString(R.string.aes_init_vector_test));
                } else
                    unencryptedBody = EncryptionUtils.encrypt(body.toString(), true, view.getUiActivity().getString(R.string.aes_key), view.getUiActivity().getString(R.string.aes_init_vector));
            } catch (Exception ex) {
                Log.e("RegistrationPresenter", "encryption ERROR");
                ex.printStackTrace();
                view.onRegistrationFailed();
                return;
            }

            List<String[]> params = new ArrayList<String[]>();
            // The whole encrypted body travels as one form parameter named e.
            params.add(new String[] { "e", unencryptedBody});
            Log.e("RegistrationPresenter", "encryptedBody: "+unencryptedBody);

            // Large screens use the ResponseTransaction flow and other screens the legacy XML
            // flow; endUrl was chosen above to match.
            if (BaseActivity.isLargeScreen(view.getUiActivity())) {
                sendRegistration(username, password, endUrl, params);
            } else {
                sendLegacyRegistration(username, password, endUrl, params);
            }
        }

    }

    /**
     * In the legacy flow, responseStatus and errorMessage come from XmlHttpTransaction. Success
     * means status 0 or -1, and a null status counts as failure, unlike in sendRegistration.
     */
    private void sendLegacyRegistration(String username, String password, String endUrl, List<String[]> params) {
        XmlHttpTransaction tran = new XmlHttpTransaction(view.getUiActivity()) {
            @Override
            protected void
            notifySuccess(int totalBytes) {
                Log.i("RegistrationActivity", "ResponseStatus: " + responseStatus);
                boolean success = responseStatus != null && (responseStatus == 0 || responseStatus == -1);
                if (success) {
                    if (isViewAttached()) {
                        // Settings are persisted before the view is told, so the stored
                        // credentials and lookingFor are in place when onRegistrationSucceeded
                        // runs. The user filter model is loaded and written back without changes
                        // here.
                        BaseActivity.saveSettingsModel(view.getUiActivity(), settingsModel);
                        UserFilterModel userFilterModel = BaseActivity.loadUserFilterModel(view.getUiActivity());
                        BaseActivity.saveUserFilterModel(view.getUiActivity(), userFilterModel);
                        view.showMessage(errorMessage);
                        view.onRegistrationSucceeded( username, password);
                    }
                } else {
                    if (isViewAttached()) {
                        view.onRegistrationFailed();
                    }
                }
            }
        };
        tran.withPrefixedUrl(endUrl).setProgressMessage(R.string.creating_profile);
        tran.setFormParams(params);
        tran.setUsePost(true);
        // The errors handler is attached to the element returned by performPostTransaction before
        // start(), so it is in place before any response is parsed.
        tran.performPostTransaction().addChild(createErrorsParser());
        tran.start();
    }

    /**
     * Success is decided from the statusCode set by the <response> handler. Null, 0 or -1 count as
     * success, so a response with status="2", for example, leads to onRegistrationFailed. On
     * success, statusMessage is shown before onRegistrationSucceeded is called.
     */
    private void sendRegistration(String username, String password, String endUrl, List<String[]> params) {
        ResponseTransaction tran = new ResponseTransaction(view.getUiActivity()) {
            @Override
            protected void
            notifySuccess(int totalBytes) {
                Log.e("RegistrationPresenter", "handleTransactionCompleted");
                boolean success = statusCode == null || statusCode == 0 || statusCode == -1 ? true : false;
                if (success) {
                    if (isViewAttached()) {
                        BaseActivity.saveSettingsModel(view.getUiActivity(), settingsModel);
                        UserFilterModel userFilterModel = BaseActivity.loadUserFilterModel(view.getUiActivity());
                        BaseActivity.saveUserFilterModel(view.getUiActivity(), userFilterModel);
                        view.showMessage(statusMessage);
                        view.onRegistrationSucceeded( username, password);
                    }
                } else {
                    if (isViewAttached()) {
                        view.onRegistrationFailed();
                    }
                }
            }
        };

        // The response parser carries the errors handler as a child, so in this flow field errors
        // are only picked up inside <response>.
        tran.setBaseUrl(endUrl).setProgressMessage(R.string.creating_profile).setErrorDialog(R.string.error_creating_profile)
                .addHandler(createResponseParser());
        tran.setFormParams(params);
        tran.setUsePost(true);
        tran.start();
    }

    @Override
    public void onAttach() {
        // Runs on attach so settingsModel is ready before submitRegistration stores the username,
        // password and preference into it.
        settingsModel = BaseActivity.loadSettingsModel(view.getUiActivity());
    }

    /**
     * Builds the <errors> handler for the legacy flow. Its start clears the four field errors and
     * shows the server-error state, then each <field> child sets one error.
     */
    private ElementHandler createErrorsParser() {
        ElementHandler errorsParser = new ElementHandler("errors")
        {
            @Override
            public void
            onElementStart() {
                Log.d("RegistrationPresenter", "errorsParser.handleStartElement <errors>");
                if (isViewAttached()) {
                    view.showUsernameError(false, null);
                    view.showPasswordError(false, null);
                    view.showBirthdayError(false, null);
                    view.showEmailError(false, null);
                    view.showServerErrors();
                }
            }
        };
        errorsParser.addChild(new ElementHandler("field")
        {
            @Override
            public void
            onElementStart() {
                String fieldName = getAttributeValue("name");
                String message = getAttributeValue("message");
                Log.d("RegistrationPresenter", "errorsParser: " + fieldName + ": " + message);
                if (isViewAttached()) {
                    // Errors are routed by the name attribute, and gender errors and unknown names
                    // are dropped. The name attribute must be present, since equals is called on
                    // it.
                    if(fieldName.equals("username")) {
                        view.showUsernameError(true, message);
                    } else if(fieldName.equals("email")) {
                        view.showEmailError(true, message);
                    } else if(fieldName.equals("birthday")) {
                        view.showBirthdayError(true, message);
                    } else if(fieldName.equals("gender")) {
                        // gender errors are not shown
                    } else if(fieldName.equals("password")) {
                        view.showPasswordError(true, message);
                    }
                }
            }
        });

        return errorsParser;
    }


    /**
     * Uses the same error routing as createErrorsParser, but nested under a <response> handler
     * that also records the status and message. It drops location errors instead of gender ones,
     * so a gender field error falls through as an unknown name and is dropped too.
     */
    private ElementHandler createResponseParser() {
        ElementHandler responseParser = new ElementHandler("response")
        {
            @Override
            public void
            onElementStart() {
                // These fields outlive the parse, and notifySuccess reads them afterwards to
                // decide whether registration succeeded.
                statusCode = getIntAttribute("status");
                statusMessage = getAttributeValue("message");
                Log.e("RegistrationPresenter", "errorsParser.handleStartElement <response> " + statusCode + " Message: " + statusMessage);
            }
        };

        ElementHandler errorsParser = new ElementHandler("errors")
        {
            @Override
            public void
            onElementStart() {
                Log.e("RegistrationPresenter", "errorsParser.handleStartElement <errors>");
                if (isViewAttached()) {
                    view.showUsernameError(false, null);
                    view.showPasswordError(false, null);
                    view.showBirthdayError(false, null);
                    view.showEmailError(false, null);
                    view.showServerErrors();
                }

            }
        };

        responseParser.addChild(errorsParser);

        errorsParser.addChild(new ElementHandler("field")
        {
            @Override
            public void
            onElementStart() {
                String fieldName = getAttributeValue("name");
                String message = getAttributeValue("message");
                Log.d("RegistrationPresenter", "errorsParser: " + fieldName + ": " + message);
                if (isViewAttached()) {
                    if(fieldName.equals("username")) {
                        view.showUsernameError(true, message);
                    } else if(fieldName.equals("email")) {
                        view.showEmailError(true, message);
                    } else if(fieldName.equals("birthday")) {
                        view.showBirthdayError(true, message);
                    } else if(fieldName.equals("location")) {
                        // location errors are not shown
                    } else if(fieldName.equals("password")) {
                        view.showPasswordError(true, message);
                    }
                }
            }
        });

        return responseParser;
    }

}
