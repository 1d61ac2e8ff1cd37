/*
 * Holds one character of the graffiti text. It loads that character's layered images from assets
 * under the current font folder and tints each layer with a two-color gradient from top to bottom.
 * It stacks the tinted layers into one composite bitmap and draws that bitmap scaled, rotated and
 * translated onto a canvas. setLatter must run before coloring or drawing: it builds the
 * character-to-array table, loads the layers through changeFont and creates one ColorData per
 * layer. updateImage rebuilds the composite after color changes, and getJSON and setJSON save and
 * restore position, scale, angle, colors, font and index.
 */
package com.zalnerex.graffitimaker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * １文字ごとのデータ
 */
public class LatterView implements JSONData {

    private static final String JSON_NAME_X="x";
    private static final String JSON_NAME_Y="y";
    private static final String JSON_NAME_SCALE="scale";
    private static final String JSON_NAME_LATTER ="latter";
    private static final String JSON_NAME_COLORS ="colors";
    private static final String JSON_NAME_FONT="Font";
    private static final String JSON_NAME_INDEX="Index";
    private static final String JSON_NAME_ANGLE="angle";
    /**
     * Layer indices into both the loaded image list and the color list; setColor ignores an index
     * the current character has no layer for.
     */
    public static final int IMAGE_SHADOW = 0;
    public static final int IMAGE_OUTLINE = 1;
    public static final int IMAGE_BASE = 2;
    public static final int IMAGE_TEXTURE1 = 3;
    public static final int IMAGE_TEXTURE2 = 4;
    public static final int IMAGE_HIGHLIGHT = 5;

    private Context mContext;
    private int mIndex;

    /**
     * One lazily loaded image per layer, in the order of the character's resource array; the first
     * entry fixes mImageWidth and mImageHeight.
     */
    private ArrayList<AssetDrawable> mDrawableListOrg=null;
    private int mImageWidth=0, mImageHeight=0;
    /**
     * Composite of all tinted layers; draw paints this bitmap and contains tests its pixels for
     * alpha.
     */
    private BitmapDrawable mBmpDraw;

    private ArrayList<ColorData> mColorList=null;
    /**
     * The total scale is mScaleFactor times mParentScaleFactor; the parent factor starts at -1 so
     * setParentScaleFactor can tell it has never been set.
     */
    private float mScaleFactor =1.0f, mParentScaleFactor=-1.0f;

    private int mLatterX, mLatterY;
    private char mLatter;
    /**
     * Static, so it is shared by every instance and built once; it maps a character, as a
     * one-character string, to the name of its array resource.
     */
    private static HashMap<String, String> mHashLatterToImageTable=null;
    private float mAngle;
    /**
     * Scratch bitmap the size of one layer, reused by getColorImage to tint a layer before it is
     * copied onto the composite.
     */
    private Bitmap mBmpWork=null;
    private String mFontFileDir="font/default";

    public LatterView(Context context, int index) {
        mContext = context;
        mIndex = index;
    }

