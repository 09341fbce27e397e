/*
 * Builds a translucent, dimmed popup from an inflated layout, and chained setters fill its title,
 * message, custom content and up to two buttons, each setter also making its view visible. The
 * cancel button, and any button given a null listener, go through one shared click listener. That
 * listener either dismisses the dialog or passes it to the registered cancel listener, which then
 * decides whether to dismiss. The layout must contain every id looked up here, because each lookup
 * is cast and used without a null check.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.xpandedlibrary.R;

public class AlertPopupDialog extends Dialog
{
    private DialogInterface.OnCancelListener cancelListener = null;

    /**
     * Holds this dialog so the anonymous click listener can pass it to onCancel.
     */
    private AlertPopupDialog dialogInstance = null;

    public AlertPopupDialog(Context context, int layout)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialogInstance = this;

        // Calls the Dialog version directly, because this class overrides setContentView(View) to
        // do nothing and setContentView(int) to add into custom_layout.
        super.setContentView(getLayoutInflater().inflate(layout, null));

        // The listener field is declared further down, but field initializers run before this
        // constructor body, so it is already set here.
        findViewById(R.id.cancel_button).setOnClickListener(cancelClickListener);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // With FLAG_DIM_BEHIND set below, this darkens the window behind the popup to half
        // strength.
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static AlertPopupDialog create(Context context)
    {
        return new AlertPopupDialog(context, R.layout.popup_dialog);
    }

    public static AlertPopupDialog createWithLayout(Context context, int id)
    {
        AlertPopupDialog dlg = new AlertPopupDialog(context, R.layout.popup_dialog);
        // Goes through the overridden setContentView, so the given layout is appended inside
        // popup_dialog's custom_layout instead of replacing it.
        dlg.setContentView(id);

        return dlg;
    }

    @Override
    public void setContentView(int id)
    {
        LinearLayout customLayout = (LinearLayout)findViewById(R.id.custom_layout);
        customLayout.setVisibility(View.VISIBLE);

        customLayout.addView(getLayoutInflater().inflate(id, null));
        customLayout.setVisibility(View.VISIBLE);
    }

    public AlertPopupDialog setTitleText(int id)
    {
        TextView title = (TextView)findViewById(R.id.title);

        title.setText(id);
        title.setVisibility(View.VISIBLE);

        return this;
    }

    public AlertPopupDialog setMessageText(int id)
    {
        TextView message = (TextView)findViewById(R.id.message);
        message.setText(id);
        message.setVisibility(View.VISIBLE);

        return this;
    }

    public AlertPopupDialog setMessageText(String message)
    {
        TextView newMessage = (TextView)findViewById(R.id.message);
        newMessage.setText(message);
        newMessage.setVisibility(View.VISIBLE);

        return this;
    }

    public AlertPopupDialog setLeftButton(int text, View.OnClickListener listener)
    {
        findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
        Button button = (Button)findViewById(R.id.left_button);
        button.setVisibility(View.VISIBLE);
        button.setText(text);

        // A null listener makes this button act exactly like the cancel button.
        button.setOnClickListener(listener == null ? cancelClickListener : listener);

        return this;
    }

    public AlertPopupDialog setRightButton(int text, View.OnClickListener listener)
    {
        findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
        Button button = (Button)findViewById(R.id.right_button);
        button.setVisibility(View.VISIBLE);
        button.setText(text);

        button.setOnClickListener(listener == null ? cancelClickListener : listener);

        return this;
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener)
    {
        super.setOnCancelListener(listener);
        // Kept so that button clicks route through the same listener as a back-key cancel.
        cancelListener = listener;
    }

    @Override
    public void setContentView(View view) {}

    @Override
    public void setTitle(int id) {}

    private View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // When a listener is set the dialog is not dismissed here, so that listener must
            // dismiss it.
            if(cancelListener == null) dismiss();
            else cancelListener.onCancel(dialogInstance);
        }
    };
}
