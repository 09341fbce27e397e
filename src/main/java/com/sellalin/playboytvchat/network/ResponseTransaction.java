/*
 * Runs an XML HTTP request and reports the result to a TransactionListener, with optional
 * progress, toast and error-dialog UI along the way. The constructor builds a root element handler
 * with children for <response> and <error>, and those children fill responseStatus, errorCode and
 * errorMessage while the body is parsed. start shows the progress dialog, then the base class runs
 * the request and calls onTransactionCompleted or onTransactionError. Completion checks errorCode
 * first, then reports the parsed status, or the HTTP status when none was parsed. Errors go
 * through showError, which may hold back the listener call until a dialog is dismissed. Setters
 * are read only when start or the callbacks run, so they take effect only if called before then.
 */
package com.sellalin.playboytvchat.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.sellalin.common.http.HttpTransaction;
import com.sellalin.common.http.XmlHttpTransaction;
import com.sellalin.common.response.ElementHandler;
import com.sellalin.common.response.RootElementHandler;
import com.sellalin.playboytvchat.controller.FlirtController;
import com.sellalin.xpandedlibrary.R;

/**
 * Transaction that reads the server's &lt;response&gt; and &lt;error&gt; elements.
 */
public class ResponseTransaction extends XmlHttpTransaction implements Transaction
{

    public ResponseTransaction(Context context)
    {
        super(context);
        
        // Field initializers such as responseHandler = null run after super(context) and before
        // this call, so the handlers built here are not reset; they must exist before
        // setResponseHandler, performPostTransaction or createUpdateHandler call addChild.
        initResponseHandler();
        
        Log.d("MaleforceTransaction", "New Instance Created!");

    }
    

    public static ResponseTransaction create2(Context context)
    {
        // Same as calling the constructor directly.
        return new ResponseTransaction(context);
    }


    /** value of &lt;error id=X&gt; from the server response, null if no error was received */
    protected String errorCode = null;
    
    /** value of the message attribute of &lt;response&gt; or &lt;error&gt; */
    protected String errorMessage = null;
    
    protected String statusText = null;
    
    /** value of &lt;response status="x"&gt; or &lt;update result="x"&gt;, -1 if none was received */
    protected Integer responseStatus = new Integer(-1);
    
    @Override
    public HttpTransaction setUrl(String url)
    {
        // Every setUrl call on this object, including one made through an HttpTransaction
        // reference, gets the base URL prefix; withRelativeUrl is the way to use a full URL.
        return setBaseUrl(url);
    }

    @Override
    public Transaction withRelativeUrl(String url)
    {
        return setRawUrl(url);
    }

    @Override
    public Transaction withPath(String url)
    {
        return setBaseUrl(url);
    }

    public ResponseTransaction setBaseUrl(String baseUrl)
    {
        // Plain concatenation with no separator: base "B/" and path "chat" give "B/chat", so one
        // of the two must carry the slash.
        String url =  FlirtController.getInstance().getBaseUrl() +  baseUrl;
        // This has to be super.setUrl, because this.setUrl routes back to setBaseUrl and would
        // call itself again.
        super.setUrl(url);
        
        // requestUrl is only read by the log lines in onTransactionCompleted.
        this.requestUrl = url;
        
        return this;
    }
    
    
    public ResponseTransaction setRawUrl(String url)
    {
        super.setUrl(url);
        this.requestUrl = url;
       
        return this;
    }


    private ProgressDialog progressDialog = null;

    /**
     * A value of -1 means not set, and the matching progress dialog, toast or error dialog is
     * skipped.
     */
    private int progressMessageResource = -1;

    private int successToastResource = -1;

    private int errorDialogResource = -1;

    /**
     * Root handler built in the constructor; setResponseHandler, performPostTransaction and
     * createUpdateHandler add their handlers under it.
     */
    private RootElementHandler responseHandler = null;

    private TransactionListener listener;

    private String requestUrl = null;
    
    /*******************************
     * Transaction Implementation
     *******************************/

