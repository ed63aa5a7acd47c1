/*
 * Loads the bundled licence text from assets and shows it in a scrollable dark dialog. show relies
 * on text, which fills in the contact address from a string resource.
 */
package app.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class License {
    private License() {}

    static String text(Context c) {
        // Reads the asset to the end in 4 KB chunks before decoding, so multi-byte UTF-8
        // characters split across chunks still decode correctly. Any failure, such as a missing
        // asset, yields an empty string.
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) { return ""; }
    }

    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a)); t.setTextSize(15f); t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f); t.setTextIsSelectable(true);
        // Converts 20 dp to pixels. At density 2.0 that gives 40 px left and right and 20 px top
        // and bottom.
        int pad = Math.round(20f * a.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView sv = new ScrollView(a); sv.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use").setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null).show();
    }
}
