package com.zalnerex.graffitimaker;

import android.view.MotionEvent;

/**
 * Follows the line through the first two pointers from the moment a second pointer goes down.
 * Once the line has turned by ROTATION_SLOP the rotation begins and every move after that is
 * reported; it ends when a pointer goes up. The slop leaves a pinch, whose line hardly turns, to
 * the scale detector.
 */
public class RotationGestureDetector {
    /**
     * Set by the listener while it rotates, so scaling and dragging hold off. Cleared here when a
     * pointer goes up.
     */
    public static boolean sRotating = false;

    private static final float ROTATION_SLOP = 5.0f;

    private final RotationGestureListener mListener;
    private boolean mTracking = false;
    private boolean mInProgress = false;
    private float mLastAngle;
    private float mDeltaAngle;

    public RotationGestureDetector(RotationGestureListener listener) {
        mListener = listener;
    }

    /**
     * Degrees the line turned since the previous report, clockwise on screen positive.
     */
    public float getDeltaAngle() {
        return mDeltaAngle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mTracking && event.getPointerCount() >= 2) {
                    mTracking = true;
                    mLastAngle = getAngle(event);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTracking && event.getPointerCount() >= 2) {
                    float angle = getAngle(event);
                    float delta = angle - mLastAngle;
                    // -180 to 180
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    if (!mInProgress && Math.abs(delta) >= ROTATION_SLOP) {
                        mInProgress = true;
                        mListener.onRotationBegin(this);
                    }
                    if (mInProgress) {
                        mDeltaAngle = delta;
                        mLastAngle = angle;
                        mListener.onRotation(this);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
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
