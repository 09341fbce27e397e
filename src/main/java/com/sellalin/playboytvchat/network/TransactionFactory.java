/*
 * Returns a ResponseTransaction when the flag is true, otherwise this package's
 * XmlHttpTransaction, both built with the given context.
 */
package com.sellalin.playboytvchat.network;

import android.content.Context;

public class TransactionFactory
{
    public Transaction create(boolean isResponseTransaction, Context context)
    {
        if (isResponseTransaction)
        {
            return new ResponseTransaction(context);
        }
        else
        {
            return new XmlHttpTransaction(context);
        }
    }
}
