/*
 * Stand-in for appcompat-v7 21's android.support.v7.internal.widget.TintEditText, written for this
 * project (the old appcompat release that had it is not served). Not the real library class: a
 * thin subclass of the support library's AppCompatEditText, which does the tinting today.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/************************************************************
 ******** 替身: appcompat 21 的 TintEditText
 ************************************************************/

public class TintEditText extends AppCompatEditText {

    public TintEditText(Context context) {
        super(context);
    }

    public TintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