    @Override
    public ResponseTransaction addHandler(ElementHandler handler)
    {
        // Goes to the inherited setXmlHandler, which this class does not override.
        this.setXmlHandler(handler);
        return this;
    }

    /**
     * Adds the handler under the root beside the &lt;response&gt; and &lt;error&gt; handlers, so
     * those are still read; addHandler puts it in the root's place.
     */
    public ResponseTransaction setResponseHandler(ElementHandler handler)
    {
        responseHandler.addChild(handler);
        return this;
    }

    @Override
    public void performTransaction()
    {
        this.start();
    }

    @Override
    public Transaction setUploadProgressListener(TransactionListener listener)
    {
        // The same listener receives both onCompleted and onError, through notifySuccess and
        // notifyError.
        this.listener = listener;
        return this;
    }

    /**
     * Sets Progress message for progress dialog while the transaction is executing
     * 
     * @param messageResource
     *            resource id for a string to be displayed in the progress dialog
     */
    public ResponseTransaction setProgressMessage(final int messageResource)
    {
        progressMessageResource = messageResource;
        return this;
    }

    /**
     * Sets Alert popup error message to be displayed if the transaction fails
     * 
     * @param messageResource
     *            resource id for a string to be displayed in the error dialog
     */
    public ResponseTransaction setErrorDialog(final int messageResource)
    {
        errorDialogResource = messageResource;
        return this;
    }

    /**
     * Show a toast on success. Useful for silent updates where the user should still see activity.
     * 
     * @param toastResource
     *            a string resource to be displayed in the toast after a successful transaction
     */
    public ResponseTransaction setSuccessToast(final int toastResource)
    {
        this.successToastResource = toastResource;
        return this;
    }


    @Override
    public void start()
    {
        // The dialog is shown before the request begins, so hideProgress in either callback has
        // something to dismiss.
        showProgress();

        super.start();
    }

