/*
 * Builds views and layout params in code on a dark palette, with sizes passed through a shared
 * scale factor. dp and text sizes multiply by scale, so changing Ui.scale grows the text, padding,
 * margins and icons of views created afterwards, while corner radii use dpFixed and stay the same.
 * button, chip and iconButton each combine text or an icon, pressable's ripple over a rounded
 * background, and a click listener.
 */
package app.weather;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Utseendet byggt i kod. */
final class Ui {
    private Ui() {}

    // färger
    static final int BG = Color.parseColor("#0F1419");
    static final int CARD = Color.parseColor("#1B232C");
    static final int BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED");
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#FFB300");
    static final int COLD = Color.parseColor("#8FC7FF");
    static final int WARM = Color.parseColor("#FFA45C");
    static final int WIND = Color.parseColor("#B9D7F0");
    static final int RAIN_TEXT = Color.parseColor("#7DB8F2");

    /** Skalfaktor för storlekar; 1.0 är normal. */
    static float scale = 1f;

    /**
     * Pixels from dp times scale, e.g. 16 dp with scale 1 and density 2.0 gives 32 px.
     */
    static int dp(Context c, float v) {
        // Rounded to whole pixels; scale is read at call time, so views built earlier keep their
        // sizes.
        return Math.round(v * scale * c.getResources().getDisplayMetrics().density);
    }

    /** Till skillnad från dp följer den inte skalfaktorn (scale). */
    static int dpFixed(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // Corner radii use dpFixed, so they do not grow with scale.
        d.setCornerRadius(dpFixed(c, radiusDp));
        return d;
    }

    static View pressable(View v, int color, float radiusDp, Context c) {
        // The ripple is layered over round(...), so a press shows on the same rounded background;
        // setClickable lets the view react to presses.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(color, radiusDp, c), null));
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // Font size is sp times scale; for example 14 sp at scale 1.2 gives 16.8 sp.
        t.setTextSize(sp * scale);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), Typeface.BOLD);
        return t;
    }

    /**
     * Sizes are used as given: MATCH_PARENT, WRAP_CONTENT or pixels, not dp.
     */
    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
            int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // Margins are in dp and scaled; width and height are passed through unchanged, as in lp.
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    static TextView button(Context c, CharSequence label, int bg, int fg, View.OnClickListener click) {
        TextView t = text(c, label, 15, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // At least 44 dp high (scaled), whatever the label.
        t.setMinHeight(dp(c, 44));
        pressable(t, bg, 10, c);
        t.setOnClickListener(click);
        return t;
    }

    static ImageView icon(Context c, int res, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** Ikonknapp med en tappyta på minst 44 dp. */
    static LinearLayout iconButton(Context c, int res, int sizeDp, View.OnClickListener click) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER);
        l.addView(icon(c, res, TEXT), new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        pressable(l, Color.TRANSPARENT, 22, c);
        l.setOnClickListener(click);
        // The minimums use dp, so they follow scale like the icon size does.
        l.setMinimumWidth(dp(c, 44));
        l.setMinimumHeight(dp(c, 44));
        return l;
    }

    /** En valknapp; den valda är markerad med accentfärg. */
    static TextView chip(Context c, CharSequence label, boolean on, View.OnClickListener click) {
        // A selected chip gets black bold text on ACCENT; the others get normal TEXT on BTN.
        TextView t = text(c, label, 14, on ? Color.BLACK : TEXT, on);
        t.setGravity(Gravity.CENTER);
        // Single line, so a long label is cut instead of making the chip taller than its
        // neighbours.
        t.setSingleLine(true);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, on ? ACCENT : BTN, 20, c);
        t.setOnClickListener(click);
        return t;
    }

    static int tempColor(double temp) {
        // For example 0.4 gives COLD, 0.5 and 23.9 give TEXT, and 24 gives WARM.
        return temp <= 0.4 ? COLD : temp >= 24 ? WARM : TEXT;
    }
}
