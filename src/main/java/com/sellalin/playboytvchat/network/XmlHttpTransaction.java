package com.sellalin.playboytvchat.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.controller.AuthenticationException;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.playboytvchat.controller.ServerException;
import com.sellalin.playboytvchat.error.ErrorDialog;
import com.sellalin.xpandedlibrary.LauncherActivity;
import com.sellalin.xpandedlibrary.R;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.xml.sax.SAXException;

/**
 * Http Transaction class that makes http requests for XML.
 */
public class XmlHttpTransaction extends com.sellalin.common.http.XmlHttpTransaction implements
        Transaction {

    // -------------------------------------------------------------------------
    // Member variables
    // -------------------------------------------------------------------------

    /** value of the message attribute of &lt;response&gt; from the server response */
    protected String errorMessage = null;

    /**
     * Status attribute of the nested <response> element, set only by the handler from
     * performPostTransaction; when present it takes precedence over bodyStatus.
     */
    protected Integer responseStatus = null;

    /**
     * Status attribute of the responseTag element; 403, 404, 500 and 503 abort parsing before it
     * is read in onTransactionCompleted.
     */
    private Integer bodyStatus = null;

    private ProgressDialog progressDialog = null;

    /**
     * -1 means no progress dialog; the same -1 "not set" rule applies to the two resources below.
     */
    private int progressMessageResource = -1;

    /**
     * Despite the name, this toast is shown on every completion, success or not, whenever it is
     * set.
     */
    private int completionToastResource = -1;

    private int errorDialogResource = -1;

    private ElementHandler responseHandler = null;

    private String responseTag = "response_body";

    private TransactionListener listener;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    public XmlHttpTransaction(final Context context) {
        super(context);
        // responseTag must be set before initResponseHandler, because the handler captures the tag
        // when it is created.
        responseTag = context.getString(R.string.response_tag_value);
        initResponseHandler();
    }

    public XmlHttpTransaction(final Context context, final boolean useCaches) {
        super(context, useCaches);
        responseTag = context.getString(R.string.response_tag_value);
        initResponseHandler();
    }

    public static XmlHttpTransaction create(final Activity activity) {
        return new XmlHttpTransaction(activity);
    }

    /**
     * adds handler used to read xml data from response body
     */
    @Override
    public Transaction addHandler(final ElementHandler handler) {
        // Goes through the setXmlHandler override, so the handler is nested under the
        // response-tag handler rather than replacing it.
        this.setXmlHandler(handler);
        return this;
    }

    @Override
    public void performTransaction() {
        this.start();
    }

    @Override
    public Transaction setUploadProgressListener(final TransactionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sets the url prefixed with the base url.
     */
    @Override
    public com.sellalin.common.http.HttpTransaction setUrl(final String url) {
        // Overridden to prefix the base url; withRawUrl calls super.setUrl so the url is not
        // prefixed twice.
        return withPrefixedUrl(url);
    }

    @Override
    public Transaction withRelativeUrl(final String url) {
        return withRawUrl(url);
    }

    @Override
    public Transaction withPath(final String url) {
        return withPrefixedUrl(url);
    }

    /**
     * set the url for the transaction to use directly, without prefixing a base url.
     *
     * @param relativeUrl to be stored/used for the transaction
     * @return this transaction
     */
    public XmlHttpTransaction withRawUrl(final String relativeUrl) {
        // super.setUrl bypasses this class's prefixing setUrl override.
        super.setUrl(relativeUrl);
        return this;
    }

    // -------------------------------------------------------------------------
    // Transaction properties
    // -------------------------------------------------------------------------

    public XmlHttpTransaction withPrefixedUrl(final String url) {
        super.setUrl(FlirtController.getInstance().getBaseUrl() + url);
        return this;
    }

    /**
     * set the url for the transaction to use prefixing with the server included url.
     *
     * @param url
     *            to be stored/used for the transaction
     * @return this transaction
     */
    public XmlHttpTransaction withServerUrl(final String url) {
        // Same as withPrefixedUrl but with the psychic base url from the controller.
        super.setUrl(FlirtController.getInstance().getPsychicBaseUrl() + url);
        return this;
    }

    /**
     * Sets Spinner message for progress dialog while the transaction is executing
     *
     * @param messageResource
     *            resource id for a string to be displayed in the spinner dialog
     */
    public XmlHttpTransaction setProgressMessage(final int messageResource) {
        progressMessageResource = messageResource;
        return this;
    }

    /**
     * Sets Alert popup error message to be displayed if the transaction fails
     *
     * @param messageResource
     *            resource id for a string to be displayed in the error dialog
     */
    public XmlHttpTransaction setErrorDialog(final int messageResource) {
        errorDialogResource = messageResource;
        return this;
    }

    /** Sets a toast message shown when the transaction completes */
    public XmlHttpTransaction setCompletionToast(final int messageResource) {
        completionToastResource = messageResource;
        return this;
    }

    /*******************************
     * Transaction Implementation
     *******************************/

    @Override
    public void start() {
        // The progress dialog is shown before the request starts; onTransactionCompleted and
        // onTransactionError both hide it.
        showProgress();
        super.start();
    }

    @Override
    protected void onTransactionCompleted(final int statusCode) {
        Log.d("FlirtXmlHttpTransaction", "transactionCompleted() " + statusCode);
        hideProgress();

        // The toast is shown only with an Activity context, and is posted through runOnUiThread.
        if (completionToastResource != -1) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(completionToastResource), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }

        // a status code other than 200 is reported as an error;
        // otherwise the status from the response xml is passed to the listener

        if (statusCode != HttpURLConnection.HTTP_OK){
            // Any non-200 status goes to the error path; the return keeps notifySuccess from also
            // firing.
            onTransactionError(new Exception(statusMessage(statusCode)));
            return;// do not call notifySuccess
        }

        Log.i("FlirtXmlHttpTransaction", "ResponseStatus: " + responseStatus + " - BodyStatus: "
                + bodyStatus);

        // Precedence: <response status> first, then the body status; with neither, the result
        // counts as an error rather than a success.
        if (responseStatus != null) {
            notifySuccess(responseStatus);
        } else if (bodyStatus != null) {
            notifySuccess(bodyStatus);
        } else {
            onTransactionError(new Exception(context.getString(R.string.server_error_5xx)
                    + " [unsupported schema]"));
        }
    }

    /** returns an error message based on an HTTP status code */
    String statusMessage(int statusCode)
    {
        // Maps known HTTP error codes to string resources; for example 418 falls to the default
        // and reads as the 5xx text followed by " [418]".
        switch (statusCode)
        {
        case HttpURLConnection.HTTP_BAD_REQUEST:
            return context.getString(R.string.bad_request_400);

        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            return context.getString(R.string.request_timeout_408);

        case HttpURLConnection.HTTP_FORBIDDEN:
            return context.getString(R.string.forbidden_403);

        case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
            return context.getString(R.string.gateway_timeout_504);

        case HttpURLConnection.HTTP_INTERNAL_ERROR:
            return context.getString(R.string.internal_server_error_500);

        case HttpURLConnection.HTTP_UNAUTHORIZED:
            return context.getString(R.string.unauthorized_401);

        case HttpURLConnection.HTTP_BAD_GATEWAY:
            return context.getString(R.string.bad_gateway_502);

        case HttpURLConnection.HTTP_UNAVAILABLE:
            return context.getString(R.string.service_unavailable_503);

        case HttpURLConnection.HTTP_PROXY_AUTH:
            return context.getString(R.string.proxy_authentication_required_407);

        case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
            return context.getString(R.string.unsupported_media_type_415);

        default:
            return context.getString(R.string.server_error_5xx) + " [" + statusCode + "]";
        }
    }

    @Override
    protected void onTransactionError(Exception error)
    {
        // The dialog is hidden before the error is shown, so the spinner and the error dialog
        // never overlap.
        Log.e("FlirtXmlHttpTransaction", "transactionError()", error);
        hideProgress();
        showError(error);
    }

    // -------------------------------------------------------------------------
    // Processing Methods
    // -------------------------------------------------------------------------
    private void initResponseHandler()
    {
        // The handler keeps this tag; changing responseTag afterwards does not change which
        // element it matches.
        final String tag = responseTag;// local copy used by the inner class
        responseHandler = new ElementHandler(tag)
        {

            @Override
            public void onElementStart() throws SAXException
            {
                // handle <response_body status=?>
                Log.d("FlirtXmlHttpTransaction", "requestHandler - handleStartElement() " + tag);

                // obtain status attribute from response body
                bodyStatus = this.getIntAttribute("status");

                // Errors are wrapped in SAXException to abort parsing; handleException unwraps
                // them to route to the launcher.
                if (bodyStatus == HttpURLConnection.HTTP_FORBIDDEN)
                    throw new SAXException(new AuthenticationException());

                if (bodyStatus == HttpURLConnection.HTTP_NOT_FOUND)
                    throw new SAXException(new ServerException("PageNotFoundException", HttpURLConnection.HTTP_NOT_FOUND));

                if (bodyStatus == HttpURLConnection.HTTP_INTERNAL_ERROR)
                    throw new SAXException(new ServerException("ServerException", HttpURLConnection.HTTP_INTERNAL_ERROR));

                if (bodyStatus == HttpURLConnection.HTTP_UNAVAILABLE)
                    throw new SAXException(new ServerException("MaintenanceException", HttpURLConnection.HTTP_UNAVAILABLE));
            }
        };

        // Must call super: this class's setXmlHandler would add responseHandler as a child of
        // itself.
        super.setXmlHandler(responseHandler);
    };

    /**
     * adds a default handler for &lt;response status="" message=""&gt; elements inside the
     * response body and returns it.
     */
    public ElementHandler performPostTransaction() {

        // This handler is added as a child, so it only sees <response> elements inside the
        // response-tag element.
        final ElementHandler handler = new ElementHandler("response") {

            @Override
            public void onElementStart() {
                responseStatus = this.getIntAttribute("status");
                errorMessage = this.getAttributeValue("message");
                Log.i("FlirtXmlHttpTransaction", "addDefaultResponseHandler: TAG - "
                        + responseTag + " Response: " + responseStatus);
            }
        };

        responseHandler.addChild(handler);

        return handler;
    }

    @Override
    public com.sellalin.common.http.XmlHttpTransaction setXmlHandler(final ElementHandler handler) {
        // Every handler added later is nested under the response-tag handler, not registered as a
        // root.
        responseHandler.addChild(handler);
        return this;
    }

    // -------------------------------------------------------------------------
    // Progress & Error Methods
    // -------------------------------------------------------------------------

    public final void showProgress() {
        if (progressMessageResource != -1) {
            final CharSequence message = context.getResources().getText(progressMessageResource);

            // The dialog is kept so hideProgress can dismiss it.
            progressDialog = ProgressDialog.show(context, null, message);
        }
    }

    public final void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Cleared so that a second hideProgress call does nothing.
        progressDialog = null;
    }

    private final void showError(final Exception error) {
        // With a dialog, exception handling and the listener's onError wait until the user
        // dismisses it; without an Activity no dialog appears, and handling runs at once.
        if (errorDialogResource != -1) {
            Log.e("FlirtXmlHttpTransaction", "showErrorDialog() ", error);
            if (context instanceof Activity) {
                ErrorDialog.showErrorDialog((Activity) context, errorDialogResource, error, new DialogInterface
                        .OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        handleException(error);
                    }
                });
            } else {
                handleException(error);
            }
        } else {
            Log.e("FlirtXmlHttpTransaction", "handleTransactionError() ", error);
            handleException(error);
        }
    }


    // -------------------------------------------------------------------------
    // Listener Callbacks
    // -------------------------------------------------------------------------

    protected void notifySuccess(final int statusCode) {
        if (listener != null) {
            listener.onCompleted(statusCode);
        }
    }

    /**
     * @return true if the error has been handled here, false otherwise
     */
    protected boolean handleException(final Exception error) {
        // The listener hears of the error first, unwrapped from the SAXException of the
        // response-tag handler; one that handled it (true) takes the routing below away.
        final Exception cause = error instanceof SAXException && ((SAXException) error).getException() != null ? ((SAXException) error).getException() : error;
        if (listener != null && listener.onError(cause)) {
            return true;
        }

        if (error instanceof SAXException) {
            // Gets the exception thrown from onElementStart in the response-tag handler.
            final Exception wrappedError = ((SAXException) error).getException();
            if (wrappedError instanceof AuthenticationException) {
                Log.d("FlirtXmlHttpTransaction", "Authentication error");
                handleAuthError();

                return true;
            } else if (wrappedError instanceof ServerException) {
                final ServerException serverError = (ServerException) wrappedError;
                Log.d("FlirtXmlHttpTransaction", "Server error: " + serverError.getErrorCode() + " " + serverError.getErrorMessage());
                handleServerError(serverError.getErrorCode(), serverError.getErrorMessage());

                return true;
            }
        }
        else if ((error instanceof ProtocolException) && error.getMessage().equalsIgnoreCase("Redirect not supported"))
        {
            // The request url is passed on as the error message.
            handleRedirect(getUrl());
            return true;
        }

        // Any other error is left to the listener alone; showError ignores this result.
        return false;
    }

    /**
     * These codes share the ERROR extra with server codes 404, 500 and 503, so the receiver tells
     * them apart by value.
     */
    private static final int ERROR_AUTH = 0;
    private static final int ERROR_REDIRECT = 1;
    private static final String ERROR = "ERROR";
    private static final String ERROR_MESSAGE = "ERROR_MESSAGE";

    private void handleServerError(final int errorCode, final String errorMessage) {
        launchErrorActivity(errorCode, errorMessage);
    }

    private void handleAuthError() {
        // An auth error carries code 0 and no ERROR_MESSAGE extra.
        launchErrorActivity(ERROR_AUTH, null);
    }

    private void handleRedirect(final String errorMessage) {
        launchErrorActivity(ERROR_REDIRECT, errorMessage);
    }

    protected void launchErrorActivity(final int errorCode, final String errorMessage) {
        Log.e("FlirtXmlHttpTransaction", "handleError " + errorCode);
        // Without an Activity context, nothing is launched, and the error goes no further than the
        // listener.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            final Intent launcherIntent = new Intent(context, LauncherActivity.class);
            // NEW_TASK together with CLEAR_TOP brings up LauncherActivity and removes the
            // activities above an existing instance of it in the task.
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            launcherIntent.putExtra(ERROR, errorCode);
            // ERROR_MESSAGE is left out when there is no message, so the receiver must allow for
            // the extra being absent.
            if (errorMessage != null) {
                launcherIntent.putExtra(ERROR_MESSAGE, errorMessage);
            }

            activity.startActivity(launcherIntent);
        }
    }
}
