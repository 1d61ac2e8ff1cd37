/*
 * Drives the font picker screen through Robolectric. It checks which product a purchase click asks
 * billing for and which fonts the picker's gallery lists, given what has been bought. Each test
 * opens the screen with a font extra and reads the gallery's adapter into a list of font paths. It
 * then clicks buttons and runs idle() so queued work is done before the billing log is read.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Gallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class FontSelectActivityTest extends AppTest {

    /**
     * Builds the activity and takes it through setup with the font extra; open(null) still puts
     * the extra, with a null value.
     */
    private FontSelectActivity open(String font) {
        Intent intent = new Intent(app, FontSelectActivity.class).putExtra("font", font);
        return Robolectric.buildActivity(FontSelectActivity.class, intent).setup().get();
    }

    /**
     * Reads every adapter entry in order, so the list's string shows both which fonts are offered
     * and their order.
     */
    private static List<String> fonts(FontSelectActivity activity) {
        FontSelectActivity.FontImageAdapter adapter =
                (FontSelectActivity.FontImageAdapter) ((Gallery) activity.findViewById(R.id.fontselect_gallery_font)).getAdapter();
        List<String> fonts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            fonts.add(adapter.getFont(i));
        }
        return fonts;
    }

    /**
     * Returns the newest message logged under the billing tag, or null when there is none, so an
     * earlier purchase in the same test can't answer for a later one.
     */
    private static String asked() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("billing");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void purchaseAsksBillingForTheRightProductAndUnpaidStaysUnpaid() {
        // Opened on font/pro, the gallery lists that font ahead of the sold font, and its purchase
        // asks for advanced_functions. The screen stays open and the paid version is not granted.
        FontSelectActivity activity = open("font/pro");
        assertEquals("[font/pro, font/font_writer2]", fonts(activity).toString());
        activity.findViewById(R.id.fontselect_btn_purchase).performClick();
        // Without idle() the purchase request may still be queued, and asked() would not see it
        // yet.
        idle();
        assertEquals("purchase asked for advanced_functions", asked());
        assertFalse(activity.isFinishing());
        assertFalse(LimitChecker.isPayedVersion(app));

        activity = open("font/font_writer2");
        activity.findViewById(R.id.fontselect_btn_purchase).performClick();
        idle();
        assertEquals("purchase asked for font_writer2", asked());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.fontselect_btn_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyFontsTheUserLacksAreListed() throws Exception {
        // With the paid version bought only the sold font is still listed; once that font is
        // bought too the list is empty.
        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        assertEquals("[font/font_writer2]", fonts(open(null)).toString());
        buy(LimitChecker.PRODUCT_ID_FONT_WRITER2);
        assertEquals("[]", fonts(open(null)).toString());
    }
}
