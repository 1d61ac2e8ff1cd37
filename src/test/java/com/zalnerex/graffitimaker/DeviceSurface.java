package com.zalnerex.graffitimaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part that Robolectric's SurfaceView leaves out: a surface the view's size, with a
 * frame and, once it exists, a canvas, created and sized the way a device does once the view is laid out.
 */
@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private Bitmap screen;
    private boolean created;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            if (!created) {
                return null;
            }
            if (screen == null || screen.getWidth() != view.getWidth() || screen.getHeight() != view.getHeight()) {
                screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(screen);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** What was last drawn on the surface. */
    public Bitmap getScreen() {
        return screen;
    }

    /** The device creates the laid-out view's surface and gives it its size. */
    public static void create(SurfaceView view) {
        DeviceSurface surface = Shadow.extract(view);
        surface.created = true;
        for (SurfaceHolder.Callback callback : surface.holder.getCallbacks()) {
            callback.surfaceCreated(surface.holder);
        }
        surface.holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }
}
