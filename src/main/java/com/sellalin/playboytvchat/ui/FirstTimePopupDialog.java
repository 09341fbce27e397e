package com.sellalin.playboytvchat.ui;

import android.content.Context;
import android.util.Log;

import com.sellalin.playboytvchat.utils.PreferencesHelper;
import com.sellalin.xpandedlibrary.R;

public class FirstTimePopupDialog extends AlertPopupDialog {

    private Context context =null;
    private String popupKey=null;

    /**
     * Create the FirstTimePopupDialog Instance
     * @param context, popupKey;
     */
    public FirstTimePopupDialog(Context context, String popupKey) {
        super(context, R.layout.popup_dialog);
        this.context=context;
        this.popupKey=popupKey;
    }
    /**
     * Create the FirstTimePopupDialog Instance
     * @param context, popupKey;
     */
    public static FirstTimePopupDialog create(Context context, String popupKey) {
        return new FirstTimePopupDialog(context,popupKey);
    }
    /**
     * Checks the preference stored under popupKey
     * if "false" then marks it and shows the popup
     * if "true" then dismisses the popup
     */
    @Override
    public void show() {
        // Without a context the preference can't be read, so nothing is shown and the call only
        // logs.
        if(context == null){
            Log.e("FirstTimePopupDialog","Context is NULL");
            return;
        }
        // The key is stored before super.show(), so the mark is kept even if showing is
        // interrupted, and the next call takes the dismiss branch.
        if(!PreferencesHelper.getFlirtxChangePref(context, popupKey)) {
            PreferencesHelper.setFlirtxChangePref(context, popupKey);
            super.show();
        }else{
            dismiss();
        }
    }

}
