package com.solvitec.visitormanagement.helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The field for passcodes, OTPs and codes; the layouts set its length and input type.
 */
public class PinCodeEditText extends AppCompatEditText {

    public PinCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
