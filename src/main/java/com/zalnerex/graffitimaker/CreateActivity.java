/*
 * Runs the lettering editor. A LatterLayout preview loads either JSON from the launching intent or
 * the app's editable data. A ViewPager inside a sliding drawer offers a top page of shortcuts, one
 * color-palette page per letter layer, and a background picker. Palette pages carry their layer
 * index as tag; picking a color updates the focused color frame, sends the frame pair to the
 * layout through setLatterColor and rebuilds the page's sample preview. Text, font, My Color and
 * photo-background changes go out through startActivityForResult and are applied in
 * onActivityResult. mCurrentEditView, set by the page-change listener, is the shared state the
 * palette, color and sample code read, and many actions first pass a LimitChecker check.
 */
package com.zalnerex.graffitimaker;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Character create and edit screen
 */
public class CreateActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener {

    /** Graffiti Data (JSON) */
    public static final String EXTRA_JSON = "json";
    /** Input String */
    public static final String EXTRA_INPUTTEXT = "inputtext";
    /** In-editing Object */
    public static final String EXTRA_EDITDATA = "editdata";

    /**
     * Saved-state flag, set only when mEditData existed at save time; onCreate then skips the
     * intent JSON and reloads the edit data that onSaveInstanceState handed to the app object.
     */
    private static final String BUNDLE_STATE_EDITDATA = "editdata";

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each value
     * must stay distinct.
     */
    private static final int REQUEST_CODE_GALLERY = 100;
    private static final int REQUEST_CODE_CHANGE_TEXT = 101;
    private static final int REQUEST_CODE_CHANGE_FONT = 102;
    private static final int REQUEST_CODE_MY_COLOR = 103;

