/*
 * Checks the text entry screen. Create cleans the typed text and starts the random screen with it
 * in "inputtext". If nothing usable is left, it shows an error dialog instead, and in mode 2 it
 * returns the text as the result. The create() helper turns both outcomes into one string, so each
 * rule is checked as a plain pair of input and result. The letter limit, the hint and the ad area
 * depend on whether the paid version was bought.
 */
package com.zalnerex.graffitimaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TextInputActivityTest extends AppTest {

    private TextInputActivity start(int mode) {
        Intent intent = new Intent(app, TextInputActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(TextInputActivity.class, intent).setup().get();
    }

    /** Types the text, taps Create and returns what the screen handed on. */
    private static String create(TextInputActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.textinput_text)).setText(text);
        activity.findViewById(R.id.textinput_btn_create).performClick();
        // A started intent means the text was accepted. Its absence means the screen showed a
        // dialog, whose message becomes the result prefixed with "dialog: ".
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            assertEquals(RandomActivity.class.getName(), next.getComponent().getClassName());
            return next.getStringExtra("inputtext");
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return "dialog: " + message.getText();
    }

    @Test
    public void createHandsTheCleanedTextToTheRandomScreen() {
        // Letters are upper-cased and the space dropped, while '-' and '!' are kept: "ab c-1!"
        // gives "ABC-1!".
        assertEquals("ABC-1!", create(start(1), "ab c-1!"));
    }

    @Test
    public void textRules() throws Exception {
        TextInputActivity activity = start(1);
        // Full-width letters, marks and digits become their ASCII forms.
        assertEquals("AB!?&-09", create(activity, "ａｂ！？＆－０９"));
        // Without a purchase the text is cut to ten letters: fifteen typed give A to J.
        assertEquals("ABCDEFGHIJ", create(activity, "abcdefghijklmno"));
        assertEquals("dialog: " + app.getString(R.string.err_no_input), create(activity, ""));
        // The spaces and '#' are removed and nothing is left, which gives the no-alphabet error
        // rather than the no-input one.
        assertEquals("dialog: " + app.getString(R.string.err_no_input_alphabet), create(activity, "  #"));
        assertEquals(app.getString(R.string.guide_input), ((EditText) activity.findViewById(R.id.textinput_text)).getHint().toString());

        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        activity = start(1);
        // After buying, the limit is twenty letters: A to Z gives A to T.
        assertEquals("ABCDEFGHIJKLMNOPQRST", create(activity, "abcdefghijklmnopqrstuvwxyz"));
        assertEquals(app.getString(R.string.guide_input_payed), ((EditText) activity.findViewById(R.id.textinput_text)).getHint().toString());
    }

    @Test
    public void inResultModeTheTextGoesBackToTheCaller() {
        // Mode 2 finishes with RESULT_OK and the upper-cased text in the "inputtext" extra instead
        // of starting a screen.
        TextInputActivity activity = start(2);
        ((EditText) activity.findViewById(R.id.textinput_text)).setText("new");
        activity.findViewById(R.id.textinput_btn_create).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("NEW", shadowOf(activity).getResultIntent().getStringExtra("inputtext"));
    }

    @Test
    public void enterShowsTheAdAreaOnlyToUnpaidUsers() throws Exception {
        TextInputActivity activity = start(1);
        View text = activity.findViewById(R.id.textinput_text);
        assertEquals(View.GONE, activity.findViewById(R.id.ad_parent).getVisibility());
        // The text field consumes the Enter key, which shows the ad area for an unpaid user; after
        // buying, the area stays gone.
        assertTrue(text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_parent).getVisibility());

        buy(LimitChecker.PRODUCT_ID_PAYED_VERSION);
        activity = start(1);
        activity.findViewById(R.id.textinput_text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_parent).getVisibility());
    }
}
