/*
 * Watches its own text after every change and passes the full code to the listener when the length
 * equals the limit read from the field's length filter. The filter comes from android:maxLength.
 */
package com.calvilio.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

/**
 * Code entry field. The listener gets the code once its length reaches android:maxLength
 * (8 when none is set).
 */
public class PasscodeView extends AppCompatEditText {

    public interface PasscodeEntryListener {
        void onPasscodeEntered(String passcode);
    }

    PasscodeEntryListener passcodeEntryListener;

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check is an equality, so it fires again each time the text returns to full
                // length, for example after deleting one digit and retyping it.
                if (s.length() == getPasscodeLength() && passcodeEntryListener != null) {
                    passcodeEntryListener.onPasscodeEntered(s.toString());
                }
            }
        });
    }

    int getPasscodeLength() {
        // android:maxLength sets the length limit as an InputFilter.LengthFilter, and the first
        // one found gives the code length.
        for (InputFilter filter : getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return 8;
    }

    public void setPasscodeEntryListener(PasscodeEntryListener listener) {
        // Passing null turns the callback off; typing still works.
        passcodeEntryListener = listener;
    }

    public void requestToShowKeyboard() {
        // The field takes focus first because the input method opens for the focused view.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void clearText() {
        // Empty text has length 0, so clearing does not call the listener unless the length is 0.
        setText("");
    }
}
