package com.zalnerex.graffitimaker;

import android.view.MotionEvent;

/**
 * Follows the line through the first two pointers. A rotation begins when a second pointer goes
 * down, is reported on every move after that, and ends when a pointer goes up.
 */
public class RotationGestureDetector {
    /**
     * Set by the listener while it rotates, so scaling and dragging hold off. Cleared here when a
     * pointer goes up.
     */
    public static boolean sRotating = false;

    private final RotationGestureListener mListener;
    private boolean mInProgress = false;
    private float mLastAngle;
    private float mDeltaAngle;

    public RotationGestureDetector(RotationGestureListener listener) {
        mListener = listener;
    }

    /**
     * Degrees the line turned since the previous event, clockwise on screen positive, within
     * -180 to 180.
     */
    public float getDeltaAngle() {
        return mDeltaAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mInProgress && event.getPointerCount() >= 2) {
                    mInProgress = true;
                    mLastAngle = getAngle(event);
                    mDeltaAngle = 0;
                    mListener.onRotationBegin(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    float angle = getAngle(event);
                    mDeltaAngle = angle - mLastAngle;
                    if (mDeltaAngle > 180) {
                        mDeltaAngle -= 360;
                    } else if (mDeltaAngle < -180) {
                        mDeltaAngle += 360;
                    }
                    mLastAngle = angle;
                    mListener.onRotation(this);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onRotationEnd(this);
                }
                sRotating = false;
                break;
        }
        return true;
    }

    // 1本目から2本目の指への線の角度（度）
    private static float getAngle(MotionEvent event) {
        return (float)Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
