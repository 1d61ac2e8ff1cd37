/*
 * Keeps a list of LatterView letters laid out in rows on an off-screen ARGB bitmap, paints them
 * over a background onto this SurfaceView, and lets the user drag, pinch-scale and rotate one
 * letter per gesture. onMeasure sizes that bitmap to fit the parent at the landscape display's
 * scale; the surface callbacks then run initLayout to place the letters and updateScreen to paint.
 * A touch-down that hits a letter starts a TouchTrace, which owns the gesture until the finger
 * lifts: the other letters are pre-rendered into the bitmap once, and only the moving letter is
 * redrawn on top for each event. Background, layout size and letters round-trip through getJSON
 * and setJSON. The static sScaling flag and RotationGestureDetector.sRotating keep a pinch and a
 * rotation from acting in the same gesture.
 */
package com.zalnerex.graffitimaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatterLayout extends SurfaceView
    implements SurfaceHolder.Callback,JSONData {

    /**
     * initLayout puts 5 letters per row when there are at most DEFAULT_LATTER_LENGTH_H_MIN (10)
     * letters, and 10 per row above that.
     */
    private static final int DEFAULT_LATTER_LENGTH_H=5;
    private static final int DEFAULT_LATTER_LENGTH_H_MIN=10;
    /**
     * setLatter multiplies the base scale by 1.0 for strings of up to 10 chars and by the 0.6
     * minimum for longer ones.
     */
    private static final float DEFAULT_LATTER_SCALE=1.0f;
    private static final float DEFAULT_LATTER_SCALE_MIN=0.6f;

    /**
     * The exact string last given to setBackground or read from JSON, including any ",stretch"
     * suffix, so getJSON writes back what was set.
     */
    private String mBackground=null;
    /**
     * Last letter moved to the top by bringChildToFront; returned by getFocusLatter.
     */
    private LatterView mFrontChild=null;
    /**
     * When true, initLayout recomputes centred row positions; when false, each letter keeps its
     * own position.
     */
    private boolean mAdjustCenter=true;
    private boolean mEditable=true;
    /**
     * Ratio of the bitmap to the landscape display size, set in onMeasure (or from JSON) and
     * pushed to letters as their parent scale factor.
     */
    private float mLayoutScale=DEFAULT_LATTER_SCALE;
    /**
     * Smaller of displayWidth/800 and displayHeight/480; e.g. 1280x720 gives min(1.6, 1.5) = 1.5,
     * 1600x960 gives 2.0.
     */
    private float mBaseLatterScale=DEFAULT_LATTER_SCALE;

    /**
     * Null means getBitmap fills with white instead of drawing a background.
     */
    private BitmapDrawable mBmpDrawBg=null;
    /**
     * Non-null only from a down that hits a letter until TouchTrace.onTouch returns false on the
     * up event.
     */
    private TouchTrace mTouchTrace=null;
    /**
     * List order is draw order: later letters are painted over earlier ones, and hit testing walks
     * from the end so the topmost wins.
     */
    private ArrayList<LatterView> mLatters =new ArrayList<LatterView>();
    /**
     * Shared off-screen buffer; many methods dereference it without a null check, so they need
     * onMeasure or setJSON(json, true) to have created it.
     */
    private Bitmap mBitmap;
    private int mDisplayWidth;
    private int mDisplayHeight;

    private static final int BASE_SCREEN_WIDTH=800;
    private static final int BASE_SCREEN_HEIGHT=480;

    /**
     * SCALE_MAX multiplies mBaseLatterScale to bound pinch growth; SCALE_MIN is an absolute lower
     * bound not tied to the screen.
     */
    private static final float SCALE_MAX=2.2f;
    private static final float SCALE_MIN=0.6f;
    /**
     * Fraction of each letter's width that the next letter in its row overlaps during initLayout.
     */
    private static final float LATTER_INITPOS_RATIO=0.2f;

    /**
     * Keys of the format written by getJSON and read by setJSON; renaming one changes which saved
     * data can be read.
     */
    private static final String JSON_NAME_BACKGROUDN="Background";
    private static final String JSON_NAME_LAYOUT_WIDTH="LayoutWidth";
    private static final String JSON_NAME_LAYOUT_HEIGHT="LayoutHeight";
    private static final String JSON_NAME_LAYOUT_SCALE="LayoutScale";
    private static final String JSON_NAME_LATTERS="Latters";

    /**
     * Static, so shared by every instance; set when a pinch begins and cleared when the last
     * finger lifts, and while set it blocks drag, drag setup and rotation.
     */
    public static boolean sScaling = false;

    /**
     * コンストラクタ
     */
    public LatterLayout(Context context) {
        super(context);
        init();
    }
    public LatterLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }
    public LatterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init();
    }
    /**
     * Reads the display size once and derives mBaseLatterScale without the portrait swap that
     * onMeasure applies, then registers this view as its own surface callback so surface creation
     * and changes drive layout and painting.
     */
    private void init() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mDisplayWidth=size.x;
        mDisplayHeight=size.y;
        mBaseLatterScale=Math.min(mDisplayWidth/(float)BASE_SCREEN_WIDTH, mDisplayHeight/(float)BASE_SCREEN_HEIGHT);

        SurfaceHolder surfaceHolder = getHolder(); // SurfaceHolderを取得
        surfaceHolder.addCallback(this); // SurfaceHolderにコールバックを登録
        setFocusable(true); // フォーカス可能に
        requestFocus();
        setZOrderOnTop(false); // Surface を最背面に設定
    }
    /**
     * タッチ操作　イベントハンドラ
     */
	@Override
    public boolean onTouchEvent(MotionEvent event) {

	    // With editing off, touches go straight to the default handler and no letter can be picked
	    // or moved.
	    if (!mEditable) {
	        return false;
        }

        //ロケーションの補正
        Rect rect=getHolder().getSurfaceFrame();
        // The bitmap is painted centred in the surface, so half of the spare width and height is
        // subtracted to get bitmap coordinates; e.g. a 1080 px wide surface with a 1000 px bitmap
        // shifts x left by 40. The event keeps this shift when passed on.
        event.setLocation(
                event.getX()-((rect.right-mBitmap.getWidth())/2),
                event.getY()-((rect.bottom-mBitmap.getHeight())/2));

        //タッチ処理開始
        if(mTouchTrace==null && event.getAction()==MotionEvent.ACTION_DOWN){
            // Walks from the last letter so the one drawn on top is picked where letters overlap.
            for(int i= mLatters.size()-1; i>=0; i--){
                LatterView view= mLatters.get(i);
                if(view.contains(event.getX(),event.getY())){
                    mTouchTrace =  new TouchTrace(view);
                    break;
                }
            }
        }

        //タッチ処理
        if(mTouchTrace!=null){
            // onTouch returns false only on ACTION_UP, which drops the trace so the next down
            // starts a fresh hit test.
            if( mTouchTrace.onTouch(event) ){
                return true;
            }else{
                //タッチ処理終了
                mTouchTrace =null;
            }
        }

	    // Reached when no letter was hit or when the gesture has just ended.
	    return super.onTouchEvent(event);
	}

    /**
     * サイズ計測　イベントハンドラ
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The display is re-read on every measure and the longer side is always treated as width,
        // so a portrait screen is laid out as if it were landscape.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if(size.x<size.y){
            //縦スクリーンを横スクリーンとして処理する
            mDisplayWidth=size.y;
            mDisplayHeight=size.x;
        }else{
            mDisplayWidth=size.x;
            mDisplayHeight=size.y;
        }
        // Uses the swapped size, so a 720x1280 portrait display gives 1280x720 and a base scale of
        // 1.5.
        mBaseLatterScale=Math.min(mDisplayWidth/(float)BASE_SCREEN_WIDTH, mDisplayHeight/(float)BASE_SCREEN_HEIGHT);

        //一旦ビットマップを解放する
        if(mBitmap!=null){
            // getBitmap and getUploadBitmap hand out this same object, so any bitmap they returned
            // earlier is recycled here and can no longer be drawn.
            mBitmap.recycle();
            mBitmap = null;
            System.gc();
        }

        //横：縦の比率を設定
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The narrower parent side decides the scale. Parent 720x1000 on a 1280x720 display: scale
        // 720/1280 = 0.5625, height 1000 - (int)(720 - 405) = 685, so the bitmap is 720x685.
        // Parent 1280x600 instead: scale 0.8333, width 1280 - (int)213.33 = 1067, giving 1067x600.
        if(parentWidth<parentHeight){
            mLayoutScale=(float)parentWidth/mDisplayWidth;
            mBitmap=Bitmap.createBitmap(
                    parentWidth,
                    parentHeight-(int)(mDisplayHeight-mDisplayHeight*mLayoutScale),
                    Bitmap.Config.ARGB_8888
            );
        }else{
            mLayoutScale=(float)parentHeight/mDisplayHeight;
            mBitmap=Bitmap.createBitmap(
                    parentWidth-(int)(mDisplayWidth-mDisplayWidth*mLayoutScale),
                    parentHeight,
                    Bitmap.Config.ARGB_8888
            );
        }

        //オブジェクトサイズの比率を更新
        for(int i=0; i<getChildCount(); i++){
            // Letters size themselves from this factor, so they follow the new bitmap size.
            getChildAt(i).setParentScaleFactor(mLayoutScale);
        }

        //サイズ計測
        setMeasuredDimension(parentWidth, parentHeight);
    }

	/**
	 * スクリーンサイズに変更があったときに呼ばれる
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Both surface callbacks lay out again and repaint; initLayout reads mBitmap, so this
        // relies on onMeasure or setJSON having created it.
        initLayout();
        updateScreen();
    }

	/**
	 * サーフェイスが生成されたときに呼ばれる
	 */
	public void surfaceCreated(SurfaceHolder holder) {
	    initLayout();
        updateScreen();
	}

    /**
     * サーフェイスが破棄されるときに呼ばれる
     */
	public void surfaceDestroyed(SurfaceHolder holder) {
        //nop
	}

    /**
     * オブジェクト取得
     */
    public LatterView getChildAt(int index){
        // Indexes follow draw order, 0 being the bottom letter; these are list accessors, not a
        // view hierarchy.
        return mLatters.get(index);
    }
    public int getChildCount(){
        return mLatters.size();
    }
    /**
     * Each letter is destroyed before the list is emptied; setLatter and setJSON start with this.
     */
    public void removeAllViews(){
        for( LatterView v : mLatters){
            v.destroy();
        }
        mLatters.clear();
    }

    /**
     * レイアウト初期化
     */
    public void initLayout() {
        // Returns early with no letters, leaving mBitmap untouched.
        if(getChildCount()<=0){
            return;
        }

        //1行あたりの文字数を指定
        int gyoMaxCount=DEFAULT_LATTER_LENGTH_H_MIN;
        if( getChildCount() <= DEFAULT_LATTER_LENGTH_H_MIN ){
            gyoMaxCount=DEFAULT_LATTER_LENGTH_H;
        }

        //基準位置の決定
        int sizeX=mBitmap.getWidth();
        int sizeY=mBitmap.getHeight();

        //行毎に基準位置を調整（センター寄せのみ）
        int[] gyoLeftMargin=null;
        int[] gyoTopMargin=null;
        int[] gyoWid=null;
        if(mAdjustCenter){
            //縦中心寄せ
            int gyoCount=1+(getChildCount()-1)/gyoMaxCount;
            gyoLeftMargin=new int[gyoCount];
            gyoTopMargin=new int[gyoCount];
            gyoWid=new int[gyoCount];

            int tmpGyo=0;
            int tmpGyoWid=0;
            for(int i=0; i<getChildCount(); i++){
                //文字幅
                int wid=getChildAt(i).getImageWidth();

                //文字幅を積算
                tmpGyoWid=tmpGyoWid+wid;
                gyoWid[tmpGyo]=gyoWid[tmpGyo]+wid;
                if(i%gyoMaxCount>0){
                    // Every letter after the first of its row overlaps the previous one by 20% of its width.
                    // Three 100 px letters measure 100+80+80=260 here, while gyoWid keeps the
                    // plain sum of 300.
                    tmpGyoWid = (int) (tmpGyoWid - (wid * LATTER_INITPOS_RATIO));
                }

                //現在文字が行末か
                if((i>0 && (i+1)%gyoMaxCount==0) || i==getChildCount()-1){
                    //行毎に左寄せ位置を算出（センター寄せ用ベース位置を算出）
                    gyoLeftMargin[tmpGyo]=(sizeX-tmpGyoWid)/2;
                    //行毎に上寄せ位置を算出（センター寄せ用ベース位置を算出）
                    gyoTopMargin[tmpGyo]=sizeY/(gyoCount+1);
                    //縦中心寄せ↓
                    gyoTopMargin[tmpGyo]=gyoTopMargin[tmpGyo]*(tmpGyo+1);
                    //次の行へ
                    tmpGyoWid=0;
                    tmpGyo++;
                }
            }

        }

        //行毎の文字画像サイズ比率を設定
        float[] gyoRate=null;
        // gyoRate is each row's overlap fraction, normally 0.2.
        if(gyoLeftMargin!=null){
            gyoRate=new float[gyoLeftMargin.length];
            for(int i=0; i<gyoLeftMargin.length; i++){
                gyoRate[i]=LATTER_INITPOS_RATIO;
                // A row too wide to centre is pinned to the left edge and its overlap recomputed
                // from the plain width sum: the excess shared over gyoMaxCount-1 gaps, divided by
                // the average width over gyoMaxCount letters, all with integer division. With 5
                // per row, gyoWid 1000 and sizeX 800: (200/4)/(1000/5) = 50/200 = 0.25.
                if(gyoLeftMargin[i]<0){
                    int gyoWidTmp=gyoWid[i];
                    gyoLeftMargin[i]=0;
                    gyoRate[i]=(float)((gyoWidTmp-sizeX)/(gyoMaxCount-1))/(gyoWidTmp/gyoMaxCount);
                }
            }
        }

        //文字配置
        for(int i=0; i<getChildCount(); i++){
            //文字行
            int gyo = i/gyoMaxCount;
            //文字取得
            LatterView latt = getChildAt(i);
            //文字サイズ
            int wid = latt.getImageWidth();
            int hei = latt.getImageHeight();

            //文字位置
            int posX=0;
            int posY=0;
            // Off-centre mode only re-applies each letter's current position.
            if(!mAdjustCenter){
                posX = latt.getX();
                posY = latt.getY();

            }else{
                posX = gyoLeftMargin[gyo];
                // Centres the letter vertically on its row's line.
                posY = gyoTopMargin[gyo]-hei/2;
            }

            //文字位置設定
            latt.setLocation(posX, posY);

            //縦寄せ時の位置計算 (縦寄せ時のみ)
            if(mAdjustCenter){
                float tmpRate=LATTER_INITPOS_RATIO;
                if(gyoRate!=null){
                    tmpRate=gyoRate[gyo];
                }
                // gyoLeftMargin becomes a running x cursor: the next letter starts (1 - rate) of
                // this width further right, e.g. 80 px after a 100 px letter at rate 0.2.
                gyoLeftMargin[gyo] = (int)(posX+(wid-(wid*tmpRate)));
            }
        }
	}

	/**
	 * キャンバスへの描画
	 */
	public void updateScreen(){
        Canvas canvas = null;

        try {
            // Surface からキャンバスをロックし、書き込めるようにする
            canvas = getHolder().lockCanvas();
            // lockCanvas yields null while the surface is unavailable; returning here also skips
            // the unlock in finally.
            if(canvas == null) return;

            //枠の描画
            canvas.drawColor(Color.BLACK);
            // getBitmap re-renders background and letters into mBitmap before it is painted
            // centred over black.
            canvas.drawBitmap(getBitmap(),(canvas.getWidth()-mBitmap.getWidth())/2,(canvas.getHeight()-mBitmap.getHeight())/2,new Paint());

        } finally {
            if (canvas != null) {
                // 描画を実行する（WindowManager にバッファを渡す）
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Renders first, then returns a scaled copy only when the size differs; at the same size it
     * returns mBitmap itself, which later renders overwrite.
     */
    public Bitmap getBitmap(int width, int height){
        Bitmap bmp=getBitmap();
        if(bmp==null){
            return null;
        }
        if (bmp.getWidth()!=width || bmp.getHeight()!=height) {
            bmp=Bitmap.createScaledBitmap(bmp, width, height, true);
        }
        return bmp;
    }
    /**
     * Returns the shared buffer, not a copy: background stretched or tiled to the full size, then
     * every letter in draw order.
     */
    public Bitmap getBitmap(){
        if(mBitmap==null){
            return null;
        }

        //Bitmapへの書き込み
        Canvas canvas = new Canvas(mBitmap);
        if(mBmpDrawBg!=null){
            // Cleared to transparent first so transparent or tiled parts of the background leave
            // no earlier pixels behind.
            mBitmap.eraseColor(Color.argb(0,0,0,0));
            mBmpDrawBg.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
            mBmpDrawBg.draw(canvas);
        }else{
            canvas.drawColor(Color.WHITE);
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        //文字の書き込み
        for(int i=0; i<getChildCount(); i++){
            LatterView child = getChildAt(i);
            child.draw(canvas, paint);
        }

        return mBitmap;
    }
    /**
     * Same letters on a fully transparent background, written into the same shared buffer, so the
     * next getBitmap or repaint overwrites it.
     */
    public Bitmap getUploadBitmap(){
        if(mBitmap==null){
            return null;
        }

        //Bitmapへの書き込み
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        //文字の書き込み
        for(int i=0; i<getChildCount(); i++){
            LatterView child = getChildAt(i);
            child.draw(canvas, paint);
        }

        return mBitmap;
    }

    /**
     * 背景変更
     */
    public void setBackground(String strBg){

        BitmapDrawable bmp = null;

        if( strBg.startsWith("content://") ){

            //画像URIの場合
            InputStream in=null;
            Uri uri = Uri.parse(strBg);
            try {
                in =getContext().getContentResolver().openInputStream(uri);
                //画像を取得
                BitmapFactory.Options opt=new BitmapFactory.Options();
                // First pass reads only the image's dimensions.
                opt.inJustDecodeBounds=true;
                BitmapFactory.decodeStream(in, null, opt);
                in.close();

                // Start calculating real size
                opt.inSampleSize=Math.max(opt.outWidth/mDisplayWidth, opt.outHeight/mDisplayHeight);
                opt.inSampleSize=Math.max(1, opt.inSampleSize);

                in =getContext().getContentResolver().openInputStream(uri);
                opt.inJustDecodeBounds=false;
                Bitmap bmpTmp = BitmapFactory.decodeStream(in, null, opt);
                bmp = new BitmapDrawable(bmpTmp);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e2) {
                        //nop
                    }
                }
            }

        }else{

            //リソース指定の場合
            String[] strs = strBg.split(",");
            String bgName = strBg;
            boolean stretch=false;
            if(strs.length>1){
                bgName = strs[0];
                stretch = Boolean.valueOf(strs[1]);
            }

            int bmp_id= getResources().getIdentifier(bgName,"drawable",getContext().getPackageName());
            // The transparent resource is replaced by a 1x1 transparent bitmap which, tiled over
            // the cleared buffer, leaves it transparent.
            if ( bmp_id== R.drawable.create_bg_transparent) {
                //create_bg_transparentの場合は透明な1x1画像で代替
                bmp= new BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }else {
                //drawableから取得
                bmp = (BitmapDrawable) getResources().getDrawable(bmp_id);
            }

            //ストレッチしない場合、繰り返す
            if(!stretch){
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }

        //反映
        mBmpDrawBg = bmp;
        mBackground=strBg;
        updateScreen();

    }

    /**
     * 指定した文字を一番手前に持ってくる
     */
    public void bringChildToFront(LatterView tag) {
        // Removing and re-adding moves the letter to the end of the list, so it is drawn last and
        // wins hit tests.
        mFrontChild=tag;

        //文字の順番を変更する（指定したオブジェクトを最前面に）
        mLatters.remove(tag);
        mLatters.add(tag);

        updateScreen();
    }

    /**
     * 文字列で入力
     */
    public void setLatter(String latters) {
        setLatter(latters, null);
    }
    /**
     * Rebuilds the letters from scratch, one per UTF-16 char, each created with its position as
     * index. With attachInfo, every letter copies its colour and takes the current layout scale;
     * without it, no parent scale is set here.
     */
    public void setLatter(String latters, LatterView attachInfo) {
        removeAllViews();

        // 文字を一文字ずつ分解
        char[] list =latters.toCharArray();
        // E.g. with a base scale of 1.5, an 11-char string gives each letter 0.9 instead of 1.5.
        float latterScale = (list.length>10 ? DEFAULT_LATTER_SCALE_MIN : DEFAULT_LATTER_SCALE) ;

        for(int i=0; i<list.length;i++){
            //文字の生成
            LatterView latter = createLatter(i);
            latter.setLatter(list[i]);
            latter.setScaleFactor(mBaseLatterScale * latterScale);
            if (attachInfo!=null) {
                latter.setColor(attachInfo);
                latter.setParentScaleFactor(mLayoutScale);
            }
        }
    }

    /**
     * 文字スタイルの変更
     */
    public void changeLatter(String latters){
        // Needs at least one existing letter. The shallow copy keeps references to the old letters
        // after setLatter clears the list, so their font, positions and scales can still be read.
        ArrayList<LatterView> beforeLatter = (ArrayList<LatterView>)mLatters.clone();
        String font = beforeLatter.get(0).getFont();

        //新規文字を変更
        setLatter(latters, getChildAt(0));
        ArrayList<LatterView> newLatter = (ArrayList<LatterView>) mLatters.clone();

        //文字の入れ替え
        mLatters.clear();
        // Rebuilds the list in the old z-order by matching indexes: old order [0, 2, 1] with four
        // new letters yields [0, 2, 1] here, and the next loop appends 3.
        while( mLatters.size()<beforeLatter.size() && mLatters.size()<newLatter.size() ){
            for(int i=0; i<beforeLatter.size(); i++){
                for(int j=0; j<newLatter.size(); j++){
                    LatterView latt1 = beforeLatter.get(i);
                    LatterView latt2 = newLatter.get(j);
                    if(latt1.getIndex() == latt2.getIndex()){
                        mLatters.add(latt2);
                        break;
                    }
                }
            }
        }
        // New letters whose index had no old counterpart are added on top in creation order.
        for(int j=0; j<newLatter.size(); j++){
            LatterView latt2 = newLatter.get(j);
            if(!mLatters.contains(latt2)){
                mLatters.add(latt2);
            }
        }

        // Centring is switched on for one layout pass so new letters get centred places, then off
        // so later layouts keep positions; old-index letters are moved back below.
        setAdjustCenter(true);
        initLayout();
        setAdjustCenter(false);

        //reset latters
        for(int i=0; i<getChildCount(); i++){
            LatterView latt1 = getChildAt(i);
            // Every letter, new ones included, gets the old bottom letter's font.
            latt1.changeFont(font);

            if(i<beforeLatter.size()){
                for(int j=0; j<beforeLatter.size(); j++){
                    LatterView latt2 = beforeLatter.get(j);
                    if(latt2.getIndex()==latt1.getIndex()){
                        latt1.setLocation(latt2.getX(), latt2.getY());
                        latt1.setScaleFactor(latt2.getScaleFactor());
                        break;
                    }
                }
            }
        }

    }
    /**
     * Applies to every letter without repainting; updateLatters rebuilds the letter images and
     * repaints.
     */
    public void setLatterColor(int color1, int color2, int image_type) {
        for(int i=0; i<getChildCount(); i++){
            getChildAt(i).setColor(color1, color2, image_type);
        }
    }
    public void changeFont(String font) {
        for(int i=0; i<getChildCount(); i++){
            getChildAt(i).changeFont(font);
        }
    }

    /**
     * The bottom letter's font stands for the whole text; null when empty.
     */
    public String getFont() {
        return (getChildCount()>0) ? getChildAt(0).getFont() : null;
    }

    public void updateLatters() {
        for(int i=0; i<getChildCount(); i++){
            getChildAt(i).updateImage();
        }
        updateScreen();
    }

    public LatterView getFocusLatter(){
        return mFrontChild;
    }
    /**
     * Takes effect on the next initLayout.
     */
    public void setAdjustCenter(boolean adjustCenter){
        mAdjustCenter=adjustCenter;
    }

    public void setEditable(boolean editable){
        mEditable=editable;
    }

    /**
     * These report the bitmap's size, not the view's, and need mBitmap to exist.
     */
    public int getLayoutWidth(){
        return mBitmap.getWidth();
    }
    public int getLayoutHeight(){
        return mBitmap.getHeight();
    }

    /**
     * 出力JSONを取得します。*
     */
    public JSONObject getJSON(){
        // Background is written only when set; LayoutScale is saved so setJSON can restore the
        // letters' scale, and letters are written in draw order so stacking survives. On
        // JSONException the partly filled object is returned.
        JSONObject result=new JSONObject();
        try
        {
            // Background
            if(mBackground!=null){
                result.put(JSON_NAME_BACKGROUDN, mBackground);
            }

            //Layout Info
            result.put(JSON_NAME_LAYOUT_WIDTH, mBitmap.getWidth());
            result.put(JSON_NAME_LAYOUT_HEIGHT, mBitmap.getHeight());
            result.put(JSON_NAME_LAYOUT_SCALE, mLayoutScale);

            // Latters
            JSONArray latters=new JSONArray();
            for(int i=0; i<getChildCount(); i++){
                latters.put(getChildAt(i).getJSON());
            }
            result.put(JSON_NAME_LATTERS, latters);

        }catch(JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }
    @Override
    public void setJSON(JSONObject json) {
        // Keeps the current bitmap and layout scale.
        setJSON(json, false);
    }
    /**
    * 設定JSONを時期化します。
    */
    public void setJSON(JSONObject json, boolean initSize){

        //過去の情報を削除し、初期化
        removeAllViews();

        try {
            //**Backgoruond
            if(!json.isNull(JSON_NAME_BACKGROUDN)){
                // setBackground decodes the image and also repaints.
                mBackground=json.getString(JSON_NAME_BACKGROUDN);
                if(mBackground!=null) {
                    setBackground(mBackground);
                }
            }else{
                // Data without a background drops the one set before.
                mBackground=null;
                mBmpDrawBg=null;
            }

            //**Layout info
            if(initSize){
                int w=json.getInt(JSON_NAME_LAYOUT_WIDTH);
                int h=json.getInt(JSON_NAME_LAYOUT_HEIGHT);
                mBitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
                // The bitmap is the saved layout's size, so the letters take its scale too
                mLayoutScale = (float)json.getDouble(JSON_NAME_LAYOUT_SCALE);
            }

            //**Latters
            JSONArray latters=json.getJSONArray(JSON_NAME_LATTERS);
            // LayoutScale is read even when initSize is false, so data without it loads no
            // letters.
            float layoutScale = (float)json.getDouble(JSON_NAME_LAYOUT_SCALE);
            for(int i=0; i<latters.length(); i++){
                //Latterのインスタンス化
                LatterView latter=createLatter(i);
                latter.setJSON(latters.getJSONObject(i));

                // バージョン時の比率を設定
                latter.setParentScaleFactor(layoutScale);
                latter.setParentScaleFactor(mLayoutScale);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Takes the colour of the first saved letter and applies it to every current letter; an empty
     * array throws, which is caught and changes nothing.
     */
    public void setColorFromJSON(JSONObject json) {
        try {
            JSONObject jsonObj = json.getJSONArray(JSON_NAME_LATTERS).getJSONObject(0);
            for(int i = 0; i< getChildCount(); ++i){
                getChildAt(i).setColorFromJSON(jsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends on top of the draw order; the index given here is what changeLatter matches old and
     * new letters by.
     */
    private LatterView createLatter(int index){
        LatterView latter = new LatterView(getContext(), index);
        mLatters.add(latter);
        return latter;
    }

    /**
     * タッチトレース
     * 一連のタッチ動作に対し、同じオブジェクトが選択される。
     */
    private class TouchTrace {
        private LatterView mTarget;
        private boolean mScaling=false;
        /**
         * Raw screen coordinates of the finger and the target's position, both captured at
         * touch-down, from which drags are measured.
         */
        private float mDownX;
        private float mDownY;
        private float mDownLeftMargin;
        private float mDownTopMargin;
        /**
         * Pinch pivot: the target's centre when the scale began.
         */
        private int mScalingX;
        private int mScalingY;
        private float mAngle;

        private ScaleGestureDetector mScaleGestureDetector;
        private RotationGestureDetector mRotationGestureDetector;

        private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener(){

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch starts only if no rotation is active; capturing the centre once lets the
                // letter grow around a fixed point.
                if (!RotationGestureDetector.sRotating) {
                    sScaling = true;
                    mScalingX = mTarget.getX()+mTarget.getImageWidth()/2;
                    mScalingY = mTarget.getY()+mTarget.getImageHeight()/2;
                }
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if(!RotationGestureDetector.sRotating) {
                    sScaling=true;

                    updateScale(detector);
                }
                // Returning true marks each step as consumed, so the detector reports the next
                // factor relative to this event rather than to the pinch's start.
                return true;
            }

            private void updateScale(ScaleGestureDetector detector) {
                // スケールをズームイン/アウトの変数へ入れる
                float scale = detector.getScaleFactor();
                // The pinch's change is amplified by 5% and applied relative to the current scale.
                // For example, 1.1 becomes 1.105 and 0.9 becomes 0.895; a still pinch (1.0) keeps
                // the size.
                scale = (float) (1 + (scale - 1) * 1.05);
                // Multiplying onto the current factor lets successive pinch steps accumulate.
                scale *= mTarget.getScaleFactor();

                // 最大・最小サイズで制限します
                //最大サイズを決定
                if ((scale) > mBaseLatterScale*SCALE_MAX) {
                    scale = mBaseLatterScale*SCALE_MAX;
                }
                //最小サイズを決定
                else if ( (scale) < SCALE_MIN ) {
                    scale = SCALE_MIN;
                }

                // When the clamped value equals the current one, as at a limit, nothing is moved
                // or repainted.
                if (scale != mTarget.getScaleFactor()) {
                    mTarget.setScaleFactor(scale);

                    //移動、補正、画面更新
                    mTarget.setCenterLocation(mScalingX, mScalingY);
                    adjustLatterPosition();
                    updateScreenLocal();
                }
            }
        };

        public RotationGestureListener mRotationListener = new RotationGestureListener() {

            @Override
            public void onRotationBegin(RotationGestureDetector rotationDetector) {

            }

            @Override
            public void onRotation(RotationGestureDetector rotationDetector) {
                // Rotation is ignored during a pinch; once it starts, sRotating blocks scaling and
                // dragging. onTouch repaints after each event, so this only sets the angle.
                if (!sScaling) {
                    RotationGestureDetector.sRotating = true;

                    mTarget.setRotate(rotationDetector.getDeltaAngle());
                }
            }

            @Override
            public void onRotationEnd(RotationGestureDetector rotationDetector) {

            }
        };

        /**
         * Both detectors stay bound to this one target for the life of the gesture.
         */
        public TouchTrace(LatterView target){
            mTarget=target;
            mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleListener);
            mRotationGestureDetector = new RotationGestureDetector(mRotationListener);
        }

        /**
         * Both detectors see every event before the drag handling. Pointer down and up events
         * carry a pointer index in getAction, so they match no case and only trigger a repaint.
         */
        public boolean onTouch(MotionEvent e){
            mScaleGestureDetector.onTouchEvent(e);
            mRotationGestureDetector.onTouchEvent(e);

            switch(e.getAction()) {
                // Down
                case MotionEvent.ACTION_DOWN:
                    // A down only reaches here as the first event of a new trace; while a pinch is
                    // still flagged it neither sets a drag base nor reorders letters.
                    if (!sScaling) {
                        mDownX = e.getRawX();
                        mDownY = e.getRawY();
                        mDownLeftMargin = mTarget.getX();
                        mDownTopMargin = mTarget.getY();

                        //対象を最前面へ
                        bringChildToFront(mTarget);
                        makeTempScreen();
                    }
                    break;

                // Move
                case MotionEvent.ACTION_MOVE:
                    if(!sScaling && !RotationGestureDetector.sRotating) {

                        // Position at down plus finger travel since down: a letter at x 100
                        // dragged 30 px right goes to 130.
                        int moveX = (int) (mDownLeftMargin + (int) (e.getRawX() - mDownX));
                        int moveY = (int) (mDownTopMargin + (int) (e.getRawY() - mDownY));

                        //移動
                        mTarget.setLocation(moveX, moveY);
                        adjustLatterPosition();
                    }
                    break;

                // Up
                case MotionEvent.ACTION_UP:
                    // sScaling is cleared only when the last finger lifts; the full repaint then
                    // draws the target back into the buffer, which lacked it during the gesture.
                    if(e.getPointerCount() == 1) {
                        sScaling = false;
                    }
                    updateScreen();
                    return false;
            }

            //画面更新
            updateScreenLocal();
            return true;
        }

        /**
         * Fills the shared buffer with background and every letter except the target, which stays
         * out of it until the next full render.
         */
        private void makeTempScreen(){
            Canvas canvas = new Canvas(mBitmap);
            if(mBmpDrawBg!=null){
                mBitmap.eraseColor(Color.argb(0,0,0,0));
                mBmpDrawBg.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
                mBmpDrawBg.draw(canvas);
            }else{
                canvas.drawColor(Color.WHITE);
            }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
            //文字の書き込み
            for(int i=0; i<getChildCount(); i++){
                LatterView child = getChildAt(i);
                if(child!=mTarget){
                    child.draw(canvas, paint);
                }
            }
        }

        /**
         * Paints the cached buffer plus the target at its current place; clipping to the buffer's
         * rectangle keeps a half-outside letter within the layout area.
         */
        private void updateScreenLocal(){
            Canvas canvas = null;
            try {
                // Surface からキャンバスをロックし、書き込めるようにする
                canvas = getHolder().lockCanvas();
                if(canvas == null) return;
        
                //一時マージン
                int basePointX = (canvas.getWidth()-mBitmap.getWidth())/2;
                int basePointY = (canvas.getHeight()-mBitmap.getHeight())/2;

                //枠の描画
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                canvas.clipRect(basePointX, basePointY, basePointX+mBitmap.getWidth(), basePointY+mBitmap.getHeight());

                canvas.drawColor(Color.BLACK);
                //画面反映
                canvas.drawBitmap(mBitmap,basePointX,basePointY,paint);

                //選択オブジェクトのみを描画
                mTarget.draw(canvas, paint, basePointX + mTarget.getX(), basePointY + mTarget.getY());

            } finally {
                if (canvas != null) {
                    // 描画を実行する（WindowManager にバッファを渡す）
                    getHolder().unlockCanvasAndPost(canvas);
                }
            }        
        }
        
        /**
         * Keeps at least half the letter's width and height inside the bitmap, and at the bottom
         * at least three quarters of its height. For an 800x600 bitmap and a 100x100 letter: x in
         * [-50, 750], y in [-50, 525].
         */
        private void adjustLatterPosition() {
            //移動中の文字が画面外に出たら、画面間に戻す
            int moveX=mTarget.getX();
            int moveY=mTarget.getY();
            if( moveX < -(mTarget.getImageWidth()/2)){
                moveX=-(mTarget.getImageWidth()/2);
            }else if( moveX > mBitmap.getWidth()-mTarget.getImageWidth()/2 ){
                moveX=mBitmap.getWidth()-mTarget.getImageWidth()/2;
            }
            if( moveY < -(mTarget.getImageHeight()/2)){
                moveY=-(mTarget.getImageHeight()/2);
            }else if( moveY > mBitmap.getHeight()-(mTarget.getImageHeight()-(mTarget.getImageHeight()/4)) ){
                moveY=mBitmap.getHeight()-(mTarget.getImageHeight()-(mTarget.getImageHeight()/4));
            }
            mTarget.setLocation(moveX,moveY);
        }
    }

}
