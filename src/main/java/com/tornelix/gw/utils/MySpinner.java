package com.tornelix.gw.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The spinner the booking form's layouts use (the booker profile list).
 */
public class MySpinner extends Spinner {

    public MySpinner(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor; without it the layouts could not
     * create the spinner.
     */
    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
