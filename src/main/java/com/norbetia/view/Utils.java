/*
 * Converts dp values to whole pixels. It also finds a view's offset from the activity content
 * frame by adding getTop or getLeft at each level up the parent chain.
 */
package com.norbetia.view;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class Utils {

    public static int dpToPx(float dp, Resources resources) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        // The cast truncates toward zero. For example, 1.5 dp at density 1.5 gives 2.25 px, which
        // becomes 2.
        return (int) px;
    }

    /**
     * 获得视图相对 Activity Content 的 Top（上边）位置
     * Get view the relative Activity Content Top (top) position
     */
    public static int getRelativeTop(View myView) {
        // The walk stops at android.R.id.content and includes that frame's own top. For example, a
        // view at top 10, inside a parent at top 40, inside content at top 0, gives 50. Scroll
        // offsets are not subtracted.
        return (myView.getId() == android.R.id.content) ? myView.getTop() : myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * 获得视图相对 Activity Content 的 Left（左边）位置
     * Get view the relative Activity Content Left (Left) position
     */
    public static int getRelativeLeft(View myView) {
        // This uses the same parent walk as getRelativeTop, but sums left offsets instead of top
        // offsets.
        return (myView.getId() == android.R.id.content) ? myView.getLeft() : myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }
}
