package com.sellalin.playboytvchat.network;

import com.sellalin.common.response.ElementHandler;

public interface Transaction
{

    // -------------------------------------------------------------------------
    // Transaction properties
    // -------------------------------------------------------------------------

    /**
     * set the url for the transaction to use directly, without prefixing a base url.
     * 
     * @param url to be stored/used for the transaction
     * @return this transaction
     */
    public Transaction withRelativeUrl(String url);
    
    /**
     * set the url for the transaction to use prefixing with the 
     * base url.
     * 
     * @param url
     *            to be stored/used for the transaction
     * @return this transaction
     */
    public Transaction withPath(String url);

    /**
     * Implementations nest the handler under their own root or response handler.
     */
    public Transaction addHandler(ElementHandler handler);
    public void performTransaction();
    /**
     * Despite the name, the listener receives the completion and error callbacks.
     */
    public Transaction setUploadProgressListener(TransactionListener listener);
    
    String getUrl();
}
