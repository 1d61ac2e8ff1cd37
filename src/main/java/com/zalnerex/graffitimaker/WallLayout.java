/*
 * A SurfaceView that stacks a wall picture and a smaller graffiti picture, lets the user drag
 * either one, and exports the graffiti merged onto the wall at full wall resolution. onMeasure
 * creates the offscreen bitmap mBitmap, and updateScreen relies on it being there. After each
 * change, updateScreen has getBitmap redraw mBitmap in order: wall, graffiti, then guides. It then
 * copies mBitmap, centered, onto the black surface. Touches go to the graffiti drag first and then
 * to the wall drag. createCompositeImage and the get*WithWall methods convert view positions into
 * wall-bitmap coordinates.
 */
package com.zalnerex.graffitimaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class WallLayout extends SurfaceView implements SurfaceHolder.Callback {
    /** 壁画像の最大幅 */
    private static final int MAX_WIDTH = 3840;

    /** 壁画像の最大高さ */
    private static final int MAX_HEIGHT = 1080;

    /** 壁画像の倍率 */
    private static final float WALL_SCALE = 1.0f;

    /** 落書き画像の倍率 */
    private static final float GRAFFITI_SCALE = 0.5f;

    /** 壁画像データ */
    private BitmapDrawableData mWall = null;

    /** 壁画像移動モード用ガイド */
    private WallGuide mWallGuide = null;

    /** 落書き画像データ */
    private BitmapDrawableData mGraffiti = null;

    /** 落書き画像移動モード用ガイド */
    private GraffitiGuide mGraffitiGuide = null;

    /** 保持画像 */
    private Bitmap mBitmap;

    /**
     * コンストラクタ
     * @param context
     */
    public WallLayout(Context context) {
        super(context);
        init();
    }

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     */
    public WallLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * コンストラクタ
     * @param context
     * @param attrs
     * @param defStyle
     */
    public WallLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 画像の更新通知を受信
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        updateScreen();
    }

    /**
     * 画像の初期化
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        updateScreen();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the offscreen bitmap and the wall bitmap are recycled here; the graffiti data stays
        // referenced.
        mBitmap.recycle();
        mBitmap = null;
        if (mWall != null) {
            mWall.bitmapDrawable.getBitmap().recycle();
            // The recycled wall is gone, so the view has no wall until one is set again.
            mWall = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each measure pass throws away the previous offscreen bitmap, so its contents never
        // survive a relayout; the next getBitmap call redraws everything.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
            System.gc();
        }

        // 最大サイズに制限
        int width  = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width > MAX_WIDTH) {
            width = MAX_WIDTH;
        }
        if (height > MAX_HEIGHT) {
            height = MAX_HEIGHT;
        }
        // The view reports the clamped size as its own, so a 4000-pixel-wide spec yields a
        // 3840-wide view and a bitmap of the same width.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        setMeasuredDimension(width, height);
    }

    /**
     * 初期化
     */
    private void init() {
        // Registering the callback is what makes surfaceCreated and surfaceChanged trigger the
        // first redraws.
        getHolder().addCallback(this);
        // イベント取得準備
        setFocusable(true);
        requestFocus();
        // 親のレイアウトより後ろにする
        setZOrderOnTop(false);
    }

    /**
     * 画像の更新
     */
    private void updateScreen() {
        Canvas c = null;
        try {
            // lockCanvas returns null while the surface is not ready, and then nothing is drawn;
            // the finally block posts only a canvas that was actually locked.
            c = getHolder().lockCanvas();
            if (c == null) {
                return;
            }
            c.drawColor(Color.BLACK);
            Bitmap bmp = getBitmap();
            // Centers the offscreen bitmap on the surface, e.g. a canvas 4000 wide with a
            // 3840-wide bitmap gives x = 80. Uncovered margins stay black.
            int x      = (c.getWidth()  - mBitmap.getWidth()) / 2;
            int y      = (c.getHeight() - mBitmap.getHeight()) / 2;
            c.drawBitmap(bmp, x, y, new Paint());
        } finally {
            if (c != null) {
                getHolder().unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * 表示するBitmapの取得
     * @return 表示用Bitmap
     */
    public Bitmap getBitmap() {
        if (mBitmap == null){
            return null;
        }
        // The same mBitmap object is redrawn and returned on every call, so callers holding it see
        // later redraws.
        Canvas canvas = new Canvas(mBitmap);
        if (mWall != null) {
            // 壁画像を描画
            mBitmap.eraseColor(Color.argb(0, 0, 0, 0));
            drawCanvasFromBmpDrawData(canvas, mWall);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        // 落書き画像を描画
        drawCanvasFromBmpDrawData(canvas, mGraffiti);

        // 壁ガイド表示
        drawWallGuide(canvas);
        // 落書きガイド表示
        drawGraffitiGuide(canvas);

        return mBitmap;
    }

    /**
     * 画像データをCanvasに描画
     * @param c
     * @param data
     */
    private void drawCanvasFromBmpDrawData(Canvas c, BitmapDrawableData data) {
        if (c == null || data == null) {
            return;
        }
        // The bounds stretch the drawable to the stored width and height, not its natural size,
        // e.g. a 400×300 graffiti scaled by 0.5 is drawn as 200×150.
        data.bitmapDrawable.setBounds(data.posX, data.posY,
				data.posX + data.width, data.posY + data.height);
        data.bitmapDrawable.draw(c);
    }

    /**
     * 壁ガイドの表示
     * @param canvas
     */
    private void drawWallGuide(Canvas canvas) {
        if (mWall == null) {
            return;
        }
        if (!mWall.isMoveMode) {
            return;
        }
        // The guide is built lazily, and its arrow positions come from the view size at that
        // moment; they are not recomputed later.
        if (mWallGuide == null) {
            mWallGuide = new WallGuide(R.drawable.guide_arrow_top,
                                       R.drawable.guide_arrow_bottom,
                                       R.drawable.guide_arrow_left,
                                       R.drawable.guide_arrow_right);
        }
        // 左のガイドを表示
        if (mWall.posX < 0) {
            drawCanvasFromBmpDrawData(canvas, mWallGuide.left);
        }
        // 右のガイドを表示
        if (mWall.posX > getWidth() - mWall.width) {
            drawCanvasFromBmpDrawData(canvas, mWallGuide.right);
        }
        // 上のガイドを表示
        if (mWall.posY < 0) {
            drawCanvasFromBmpDrawData(canvas, mWallGuide.top);
        }
        // 下のガイドを表示
        if (mWall.posY > getHeight() - mWall.height) {
            drawCanvasFromBmpDrawData(canvas, mWallGuide.bottom);
        }
    }

    /**
     * 落書きガイドの表示
     * @param canvas
     */
	private void drawGraffitiGuide(Canvas canvas) {
		if (mGraffiti == null) {
			return;
		}
		if (!mGraffiti.isMoveMode) {
			return;
		}
		// The frame takes the graffiti's width and height when the guide is first built; setting
		// another graffiti later keeps the old frame size.
		if (mGraffitiGuide == null) {
			mGraffitiGuide = new GraffitiGuide(R.drawable.guide_frame,
					R.drawable.guide_arrow_top, R.drawable.guide_arrow_bottom,
					R.drawable.guide_arrow_left, R.drawable.guide_arrow_right);
		}
		// Positions are refreshed on every draw so the frame and arrows follow the graffiti while
		// it is dragged.
		mGraffitiGuide.updatePosition();

		drawCanvasFromBmpDrawData(canvas, mGraffitiGuide.frame);
		drawCanvasFromBmpDrawData(canvas, mGraffitiGuide.top);
		drawCanvasFromBmpDrawData(canvas, mGraffitiGuide.bottom);
		drawCanvasFromBmpDrawData(canvas, mGraffitiGuide.left);
		drawCanvasFromBmpDrawData(canvas, mGraffitiGuide.right);
	}

    /**
     * 壁画像のセット
     * @param drawable
     */
    public void setWall(BitmapDrawable drawable) {
        // The data object is reused, so position, move mode and touch trace carry over from the
        // previous wall; only the bitmap is replaced and its old one recycled.
        if (mWall == null) {
            mWall = new BitmapDrawableData();
        }
        if (mWall.bitmapDrawable != null) {
            mWall.bitmapDrawable.getBitmap().recycle();
            mWall.bitmapDrawable = null;
        }
        mWall.setBitmapDrawable(drawable);
        // The compound assignment truncates the float product back to int; with a scale of 1.0 the
        // size is the bitmap's natural size.
        mWall.width  *= WALL_SCALE;
        mWall.height *= WALL_SCALE;

        updateScreen();
    }

    /**
     * 落書き画像のセット
     * @param drawable
     */
    public void setGraffiti(BitmapDrawable drawable) {
        if (mGraffiti == null) {
            mGraffiti = new BitmapDrawableData();
        }
        if (mGraffiti.bitmapDrawable != null) {
            mGraffiti.bitmapDrawable.getBitmap().recycle();
            mGraffiti.bitmapDrawable = null;
        }
        mGraffiti.setBitmapDrawable(drawable);
        // The graffiti is halved and centered in the view: with a 1080×720 view and a 400×300
        // image, it becomes 200×150 at (440, 285).
        mGraffiti.width  *= GRAFFITI_SCALE;
        mGraffiti.height *= GRAFFITI_SCALE;
        mGraffiti.posX    = getWidth()/2 - mGraffiti.width/2;
        mGraffiti.posY    = getHeight()/2 - mGraffiti.height/2;
        updateScreen();
    }

    /**
     * 壁画像のBitmapを取得
     * @return 壁画像のコピー
     */
    public Bitmap getWallBitmap() {
        // Returns a mutable copy, so drawing the graffiti onto it in createCompositeImage leaves
        // the displayed wall unchanged. It requires a wall to be set.
        return mWall.bitmapDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * 落書き画像のBitmapを取得
     * @return 壁画像に合わせて拡縮した落書き画像
     */
    public Bitmap getGraffitiBitmap() {
        // Scales the source to the graffiti's on-screen size expressed in wall pixels. Filtering
        // is off, so pixels are picked rather than blended.
        return Bitmap.createScaledBitmap(mGraffiti.bitmapDrawable.getBitmap(),
                                         getGraffitiWidthWithWall(), getGraffitiHeightWithWall(), false);
    }

    /**
     * 壁画像に対しての落書き画像のX位置
     * @return
     */
    public int getGraffitiPosXWithWall() {
        // Turns the view offset into a wall-bitmap offset, e.g. graffiti posX 440 over a wall at
        // posX -200 gives 640.
        return((int)((mGraffiti.posX - mWall.posX) / WALL_SCALE));
    }

    /**
     * 壁画像に対しての落書き画像のY位置
     * @return
     */
    public int getGraffitiPosYWithWall() {
        return((int)((mGraffiti.posY - mWall.posY) / WALL_SCALE));
    }

    /**
     * 壁画像に対しての落書き画像の幅
     * @return
     */
    public int getGraffitiWidthWithWall() {
        return((int)(mGraffiti.width / WALL_SCALE));
    }

    /**
     * 壁画像に対しての落書き画像の高さ
     * @return
     */
    public int getGraffitiHeightWithWall() {
        return((int)(mGraffiti.height / WALL_SCALE));
    }

    /**
     * 壁画像のクリア
     */
    public void clearWall() {
        // Requires a wall to be set. The wall bitmap is recycled, unlike clearGraffiti, which only
        // drops the reference.
        mWall.bitmapDrawable.getBitmap().recycle();
        mWall = null;
        updateScreen();
    }

    /**
     * 落書き画像のクリア
     */
    public void clearGraffiti() {
        mGraffiti = null;
        updateScreen();
    }

    /**
     * 画像の合成
     * @return　合成されたBitmap
     */
    public Bitmap createCompositeImage() {
        if (mWall == null) {
            return null;
        }
        Bitmap compositeBitmap = getWallBitmap();
        if (mGraffiti == null) {
            return compositeBitmap;
        }
        Canvas c = new Canvas(compositeBitmap);
        // 落書き画像座標
        int x = getGraffitiPosXWithWall();
        int y = getGraffitiPosYWithWall();
        // 落書き画像サイズ
        int w = getGraffitiWidthWithWall();
        int h = getGraffitiHeightWithWall();
        // These bounds are in wall coordinates; the next screen draw resets them to view
        // coordinates through drawCanvasFromBmpDrawData.
        mGraffiti.bitmapDrawable.setBounds(x, y, x + w, y + h);
        mGraffiti.bitmapDrawable.draw(c);

        return compositeBitmap;
    }

    /**
     * 壁画像移動モードセット
     * @param isMoveMode
     */
    public void setModeWallMove(boolean isMoveMode) {
        // Requires a wall to be set; turning this off also hides the wall arrows and stops wall
        // dragging.
        mWall.isMoveMode = isMoveMode;
    }

    /**
     * 落書き画像移動モードセット
     * @param isMoveMode
     */
    public void setModeGraffitiMove(boolean isMoveMode) {
        mGraffiti.isMoveMode = isMoveMode;
    }

    /**
     * イベントの取得
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onTouchEventGraffiti(event)) {
            // 落書きの移動が優先
            return true;
        }
        if (mWall != null) {
            // Unlike the graffiti trace, the wall trace is created once and kept across gestures.
            // Its ACTION_UP result falls through to the default handling below.
            if (mWall.touchTrace == null) {
                mWall.touchTrace = new WallTouchTrace(mWall);
            }
            if (mWall.touchTrace.onTouch(event)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 落書き用タッチイベント
     * @param event
     * @return
     */
    private boolean onTouchEventGraffiti(MotionEvent event) {
        if (mGraffiti == null) {
            return false;
        }
        RectF gr = new RectF(mGraffiti.posX, mGraffiti.posY,
				mGraffiti.posX + mGraffiti.width, mGraffiti.posY
						+ mGraffiti.height);
        // A trace starts only when a touch goes down inside the graffiti, not when a drag passes
        // over it. Once started, it keeps following the drag even outside that rectangle.
        if (event.getAction() == MotionEvent.ACTION_DOWN && gr.contains(event.getX(), event.getY())) {
            if (mGraffiti.touchTrace == null) {
                mGraffiti.touchTrace = new GraffitiTouchTrace(mGraffiti);
            }
        }
        if (mGraffiti.touchTrace != null) {
            if (mGraffiti.touchTrace.onTouch(event)) {
                return true;
            } else {
                // Dropping the trace when a gesture ends or move mode is off means the next drag
                // must start inside the graffiti again.
                mGraffiti.touchTrace = null;
                return false;
            }
            
        }
        return false;
    }

    private class WallGuide {
        public final BitmapDrawableData top    = new BitmapDrawableData();
        public final BitmapDrawableData bottom = new BitmapDrawableData();
        public final BitmapDrawableData left   = new BitmapDrawableData();
        public final BitmapDrawableData right  = new BitmapDrawableData();

        public WallGuide(int topResId, int bottomResId, int leftResId, int rightResId) {
            top.setBitmapDrawable((BitmapDrawable)getResources().getDrawable(topResId));
            bottom.setBitmapDrawable((BitmapDrawable)getResources().getDrawable(bottomResId));
            left.setBitmapDrawable((BitmapDrawable)getResources().getDrawable(leftResId));
            right.setBitmapDrawable((BitmapDrawable)getResources().getDrawable(rightResId));
            initPosition();
        }

        /**
         * Each arrow is centered on one edge of the view and sits just inside it.
         */
        public void initPosition() {
            top.posX    = getWidth()/2 - top.width/2;
            top.posY    = 0;
            bottom.posX = getWidth()/2 - bottom.width/2;
            bottom.posY = getHeight() - bottom.height;
            left.posX   = 0;
            left.posY   = getHeight()/2 - left.height/2;
            right.posX  = getWidth() - right.width;
            right.posY  = getHeight()/2 - right.height/2;
        }
    }

    private class GraffitiGuide {
        public final BitmapDrawableData frame  = new BitmapDrawableData();
        public final BitmapDrawableData top    = new BitmapDrawableData();
        public final BitmapDrawableData bottom = new BitmapDrawableData();
        public final BitmapDrawableData left   = new BitmapDrawableData();
        public final BitmapDrawableData right  = new BitmapDrawableData();

        public GraffitiGuide(int frameResId, int topResId, int bottomResId, int leftResId, int rightResId) {
            frame.setBitmapDrawable((BitmapDrawable)getResources().getDrawable(frameResId));
            frame.width  = mGraffiti.width;
            frame.height = mGraffiti.height;

            top.setBitmapDrawable((BitmapDrawable)getResources().getDrawable(topResId));
            bottom.setBitmapDrawable((BitmapDrawable)getResources().getDrawable(bottomResId));
            left.setBitmapDrawable((BitmapDrawable)getResources().getDrawable(leftResId));
            right.setBitmapDrawable((BitmapDrawable)getResources().getDrawable(rightResId));
        }

        public void updatePosition() {
            if (mGraffiti == null) {
                return;
            }
            frame.posX  = mGraffiti.posX;
            frame.posY  = mGraffiti.posY;

            // Each arrow sits just outside one side of the frame, centered on it. With the frame
            // at (440, 285) and size 200×150, a 40×20 top arrow lands at (520, 265).
            top.posX    = frame.posX + frame.width/2 - top.width/2;
            top.posY    = frame.posY - top.height;
            bottom.posX = frame.posX + frame.width/2 - bottom.width/2;
            bottom.posY = frame.posY + frame.height;
            left.posX   = frame.posX - left.width;
            left.posY   = frame.posY + frame.height/2 - left.height/2;
            right.posX  = frame.posX + frame.width;
            right.posY  = frame.posY + frame.height/2 - right.height/2;
        }
    }

    /**
     * Holds one drawable with its on-screen position and size, plus its drag state.
     */
    private class BitmapDrawableData {
        public TouchTraceBase touchTrace;
        public BitmapDrawable bitmapDrawable;
        /**
         * Defaults to true, so a newly set wall or graffiti can be dragged and shows its guides at
         * once.
         */
        public boolean isMoveMode = true;
        public int     posX;
        public int     posY;
        public int     width;
        public int     height;

        public void setBitmapDrawable(BitmapDrawable bitmapDrawable) {
            this.bitmapDrawable = bitmapDrawable;
            // The size is reset to the bitmap's natural pixel size, or 0×0 for null; the position
            // is left as it was.
            if (bitmapDrawable == null) {
                this.width = 0;
                this.height = 0;
            } else {
                this.width = bitmapDrawable.getBitmap().getWidth();
                this.height = bitmapDrawable.getBitmap().getHeight();
            }
        }
    }

    private abstract class TouchTraceBase {
        protected BitmapDrawableData mTarget;
        private int mDownX;
        private int mDownY;

        public TouchTraceBase(BitmapDrawableData target) {
            mTarget = target;
        }

        /**
         * Returns false when move mode is off or on ACTION_UP, which ends the drag. Every other
         * action is consumed.
         */
        public boolean onTouch(MotionEvent event) {
            if (!mTarget.isMoveMode) {
                return false;
            }

            int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                setDownPos(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Each move shifts the target by the distance since the previous event and then
                // records the new point, so motion builds up step by step.
                moveTarget(event, mDownX, mDownY);
                setDownPos(event);
                break;

            case MotionEvent.ACTION_UP:
                return false;
            }
            return true;
        }

        private void setDownPos(MotionEvent event) {
            mDownX = (int)event.getX();
            mDownY = (int)event.getY();
        }

        protected abstract void moveTarget(MotionEvent event, int downX, int downY);
    }

    private class WallTouchTrace extends TouchTraceBase {
        public WallTouchTrace(BitmapDrawableData target) {
            super(target);
        }

        @Override
        protected void moveTarget(MotionEvent event, int downX, int downY) {
            // Adding a float to an int field truncates, e.g. posX 100 with a delta of 7.6 becomes
            // 107.
            mTarget.posX += event.getX() - downX;
            mTarget.posY += event.getY() - downY;
            // Keeps the wall covering the view: with a view 1000 wide and a wall 1500 wide, posX
            // stays within [-500, 0]. If the wall is narrower than the view, the second check wins
            // and posX becomes the positive gap.
            if (mTarget.posX > 0) {
                mTarget.posX = 0;
            }
            if (mTarget.posX < getWidth() - mTarget.width) {
                mTarget.posX = getWidth() - mTarget.width;
            }
            if (mTarget.posY > 0) {
                mTarget.posY = 0;
            }
            if (mTarget.posY < getHeight() - mTarget.height) {
                mTarget.posY = getHeight() - mTarget.height;
            }
            updateScreen();
        }
    }

    private class GraffitiTouchTrace extends TouchTraceBase {
        public GraffitiTouchTrace(BitmapDrawableData target) {
            super(target);
        }

        @Override
        protected void moveTarget(MotionEvent event, int downX, int downY) {
            mTarget.posX += event.getX() - downX;
            mTarget.posY += event.getY() - downY;
            // Keeps the graffiti inside the view, with posX in [0, width − graffiti width]. If the
            // graffiti is wider than the view, the second check wins and posX ends up negative.
            if (mTarget.posX < 0) {
                mTarget.posX = 0;
            }
            if (mTarget.posX > getWidth() - mTarget.width) {
                mTarget.posX = getWidth() - mTarget.width;
            }
            if (mTarget.posY < 0) {
                mTarget.posY = 0;
            }
            if (mTarget.posY > getHeight() - mTarget.height) {
                mTarget.posY = getHeight() - mTarget.height;
            }
            updateScreen();
        }
    }
}
