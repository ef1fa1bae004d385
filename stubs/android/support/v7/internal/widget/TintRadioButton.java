/*
 * Stand-in for appcompat-v7 21's android.support.v7.internal.widget.TintRadioButton, written for this
 * project (the old appcompat release that had it is not served). Not the real library class: a
 * thin subclass of the support library's AppCompatRadioButton, which does the tinting today.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

/************************************************************
 ******** 替身: appcompat 21 的 TintRadioButton
 ************************************************************/

public class TintRadioButton extends AppCompatRadioButton {

    public TintRadioButton(Context context) {
        super(context);
    }

    public TintRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