    @Override
    protected void onTransactionCompleted(int status)
    {
        Log.d("MaleforceTransaction", "transactionCompleted() " + status + " for url: " + requestUrl);
        // Hidden first, so the dialog is gone on the error branch below as well as on success.
        hideProgress();

        // An <error> element takes precedence over any status: the listener gets onError and never
        // onCompleted, and no toast is shown. For example, <error id="42" message="Bad"> produces
        // an exception whose message is "42: Bad".
        if (errorCode != null)
        {
            Log.e("MaleforceTransaction", "error: " + errorMessage);
            showError(new Exception(errorCode + ": " + errorMessage));
            return;
        }

        // Once no <error> was read, responseStatus of -1 means nothing set it, so the HTTP status
        // is passed on. For example, HTTP 200 with <response status="3"> gives onCompleted(3),
        // while HTTP 200 with no such element gives onCompleted(200).
        Log.i("MaleforceTransaction", "success: status = " + responseStatus + 
                "\nSuccess mResource: " + successToastResource +
                "\nUrl: " + requestUrl);
        
        // if no errors or status occurred handle at success response
         if (responseStatus == -1) {
             //No status in the response, use the status returned from server.
             notifySuccess(status);
         } else {
             notifySuccess(responseStatus);
         }
        
        if (successToastResource != -1)
        {
            // The toast needs an Activity to post to the UI thread. With any other context,
            // success is still reported but no toast appears.
            if (context != null && context instanceof Activity)
            {
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(context, context.getResources().getString(successToastResource), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onTransactionError(Exception error)
    {
        // A ModelUpToDateException message is only kept out of the log. The progress dialog is
        // still hidden and the error still reaches the listener.
        if (error != null && error.getMessage() != null && !error.getMessage().equalsIgnoreCase("ModelUpToDateException"))
        {
            Log.e("MaleforceTransaction", "transactionError()", error);
        }

        hideProgress();
        showError(error);
    }

    // -------------------------------------------------------------------------
    // Processing Methods
    // -------------------------------------------------------------------------

    private void initResponseHandler()
    {
        // create root
        responseHandler = new RootElementHandler();

        ElementHandler responseElement  = new ElementHandler("response")
        {
            @Override
            public void onElementStart()
            {
                // Setting this replaces the -1 sentinel, so the parsed status is reported instead
                // of the HTTP status.
                responseStatus = getIntAttribute("status");
                errorMessage = getAttributeValue("message");

                Log.d("MaleforceTransaction", "responseHandler.handleStartElement() " + "<response>" + "\nstatus= " + responseStatus+ " message= " + errorMessage);
            }

        };

        
        responseHandler.addChild(responseElement);

        ElementHandler errorElement = new ElementHandler("error")
        {
            @Override
            public void onElementStart()
            {
                // A non-null errorCode is what onTransactionCompleted treats as failure.
                errorCode = getAttributeValue("id");
                errorMessage = getAttributeValue("message");

                Log.d("MaleforceTransaction", "errorHandler.handleStartElement() " + "<error>" + " Message: " + errorMessage);
            }

        };

        // add callback
        responseHandler.addChild(errorElement);

        // register xml default handler to fetch response data
        super.setXmlHandler(responseHandler);
    }

    /**
     * adds a default handler for response xml elements.
     */
    public ElementHandler performPostTransaction()
    {

        // Writes the same two fields as the built-in <response> handler. The handler is returned
        // so the caller can attach child handlers to it.
        final ElementHandler handler = new ElementHandler("response")
        {
            @Override
            public void onElementStart()
            {
                responseStatus = getIntAttribute("status");
                errorMessage = getAttributeValue("message");
            }
        };

        responseHandler.addChild(handler);

        return handler;
    }

    /** add API specific response handler for UPDATE responses */
    public ElementHandler createUpdateHandler()
    {
        ElementHandler handler = new ElementHandler("update")
        {
            @Override
            public void onElementStart()
            {
                // The result attribute takes the place of the response status. For example,
                // <update result="1"> leads to onCompleted(1). errorMessage is left untouched.
                responseStatus = getIntAttribute("result");
            }
        };
        
        responseHandler.addChild(handler);
        
        return handler;
    }

    // -------------------------------------------------------------------------
    // Progress & Error Methods
    // -------------------------------------------------------------------------

    public final void showProgress()
    {
        if (progressMessageResource != -1)
        {
            CharSequence message = context.getResources().getText(progressMessageResource);

            // ProgressDialog.show creates a window, so start() has to run on a thread that can
            // show dialogs.
            progressDialog = ProgressDialog.show(context, null, message);
        }
    }

    public final void hideProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        // Clearing the reference makes a second hideProgress call harmless and lets the next start
        // create a fresh dialog.
        progressDialog = null;
    }

    public final void showError(final Exception error)
    {
        Log.e("MaleforceTransaction", "showErrorDialog " + error);

        // Without an error-dialog resource, the listener is told at once.
        if (errorDialogResource != -1)
        {
            Log.e("MaleforceTransaction", "showErrorDialog() ", error);
            if (context != null && context instanceof Activity)
            {
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

                        alertDialog.setTitle(context.getResources().getText(R.string.error));
                        alertDialog.setMessage(context.getResources().getText(errorDialogResource));
                        alertDialog.setButton(context.getResources().getText(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        // notifyError runs only on dismissal, whether from the OK button or any
                        // other dismissal. The listener hears of the error only after the user
                        // closes the dialog.
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                notifyError(error);
                            }
                        });
                        alertDialog.show();
                    }
                });
            } else
            {
                // A non-Activity context cannot host the dialog, so the error goes straight to the
                // listener.
                notifyError(error);
            }
        } else
        {
            Log.e("MaleforceTransaction", "showErrorDialog.handleTransactionError() ", error);
            notifyError(error);
        }
    }

    // -------------------------------------------------------------------------
    // Listener Callbacks
    // -------------------------------------------------------------------------

    protected void notifySuccess(int status)
    {
        if (listener != null)
        {
            // Without a listener, completion is dropped silently.
            listener.onCompleted(status);
        }
    }

    protected void notifyError(Exception error)
    {
        if (listener != null)
        {
            // The boolean returned by onError is ignored here.
            listener.onError(error);
        }
    }
}
