/*
 * Shows an image through its own Matrix, starting fitted and centered, and lets the user pinch or
 * double-tap to zoom between the fitted scale and four times it, and drag with one finger.
 * fitImage sets the matrix from the view and drawable sizes and records mFitScale. zoom scales
 * around a focus point within those limits. fixBounds then centers the image along any axis where
 * it is smaller than the view and closes gaps where it is larger. New images and size changes
 * refit.
 */
package com.norbetia.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/************************************************************
 ******** 可缩放的图片：适应视图显示，双指或双击缩放，拖动移动
 ************************************************************/

public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;     //相对适应大小的最大倍数
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private Matrix mMatrix;
    private final float[] mValues = new float[9];
    /**
     * This is the lower bound of every zoom and the reference for MAX_ZOOM and the double-tap
     * test.
     */
    private float mFitScale = 1f;                 //图片适应视图时的缩放
    /**
     * Last pointer position, the origin of each drag step.
     */
    private float mLastX, mLastY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                //放大过就还原，否则放大两倍
                if (getScale() > mFitScale * 1.01f) {
                    fitImage();
                } else {
                    zoom(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor can call this for an image set in layout attributes before
        // init runs. fitImage skips it then because mMatrix is still null, and the fit comes later
        // from init or onSizeChanged.
        fitImage();    //setImageBitmap 也经过这里
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * 图片等比缩放到完整显示在视图中并居中
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // It also skips before layout and for drawables without an intrinsic size, leaving the
        // previous matrix.
        if (mMatrix == null || drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        mFitScale = Math.min(viewWidth / (float) width, viewHeight / (float) height);
        mMatrix.setScale(mFitScale, mFitScale);
        mMatrix.postTranslate((viewWidth - width * mFitScale) / 2f, (viewHeight - height * mFitScale) / 2f);
        setImageMatrix(mMatrix);
    }

    private float getScale() {
        // MSCALE_X works as the scale because the matrix only ever holds an equal x and y scale
        // plus translation.
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private void zoom(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        float scale = getScale();
        // Example: fit 0.5, current 1.8 and factor 1.5 give 2.7, capped at 2.0, so the matrix is
        // scaled by 2.0/1.8 about the focus.
        float target = Math.max(mFitScale, Math.min(scale * factor, mFitScale * MAX_ZOOM));
        mMatrix.postScale(target / scale, target / scale, focusX, focusY);
        fixBounds();
    }

    /**
     * 图片小于视图的方向居中，大于视图的方向不留空白
     */
    private void fixBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, int size) {
        // Example with size 300: the span -50..250 fits and gets +50 to center it; 20..620 is
        // wider and gets -20 to close the left gap; -400..200 gets +100 to close the right gap.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so pinches and double taps are recognized alongside
        // dragging.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                //单指拖动
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && getDrawable() != null) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    fixBounds();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                //抬起一指后以剩下的手指继续拖动
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            default:
                break;
        }
        return true;
    }
}
