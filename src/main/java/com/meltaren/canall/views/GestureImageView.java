/*
 * Shows a loaded image through an image matrix and, while active, lets the user drag, pinch and
 * twist an overlay bitmap that onDraw paints on top with the same matrix. When the image has
 * loaded, or when the measured size changes, initialiseImage sizes the overlay to the image and
 * centres both at the initial scale. Each touch that lands on the image rebuilds the matrix from
 * the shared focus, scale and rotation fields, which only change while the view is active. Pointer
 * positions pass through two PointerInfo records, the previous and the current, and the gesture
 * state decides which slots are filled.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.meltaren.canall.MobileApp;
import com.meltaren.canall.PhotoOverlayFragment;
import com.meltaren.canall.R;

public class GestureImageView extends AsyncImageView {
    public static final float MIN_SCALE = 0.07f;
    public static final float MAX_SCALE = 3.2f;
    public static final float INITIAL_SCALE = 0.4f;
    public static final int STATE_IDLE = 0;
    public static final int STATE_SINGLE = 1;
    public static final int STATE_MULTI = 2;
    /**
     * Decoded from a fixed drawable resource when the view is built; each initialiseImage scales a
     * copy of it to the image size.
     */
    public Bitmap sourceBitmap;
    /**
     * Copy of sourceBitmap at the image's intrinsic size, recycled and replaced on every
     * initialiseImage and drawn over the image only while active.
     */
    public Bitmap scaledBitmap;
    /**
     * Axis-aligned box of the scaled image around the focus, in view coordinates; refreshed only
     * in onDraw while active, and it ignores rotation.
     */
    public Rect imageBounds;
    /**
     * Intrinsic size of the drawable; keeps its last value when the drawable is missing or reports
     * no size.
     */
    public int mImageWidth;
    public int mImageHeight;
    public int mViewWidth;
    public int mViewHeight;
    /**
     * One of the STATE_ values; tells ACTION_MOVE whether to pan with one pointer or rotate with
     * two.
     */
    public int m_State;
    public PointF m_StartPoint = new PointF(); //starting point of touch

    /**
     * Positions at the previous and the latest event; slot 0 holds the first pointer and slot 1
     * the second, which is used only in two-finger mode.
     */
    public PointerInfo m_PrevPoint = new PointerInfo(2);
    public PointerInfo m_CurrentPoint = new PointerInfo(2);

    public Matrix mMatrix = new Matrix();
    /**
     * View coordinates of the centre of the scaled image; the matrix is rebuilt so that the image
     * centre always lands on this point.
     */
    public float mFocusX = 0.f;
    public float mFocusY = 0.f;
    /**
     * Starts at 1, is set to INITIAL_SCALE by initialiseImage and is clamped between MIN_SCALE and
     * MAX_SCALE by ScaleListener, so it is never zero where it is divided by.
     */
    public float mScaleFactor = 1f;
    public float mRotationDegrees = 0.f;
    public ScaleGestureDetector mScaleDetector;
    /**
     * Gates the overlay drawing and every change to focus, scale and rotation; touches are still
     * tracked and taps still reported while it is false.
     */
    public boolean m_bIsActive = false;
    public String m_SaveName;
    public PhotoOverlayFragment.OnTapListener mListener;


    public GestureImageView(Context context) {
        super(context);
        commonInit(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    private void commonInit(Context context) {
        sourceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.photo_edit_fill, MobileApp.m_BitmapOptions);
        imageBounds = new Rect();

        setImageMatrix(mMatrix);
        setScaleType(ImageView.ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }


    /**
     * Any state other than single or multi clears both pointer records, so a new gesture never
     * starts from an earlier gesture's positions.
     */
    private void setState(int state) {
        if (state != STATE_SINGLE && state != STATE_MULTI) {
            m_PrevPoint.reset();
            m_CurrentPoint.reset();
        }
        m_State = state;
    }

    @Override
    public void onImageLoaded() {
        super.onImageLoaded();

        // Once the image loaded the matrix used to display it
        // in the view can be setup.
        initialiseImage();

        invalidate();
    }

    /**
     * Maps the view point back through the inverted image matrix into drawable coordinates, so
     * scale and rotation are respected. Example: at scale 0.4 with offset (400, 320), the point
     * (500, 400) maps to (250, 200). The cast truncates toward zero, so a point such as -0.5 just
     * outside the left or top edge still counts as inside.
     */
    public boolean isPointOnImage(float x, float y) {
        float[] dst = {0, 0};
        float[] src = {x, y};
        Matrix inverse = new Matrix();
        inverse.reset();

        getImageMatrix().invert(inverse);
        inverse.mapPoints(dst, 0, src, 0, 1);

        Rect r = getDrawable().getBounds();
        if (r.contains((int) dst[0], (int) dst[1]))
            return true;
        return false;
    }

    public boolean getActive() {
        return m_bIsActive;
    }

    /**
     * Resets pan, zoom and rotation: the image is scaled to INITIAL_SCALE and centred in the last
     * measured view size, and the focus ends up at the view's centre.
     */
    public void initialiseImage() {
        Drawable d = getDrawable();
        if (d != null) {
            // Only take the drawable's size when it reports a valid one
            if ((d.getIntrinsicWidth() > 0) && (d.getIntrinsicHeight() > 0)) {
                mImageHeight = d.getIntrinsicHeight();
                mImageWidth = d.getIntrinsicWidth();
            }
        }

        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }

        // Both image sizes must be positive by here, as Bitmap.createScaledBitmap rejects a zero
        // width or height.
        scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, mImageWidth, mImageHeight, false);

        // If we are reloading a new image, make sure
        // the matrix is reset.
        mMatrix.reset();

        // Set up the various scale, rotation and position
        // elements of the matrix.
        mScaleFactor = INITIAL_SCALE;
        mMatrix.postScale(mScaleFactor, mScaleFactor);

        //offset the image so it shows in the center of the view.
        float ph = mViewHeight;
        float pw = mViewWidth;

        float vh = mImageHeight * mScaleFactor;
        float vw = mImageWidth * mScaleFactor;

        // Example: a 1000x800 view and a 500x400 image give a scaled size of 200x160 and offsets
        // (1000-200)/2 = 400 and (800-160)/2 = 320.
        float offsetY = (ph - vh) / 2;
        float offsetX = (pw - vw) / 2;

        mMatrix.postTranslate(offsetX, offsetY);

        // The focus point is the centre of the scaled image.
        mFocusX = offsetX + (((mImageWidth * mScaleFactor) / 2));
        // With those numbers the focus becomes (400+100, 320+80) = (500, 400), the centre of the
        // view.
        mFocusY = offsetY + (((mImageHeight * mScaleFactor) / 2));
        mRotationDegrees = 0;
        // Rotating by zero leaves the matrix as it is; the angle is reset so the next rebuild in
        // onTouchEvent starts upright.
        mMatrix.postRotate(mRotationDegrees);

        setImageMatrix(mMatrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        super.onDraw(canvas); //draws image
        // The overlay uses the image's own matrix, so it sits exactly over the image; imageBounds
        // is updated from focus and scale just before it is painted.
        if (m_bIsActive) {
            float left = mFocusX - ((mImageWidth * mScaleFactor) / 2);
            float top = mFocusY - ((mImageHeight * mScaleFactor) / 2);
            imageBounds.set(Math.round(left), Math.round(top), Math.round(left + (mImageWidth * mScaleFactor)), Math.round(top + (mImageHeight * mScaleFactor)));

            canvas.drawBitmap(scaledBitmap, mMatrix, null);
        }
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only reinitialise the image when the size of the view has changed.
        if ((mViewWidth != MeasureSpec.getSize(widthMeasureSpec)) ||
                (mViewHeight != MeasureSpec.getSize(heightMeasureSpec))) {
            //get the updated view size
            mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
            mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The image is already done, so lay it out for the new size.
            if (m_ImageDone) {
                // Re-initialising discards any pan, zoom and rotation the user applied, because
                // initialiseImage resets the matrix.
                initialiseImage();
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any event whose point is off the image is rejected, including moves and ups of a gesture
        // already in progress, so those events change nothing.
        if (isPointOnImage(event.getX(), event.getY()) == false) return false;
        // The detector runs first so that a pinch in this event has already changed mScaleFactor
        // when the matrix is rebuilt below.
        if (m_bIsActive)
            mScaleDetector.onTouchEvent(event); //scale gesture

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                m_StartPoint.set(event.getX(), event.getY());
                m_CurrentPoint.set(event.getX(), event.getY());
                setState(STATE_SINGLE);
                break;
            // A second finger switches to rotation only from single mode; only pointer indexes 0
            // and 1 are ever read, so further fingers are ignored.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (m_State == STATE_SINGLE) {
                    setState(STATE_MULTI);
                    float[] x = new float[2];
                    float[] y = new float[2];
                    x[0] = event.getX(0);
                    x[1] = event.getX(1);
                    y[0] = event.getY(0);
                    y[1] = event.getY(1);
                    m_CurrentPoint.set(x, y);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting pointer is still counted here, so the other one is kept.
                if (event.getPointerCount() == 2) {
                    setState(STATE_SINGLE);
                    // With two pointers, 1 - actionIndex picks the finger that stays: lifting
                    // index 0 keeps index 1, and lifting index 1 keeps index 0.
                    m_CurrentPoint.set(event.getX(1 - event.getActionIndex()), event.getY(1 - event.getActionIndex()));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Saving the current positions first makes each move measure its change since the
                // previous event rather than since the down.
                m_PrevPoint.set(m_CurrentPoint);

                switch (m_State) {
                    case STATE_SINGLE: //translate
                        m_CurrentPoint.set(event.getX(), event.getY());
                        // Example: moving from (100, 100) to (110, 95) shifts the focus by (10,
                        // -5), and the image follows.
                        float dx = m_CurrentPoint.getX() - m_PrevPoint.getX();
                        float dy = m_CurrentPoint.getY() - m_PrevPoint.getY();
                        if (m_bIsActive) {
                            mFocusX += dx;
                            mFocusY += dy;
                        }
                        break;
                    case STATE_MULTI: // rotate
                        // If only one pointer is left, the mode falls back to panning and the
                        // event returns before the matrix rebuild.
                        if (event.getPointerCount() == 1) {
                            setState(STATE_SINGLE);
                            return false;
                        }
                        float[] x = new float[2];
                        float[] y = new float[2];
                        x[0] = event.getX(0);
                        x[1] = event.getX(1);
                        y[0] = event.getY(0);
                        y[1] = event.getY(1);
                        m_CurrentPoint.set(x, y);

                        float x0 = m_PrevPoint.getX(0);
                        float y0 = m_PrevPoint.getY(0);
                        float x1 = m_PrevPoint.getX(1);
                        float y1 = m_PrevPoint.getY(1);

                        float x2 = m_CurrentPoint.getX(0);
                        float y2 = m_CurrentPoint.getY(0);
                        float x3 = m_CurrentPoint.getX(1);
                        float y3 = m_CurrentPoint.getY(1);

                        // Each angle is the direction of the line from the first pointer to the
                        // second, in radians between -pi and pi with y pointing down.
                        double angle1 = Math.atan2(y1 - y0, x1 - x0);
                        double angle2 = Math.atan2(y3 - y2, x3 - x2);

                        // Example: the line turns from horizontal (angle 0) to down and right at
                        // pi/4, so the difference is -pi/4 and the rotation grows by 45 degrees.
                        // When the line crosses the negative x axis the difference jumps by about
                        // 2*pi, which adds a full turn and leaves the picture looking the same.
                        double angle_difference = angle1 - angle2;
                        if (m_bIsActive)
                            mRotationDegrees -= (float) (angle_difference * 180.0 / Math.PI);
                        break;
                }

                break;
            case MotionEvent.ACTION_UP:
                setState(STATE_IDLE);

                float dx = event.getX() - m_StartPoint.x;
                float dy = event.getY() - m_StartPoint.y;
                // A tap is an up within 8 pixels of the down point; with dx = 3 and dy = 4 the
                // distance is 5, so the listener is called.
                if (Math.sqrt(dx * dx + dy * dy) < 8) {
                    if (mListener != null)
                        mListener.OnTap(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setState(STATE_IDLE);
                break;
        }

        // Every accepted event rebuilds the matrix from scratch: scale, rotate about the scaled
        // image's centre, then move that centre onto the focus. Example: a 500x400 image at 0.4 is
        // 200x160 with pivot (100, 80); a focus of (500, 400) gives offsets (400, 320), which
        // carry the pivot to (500, 400). Because the offset comes from the focus, pinching grows
        // or shrinks the image around its centre.
        float totalImageWidth = mImageWidth * mScaleFactor;
        float totalImageHeight = mImageHeight * mScaleFactor;
        float offsetX = mFocusX - (totalImageWidth / 2);
        float offsetY = mFocusY - (totalImageHeight / 2);

        mMatrix.reset();
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postRotate(mRotationDegrees, totalImageWidth / 2, totalImageHeight / 2);
        mMatrix.postTranslate(offsetX, offsetY);

        setImageMatrix(mMatrix);
        return true;
    }

    public void setActive(Boolean bActive) {
        m_bIsActive = bActive;
        // Redraws so the overlay appears or disappears at once.
        invalidate();
    }

    @Override
    public void setFilteredImage() {
        // Setup filtering per imageView
        if (m_nFilterType == 1 || m_nFilterType == 2) {
            // Any exception from filtering or setting the bitmap is swallowed, and the image
            // already shown stays.
            try {
                int maxWidth, maxHeight;
                maxWidth = maxHeight = 0;
                // The limits passed on are the original size divided by the scale: 1000x800 at
                // scale 0.4 gives 2500x2000. Both stay 0 when there is no original bitmap.
                if (originalBitmap != null) {
                    maxWidth = Math.round(originalBitmap.getWidth() / mScaleFactor);
                    maxHeight = Math.round(originalBitmap.getHeight() / mScaleFactor);
                }
                setImageBitmap(PhotoOverlayFragment.filterImage(originalBitmap, maxWidth, maxHeight, m_nFilterType));
            } catch (Exception ignored) {
            }
        } else setImageBitmap(originalBitmap);
    }

    public void setOnTapListener(PhotoOverlayFragment.OnTapListener listener) {
        mListener = listener;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale steps multiply and the result is clamped: 3.0 times a step of 1.2 would be
            // 3.6, which is cut to MAX_SCALE, 3.2.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));
            return true;
        }
    }

    /**
     * Fixed-size record of pointer positions, one slot per pointer; slot 0 also serves as the
     * single-pointer position.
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

        /**
         * These getters return 0 for an out-of-range slot instead of throwing.
         */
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

        /**
         * Arrays of a different length are skipped entirely rather than partly copied, so the old
         * values stay.
         */
        public void set(float[] x, float[] y) {
            if (m_X.length == x.length)
                for (int i = 0; i < x.length; i++)
                    m_X[i] = x[i];

            if (m_Y.length == y.length)
                for (int i = 0; i < y.length; i++)
                    m_Y[i] = y[i];
        }

        /**
         * Writes slot 0 only; slot 1 keeps what it held until the next reset or two-pointer set.
         */
        public void set(float x, float y) {
            m_X[0] = x;
            m_Y[0] = y;
        }
    }
}
