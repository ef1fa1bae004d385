/*
 * Stand-in for appcompat-v7 21's android.support.v7.internal.widget.TintCheckBox, written for this
 * project (the old appcompat release that had it is not served). Not the real library class: a
 * thin subclass of the support library's AppCompatCheckBox, which does the tinting today.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/************************************************************
 ******** 替身: appcompat 21 的 TintCheckBox
 ************************************************************/

public class TintCheckBox extends AppCompatCheckBox {

    public TintCheckBox(Context context) {
        super(context);
    }

    public TintCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
