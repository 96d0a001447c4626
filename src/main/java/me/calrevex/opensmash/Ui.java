/*
 * Builds styled views in code: palette constants, dp conversion, rounded and ripple backgrounds,
 * and factory methods for columns, rows, cards, text, buttons, pills, check rows and spinners.
 * Most factories create and style a view and return it for the caller to attach. card and add also
 * insert the view into the given parent with full-width, wrap-height params. The Context given to
 * the constructor is used for every view and for the density lookups.
 */
package me.calrevex.opensmash;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

// Tiny helpers that keep the look consistent without XML/themes.
final class Ui {
    static final int BG = 0xFF0E1014;
    static final int CARD = 0xFF181B22;
    static final int CARD_HI = 0xFF20242D;
    static final int LINE = 0xFF2A2F3A;
    static final int TEXT = 0xFFF1F3F7;
    static final int TEXT2 = 0xFF9AA2B1;
    static final int ACCENT = 0xFFFF4D6A;
    static final int ACCENT_DARK = 0xFFD93355;
    static final int ACCENT_SOFT = 0x33FF4D6A;
    static final int OK = 0xFF3DDC97;
    static final int WARN = 0xFFFFB547;
    static final int BAD = 0xFFFF5C5C;

    /**
     * Shared by every factory as the view context and as the source of display density.
     */
    private final Context c;

