/*
 * Image button used as NumberPicker's increment and decrement controls, which ends a held-button
 * repeat. Touch or trackball release or cancel, and key-up of the centre or enter key, call
 * stopRepeat. stopRepeat chooses stopIncrement or stopDecrement by this button's view id. Every
 * event still goes on to the base handler. setNumberPicker must be called before any such event,
 * because picker is used without a null check.
 */
package com.sellalin.playboytvchat.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sellalin.xpandedlibrary.R;

public class NumberPickerButton extends AppCompatImageButton {

    private NumberPicker picker;

    public NumberPickerButton( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public void setNumberPicker( NumberPicker picker ) {
        this.picker = picker;
    }

    @Override
    public boolean onTouchEvent( android.view.MotionEvent event ) {
        handleMotionEvent( event );
        return super.onTouchEvent( event );
    };

    @Override
    public boolean onTrackballEvent( android.view.MotionEvent event ) {
        handleMotionEvent( event );
        return super.onTrackballEvent( event );
    };

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER ) {
            stopRepeat();
        }
        return super.onKeyUp( keyCode, event );
    }

    private void handleMotionEvent(MotionEvent event) {

        if ( event.getAction() == MotionEvent.ACTION_CANCEL /* Cancel repeat on a sliding motion. */
                || ( event.getAction() == MotionEvent.ACTION_UP ) ) {
            stopRepeat();
        }
    }

    private void stopRepeat() {

        // Ids other than increment and decrement stop nothing.
        if ( R.id.increment == getId() ) {
            picker.stopIncrement();
        }
        else if ( R.id.decrement == getId() ) {
            picker.stopDecrement();
        }
    }
}
