/*
 * Builds and shows an about dialog entirely in code, with no layout resource. show() stacks these
 * parts into one rounded vertical card inside a ScrollView: a header with icon, name and tagline,
 * then a credit line and documentation link, then a tip section with payment rows, then the terms
 * text with a full-license action and an update check, and last a close button. Visible strings
 * come from t(), which picks a language column of TEXT from the default locale on each call. The
 * small builders lbl, link, action, sep and lp share the palette constants and dp(), so rows match
 * in size and colour. Link rows open a URL through an ACTION_VIEW intent; action rows run a
 * handler.
 */
package app.weather;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class About {
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private About() {}

    /**
     * Payment targets for the browser-opened rows in the tip box, each passed to link().
     */
    private static final String REVOLUT_URL = "https://revolut.me/examplepay";
    private static final String PAYPAL_URL = "https://paypal.me/examplepay";
    private static final String WISE_URL = "https://wise.com/pay/me/examplepay";

    /**
     * Opened by the documentation row under the credit line.
     */
    private static final String DOC_URL = "https://docs.google.com/document/d/EXAMPLE_DOC_ID/edit?usp=sharing";

    // Texts per language: column 0 English (default), 1 Swedish, 2 Russian.
    private static final String[][] TEXT = {
        // 0 credit, 1 docLabel, 2 tipIntro(%s = appName), 3 close, 4 noLinkApp, 5 swishBlocked, 6 vippsBlocked, 7 vippsHint, 8 licenseLink, 9 checkUpdates, 10 noAppOpen
        {"Created by  Alex \"Nova\" Berg",
         "View documentation",
         "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
         "Close",
         "No app can open the link.",
         "Swish is not installed on this phone.",
         "Vipps is not installed on this phone.",
         "Vipps opened. Paste the number as the recipient (long-press the number field > Paste).",
         "Terms of use (full text)",
         "Check for updates",
         "Could not open the app."},
        {"Skapad av  Alex \"Nova\" Berg",
         "Visa dokumentation",
         "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
         "Stäng",
         "Ingen app kan öppna länken.",
         "Swish är inte installerat på den här telefonen.",
         "Vipps är inte installerat på den här telefonen.",
         "Vipps öppnades. Klistra in numret som mottagare (håll länge i nummerfältet > Klistra in).",
         "Användarvillkor (hela texten)",
         "Sök efter uppdateringar",
         "Kunde inte öppna appen."},
        {"Автор:  Alex \"Nova\" Berg",
         "Открыть документацию",
         "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
         "Закрыть",
         "Нет приложения для открытия ссылки.",
         "Swish не установлен на этом телефоне.",
         "Vipps не установлен на этом телефоне.",
         "Vipps открыт. Вставьте номер как получателя (долгое нажатие в поле номера > Вставить).",
         "Условия использования (полный текст)",
         "Проверить обновления",
         "Не удалось открыть приложение."},
    };

    /**
     * Reads the locale on every call, so a language change shows on the next dialog without a
     * restart; the key must be 0 to 10, or the array lookup throws.
     */
    private static String t(int key) {
        String l = Locale.getDefault().getLanguage();
        // Only "sv" and "ru" have their own columns; any other language, English included, falls
        // back to column 0, so on a Swedish device t(3) returns the Swedish close label.
        int col = "sv".equals(l) ? 1 : "ru".equals(l) ? 2 : 0;
        return TEXT[col][key];
    }

    private static final String GIFT_EN = "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation";
    /**
     * The single %s is filled with the contact email resource in show(); the text is shown in
     * English whatever the locale.
     */
    private static final String TERMS_EN = "This software is provided free of charge for personal, non-commercial use only. Commercial use — including use within a business, resale, or bundling with a paid product — requires a separate license. Contact %s to purchase a commercial license.";

    // Dark card dialog palette.
    private static final int BG = Color.parseColor("#1E1E2E");
    private static final int FG = Color.parseColor("#E0E0E0");
    private static final int DIM = Color.parseColor("#9090A8");
    private static final int ACCENT = Color.parseColor("#89B4FA");
    /**
     * Also used as the close button's background, so the button matches the divider lines.
     */
    private static final int SEP = Color.parseColor("#3A3A4E");
    /**
     * Fill of the inner box that groups the payment rows.
     */
    private static final int BOX = Color.parseColor("#252535");

    private static float density(Activity a) { return a.getResources().getDisplayMetrics().density; }
    /**
     * Rounds rather than truncates; at density 2.75, 44dp becomes round(121.0) = 121 px.
     */
    private static int dp(Activity a, float d) { return Math.round(density(a) * d); }

    private static TextView lbl(Activity a, CharSequence s, float sp, int color, boolean bold, boolean italic) {
        TextView tv = new TextView(a);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        // The flags combine, so bold and italic together give BOLD|ITALIC, which equals
        // BOLD_ITALIC; neither gives NORMAL.
        int style = (bold ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : 0);
        // Passing the current typeface keeps the font family and changes only the style.
        tv.setTypeface(tv.getTypeface(), style);
        return tv;
    }

    private static TextView link(Activity a, String text, String url) {
        TextView tv = lbl(a, text, 15, ACCENT, false, false);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // A 44dp minimum height gives each link a finger-sized touch target even when the text is
        // short.
        tv.setMinHeight(dp(a, 44));
        tv.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            try {
                // Without the catch, a device with no app for the URL would crash here; instead
                // the localized "no app" message (key 4) is shown.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // No app can handle the link.
                Toast.makeText(a, t(4), Toast.LENGTH_SHORT).show();
            }
        }});
        return tv;
    }

    /** A clickable row like {@link #link}, but running a handler instead of opening a URL. */
    private static TextView action(Activity a, String text, final Runnable go) {
        // Styled the same as link() so URL rows and handler rows look alike in the payment box.
        TextView tv = lbl(a, text, 15, ACCENT, false, false);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setMinHeight(dp(a, 44));
        tv.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go.run(); } });
        return tv;
    }

    private static View sep(Activity a, int topDp) {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        // Math.max keeps the line at least 1 px tall where rounding 1dp gives 0, which happens at
        // densities under 0.5.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(a, 1)));
        lp.setMargins(dp(a, 20), dp(a, topDp), dp(a, 20), 0);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Every caller gets the same 16dp side margins.
     */
    private static LinearLayout.LayoutParams lp(Activity a, int topDp, int bottomDp) {
        // Width always fills the parent; only the top and bottom margins vary per call.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(dp(a, 16), dp(a, topDp), dp(a, 16), dp(a, bottomDp));
        return lp;
    }

    public static void show(final Activity a, String icon, String appName, String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable card = new GradientDrawable();
        card.setColor(BG);
        card.setCornerRadius(dp(a, 16));
        col.setBackground(card);
        // Vertical padding only; horizontal spacing comes from the 16dp side margins in lp().
        col.setPadding(0, dp(a, 14), 0, dp(a, 14));

        col.addView(lbl(a, icon, 40, ACCENT, false, false), lp(a, 4, 0));
        col.addView(lbl(a, appName, 24, ACCENT, true, false), lp(a, 0, 0));
        // version must be non-null; when it is empty only the tagline shows, otherwise the version
        // goes on a second line below it.
        col.addView(lbl(a, version.isEmpty() ? tagline : tagline + "\n" + version, 13, DIM, false, true), lp(a, 2, 12));

        col.addView(sep(a, 0));
        col.addView(lbl(a, t(0), 15, FG, true, false), lp(a, 14, 0));
        col.addView(link(a, "📄  " + t(1), DOC_URL), lp(a, 6, 2));

        col.addView(sep(a, 10));
        // Locale.US keeps the formatting fixed, and appName fills the %s in the tip text.
        col.addView(lbl(a, "☕  " + String.format(Locale.US, t(2), appName), 13, DIM, false, true), lp(a, 12, 6));
        LinearLayout payBox = new LinearLayout(a);
        payBox.setOrientation(LinearLayout.VERTICAL);
        payBox.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(BOX);
        boxBg.setCornerRadius(dp(a, 10));
        payBox.setBackground(boxBg);
        payBox.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
        // Swish and Vipps open payment apps; the other rows open links in a browser.
        if (Pay.swishAvailable()) payBox.addView(action(a, "Swish", new Runnable() { @Override public void run() {
            int r = Pay.openSwish(a, appName);
            // A result of 0 shows nothing, 1 shows the "not installed" message (key 5), and any
            // other value shows the generic "could not open" message (key 10).
            if (r != 0) Toast.makeText(a, t(r == 1 ? 5 : 10), Toast.LENGTH_LONG).show();
        }}));
        if (Pay.vippsAvailable()) payBox.addView(action(a, "Vipps", new Runnable() { @Override public void run() {
            int r = Pay.openVipps(a);
            // Unlike the row above, a toast always follows: 0 gives the paste-the-number hint (key
            // 7), 1 gives "not installed" (key 6), and anything else gives key 10.
            Toast.makeText(a, r == 0 ? t(7) : r == 1 ? t(6) : t(10), Toast.LENGTH_LONG).show();
        }}));
        // These three rows are always added, so the box is never empty even when neither payment
        // app row is shown.
        payBox.addView(link(a, "Revolut", REVOLUT_URL));
        payBox.addView(link(a, "PayPal", PAYPAL_URL));
        payBox.addView(link(a, "Wise", WISE_URL));
        col.addView(payBox, lp(a, 0, 8));

        col.addView(sep(a, 6));
        // The terms text is formatted with the contact email string resource and set smaller and
        // dimmer than the other text.
        col.addView(lbl(a,
            String.format(Locale.US, TERMS_EN, a.getString(R.string.contact_email)),
            11, DIM, false, false), lp(a, 10, 0));
        col.addView(action(a, t(8), new Runnable() { @Override public void run() {
            License.show(a);
        }}), lp(a, 2, 0));

        col.addView(action(a, t(9), new Runnable() { @Override public void run() {
            UpdateCheck.status(a);
        }}), lp(a, 0, 8));

        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        // The dialog is created before the close button so the button's listener can capture dlg
        // and dismiss it.
        final AlertDialog dlg = new AlertDialog.Builder(a).setView(sv).create();
        TextView close = lbl(a, t(3), 15, FG, true, false);
        close.setMinHeight(dp(a, 44));
        close.setMinWidth(dp(a, 120));
        GradientDrawable cb = new GradientDrawable();
        cb.setColor(SEP);
        cb.setCornerRadius(dp(a, 10));
        close.setBackground(cb);
        close.setPadding(dp(a, 24), dp(a, 10), dp(a, 24), dp(a, 10));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dlg.dismiss(); } });
        // WRAP_CONTENT with centre gravity, rather than lp(), keeps the close button from
        // stretching to full width.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        clp.gravity = Gravity.CENTER_HORIZONTAL;
        clp.topMargin = dp(a, 4);
        // Added to col after the dialog exists; it still appears because the ScrollView holds col
        // itself.
        col.addView(close, clp);

        // A transparent window background lets the card's rounded corners show instead of the
        // default dialog frame.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.show();
    }
}