    /**
     * Recycles every bitmap this object owns; mBmpDraw still refers to its recycled bitmap
     * afterwards.
     */
    public void destroy() {
        if(mDrawableListOrg!=null) {
            for(AssetDrawable drawable : mDrawableListOrg) {
                drawable.recycle();
            }
        }
        if(mBmpDraw!=null) {
            mBmpDraw.getBitmap().recycle();
        }
        if(mBmpWork!=null) {
            mBmpWork.recycle();
            mBmpWork=null;
        }
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * 文字を設定する
     * @param c 文字
     */
    public void setLatter(char c){
        mLatter = c;
        Resources r = mContext.getResources();

        if(mHashLatterToImageTable==null) {
            String[] table = r.getStringArray(R.array.image_table);
            mHashLatterToImageTable = new HashMap<String,String>();
            for (int i = 0; i< table.length; i++){
                // The text before the first comma is the character and the text after it is the
                // array name; for example, an entry "A,foo" maps "A" to "foo".
                String[] item = table[i].split(",");
                mHashLatterToImageTable.put(item[0], item[1]);
            }
        }

        // The layers must be loaded first because the color list below is sized from
        // mDrawableListOrg.
        changeFont(mFontFileDir);
        // Every layer's colors are reset to -1; as a color int that is opaque white, not
        // transparent, so getColorImage still draws such layers.
        mColorList = new ArrayList<>();
        for (int i=0;i<mDrawableListOrg.size();i++){
            mColorList.add(new ColorData());
        }
    }

    /**
     * フォントを変更する
     * @param fontFileDir フォント名
     */
    public void changeFont(String fontFileDir) {
        mFontFileDir = fontFileDir;
        // Old layer bitmaps are freed before the list is replaced; mFontFileDir is assigned first
        // because AssetDrawable builds its path from it when constructed.
        if(mDrawableListOrg!=null) {
            for(AssetDrawable drawable : mDrawableListOrg) {
                drawable.recycle();
            }
        }

        Resources r = mContext.getResources();
        // Uses the table built by setLatter to find the array resource that lists this character's
        // layer asset names.
        int table_id = r.getIdentifier(mHashLatterToImageTable.get(""+ mLatter), "array",mContext.getPackageName());
        mDrawableListOrg = new ArrayList<>();
        TypedArray images = r.obtainTypedArray(table_id);
        for (int i=0;i<images.length();i++){
            AssetDrawable image = new AssetDrawable(images.getString(i));
            mDrawableListOrg.add(image);
        }
        images.recycle();
        // Decoding the first layer sets the size used for both the composite and the scratch
        // bitmap.
        Bitmap bmp = mDrawableListOrg.get(0).getDrawable().getBitmap();
        mImageWidth = bmp.getWidth();
        mImageHeight = bmp.getHeight();

        if(mBmpDraw!=null) {
            mBmpDraw.getBitmap().recycle();
        }
        bmp = Bitmap.createBitmap(mImageWidth,mImageHeight, Bitmap.Config.ARGB_8888);
        mBmpDraw = new BitmapDrawable(bmp);
        mBmpDraw.setAntiAlias(true);
        if(mBmpWork!=null) {
            mBmpWork.recycle();
            mBmpWork=null;
        }
        mBmpWork = Bitmap.createBitmap(mImageWidth,mImageHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * サンプルのビットマップを取得する
     * @param index サンプルのインデックス
     * @return サンプルのビットマップ
     */
    public Bitmap getSampleImage(int index) {
        // The asset name comes from the sample array and is resolved under the current font
        // folder, since AssetDrawable prefixes mFontFileDir.
        Resources r = mContext.getResources();
        TypedArray images = r.obtainTypedArray(R.array.image_sample);
        AssetDrawable drawable = new AssetDrawable(images.getString(index));
        images.recycle();
        return drawable.getDrawable().getBitmap();
    }

    /**
     * フォントを取得する
     * @return フォント名
     */
    public String getFont() {
        return mFontFileDir;
    }

    public int getX() {
        return mLatterX;
    }

    public int getY() {
        return mLatterY;
    }

    public int getImageWidth() {
        // The displayed width after both scales, truncated; for example, 200 px at scale 1.5 with
        // parent 0.5 gives 150. Before the parent factor is set, it is -1 and the result is
        // negative.
        return (int)(mImageWidth * mScaleFactor * mParentScaleFactor);
    }

    public int getImageHeight() {
        return (int)(mImageHeight * mScaleFactor * mParentScaleFactor);
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    public void setScaleFactor(float scale) {
        mScaleFactor = scale;
    }

    public void setParentScaleFactor(float scale) {
        // すでに設定値がある場合は位置も変更する
        if(mParentScaleFactor >= 0) {
            float zoom_base = scale / mParentScaleFactor;
            setLocation( (int)(mLatterX * zoom_base), (int)(mLatterY * zoom_base));
        }
        mParentScaleFactor = scale;
    }

    public void setLocation(int x, int y) {
        mLatterX = x;
        mLatterY = y;
    }

    public void setCenterLocation(int x, int y) {
        // Uses the scaled size, so the scale factors should be set first; for example, center
        // (300, 300) with a 100x80 display gives top-left (250, 260).
        mLatterX = x - getImageWidth()/2;
        mLatterY = y - getImageHeight()/2;
    }

    public void setRotate(float rotate) {
        // Adds to the current angle in degrees rather than replacing it; setJSON is where the
        // angle is set outright.
        mAngle += rotate;
    }

    public boolean contains(float x, float y) {
        // The hit test moves the point into the character's frame, divides out the total scale and
        // undoes the rotation around the unscaled image center. It is true only on a composite
        // pixel with nonzero alpha, and points outside the bitmap give false.
        float ix = x - mLatterX;
        float iy = (y - mLatterY) / (mScaleFactor * mParentScaleFactor);
        Matrix matrix = new Matrix();
        matrix.postRotate(-mAngle, mImageWidth/2, mImageHeight/2);
        float[] out = new float[2];
        matrix.mapPoints(out, new float[] {ix / (mScaleFactor * mParentScaleFactor), iy});
        x = out[0];
        y = out[1];
        Bitmap bmp = mBmpDraw.getBitmap();
        if(x >= bmp.getWidth()) return false;
        if(y >= bmp.getHeight()) return false;
        if(x < 0) return false;
        if(y < 0) return false;
        if(Color.alpha(mBmpDraw.getBitmap().getPixel((int)x, (int)y))>0) {
            return true;
        }
        return false;
    }

    /**
     * 色データをセットする
     * 文字単位で色をコピーする
     * @param lv コピーするデータ
     */
    public void setColor(LatterView lv) {
        // Shares the other instance's list object instead of copying it, so later color changes
        // through either instance affect both.
        mColorList = lv.mColorList;
    }

    public void setColor(int color, int image_type) {
        setColor(color, color, image_type);
    }

    public void setColor(int color1, int color2, int image_type) {
        if(mDrawableListOrg.size()<=image_type) return;

        // -1 in either argument leaves the layer's colors unchanged.
        if(color1!=-1 && color2!=-1) {
            ColorData cd = mColorList.get(image_type);
            cd.set(0, color1);
            cd.set(1, color2);
            mColorList.set(image_type, cd);
        }
    }

    public int getColor(int image_type) {
        return mColorList.get(image_type).get(0);
    }
    /**
     * Returns a new array holding the two stop colors, top stop first.
     */
    public Integer[] getColors(int image_type) {
        return mColorList.get(image_type).toArray(new Integer[0]);
    }

    /**
     * イメージを更新する
     */
    public void updateImage() {

        // Clears the composite, or creates it if absent, then paints layers in list order, so the
        // layer at index 5 lands over the one at index 0.
        Bitmap bmp;
        if(mBmpDraw!=null) {
            bmp = mBmpDraw.getBitmap();
            bmp.eraseColor(Color.argb(0,0,0,0));
        } else {
            bmp = Bitmap.createBitmap(mImageWidth,mImageHeight, Bitmap.Config.ARGB_8888);
            mBmpDraw = new BitmapDrawable(bmp);
            mBmpDraw.setAntiAlias(true);
        }
        for (int i=0;i<mDrawableListOrg.size();i++){
            AssetDrawable d = mDrawableListOrg.get(i);
            getColorImage(bmp, d.getDrawable().getBitmap(), i);
        }
    }

    /**
     * Tints one layer by copying it into the scratch bitmap, painting a vertical gradient with
     * SRC_IN, and drawing the result over bmpDest. SRC_IN keeps the layer's alpha but replaces its
     * color. Returns bmpDest, or null when both stops equal Color.TRANSPARENT, in which case
     * nothing is drawn.
     */
    public Bitmap getColorImage(Bitmap bmpDest, Bitmap bmp, int image_type) {

        ColorData cd = mColorList.get(image_type);
        if (cd.get(0) == Color.TRANSPARENT && cd.get(1) == Color.TRANSPARENT) {
            // 両方の色が透明の場合は描画しない
            return null;
        }

        mBmpWork.eraseColor(Color.argb(0, 0, 0, 0));
        Canvas canvas = new Canvas(mBmpWork);
        Paint paint = new Paint();

        canvas.drawBitmap(bmp, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The gradient runs from y=0 to the layer's height and CLAMP holds the end colors; with
        // two equal stops the layer gets one flat color.
        Shader linearGradientShader = new LinearGradient(0, 0, 0, bmp.getHeight(), cd.get(0), cd.get(1), Shader.TileMode.CLAMP);
        paint.setShader(linearGradientShader);
        canvas.drawRect(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1, paint);

        canvas = new Canvas(bmpDest);
        paint = new Paint();
        canvas.drawBitmap(mBmpWork, 0, 0, paint);
        return bmpDest;
    }

    public void draw(Canvas canvas, Paint paint) {
        draw(canvas, paint, mLatterX, mLatterY);
    }

    public void draw(Canvas canvas, Paint paint, int x, int y) {
        // Scales first, then rotates around the scaled center, then moves the top-left corner to
        // (x, y); each post call applies after the previous one, so the order matters.
        Matrix matrix = new Matrix();
        matrix.setScale(mScaleFactor * mParentScaleFactor, mScaleFactor * mParentScaleFactor);
        matrix.postRotate(mAngle, getImageWidth() / 2, getImageHeight() / 2);
        matrix.postTranslate(x, y);
        canvas.drawBitmap(mBmpDraw.getBitmap(), matrix, paint);
    }

    @Override
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_NAME_X, mLatterX);
            json.put(JSON_NAME_Y, mLatterY);
            json.put(JSON_NAME_SCALE, mScaleFactor);
            // The char widens to int in put, so the character is stored as its numeric code, which
            // setJSON casts back. The parent scale factor is not saved.
            json.put(JSON_NAME_LATTER, mLatter);
            JSONArray colors = new JSONArray();
            for (ColorData color:mColorList){
                colors.put(color.getJSON());
            }
            json.put(JSON_NAME_COLORS, colors);
            json.put(JSON_NAME_FONT, mFontFileDir);
            json.put(JSON_NAME_INDEX, mIndex);
            json.put(JSON_NAME_ANGLE, mAngle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void setJSON(JSONObject json) {
        // The font must be set before setLatter loads the layers. setLatter resets the colors, so
        // the colors are applied after it, and updateImage then rebuilds the composite. A missing
        // required key ends at the catch, with the fields read so far already applied.
        try {
            if(!json.isNull(JSON_NAME_FONT)) {
                String font = json.getString(JSON_NAME_FONT);
                if(font!=null) mFontFileDir = font;
            }
            setLatter((char)json.getInt(JSON_NAME_LATTER));
            mScaleFactor = (float)json.getDouble(JSON_NAME_SCALE);
            setColorFromJSON(json);
            mLatterX = json.getInt(JSON_NAME_X);
            mLatterY = json.getInt(JSON_NAME_Y);
            mAngle = (float)json.getDouble(JSON_NAME_ANGLE);
            if(!json.isNull(JSON_NAME_INDEX)) {
                mIndex = json.getInt(JSON_NAME_INDEX);
            }
            updateImage();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setColorFromJSON(JSONObject json) {
        try {
            // Accepts two formats per layer: a plain integer gives both stops that color, while an
            // object in ColorData's format gives two stops. Missing stops stay -1 and so leave
            // colors unchanged, and entries beyond the layer count are dropped by setColor.
            JSONArray colors = json.getJSONArray(JSON_NAME_COLORS);
            for(int i=0;i<colors.length();i++) {
                ColorData c = new ColorData();
                Object obj = colors.get(i);
                if(obj instanceof Integer) {
                    setColor( (Integer)obj, i);
                } else if (obj instanceof JSONObject){
                    c.setJSON(colors.getJSONObject(i));
                    setColor(c.get(0), c.get(1), i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // 遅延ロードのAsset上のイメージ
    private class AssetDrawable {
        /**
         * Holds null before the first load, after recycle, or when opening the asset threw;
         * getDrawable retries the load on each call while it is null.
         */
        private BitmapDrawable mDrawable=null;
        private String mAssetPath;

        public AssetDrawable(String assetName) {
            // The path is fixed from the font folder current at construction; changeFont recreates
            // the drawables to pick up a new folder.
            mAssetPath = mFontFileDir + "/" + assetName;
        }

        /**
         * Decodes once and caches the result; if opening or decoding throws, the stack trace is
         * printed and null is returned.
         */
        public BitmapDrawable getDrawable() {
            if(mDrawable!=null) return mDrawable;
            InputStream is = null;
            try {
                is = mContext.getAssets().open(mAssetPath);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
                mDrawable = new BitmapDrawable(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != is) {
                        is.close();
                    }
                } catch (Exception ignore) {
                }
            }
            return mDrawable;
        }
        public void recycle() {
            if(mDrawable!=null) {
                mDrawable.getBitmap().recycle();
                mDrawable = null;
            }
        }
    }

    /**
     * Two gradient stops per layer, top then bottom, both starting at -1 (leave unchanged).
     */
    private static class ColorData extends ArrayList<Integer> implements JSONData {
        private static final int COLOR_MAX = 2;
        public ColorData() {
            for (int i=0;i<COLOR_MAX;i++){
                add(-1);
            }
        }

        @Override
        public JSONObject getJSON() {
            JSONObject json = new JSONObject();
            try {
                JSONArray colors = new JSONArray();
                for (Integer color:this){
                    colors.put((int)color);
                }
                json.put(JSON_NAME_COLORS, colors);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;

        }

        @Override
        public void setJSON(JSONObject json) {
            try {
                JSONArray colors = json.getJSONArray(JSON_NAME_COLORS);
                // Each array entry overwrites the stop at the same position; the list holds only
                // two, so at most two entries are expected.
                for(int i=0;i<colors.length();i++) {
                    set(i, colors.getInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