    Ui(Context c) { this.c = c; }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation: at density 2.75, dp(14) is 38.5
     * + 0.5, giving 39.
     */
    int dp(float v) { return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Static so it can build backgrounds without a Context; the radius is already in pixels.
     */
    static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    private RippleDrawable ripple(int color, float radius) {
        // The opaque white mask only limits the ripple to the rounded shape and is not drawn
        // itself; the visible ripple uses the translucent white color state list.
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), round(color, radius), round(0xFFFFFFFF, radius));
    }

    LinearLayout column() {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    LinearLayout card(LinearLayout parent, String title, String subtitle) {
        LinearLayout l = column();
        // The card is attached to parent before it is returned, so callers add content to the
        // returned card, not to parent.
        l.setBackground(round(CARD, dp(20)));
        l.setPadding(dp(18), dp(16), dp(18), dp(16));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitting the
        // content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(14);
        parent.addView(l, lp);
        // A null title or subtitle is left out; an empty string still adds an empty TextView.
        if (title != null) {
            TextView t = text(title, 17, TEXT);
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            l.addView(t);
        }
        if (subtitle != null) {
            TextView s = text(subtitle, 13, TEXT2);
            s.setPadding(0, dp(2), 0, dp(4));
            l.addView(s);
        }
        return l;
    }

    TextView text(String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setLineSpacing(0, 1.12f);
        return t;
    }

    TextView label(String s) {
        // Locale.ROOT keeps the uppercasing independent of the device language, for example of the
        // Turkish rules for i.
        TextView t = text(s.toUpperCase(Locale.ROOT), 11, TEXT2);
        t.setLetterSpacing(0.08f);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setPadding(0, dp(14), 0, dp(6));
        return t;
    }

    /**
     * Starts empty for callers to fill later; the text can be selected for copying.
     */
    TextView mono() {
        TextView t = text("", 11.5f, TEXT2);
        t.setTypeface(Typeface.MONOSPACE);
        t.setTextIsSelectable(true);
        return t;
    }

    Button filled(String s, View.OnClickListener l) {
        return button(s, l, ACCENT, 0xFFFFFFFF, 52, 16);
    }

    Button tonal(String s, View.OnClickListener l) {
        return button(s, l, CARD_HI, TEXT, 46, 14);
    }

    Button plain(String s, View.OnClickListener l) {
        // Fully transparent fill, so only the ripple and the accent-coloured text show; the
        // narrower padding replaces the 18 dp set in button().
        Button b = button(s, l, 0x00000000, ACCENT, 40, 14);
        b.setPadding(dp(8), 0, dp(8), 0);
        return b;
    }

    private Button button(String s, View.OnClickListener l, int color, int text, int heightDp, float sp) {
        Button b = new Button(c);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextSize(sp);
        b.setTextColor(text);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Removing the state list animator drops the default press elevation animation, leaving
        // the ripple as the only feedback.
        b.setStateListAnimator(null);
        // A corner radius of half the height gives pill-shaped ends, for example 26 dp on the 52
        // dp filled button.
        b.setBackground(ripple(color, dp(heightDp / 2f)));
        b.setMinHeight(dp(heightDp));
        b.setMinimumHeight(dp(heightDp));
        b.setPadding(dp(18), 0, dp(18), 0);
        b.setOnClickListener(l);
        b.setSingleLine(false);
        b.setEllipsize(TextUtils.TruncateAt.END);
        return b;
    }

    View add(LinearLayout parent, View v, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(topDp);
        parent.addView(v, lp);
        return v;
    }

    LinearLayout pair(View a, View b) {
        LinearLayout r = row();
        // Zero width with equal weights splits the row into two equal halves, with the second
        // indented 10 dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1);
        lp2.leftMargin = dp(10);
        r.addView(a, lp);
        r.addView(b, lp2);
        return r;
    }

    TextView pill(String s, int color) {
        TextView t = text(s, 12.5f, color);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setPadding(dp(12), dp(5), dp(12), dp(5));
        setPill(t, s, color);
        return t;
    }

    void setPill(TextView t, String s, int color) {
        t.setText(s);
        t.setTextColor(color);
        // Keeps the colour's RGB and replaces its alpha with 0x26, giving a faint tint of the text
        // colour: OK (0xFF3DDC97) becomes 0x263DDC97.
        t.setBackground(round(0x26000000 | (color & 0xFFFFFF), dp(14)));
    }

    LinearLayout check(String title, int state, String subtitle) {
        LinearLayout r = row();
        r.setGravity(Gravity.TOP);
        r.setPadding(0, dp(5), 0, dp(5));
        // A state above 0 shows a filled OK dot, exactly 0 a hollow BAD circle, and any negative
        // value a half-filled WARN mark.
        TextView mark = text(state > 0 ? "●" : state == 0 ? "○" : "◐", 13,
                state > 0 ? OK : state == 0 ? BAD : WARN);
        mark.setPadding(0, dp(1), dp(10), 0);
        r.addView(mark);
        LinearLayout col = column();
        col.addView(text(title, 14, TEXT));
        // The subtitle line is skipped for null or empty text.
        if (subtitle != null && !subtitle.isEmpty()) col.addView(text(subtitle, 12, TEXT2));
        // Zero width with weight 1 lets the text column take the space left after the mark.
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        return r;
    }

    Spinner spinner(String[] items, int selected) {
        Spinner s = new Spinner(c, Spinner.MODE_DROPDOWN);
        // This anonymous adapter restyles each row after the framework layout inflates it, both in
        // the closed spinner and in its dropdown.
        ArrayAdapter<String> a = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, items) {
            @Override public View getView(int p, View v, ViewGroup parent) {
                TextView t = (TextView) super.getView(p, v, parent);
                t.setTextColor(TEXT);
                t.setTextSize(14);
                return t;
            }
            @Override public View getDropDownView(int p, View v, ViewGroup parent) {
                TextView t = (TextView) super.getDropDownView(p, v, parent);
                t.setTextColor(TEXT);
                t.setTextSize(14);
                t.setPadding(dp(16), dp(12), dp(16), dp(12));
                return t;
            }
        };
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a);
        // An out-of-range index falls back to the first item.
        s.setSelection(selected >= 0 && selected < items.length ? selected : 0);
        s.setBackground(round(CARD_HI, dp(14)));
        s.setPopupBackgroundDrawable(round(CARD_HI, dp(14)));
        s.setPadding(dp(6), dp(4), dp(6), dp(4));
        s.setMinimumHeight(dp(46));
        return s;
    }
}
