/*
 * Has the retriever log readiness on a background thread, then notifies the listener. AsyncTask
 * runs onPostExecute on the UI thread after doInBackground returns, so onPrepared2 arrives there
 * unless the task is cancelled.
 */
package com.sellalin.playboytvchat.audio.utils;

import android.os.AsyncTask;

public class PrepareTask extends AsyncTask<Void, Void, Void> {

    public interface PrepareListener {
        public void onPrepared2();
    }

    MusicRetriever retriever;
    PrepareListener listener;

    public PrepareTask(MusicRetriever retriever, PrepareListener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }

    @Override protected Void doInBackground(Void... arg) {
        // let the music retriever report that it is ready
        retriever.logReady();
        return null;
    }

    @Override protected void onPostExecute(Void ignored) {
        notifyPrepared(ignored);
    }

    /**
     * The listener is called without a null check, so a listener must be supplied to the
     * constructor.
     */
    protected void notifyPrepared(Void ignored) {
        // successfully prepared, run callback
        listener.onPrepared2();
    }
}
