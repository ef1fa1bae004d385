/*
 * A flat TextView button with centered text that supplies a default background and padding when
 * the layout gives none. It also handles the disabled state itself: alpha 0.4 and no click while
 * disabled, both in the constructor and whenever setEnabled is called.
 */
package com.norbetia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.norbetia.nnxy.R;

/************************************************************
 ******** 扁平的长方形按钮（文字居中，禁用时变灰且不响应点击）
 ************************************************************/

public class RectangleButton extends TextView {

    public RectangleButton(Context context) {
        this(context, null);
    }

    public RectangleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectangleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setClickable(true);
        //布局没有给背景时用主题色的平面背景
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.backgroundTop));
        }
        //布局没有给内边距时留一点
        if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
            int padding = Utils.dpToPx(8, getResources());
            setPadding(padding, padding, padding, padding);
        }
        setAlpha(isEnabled() ? 1f : 0.4f);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        //禁用时半透明显示
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    public boolean performClick() {
        //禁用时不响应点击
        if (!isEnabled()) {
            // Returning false means no click listener runs, even when performClick is called
            // directly from code.
            return false;
        }
        return super.performClick();
    }
}
