/*
 * A Preference that holds on to its current view holder between bind and detach, so getButton can
 * find buttons inside the bound row. Each bind enlarges the login button's text, puts a logo icon
 * on the logout button, and then calls the bind listener, so the owner can wire or toggle the
 * buttons after these adjustments.
 */
package com.zalnerex.graffitimaker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

////////////////////////////////////////////////////////////////////////////////
// Twitterログイン用ボタンを持つPreference
// onBindViewHolderでボタンを検索して表示を調整し直す
////////////////////////////////////////////////////////////////////////////////
public class ButtonPreference extends Preference {
    public interface PreferenceBindListener {
        public void onBind(@NonNull ButtonPreference preference);
    }

    /**
     * Not null only between onBindViewHolder and onDetached. Outside that window getButton returns
     * null.
     */
    PreferenceViewHolder    holder = null;
    PreferenceBindListener  listener = null;
    Context                 context = null;

    public ButtonPreference(Context context) {
        super(context);
        this.context = context;
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public void setOnBindListener(PreferenceBindListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Stored before the lookups below, because getButton reads it.
        this.holder = holder;

        // ボタンの文字を大きくする
        Button button = getButton(R.id.twitter_login_button);
        // Null when the bound layout does not contain this button.
        if (button != null) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.twitter_text_size));
        }

        // ボタンにロゴアイコンを設定する
        button = getButton(R.id.twitter_logout_button);
        if (button != null) {
            // The logo goes on the left side at its intrinsic size. The padding sets the gap
            // between icon and text.
            button.setCompoundDrawablesWithIntrinsicBounds(
                    ResourcesCompat.getDrawable(context.getResources(), R.drawable.tw__ic_logo_default, null),
                    null, null, null);
            button.setCompoundDrawablePadding(
                    context.getResources().getDimensionPixelSize(R.dimen.tw__login_btn_drawable_padding));
        }

        // Called last, so the listener sees the buttons already adjusted.
        if (listener != null) {
            listener.onBind(this);
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();

        this.holder = null;
    }

    public Button getButton(int id) {
        if (holder != null) {
            // The cast assumes the view with this id is a Button.
            return (Button)holder.findViewById(id);
        }
        return null;
    }
}
