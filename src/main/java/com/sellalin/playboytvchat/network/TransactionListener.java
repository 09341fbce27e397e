package com.sellalin.playboytvchat.network;

// -----------------------------------------------------------------------------
/**
 * A callback interface for transaction completion.
 */
public interface TransactionListener
{
    // -------------------------------------------------------------------------
    // PUBLIC INTERFACE
    // -------------------------------------------------------------------------

    /**
     * Called when a HTTP Transaction has completed successfully.
     * 
     * @param status the status code of the response to the request
     */
    public void onCompleted(int status);

    /**
     * Called when an error occurred with the transaction
     * 
     * @return true if we have handled the error, and no other action should be taken by the caller;
     *         false if the caller should handle the error.
     */
    public boolean onError(Exception e);
}
