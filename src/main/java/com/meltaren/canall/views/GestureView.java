/*
 * Draws the first child through a shift and rotation on the canvas and hit-tests downs through the
 * inverse of that same transform. dispatchDraw builds the transform from the focus and rotation
 * fields and stores the resulting canvas matrix in mMatrix. isValidTouch, called from
 * dispatchTouchEvent, inverts that stored matrix, so hit tests follow the transform of the most
 * recent draw.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Layout that draws its first child shifted by the focus and rotated about the child's centre. It
 * passes the child only gestures whose down lands on it after undoing that transform. Expects at
 * least one child.
 */
public class GestureView extends RelativeLayout {
    public static final float MIN_SCALE = 0.8f;
    public static final float MAX_SCALE = 4.f;
    public static final int STATE_IDLE = 0;
    public static final int STATE_SINGLE = 1;
    public static final int STATE_MULTI = 2;
    public PointF m_StartPoint = new PointF(); //starting point of touch

    public PointerInfo m_PrevPoint = new PointerInfo(2);
    public PointerInfo m_CurrentPoint = new PointerInfo(2);

    public int m_State;
    /**
     * Replaced by the canvas matrix on every dispatchDraw; it is the identity until the first
     * draw, so downs before then are tested untransformed.
     */
    public Matrix mMatrix = new Matrix();
    /**
     * Shift applied to the child when drawing; like the rotation it starts at zero, which leaves
     * the child where its layout placed it.
     */
    public float mFocusX = 0.f;
    public float mFocusY = 0.f;
    public float mScaleFactor = 1f;
    public float mRotationDegrees = 0.f;
    public ScaleGestureDetector mScaleDetector;
    public int mImageWidth;
    public int mImageHeight;
    public int mViewWidth;
    public int mViewHeight;

    public GestureView(Context context) {
        super(context);
        commonInit(context);
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public GestureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    private void commonInit(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    private void setState(int state) {
        if (state != STATE_SINGLE && state != STATE_MULTI) {
            m_PrevPoint.reset();
            m_CurrentPoint.reset();
        }
        m_State = state;
    }

    /**
     * Two-slot pointer record that works like GestureImageView's: set(float[], float[]) skips
     * arrays of another length, and out-of-range reads return 0.
     */
    public class PointerInfo {
        public int m_MaxPointers; //number of touch points we care about (2)
        public float[] m_X;
        public float[] m_Y;

        public PointerInfo(int maxPointers) {
            m_MaxPointers = maxPointers;
            m_X = new float[m_MaxPointers];
            m_Y = new float[m_MaxPointers];
        }

        public void set(PointerInfo pi) {
            this.set(pi.m_X, pi.m_Y);
        }

        public void reset() {
            for (int i = 0; i < m_X.length; i++)
                m_X[i] = 0;
            for (int i = 0; i < m_Y.length; i++)
                m_Y[i] = 0;
        }

        public float getX() {
            try {
                return m_X[0];
            }
            catch (Exception ex) {
                return 0;
            }
        }

        public float getY() {
            try {
                return m_Y[0];
            }
            catch (Exception ex) {
                return 0;
            }
        }

        public float getX(int index) {
            try {
                return m_X[index];
            }
            catch (Exception ex) {
                return 0;
            }
        }

        public float getY(int index) {
            try {
                return m_Y[index];
            }
            catch (Exception ex) {
                return 0;
            }
        }

        public void set(float[] x, float[] y) {
            if (m_X.length == x.length)
                for (int i = 0; i < x.length; i++)
                    m_X[i] = x[i];

            if (m_Y.length == y.length)
                for (int i = 0; i < y.length; i++)
                    m_Y[i] = y[i];
        }

        public void set(float x, float y) {
            m_X[0] = x;
            m_Y[0] = y;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hits are reported as handled whatever the child returns, and the event keeps this
        // layout's coordinates. Only a down is hit-tested: the rest of a gesture comes here only
        // after this layout took its down, and goes to the child even off it, up to up or cancel.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || isValidTouch(event.getX(), event.getY())) {
            this.getChildAt(0).dispatchTouchEvent(event);
            return true;
        } else return false;
    }

    /**
     * Maps the point through the inverse of the last draw's matrix and tests it against the
     * child's hit rect, which is in this layout's coordinates. Example: if the stored matrix is
     * just a shift by a focus of (20, 10), a touch at (30, 15) maps to (10, 5).
     */
    public boolean isValidTouch(float x, float y) {
        float[] dst = {0, 0};
        float[] src = {x, y};
        Matrix inverse = new Matrix();
        inverse.reset();
        mMatrix.invert(inverse);
        inverse.mapPoints(dst, 0, src, 0, 1);
        View child = this.getChildAt(0);

        Rect r = new Rect();
        child.getHitRect(r);
        if (r.contains((int) dst[0], (int) dst[1]))
            return true;
        return false;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        View child = getChildAt(0);
        // Both halves use integer division, so an odd width of 301 gives 150 before it becomes a
        // float.
        float childWidth = (child.getWidth()/2);
        float childHeight = child.getHeight() /2;

        // The pivot is the focus plus half the child's size: a focus of (20, 10) and a 200x100
        // child give (120, 60).
        float adjX = mFocusX + childWidth;
        float adjY = mFocusY +  childHeight;

        mMatrix.reset();
        canvas.save();
        // Rotating before translating means points are shifted first, and the shifted picture is
        // then turned about the pivot.
        canvas.rotate(mRotationDegrees, adjX, adjY);
        canvas.translate(mFocusX,  mFocusY);
        // The matrix is read after both steps and before the children draw, so it matches what the
        // child is drawn with.
        mMatrix = canvas.getMatrix();
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        /**
         * Consumes each scale step without changing any field.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }
    }
}
