/*
 * Turns raw tilt degrees from an OrientationEventListener into one of four snapped orientation
 * values and reports each change to one listener. The anonymous listener built in the constructor
 * maps every reading through correctOrientation. It ignores readings that fall between the
 * snapping bands, and calls the listener only when the snapped value differs from the one last
 * stored in mOrientation. Readings arrive only between enable and disable.
 */
package com.meltaren.canall;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationUtility {
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 270;
    public static final int REVERSE_PORTRAIT = 180;
    public static final int REVERSE_LANDSCAPE = 90;
    public static final int UNKNOWN_ORIENTATION = -1;

    public OrientationEventListener mOrientationEventListener;
    public final int mChangeBuffer = 30;
    /**
     * Starts at 0, the same value as PORTRAIT, so a first reading in the portrait band does not
     * reach the listener; only a move into another band does.
     */
    public int mOrientation;
    public orientationListener mOrientationListener = null;

    public interface orientationListener {
        void orientationChanged(int newOrientation);
    }

    public OrientationUtility(Context context, orientationListener listener) {
        mOrientationListener = listener;

        mOrientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                int newOrientation = correctOrientation(degrees);

                // Readings in the gaps between bands keep the last orientation, so wobbling near a
                // boundary does not fire repeated callbacks.
                if (newOrientation == UNKNOWN_ORIENTATION) {
                    return;
                }

                if (mOrientation != newOrientation) {
                    mOrientation = newOrientation;
                    if (mOrientationListener != null)
                        mOrientationListener.orientationChanged(mOrientation);
                }
            }
        };
    }

    public void disable() {
        mOrientationEventListener.disable();
    }

    public void enable() {
        // On a device that cannot detect orientation this does nothing, and no callbacks ever
        // arrive.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    public void setOrientationChangeListener(orientationListener listener) {
        mOrientationListener = listener;
    }

    /**
     * Portrait covers 0 to 30 and 331 to 360; the other bands are open 60-wide ranges centred on
     * 90, 180 and 270. For example, 10 or 350 gives PORTRAIT, 90 gives REVERSE_LANDSCAPE, 270
     * gives LANDSCAPE, and 45 falls in a gap and gives UNKNOWN_ORIENTATION. The listener's -1 for
     * a flat device also gives UNKNOWN_ORIENTATION.
     */
    private int correctOrientation(int degrees) {
        if (degrees < 0 || degrees > 360) {
            return UNKNOWN_ORIENTATION;
        } else if (degrees > 30 && degrees <= 330) {
            if (degrees < 120 && degrees > 60) {
                return REVERSE_LANDSCAPE;
            } else if (degrees < 210 && degrees > 150) {
                return REVERSE_PORTRAIT;
            } else if (degrees < 300 && degrees > 240) {
                return LANDSCAPE;
            } else
                return UNKNOWN_ORIENTATION;
        } else {
            return PORTRAIT;
        }
    }
}