    /**
     * Preview of the lettering; its first child LatterView, reached through getChildAt(0), is the
     * one whose colors and sample images the palette pages read.
     */
    private LatterLayout mLatterLayout;
    /**
     * Top and background pages are inflated once and cached, so the pager re-adds the same view
     * whenever it instantiates those pages, and onPageSelected recognises them by identity.
     */
    private ViewGroup mEditTop = null;
    private ViewGroup mEditBg = null;
    /**
     * Page selected in the edit-area pager, or null before the first selection or when the adapter
     * has not instantiated that page yet; palette pages hold their layer index as tag.
     */
    private ViewGroup mCurrentEditView = null;
    /**
     * Saved record being edited; null when the screen was opened with EXTRA_JSON, until the first
     * save hands one back.
     */
    private LatterData mEditData = null;
    /**
     * Sample bitmap of the selected layer, fetched on page selection; updateSampleImage uses it as
     * both source and size of the preview.
     */
    private Bitmap mBmpSample = null;
    private GestureDetector mGestureDetector = null;
    private GestureListener mGestureListener = new GestureListener();

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create);

        // On a fresh start EXTRA_JSON is used. After a restore EXTRA_JSON is used again, unless
        // the saved flag says edit data was parked. Whenever jsonData ends up null, the app's
        // editable data is loaded and also becomes mEditData.
        String jsonData = null;
        if (savedInstanceState != null) {
            // With the flag set, jsonData stays null, so the else branch below reloads the parked
            // edit data instead of the launch JSON and the edits made before the restart are kept.
            if(!savedInstanceState.getBoolean(BUNDLE_STATE_EDITDATA, false))
                jsonData = getIntent().getStringExtra(EXTRA_JSON);
        } else {
            jsonData = getIntent().getStringExtra(EXTRA_JSON);
        }

        mLatterLayout = (LatterLayout)findViewById(R.id.create_latterlayout);

        if(jsonData != null) {
            mLatterLayout.setAdjustCenter(false);

            // A string that fails to parse is only logged, and the layout is left without that
            // data.
            try {
                mLatterLayout.setJSON(new JSONObject(jsonData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mEditData = getApp().getEditableData();

            mLatterLayout.setAdjustCenter(false);
            mLatterLayout.setJSON(mEditData.json);
        }

        EditAreaPagerAdapter adapter = new EditAreaPagerAdapter();
        ((ViewPager)findViewById(R.id.create_editarea_pager)).setAdapter(adapter);
        ((ViewPager)findViewById(R.id.create_editarea_pager)).setOnPageChangeListener(mEditAreaChangeListener);
        // If the pager has not yet instantiated page 0, this is null, and onWindowFocusChanged
        // takes that null as its cue to select page 0 and open the drawer.
        mCurrentEditView = (ViewGroup)adapter.getView(0);

        // Add onClickListener to Page Title
        PagerTitleStrip pagerTitleStrip = (PagerTitleStrip)findViewById(R.id.create_editarea_titlestrip);
        // The title strip holds its titles as TextView children; each one gets the listener that
        // moves the pager by that title's position.
        for(int i = 0;i < pagerTitleStrip.getChildCount();i ++) {
            View child = pagerTitleStrip.getChildAt(i);
            if(child instanceof TextView) {
                child.setOnClickListener(mPagerTitleClickListener);
            }
        }

        SlidingDrawer slidingDrawer = (SlidingDrawer)findViewById(R.id.create_sliding);
        // The handle image switches between the down and up arrows to match whether the drawer is
        // open or closed.
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                ImageView image = ((ImageView)findViewById(R.id.create_sliding_handle));
                image.setBackgroundResource(R.drawable.create_toolbar_down);
            }
        });

        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                ImageView image = ((ImageView)findViewById(R.id.create_sliding_handle));
                image.setBackgroundResource(R.drawable.create_toolbar_up);
            }
        });

        // Fed from onTouchEvent; of all the gestures it reports, only a double tap is acted on.
        mGestureDetector = new GestureDetector(this, mGestureListener);

        findViewById(R.id.create_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        // Display Edit Top Area
        showEditTop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only sessions that have edit data hand it to the app object. A session opened from JSON
        // and never saved sets no flag, so it is rebuilt from the intent JSON on restore.
        if(mEditData != null) {
            getApp().setEditableData(mEditData);
            outState.putBoolean(BUNDLE_STATE_EDITDATA, true);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        mLatterLayout.setAdjustCenter(false);
    }

    /**
     * Display menu
     * @param view Clicked view
     * @return true if displayed
     */
    public boolean showMenu(View view) {
        // Built anew on every click, so the visibility of Change Text and My Color is re-evaluated
        // through LimitChecker each time the menu opens.
        PopupMenu menu = new PopupMenu(this, view);
        menu.getMenuInflater().inflate(R.menu.create, menu.getMenu());

        menu.getMenu().findItem(R.id.menu_change_text).setVisible(LimitChecker.isChangeText(this));
        menu.getMenu().findItem(R.id.menu_my_color).setVisible(LimitChecker.isMyColor(this));

        menu.setOnMenuItemClickListener(this);
        menu.show();
        return true;
    }

    // Click command of Menu items
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Every branch, including an unmatched id, ends by returning true, so every click is
        // reported as handled.
        switch (item.getItemId()) {
            case R.id.menu_change_text:
                selectChangeText();
                break;
            case R.id.menu_change_font:
                selectChangeFont();
                break;
            case R.id.menu_my_color:
                selectMyColor();
                break;
            case R.id.menu_return_top:
                // Returning to the top asks first; on OK, FLAG_ACTIVITY_CLEAR_TOP clears the
                // activities stacked above an existing TopActivity before showing it.
                new AlertDialog.Builder(this).setTitle(R.string.check_title).setMessage(R.string.check_return_top)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(CreateActivity.this, TopActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once: the default back handling runs only from the dialog's OK
        // button, and Cancel keeps the editor open.
        new AlertDialog.Builder(this).setTitle(R.string.check_title).setMessage(R.string.check_back)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CreateActivity.super.onBackPressed();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public boolean onTouchEvent (MotionEvent event){
        // Events the gesture detector consumes stop here; all others fall through to the default
        // handling.
        if(mGestureDetector.onTouchEvent(event))
            return true;

        return super.onTouchEvent(event);
    }

    /**
     * Request Input text
     */
    private void selectChangeText() {
        // When LimitChecker.checkChangeText returns false, the method returns without launching
        // anything.
        if(!LimitChecker.checkChangeText(this))
            return;

        // The text screen is started in MODE_RESULT; its reply is handled in onActivityResult
        // under REQUEST_CODE_CHANGE_TEXT and read from EXTRA_INPUTTEXT.
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra(TextInputActivity.EXTRA_MODE, TextInputActivity.MODE_RESULT);
        startActivityForResult(intent, REQUEST_CODE_CHANGE_TEXT);
    }

    /**
     * Change font
     */
    private void selectChangeFont() {
        Intent intent = new Intent(this, RandomActivity.class);
        intent.putExtra(RandomActivity.EXTRA_MODE, RandomActivity.MODE_RESULT);
        // The current layout JSON is sent with the request; the JSON returned under EXTRA_JSON
        // replaces the whole layout in onActivityResult.
        intent.putExtra(RandomActivity.EXTRA_JSON, mLatterLayout.getJSON().toString());
        startActivityForResult(intent, REQUEST_CODE_CHANGE_FONT);
    }

    /**
     * Select from My Colors
     */
    private void selectMyColor() {
        // Gated like the text change: when LimitChecker.checkMyColor returns false, nothing
        // further happens.
        if(!LimitChecker.checkMyColor(this))
            return;

        // With no saved records the list would be empty, so only a message is shown and no request
        // is started.
        if(LatterData.getLatterData(this).length == 0) {
            // If no saved data
            new AlertDialog.Builder(this).setMessage(R.string.no_mycolor_graffiti).setPositiveButton(R.string.ok, null).show();
            return;
        }

        Intent intent = new Intent(this, ListActivity.class);
        intent.putExtra(ListActivity.EXTRA_MODE, ListActivity.MODE_MY_COLOR);
        startActivityForResult(intent, REQUEST_CODE_MY_COLOR);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs page 0's selection logic by hand and slides the drawer open. Once page 0 exists,
        // this sets mCurrentEditView and the block does not run again; if it is still null, the
        // block repeats on the next focus change.
        if(mCurrentEditView == null) {
            mEditAreaChangeListener.onPageSelected(0);

            ((SlidingDrawer)findViewById(R.id.create_sliding)).animateOpen();
        }

    }

    // OnClick for common in Edit Area
    private View.OnClickListener mClickCommon = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Layer and top buttons jump to the page whose title matches the string id, resolved
            // through getPositionFromStrResId, so each id used here must appear in the adapter's
            // title list.
            switch (v.getId()) {
                case R.id.create_btn_base:
                    changeEditArea(R.string.base);
                    break;
                case R.id.create_btn_outline:
                    changeEditArea(R.string.outline);
                    break;
                case R.id.create_btn_texture_up:
                    changeEditArea(R.string.texture_up);
                    break;
                case R.id.create_btn_texture_down:
                    changeEditArea(R.string.texture_down);
                    break;
                case R.id.create_btn_background:
                    changeEditArea(R.string.background);
                    break;
                case R.id.create_btn_shadow:
                    changeEditArea(R.string.shadow);
                    break;
                case R.id.create_btn_highlight:
                    changeEditArea(R.string.highlight);
                    break;
                case R.id.create_btn_edittop:
                    changeEditArea(R.string.edit_top);
                    break;
                case R.id.create_btn_change_text:
                    selectChangeText();
                    break;
                case R.id.create_btn_change_font:
                    selectChangeFont();
                    break;
                case R.id.create_btn_save:
                    // The dialog receives the current mEditData, which is null when the screen
                    // came from JSON and nothing has been saved yet. The record it reports back is
                    // kept, so later saves and onSaveInstanceState use it.
                    new SaveDialog(CreateActivity.this).show(mEditData, mLatterLayout, new SaveDialog.OnSaveCompleteListener() {
                        @Override
                        public void onComplete(LatterData data) {
                            mEditData = data;
                        }
                    });
                    break;
            }

        }
    };

    /**
     * Display Edit Top Area
     * @return Edit Top View
     */
    private ViewGroup showEditTop() {

        // Inflated on the first call only; later calls return the same view, so listeners are
        // wired once and instantiateItem can re-add it after destroyItem removed it.
        if(mEditTop == null) {

            // Initialize if it is the first display
            mEditTop = (ViewGroup)getLayoutInflater().inflate(R.layout.create_edittop, null);
            mEditTop.findViewById(R.id.create_btn_base).setOnClickListener(mClickCommon);
            mEditTop.findViewById(R.id.create_btn_outline).setOnClickListener(mClickCommon);
            mEditTop.findViewById(R.id.create_btn_texture_up).setOnClickListener(mClickCommon);
            mEditTop.findViewById(R.id.create_btn_texture_down).setOnClickListener(mClickCommon);
            mEditTop.findViewById(R.id.create_btn_background).setOnClickListener(mClickCommon);
            mEditTop.findViewById(R.id.create_btn_shadow).setOnClickListener(mClickCommon);
            mEditTop.findViewById(R.id.create_btn_highlight).setOnClickListener(mClickCommon);
            mEditTop.findViewById(R.id.create_btn_change_text).setOnClickListener(mClickCommon);
            mEditTop.findViewById(R.id.create_btn_change_font).setOnClickListener(mClickCommon);
            mEditTop.findViewById(R.id.create_btn_save).setOnClickListener(mClickCommon);
        }

        return mEditTop;

    }

    //region Color Palette

    /**
     * Color palette click
     */
    private View.OnClickListener mClickColorPalette = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag is the PaletteInfo set by setPaletteColor; an empty color array marks the
            // layer-off cell.
            PaletteInfo paletteInfo = (PaletteInfo)v.getTag();
            int[] colors = paletteInfo.nColors;

            // The white-black palette and the layer-off cell each need a LimitChecker check to
            // pass; other palettes are not gated.
            if(paletteInfo.nResId == R.array.color_palette_white_black) {
                if(!LimitChecker.checkPaletteWhiteBlack(CreateActivity.this))
                    return;
            } else {

                if((colors.length <= 0) && !LimitChecker.checkLayerOff(CreateActivity.this))
                    return;

            }

            // A non-empty palette opens a dialog. An empty one means layer off, so the color 0 is
            // applied at once through the same listener, which shows it as the none pattern.
            if(colors.length > 0) {

                // The dialog is anchored on the tapped cell and given the focused frame's tag as
                // the current color, so the focused frame must already hold an Integer tag.
                ColorPaletteDialog dialog = new ColorPaletteDialog(CreateActivity.this, v, colors, (int)mClickSelectColorView.focusView.getTag());
                dialog.setOnColorSelectListener(mClickColorPaletteDialog);
                dialog.show();

            } else {
                // Select without color if none
                mClickColorPaletteDialog.onColorSelect(0);
            }

        }
    };

    /**
     * During color selection in Dialog
     */
    private ColorPaletteDialog.OnColorSelectListener mClickColorPaletteDialog = new ColorPaletteDialog.OnColorSelectListener() {
        @Override
        public void onColorSelect(int color) {

            // Layer index of the selected palette page, set by createColorPaletteCommon; this
            // listener is reached only from palette cells, so the page is a palette page here.
            int nTag = (int)mCurrentEditView.getTag();

            // 0 is the no-color value throughout: it is shown as the none drawable rather than a
            // transparent fill, yet stored as the tag like any other color.
            if(color == 0) {
                mClickSelectColorView.focusView.setBackgroundResource(R.drawable.create_palette_none);
            } else {
                mClickSelectColorView.focusView.setBackgroundColor(color);
            }
            mClickSelectColorView.focusView.setTag(color);

            // These tags are read after the setTag above has stored the new colour on the focused
            // frame, so the pair already holds the selection. For a single-colour layer the second
            // value repeats the first.
            Integer nColor1 = (Integer)mCurrentEditView.findViewById(R.id.create_editcolor_color_frame1).getTag();
            Integer nColor2 = null;
            View v = mCurrentEditView.findViewById(R.id.create_editcolor_color_frame2);
            if(v != null)
                nColor2 = (Integer)v.getTag();
            if(nColor2 == null)
                nColor2 = nColor1;
            // This happens when frame2 is focused and showColorPaletteCommon left frame1 untagged
            // for a layer color of -1; then only the frame changes and the lettering is left as it
            // was.
            if(nColor1 == null)
                return;

            // Both colors go to the layer named by nTag, then the letters are redrawn, the sample
            // preview is rebuilt and the palette highlight moves to the cells that contain the new
            // color.
            mLatterLayout.setLatterColor(nColor1, nColor2, nTag);
            mLatterLayout.updateLatters();

            updateSampleImage();

            setPaletteFocus((ViewGroup)mCurrentEditView.findViewById(R.id.create_editcolor_palette), color);

        }
    };

    // Focus handling for the color frames
    private class OnSelectColorViewClickListener implements View.OnClickListener {

        /**
         * A single instance shared by every palette page; it keeps pointing at a frame of the
         * previous page until showColorPaletteCommon focuses frame1 of the newly selected one.
         */
        public View focusView = null; // Currently selected View

        public void onClick(View v) {

            // The highlight lives on the frame's parent, so the old parent is cleared before the
            // new one is marked, leaving one highlighted frame.
            if(focusView != null)
                ((View)focusView.getParent()).setBackground(null);

            focusView = v;
            ((View)focusView.getParent()).setBackgroundResource(R.drawable.color_focus_bg);
            // Palette cells whose color arrays include the frame's color are highlighted, so the
            // palette shows which swatches contain it.
            setPaletteFocus((ViewGroup) mCurrentEditView.findViewById(R.id.create_editcolor_palette), (int)focusView.getTag());

        }
    }
    private OnSelectColorViewClickListener mClickSelectColorView = new OnSelectColorViewClickListener();

    // Create Palette
    @SuppressLint("InflateParams")
    private ViewGroup createColorPaletteCommon(int position, boolean bColorFrame2) {
        // Index 0 is the first color frame and index 1 the second; the loop below drops index 1
        // for single-color layers.
        int[] nColorFrameIDs = new int[]{ R.id.create_editcolor_color_frame1, R.id.create_editcolor_color_frame2 };

        // layoutInflate
        ViewGroup paletteView = (ViewGroup)getLayoutInflater().inflate(R.layout.create_editcolor, null);

        paletteView.findViewById(R.id.create_btn_edittop).setOnClickListener(mClickCommon);
        paletteView.findViewById(R.id.create_btn_save).setOnClickListener(mClickCommon);

        // Set Color View
        for(int i = 0;i < nColorFrameIDs.length;i ++) {
            View colorFrame = paletteView.findViewById(nColorFrameIDs[i]);
            if(colorFrame != null)
                colorFrame.setOnClickListener(mClickSelectColorView);

            // For single-color layers the second frame is removed and its container hidden.
            // Afterwards findViewById for frame2 returns null, which onColorSelect,
            // showColorPaletteCommon and the bNoColor argument below use to tell single-color
            // pages from two-color pages.
            if(!bColorFrame2 && i > 0) {
                // Remove if two colors cannot be set
                ViewGroup parent = (ViewGroup)colorFrame.getParent();
                parent.removeView(colorFrame);
                parent.setVisibility(View.GONE);
            }
        }

        // Set Color Palette
        TypedArray paletteList = getResources().obtainTypedArray(R.array.color_palette);
        // bNoColor is true exactly when frame2 was removed. Example: outline passes false for
        // bColorFrame2, its frame2 is removed, bNoColor becomes true and the layer-off cell is
        // offered if LimitChecker.isLayerOff allows it. Base passes true, so it never offers that
        // cell.
        setPaletteColor((ViewGroup) paletteView.findViewById(R.id.create_editcolor_palette),
                paletteList, 0,
                paletteView.findViewById(R.id.create_editcolor_color_frame2) == null);
        paletteList.recycle();

        // The layer index becomes the page tag, read back by showColorPaletteCommon, onColorSelect
        // and updateSampleImage.
        paletteView.setTag(position);

        return paletteView;
    }
    private void showColorPaletteCommon(ViewGroup paletteView) {
        int[] nColorFrameIDs = new int[]{ R.id.create_editcolor_color_frame1, R.id.create_editcolor_color_frame2 };

        // Colors come from the first LatterView. At most two are shown, one per frame, and
        // afterwards frame1 is focused, which moves the shared focus onto this page.
        int pos = (int)paletteView.getTag();
        Integer[] nColor = mLatterLayout.getChildAt(0).getColors(pos);

        int nCount = Math.min(nColor.length, 2);

        for(int i = 0;i < nCount;i ++) {
            View v = paletteView.findViewById(nColorFrameIDs[i]);

            // A color of -1 leaves its frame as inflated and untagged, and a single-color page has
            // no frame2.
            if(nColor[i] == -1 || v == null)
                continue; // Skip if no color

            // Example: layer colors of an opaque red and 0 give frame1 a red fill and frame2 the
            // none pattern, tagged with the red value and 0.
            if(nColor[i] == 0) {
                // None
                v.setBackgroundResource(R.drawable.create_palette_none);
            } else {
                v.setBackgroundColor(nColor[i]);
            }

            v.setTag(nColor[i]);
        }

        // Set focus to VIEW of the first
        mClickSelectColorView.onClick(paletteView.findViewById(nColorFrameIDs[0]));

    }
    /**
     * Set Palette Color
     * @return Next palette position
     */
    private int setPaletteColor(ViewGroup palette, TypedArray nPaletteType, int nPos, boolean bNoColor) {

        // Walks the palette tree depth first and gives each leaf the next entry of the palette
        // list; nPos threads through the recursion, so numbering continues across nested groups.
        // Example: two rows of three cells take entries 0–2 and 3–5, and 6 is returned.
        int nChildCount = palette.getChildCount();

        for(int i = 0;i < nChildCount;i ++) {
            View v = palette.getChildAt(i);

            if(v instanceof ViewGroup) {

                // If VIEWGROUP, process recursively
                nPos = setPaletteColor((ViewGroup) v, nPaletteType, nPos, bNoColor);
                continue;

            }

            // Leaves past the end of the list get no tag and no listener.
            if(nPos >= nPaletteType.length())
                continue; // Skip if the palette list has ended

            // Each list entry is the name of another array resource holding that palette's colors,
            // looked up by name at run time.
            String resName = nPaletteType.getString(nPos);
            nPos ++;

            int nResId = getResources().getIdentifier(resName, "array", getPackageName());
            TypedArray colors = getResources().obtainTypedArray(nResId);
            int[] nColors = new int[colors.length()];

            // A non-empty palette fills its cell with the color at index 9, so every non-empty
            // color array needs at least ten entries. The white-black palette is hidden unless
            // LimitChecker.isPaletteWhiteBlack allows it.
            if(nColors.length > 0) {
                for(int j = 0;j < nColors.length;j ++) {
                    nColors[j] = colors.getColor(j, Color.TRANSPARENT);
                }
                v.setBackgroundColor(nColors[9]);

                if(nResId == R.array.color_palette_white_black && !LimitChecker.isPaletteWhiteBlack(this)) {
                    v.setVisibility(View.GONE);
                }
            } else {
                // Transparent (Layer OFF)
                if(bNoColor) {
                    // If colorable, display color palette
                    ((ImageView)v).setImageResource(R.drawable.create_palette_none);
                    // An empty array is the layer-off cell. It shows the none image only on
                    // single-color pages, and the check below hides it on every page when
                    // LimitChecker.isLayerOff returns false.
                    v.setVisibility(View.VISIBLE);
                } else {
                    // If not colorable, hide
                    v.setVisibility(View.GONE);
                }

                if(!LimitChecker.isLayerOff(this)) {
                    v.setVisibility(View.GONE);
                }
            }
            colors.recycle();

            // Hidden cells still get their PaletteInfo and listener; setPaletteFocus reads the tag
            // of every leaf it meets.
            v.setTag(new PaletteInfo(nResId, nColors));
            v.setOnClickListener(mClickColorPalette);
        }

        return nPos;

    }
    // Palette information
    private static class PaletteInfo {

        /**
         * The resource id identifies the white-black palette for gating; nColors is the full color
         * list, empty for layer off, used by the dialog and by focus matching.
         */
        public final int nResId;
        public final int[] nColors;

        public PaletteInfo(int nResId, int[] nColors) {
            this.nResId = nResId;
            this.nColors = nColors;
        }

    }
    // Set focus color to the palette
    private void setPaletteFocus(ViewGroup palette, int nColor) {
        // Clears the highlight on every leaf's parent, then marks each leaf whose array contains
        // nColor exactly. Several cells can end up marked, or none when no array holds the color.
        int nChildCount = palette.getChildCount();

        for(int i = 0;i < nChildCount;i ++) {
            View v = palette.getChildAt(i);

            if(v instanceof ViewGroup) {
                // If VIEWGROUP, process recursively
                setPaletteFocus((ViewGroup)v, nColor);
                continue;
            }

            ((View)v.getParent()).setBackground(null);
            int[] nPaletteColors = ((PaletteInfo)v.getTag()).nColors;

            for(int j = 0;j < nPaletteColors.length;j ++) {
                if(nPaletteColors[j] == nColor) {
                    ((View) v.getParent()).setBackgroundResource(R.drawable.color_focus_bg);
                    break;
                }
            }
        }
    }

    //endregion

    //region Background Selection
    /**
     * Edit screen when selecting a background
     */
    @SuppressLint("InflateParams")
    private ViewGroup showEditBg() {

        // Built once like the top page; background images are grouped into LinearLayout pages
        // inside the ViewFlipper.
        if(mEditBg == null) {

            LayoutInflater inflater = getLayoutInflater();
            mEditBg = (ViewGroup)inflater.inflate(R.layout.create_editbg, null);

            mEditBg.findViewById(R.id.create_btn_edittop).setOnClickListener(mClickCommon);
            mEditBg.findViewById(R.id.create_btn_save).setOnClickListener(mClickCommon);

            mEditBg.findViewById(R.id.create_editbg_btn_prev).setOnClickListener(mButtonClickEditBg);
            mEditBg.findViewById(R.id.create_editbg_btn_next).setOnClickListener(mButtonClickEditBg);

            ViewFlipper flipper = (ViewFlipper)mEditBg.findViewById(R.id.create_editbg_flipper);

            // Add background to display
            TypedArray bgList = getResources().obtainTypedArray(R.array.bg_list);
            // Entry 0 of bg_list is the number of images per flipper page; backgrounds start at
            // index 1.
            int GRID_MAX = bgList.getInt(0, 0);

            LinearLayout currentLine = null;
            for(int i = 1;i < bgList.length();i ++) {

                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // A string entry names a drawable before its first comma and is kept whole as the
                // tag; a null entry becomes the from-photo button, which has no tag.
                String tag = bgList.getString(i);

                if(tag != null) {
                    // Processing image
                    String strImageName = tag.split(",")[0];
                    int nResId = getResources().getIdentifier(strImageName, "drawable", getPackageName());

                    // The transparent background is left out entirely unless
                    // LimitChecker.isTransparentBackground allows it.
                    if(nResId == R.drawable.create_bg_transparent && !LimitChecker.isTransparentBackground(this))
                        continue;

                    image.setImageResource(nResId);
                    image.setTag(tag);
                } else {
                    // From Photo
                    image.setImageResource(R.drawable.create_bg_to_photo);
                }

                image.setBackgroundResource(R.drawable.create_editbg_select);
                image.setOnClickListener(mImageClickEditBg);
                image.setPadding(4, 4, 4, 4);

                // A new page starts whenever i % GRID_MAX is 1, counting list positions rather
                // than shown images. Example: with GRID_MAX 4, pages start at i 1, 5 and 9; when
                // the transparent entry is skipped, its page holds one image fewer.
                if(i % GRID_MAX == 1) {
                    // Line Feed
                    ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    currentLine = new LinearLayout(this);
                    flipper.addView(currentLine, param);
                }

                LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                imageParam.setMargins(2, 2, 2, 2);
                // Weight 1 with MATCH_PARENT splits each page's width equally among its images.
                imageParam.weight = 1;
                currentLine.addView(image, imageParam);

            }
            bgList.recycle();

        }

        return mEditBg;

    }

    private View.OnClickListener mButtonClickEditBg = new View.OnClickListener() {
        private Animation mInFromRightAnimation, mInFromLeftAnimation, mOutToRightAnimation, mOutToLeftAnimation;
        private ViewFlipper mFlipper = null;

        public void onClick(View v) {

            // The flipper and the four animations are loaded on the first click; mEditBg already
            // exists then, because these buttons are inside it.
            if(mFlipper == null) {
                // Initialize on the first call
                mFlipper = (ViewFlipper)mEditBg.findViewById(R.id.create_editbg_flipper);

                mInFromRightAnimation = AnimationUtils.loadAnimation(CreateActivity.this, R.anim.flipper_right_in);
                mInFromLeftAnimation = AnimationUtils.loadAnimation(CreateActivity.this, R.anim.flipper_left_in);
                mOutToRightAnimation = AnimationUtils.loadAnimation(CreateActivity.this, R.anim.flipper_right_out);
                mOutToLeftAnimation = AnimationUtils.loadAnimation(CreateActivity.this, R.anim.flipper_left_out);
            }

            switch(v.getId()) {
                // Next slides the new page in from the right and the old one out to the left;
                // previous does the mirror image.
                case R.id.create_editbg_btn_next:
                    mFlipper.setInAnimation(mInFromRightAnimation);
                    mFlipper.setOutAnimation(mOutToLeftAnimation);
                    mFlipper.showNext();
                    break;
                case R.id.create_editbg_btn_prev:
                    mFlipper.setInAnimation(mInFromLeftAnimation);
                    mFlipper.setOutAnimation(mOutToRightAnimation);
                    mFlipper.showPrevious();
                    break;
            }

        }
    };

    /**
     * Click background selection image
     */
    private View.OnClickListener mImageClickEditBg = new View.OnClickListener() {
        public void onClick(View v) {

            Object tag = v.getTag();
            // Tagged images carry their bg_list string, which is passed whole to setBackground;
            // the transparent one is checked again with checkTransparentBackground when clicked.
            if(tag != null) {
                String strImageName = tag.toString().split(",")[0];
                int nResId = getResources().getIdentifier(strImageName, "drawable", getPackageName());
                if(nResId == R.drawable.create_bg_transparent && !LimitChecker.checkTransparentBackground(CreateActivity.this))
                    return;

                // If back ground officially delivered in the application
                mLatterLayout.setBackground((String)tag);
            }
            else {
                // While loading from photo
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                // The untagged image is the from-photo button: the system document picker opens
                // for any image type, and the chosen URI comes back under REQUEST_CODE_GALLERY.
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_GALLERY);
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed requests change nothing; the branches below read data directly.
        if(resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                // Possible because the picker was ACTION_OPEN_DOCUMENT. Persisting the read grant,
                // the one a picked image always has, keeps the URI string stored as the background
                // readable after the app restarts.
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mLatterLayout.setBackground(data.getData().toString());
                break;
            case REQUEST_CODE_CHANGE_TEXT:
                // The returned text replaces the letters, and the layout is redrawn.
                mLatterLayout.changeLatter(data.getStringExtra(EXTRA_INPUTTEXT));
                mLatterLayout.updateLatters();
                break;
            case REQUEST_CODE_CHANGE_FONT:
                // The pager goes back to the top page first, so the selected page holds no layer
                // colors when the whole lettering is replaced.
                changeEditArea(R.string.edit_top);

                try {
                    // A garbage collection is requested before setJSON builds the new lettering; a
                    // reply that fails to parse is ignored.
                    System.gc();
                    mLatterLayout.setJSON(new JSONObject(data.getStringExtra(EXTRA_JSON)));
                    mLatterLayout.updateLatters();
                }
                catch (JSONException e) {
                    // NOP
                }
                break;
            case REQUEST_CODE_MY_COLOR:
                try {
                    // The chosen record's JSON goes to setColorFromJSON rather than setJSON, and
                    // the letters are then redrawn.
                    mLatterLayout.setColorFromJSON(new JSONObject(data.getStringExtra(ListActivity.EXTRA_JSON)));
                    mLatterLayout.updateLatters();
                }
                catch (JSONException e) {
                    // NOP
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }
    //endregion

    //region EditArea Pager

    // Move the pager by the clicked title's offset from the center title
    private View.OnClickListener mPagerTitleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PagerTitleStrip pagerTitleStrip = (PagerTitleStrip)findViewById(R.id.create_editarea_titlestrip);
            ViewPager pager = (ViewPager)findViewById(R.id.create_editarea_pager);
            // The title strip's children are the previous, current and next titles, so the index
            // minus 1 is -1, 0 or +1. Example: on page 3, tapping the previous title at index 0
            // selects page 2.
            pager.setCurrentItem(pager.getCurrentItem() + (pagerTitleStrip.indexOfChild(v) - 1));
        }
    };

    // Change EditArea pager change listener
    private ViewPager.OnPageChangeListener mEditAreaChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            EditAreaPagerAdapter adapter = (EditAreaPagerAdapter)((ViewPager)findViewById(R.id.create_editarea_pager)).getAdapter();
            // getView returns null for a page the adapter has not instantiated; nothing else is
            // updated then.
            mCurrentEditView = (ViewGroup)adapter.getView(position);

            if(mCurrentEditView == null)
                return;

            // Identity checks against the cached views; every other page is a palette page with a
            // layer tag.
            if(mCurrentEditView == mEditBg || mCurrentEditView == mEditTop) {
                // If Background Edit or Top Screen, ColorPalette Initialization unnecessary
                return;
            }

            // Frames are filled and focused first; then this position's sample is fetched before
            // the preview is rebuilt, because updateSampleImage reads mBmpSample.
            showColorPaletteCommon(mCurrentEditView);

            // Get Sample Image
            mBmpSample = adapter.getSampleImage(position);
            updateSampleImage();

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Maps a title string id to its page index; an id missing from the title list gives -1.
     */
    private void changeEditArea(int nResId) {
        ViewPager pager = (ViewPager)findViewById(R.id.create_editarea_pager);
        pager.setCurrentItem(((EditAreaPagerAdapter)pager.getAdapter()).getPositionFromStrResId(nResId));
    }

    /**
     * Adapter
     */
    private class EditAreaPagerAdapter extends PagerAdapter {

        // Title definitions
        private int[] mViewTitleIds = new int[]{
                R.string.edit_top, R.string.base, R.string.outline, R.string.texture_up, R.string.texture_down,
                R.string.shadow, R.string.highlight, R.string.background };
        /**
         * Parallel to mViewTitleIds. Each entry is the layer index that instantiateItem passes to
         * createColorPaletteCommon for the same title. -1 marks the top and background pages,
         * which have no sample. Reordering either array means reordering both.
         */
        private int[] mSampleImgs = new int[] { -1, LatterView.IMAGE_BASE, LatterView.IMAGE_OUTLINE,
                LatterView.IMAGE_TEXTURE2, LatterView.IMAGE_TEXTURE1, LatterView.IMAGE_SHADOW, LatterView.IMAGE_HIGHLIGHT, -1 };

        /**
         * Views by page position, as instantiated; destroyItem sets the slot back to null, so
         * getView returns null for pages the pager has dropped.
         */
        private View[] mViews = new View[mViewTitleIds.length];

        public View getView(int position) {
            return mViews[position];
        }

        /**
         * Samples come from the first LatterView for the layer listed at this position; -1
         * positions are not requested, because onPageSelected returns early for the top and
         * background pages.
         */
        public Bitmap getSampleImage(int position) {

            LatterView view = mLatterLayout.getChildAt(0);
            return view.getSampleImage(mSampleImgs[position]);

        }

        /**
         * Get Index of ViewPager from Resource ID of Title
         * @param nResId Resource ID of Title
         * @return Target Index of ViewPager
         */
        public int getPositionFromStrResId(int nResId) {
            // Linear search over the page titles; the first match wins.
            for(int i = 0;i < mViewTitleIds.length;i ++) {
                if (mViewTitleIds[i] == nResId)
                    return i;
            }

            return -1;
        }

        /**
         * Create View
         */
        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(View container, int position) {

            ViewGroup editView = null;
            // Palette pages are inflated anew on each call, and only the base layer gets two color
            // frames. Their frames stay empty until the page is selected and onPageSelected fills
            // them.
            switch(mViewTitleIds[position]) {
                case R.string.base:
                    editView = createColorPaletteCommon(LatterView.IMAGE_BASE, true);
                    break;
                case R.string.outline:
                    editView = createColorPaletteCommon(LatterView.IMAGE_OUTLINE, false);
                    break;
                case R.string.texture_up:
                    editView = createColorPaletteCommon(LatterView.IMAGE_TEXTURE2, false);
                    break;
                case R.string.texture_down:
                    editView = createColorPaletteCommon(LatterView.IMAGE_TEXTURE1, false);
                    break;
                case R.string.background:
                    // Returns the cached view, so re-instantiating the page re-adds the instance
                    // the pager removed earlier.
                    editView = showEditBg();
                    break;
                case R.string.shadow:
                    editView = createColorPaletteCommon(LatterView.IMAGE_SHADOW, false);
                    break;
                case R.string.highlight:
                    editView = createColorPaletteCommon(LatterView.IMAGE_HIGHLIGHT, false);
                    break;
                case R.string.edit_top:
                    editView = showEditTop();
                    break;
            }

            ((ViewPager)container).addView(editView, 0);
            mViews[position] = editView;

            return editView;

        }

        @Override
        public int getCount() {
            return mViewTitleIds.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mViewTitleIds[position]);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView((View)object);
            // Clearing the slot stops getView from handing out a detached view.
            mViews[position] = null;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    //endregion

    //region Gesture Processing

    /**
     * ジェスチャー処理クラス
     */
    private class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        /**
         * Only a double tap is consumed, and it toggles the drawer; every other callback returns
         * false or does nothing, so those touches reach the default handling.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            ((SlidingDrawer)findViewById(R.id.create_sliding)).animateToggle();
            return true;

        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // NOP
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            // NOP
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    //endregion

    /**
     * Create ShampleImage and display in Image View
     */
    public void updateSampleImage() {
        // Works on the selected palette page, using its layer tag, its sample ImageView and
        // mBmpSample, which onPageSelected must have set first.
        int pos = (int)mCurrentEditView.getTag();
        LatterView view = mLatterLayout.getChildAt(0);

        ImageView image = (ImageView)mCurrentEditView.findViewById(R.id.create_editcolor_image_sample);
        Bitmap result = null;

        // Get Bitmap already displayed
        if(image.getDrawable() != null) {
            result = ((BitmapDrawable)image.getDrawable()).getBitmap();

            if(result != null) {
                if (result.getWidth() != mBmpSample.getWidth() || result.getHeight() != mBmpSample.getHeight()) {
                    // If image size is different, create each
                    result = null;
                }
            }
        }

        if(result == null) {
            result = Bitmap.createBitmap(mBmpSample.getWidth(), mBmpSample.getHeight(), Bitmap.Config.ARGB_8888);
        }

        // getColorImage receives the target, the sample and the layer index, and the bitmap it
        // returns is what is displayed.
        image.setImageBitmap(view.getColorImage(result, mBmpSample, pos));

    }
}
