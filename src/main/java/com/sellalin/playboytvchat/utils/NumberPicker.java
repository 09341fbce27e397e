/*
 * Compound widget that lets the user step an integer up or down with two buttons, hold a button to
 * repeat, or type a value into a text field. Button and repeat steps go through changeValue, and
 * typed text goes through commitInput. Both update previous and current, notify the ChangeListener
 * and call updateDisplay to rewrite the field. NumberPickerButton ends a hold by calling
 * stopIncrement or stopDecrement, which lets the handler-posted repeat loop lapse. An optional
 * centimetre mode adds a read-only inches field and widens each click step.
 */
package com.sellalin.playboytvchat.utils;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.model.SettingsModel;
import com.sellalin.xpandedlibrary.R;

public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener,
    View.OnLongClickListener {

    /**
     * Pads to at least two digits, so 7 becomes "07" and 123 stays "123". One builder and one
     * argument array are reused across calls.
     */
    public static final Formatter2 DEFAULT_FORMATTER = new Formatter2() {

        final StringBuilder builder = new StringBuilder();

        final java.util.Formatter formatter = new java.util.Formatter(builder);

        final Object[] args = new Object[1];

        @Override
        public String format( int value ) {
            args[0] = value;
            // Formatter appends to the shared builder, so without this clear, formatting 3 and
            // then 4 would return "0304".
            builder.delete( 0, builder.length() );
            formatter.format( "%02d", args );
            return formatter.toString();
        }
    };
    private final Handler handler;
    /**
     * While a button is held, each run moves current by exactly one, without inchesStep, and
     * reposts itself after repeatDelay ms. Once both flags are false, the loop ends because
     * nothing is reposted.
     */
    private final Runnable repeatRunnable = new Runnable() {

        @Override
        public void run() {

            if ( incrementing ) {
                changeValue( current + 1 );
                handler.postDelayed( this, repeatDelay );
            }
            else if ( decrementing ) {
                changeValue( current - 1 );
                handler.postDelayed( this, repeatDelay );
            }
        }
    };
    private final EditText input;
    private final InputFilter keyFilter;
    /**
     * Value before the latest change, passed to the listener as the old value.
     */
    protected int previous;
    protected int current;
    private NumberPickerButton incrementButton;
    private NumberPickerButton decrementButton;
    private boolean incrementing;
    private boolean decrementing;
    /**
     * minValue and maxValue bound an inclusive range; changeValue wraps past either end and
     * commitInput rejects values outside it.
     */
    protected int minValue;
    protected int maxValue;
    private String[] displayedValues;
    private Formatter2 formatter;
    private NumberPicker.ChangeListener changeListener;
    /**
     * Milliseconds between repeated steps during a hold; setSpeed replaces it.
     */
    private long repeatDelay = 100;
    private static final char[] DIGITS = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };
    /**
     * Extra amount added to each click step; it is 1.5 in centimetre mode. From current 100, an
     * increment gives (int) 102.5 = 102 and a decrement gives (int) 97.5 = 97.
     */
    private double inchesStep = 0d;
    private float currentFloat;
    private EditText inchesInput;
    private boolean convertCmToInches = false;

    public NumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs );
        setOrientation( VERTICAL );
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflates into this view, so the increment, decrement and input ids looked up below must
        // exist in that layout.
        inflater.inflate( R.layout.number_picker_extended, this, true );
        handler = new Handler();
        // Only this filter is installed on the field; it reaches keyFilter itself.
        InputFilter inputFilter = new NumberPicker.ListPrefixFilter();
        this.keyFilter = new NumberPicker.NumberKeyFilter();
        incrementButton = (NumberPickerButton) findViewById( R.id.increment );
        incrementButton.setOnClickListener( this );
        incrementButton.setOnLongClickListener( this );
        incrementButton.setNumberPicker( this );
        decrementButton = (NumberPickerButton) findViewById( R.id.decrement );
        decrementButton.setOnClickListener( this );
        decrementButton.setOnLongClickListener( this );
        decrementButton.setNumberPicker( this );
        input = (EditText) findViewById( R.id.timepicker_input );
        input.setOnFocusChangeListener( this );
        input.setFilters( new InputFilter[] {
            inputFilter
        } );
        input.setRawInputType( InputType.TYPE_CLASS_NUMBER );

        // Pushes a disabled state from inflation down to both buttons and the field.
        if ( !isEnabled() ) {
            setEnabled( false );
        }

        // Default range is 40 to 213 inclusive until setRange replaces it; current stays 0 until
        // setRange or setCurrent runs.
        minValue = 40;
        maxValue = 204 + 9;
    }

    /**
     * Create a new number picker.
     *
     * @param context the application environment.
     * @param attrs a collection of attributes.
     */
    public NumberPicker(Context context, AttributeSet attrs) {
        this( context, attrs, 0 );
    }



    public void setInputEnabled( boolean enable ) {
        input.setClickable( enable );
        input.setFocusable( enable );
    }

    /**
     * inchesInput is looked up only here, so this must run before updateDisplay uses it in
     * centimetre mode. Enabling the mode makes the main field non-editable and shows the inches
     * text.
     */
    public void setConvertCmToInches( boolean convert ) {
        convertCmToInches = convert;
        input.setClickable( !convert );
        input.setFocusable( !convert ) ;
        inchesInput = (EditText) findViewById( R.id.timepicker_input_inches );
            inchesInput.setClickable( false );
            inchesInput.setFocusable( false );
            inchesInput.setVisibility( convert ? VISIBLE : GONE );
            inchesStep = convert ? 1.5 : 0d;
    }

    @Override
    public void setEnabled( boolean enable ) {
        super.setEnabled( enable );
        incrementButton.setEnabled( enable );
        decrementButton.setEnabled( enable );
        input.setEnabled( enable );
    }

    /**
     * Set the callback that indicates the 'Value has Changed'.
     *
     * @param changeListener the callback.
     */
    public void setOnChangeListener( NumberPicker.ChangeListener changeListener ) {
        this.changeListener = changeListener;
    }

    /**
     * Set the formatter that will be used to format the value in the edit field.
     *
     * @param formatter the formatter object. If formatter is null, value is set
     *            using {@link String#valueOf(int)}.
     */
    public void setFormatter( Formatter2 formatter ) {
        this.formatter = formatter;
    }
    /**
     * Set the range of numbers allowed for the number picker. The current value
     * will be automatically set to the start.
     *
     * @param start the start of the range (inclusive)
     * @param end the end of the range (inclusive)
     */
    public void setRange( int start, int end ) {

        // Resets current to start without notifying the listener; previous is left as it was.
        minValue = start;
        maxValue = end;
        current = start;
        updateDisplay();
    }

    /**
     * Unlike changeValue, this does no range check and no listener call.
     */
    public void setCurrent(int value )  {

        current = value;
        currentFloat = (float) value;
        updateDisplay();
    }

    public void setSpeed( long value) {
        repeatDelay = value;
    }

    @Override
    public void onClick( View view ) {

        // Commits any typed text first, so the step starts from what the user typed rather than
        // the old value.
        commitView( input );

        if ( !input.hasFocus() ) {
            input.requestFocus();
        }

        if ( R.id.increment == view.getId() ) {
            // With inchesStep 0, current 50 becomes 51; the result still passes through
            // changeValue's wrap.
            changeValue( (int) ( ( current + 1 ) + inchesStep ) );
        }
        else if ( R.id.decrement == view.getId() ) {
            changeValue( (int) ( ( current - 1 ) - inchesStep ) );
        }
    }

    private String formatValue( int value ) {
        return ( formatter != null ) ? formatter.format( value ) : String.valueOf( value );
    }

    protected void changeValue( int value ) {

        // Wrap around at the ends of the range.
        if ( value > maxValue ) {
            value = minValue;
        }
        else if ( value < minValue ) {
            value = maxValue;
        }
        previous = current;
        current = value;

        notifyValueChanged();
        updateDisplay();
    }

    protected void notifyValueChanged() {

        if ( changeListener != null ) {
            changeListener.onValueChanged( this, previous, current );
        }
    }

    /**
     * In centimetre mode the inches field is rewritten from current before the main field.
     */
    protected void updateDisplay() {

        if ( convertCmToInches ) {
            inchesInput.setText( SettingsModel.convertCentimeterToFeetInches( current ) );
        }

        if ( displayedValues == null ) {
            input.setText( formatValue( current ) );
        }
        else {
            input.setText( displayedValues[current - minValue] );
        }
        // Moves the cursor to the end of the new text.
        input.setSelection( input.getText().length() );
    }

    private void commitInput( CharSequence input ) {

        int nextValue = 0;
        nextValue = parseValue( input.toString() );
        // Out-of-range input is ignored, but updateDisplay still runs. With range 40 to 213,
        // typing 300 puts current back into the field.
        if ( nextValue >= minValue && nextValue <= maxValue ) {

            if ( current != nextValue ) {
                previous = current;
                current = nextValue;
                notifyValueChanged();
            }
        }
        updateDisplay();
    }

    @Override
    public void onFocusChange( View view, boolean hasFocus ) {
        // Losing focus commits typed text; onLongClick's clearFocus reaches this path too.
        if ( !hasFocus ) {
            commitView( view );
        }
    }

    private void commitView(View view) {
        String repositionInputText = "" + ((TextView)view).getText();
        // Empty text only redraws current, because parsing "" would throw NumberFormatException.
        if ( "".equals( repositionInputText ) ) {
            updateDisplay();
        } else {

            commitInput( repositionInputText );
        }
    }

    @Override
    public boolean onLongClick( View view) {

        // Clearing focus commits any typed text through onFocusChange before the repeat starts.
        input.clearFocus();
        if ( R.id.increment == view.getId() ) {
            incrementing = true;
            handler.post( repeatRunnable );
        }
        else if ( R.id.decrement == view.getId() ) {
            decrementing = true;
            handler.post( repeatRunnable );
        }
        // Returning true consumes the long press, so onClick does not also fire for it.
        return true;
    }

    /**
     * Called by the button on release; the next repeat run sees the flag off and does not repost.
     */
    public void stopIncrement() {
        incrementing = false;
    }

    public void stopDecrement() {
        decrementing = false;
    }

    private int parseValue(String input) {

        if ( displayedValues == null ) {
            // Throws NumberFormatException on non-numeric or overflowing text; NumberKeyFilter
            // catches it.
            return Integer.parseInt( input );
        } else {

            for ( int i = 0; i < displayedValues.length; i++ ) {
                input = input.toLowerCase();
                if ( displayedValues[i].toLowerCase().startsWith( input ) ) {
                    return minValue + i;
                }
            }

            try {
                return Integer.parseInt( input );
            }
            catch ( NumberFormatException e ) {
                return minValue;
            }
        }
    }

    private class ListPrefixFilter implements InputFilter {

        @Override
        public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if ( displayedValues == null ) {
                // without displayed values, plain numbers go through the digit filter
                return keyFilter.filter( source, start, end, dest, dstart, dend );
            }

            String sourceText = String.valueOf( source.subSequence( start, end ) );
            String entireText = new StringBuilder().append( dest.subSequence( 0, dstart ) ).append( sourceText ).append( dest.subSequence( dend, dest.length() ) ).toString();
            String entireTextLowerCase = String.valueOf( entireText ).toLowerCase();
            for ( String displayedValue : displayedValues ) {
                if ( displayedValue.toLowerCase().startsWith( entireTextLowerCase ) ) {
                    return sourceText;
                }
            }
            return "";
        }
    }

    /**
     * Filter for accepting only digits and rejecting input that would exceed
     * the maximum value.
     */
    private class NumberKeyFilter extends NumberKeyListener {

        @Override
        protected char[] getAcceptedChars() {
            return NumberPicker.DIGITS;
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The base filter keeps only DIGITS characters. A null result means the source is
            // accepted as is, so the original span is used.
            CharSequence filtered = super.filter( source, start, end, dest, dstart, dend );
            if ( filtered == null ) {
                filtered = source.subSequence( start, end );
            }

            // Builds the text as it would read after the edit: with dest "12", cursor at the end
            // and "3" typed, result is "123".
            String result = new StringBuilder().append( dest.subSequence( 0, dstart ) ).append( filtered ).append( dest.subSequence( dend, dest.length() ) ).toString();

            // Deleting everything is allowed; commitView later redraws current for empty text.
            if ( "".equals( result ) ) {
                return result;
            }
            int val;
            try {
                val = parseValue( result );
            }
            catch ( NumberFormatException e ) {
                // Rejects text that overflows int, such as "9999999999".
                return "";
            }
            // Only the maximum is checked while typing, so a value below minValue, such as "1" on
            // the way to "150", is accepted. commitInput applies the minimum afterwards.
            if ( val > maxValue ) {
                return "";
            }
            return filtered;
        }
    }

    /**
     * Interface to listen for changes of the current value.
     */
    public interface ChangeListener {

        /**
         * Called upon a change of the current value.
         *
         * @param picker The picker for which the value has changed
         * @param oldVal The old value of the number picker
         * @param newVal The new value of the number picker
         */
        void onValueChanged( NumberPicker picker, int oldVal, int newVal );
    }

    /**
     * Interface to format the number in the NumberPicker.
     */
    public interface Formatter2 {

        String format( int value );
    }
}
