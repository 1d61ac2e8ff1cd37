package com.zalnerex.graffitimaker;

/**
 * Empty base: subclasses override only the rotation callbacks they need; the rest do nothing.
 */
class RotationGestureListener {
    /**
     * Responds to rotation events for a gesture in progress, reported by a {@link RotationGestureDetector}.
     */
    public void onRotation(RotationGestureDetector detector) {
    }

    /**
     * Responds to the beginning of a rotating gesture.
     *
     * @param detector The detector reporting the event.
     */
    public void onRotationBegin(RotationGestureDetector detector) {
    }

    /**
     * Responds to the end of a rotating gesture.
     *
     * @param detector The detector reporting the event.
     */
    public void onRotationEnd(RotationGestureDetector detector) {
    }
}
