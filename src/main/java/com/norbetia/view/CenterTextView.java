/*
 * Draws a TextView's text and its left compound drawable as one block centered across the width.
 * When a left drawable exists, the constructor sets left gravity, and onDraw shifts the whole
 * canvas right by half the leftover width; with no left drawable, plain centered gravity does the
 * work.
 */
package com.norbetia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/************************************************************
 ******** 文字连同左边图标一起居中的 TextView
 ************************************************************/

public class CenterTextView extends TextView {

    public CenterTextView(Context context) {
        this(context, null);
    }

    public CenterTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //有左图标时靠左绘制，再在 onDraw 中整体平移到中间；没有图标时直接居中
        if (getCompoundDrawables()[0] != null) {
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            float textWidth = getPaint().measureText(getText().toString());
            float bodyWidth = textWidth + left.getIntrinsicWidth() + getCompoundDrawablePadding();
            // Example: width 200, no padding, text 60, icon 20 and drawable padding 8 give a body
            // of 88, space 112 and a shift of 56.
            float space = getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth;
            canvas.save();
            // The shift is clamped at zero, so content wider than the view stays left-aligned
            // instead of moving left.
            canvas.translate(Math.max(0, space / 2), 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
