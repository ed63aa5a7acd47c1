/*
 * Shows a comparison of two hourly forecasts for one place as an Android view: a fixed header with
 * back and refresh buttons over a scrolling body that is rebuilt from scratch on every render.
 * show and the refresh button go through load, which fetches and runs Compare.build on Lib.BG and
 * posts the result back through Lib.MAIN. showResult installs a result that is already built. A
 * token counter makes sure only the latest request's result is applied. render reads place, busy
 * and result, and draws one of three things: a loading line; just a verdict with failure notes; or
 * the verdict, two header rows, one line per hour with day headings, and a legend.
 */
package app.weather;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * Side-by-side hourly table of the Open-Meteo and SMHI forecasts for one place.
 */
final class CompareScreen extends LinearLayout {
    private final MainActivity activity;
    private final TextView title;
    private final LinearLayout body;

    private Place place;
    private boolean busy;
    /**
     * Bumped by every load and showResult. A background result is applied only if the value it
     * captured still matches, so a load that finishes late, after a newer load or a showResult, is
     * dropped.
     */
    private long token;
    private Compare.Result result;

    // 7 columns: hour, Open-Meteo temp, SMHI temp, wind x2, rain x2.
    static final float[] W = {1.25f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};

    CompareScreen(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 4), 0);
        header.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, 24, v -> a.onBackPressed()),
                Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        title = Ui.text(a, "", 20, Ui.TEXT, true);
        title.setSingleLine(true);
        header.addView(title, Ui.lp(0, WRAP_CONTENT, 1));
        header.addView(Ui.iconButton(a, R.drawable.ic_refresh, 24, v -> load()),
                Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        addView(header, lp());

        ScrollView sv = new ScrollView(a);
        body = new LinearLayout(a);
        body.setOrientation(VERTICAL);
        body.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 24));
        sv.addView(body);
        // Height 0 with weight 1 lets the scroll area take all the height left below the header.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));
    }

    Place place() {
        return place;
    }

    void show(Place p) {
        place = p;
        result = null;
        title.setText(p.name + " \u00b7 " + activity.getString(R.string.compare_title));
        load();
    }

    private void load() {
        if (place == null)
            return;
        // The background task works on this local copy, so a later show cannot change which place
        // it fetches.
        Place p = place;
        long my = ++token;
        busy = true;
        render();
        Lib.BG.execute(() -> {
            // The comparison window is measured from a second clock reading taken after the fetch;
            // Compare.build keeps hours from 30 minutes before that time.
            Compare.Result r = Compare.build(Fetcher.loadBoth(p.lat, p.lon, System.currentTimeMillis()),
                    System.currentTimeMillis());
            Lib.MAIN.post(() -> {
                // Besides the stale-token check, results that arrive after the activity is
                // destroyed are ignored.
                if (my == token && !activity.isDestroyed()) {
                    busy = false;
                    result = r;
                    render();
                }
            });
        });
    }

    /** Shows a result that was computed elsewhere. */
    void showResult(Place p, Compare.Result r) {
        place = p;
        // Invalidates any load still running, so its result cannot overwrite the one given here.
        ++token;
        busy = false;
        result = r;
        title.setText(p.name + " \u00b7 " + activity.getString(R.string.compare_title));
        render();
    }

    void render() {
        body.removeAllViews();
        if (place == null)
            return;
        // A null result with busy false happens only before any result exists; it shows the same
        // loading line.
        if (busy || result == null) {
            body.addView(Ui.text(activity, activity.getString(R.string.compare_loading), 16, Ui.DIM, false),
                    Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 24, 0, 8));
            return;
        }
        Compare.Result r = result;

        // Verdict line above the table.
        String msg;
        int color = Ui.TEXT;
        // The four cases are checked in order. Example: 24 hours compared with 3 disagreeing gives
        // the differ message with those counts and the largest temperature, wind and rain gaps, in
        // the accent colour.
        if (!r.haveOpenMeteo && !r.haveSmhi)
            msg = activity.getString(R.string.compare_none);
        else if (!r.comparable())
            msg = activity.getString(R.string.compare_only, r.haveOpenMeteo ? "Open-Meteo" : "SMHI");
        else if (r.disagreeing == 0)
            msg = activity.getString(R.string.compare_agree, r.compared);
        else {
            msg = activity.getString(R.string.compare_differ, r.disagreeing, r.compared,
                    Fmt.wholeOrOne(r.maxTemp), Fmt.wholeOrOne(r.maxWind), Fmt.wholeOrOne(r.maxMm));
            color = Ui.ACCENT;
        }
        TextView verdict = Ui.text(activity, msg, 15, color, true);
        verdict.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4), Ui.dp(activity, 4));
        body.addView(verdict);

        // Each provider that failed gets its own note, so when both fail the none verdict is
        // followed by two notes.
        if (!r.haveOpenMeteo)
            body.addView(note(activity.getString(R.string.compare_failed, "Open-Meteo", r.openMeteoError)));
        if (!r.haveSmhi)
            body.addView(note(activity.getString(R.string.compare_failed, "SMHI", r.smhiError)));
        // With no rows, the screen shows only the verdict and any notes; there are no header rows
        // and no legend.
        if (r.rows.isEmpty())
            return;

        // Two header rows: metric names over provider abbreviations.
        LinearLayout groups = new LinearLayout(activity);
        groups.setPadding(0, Ui.dp(activity, 14), 0, 0);
        String[] g = {activity.getString(R.string.col_time), "\u00b0C", "m/s", "mm"};
        groups.addView(cell(g[0], 12, Ui.DIM, false), Ui.lp(0, WRAP_CONTENT, W[0]));
        // Each metric label spans one pair of columns. For example, i=2 gives weight W[3]+W[4], so
        // the m/s label sits over both wind columns.
        for (int i = 1; i <= 3; i++)
            groups.addView(cell(g[i], 12, Ui.DIM, true), Ui.lp(0, WRAP_CONTENT, W[i * 2 - 1] + W[i * 2]));
        body.addView(groups, lpWrap());

        LinearLayout units = new LinearLayout(activity);
        // The empty spacer takes the time column's weight. Odd indexes then label OM and even ones
        // SMHI, matching the order of the data cells below.
        units.addView(new View(activity), Ui.lp(0, 1, W[0]));
        for (int i = 1; i <= 6; i++)
            units.addView(cell(i % 2 == 1 ? "OM" : "SMHI", 11, Ui.DIM, false), Ui.lp(0, WRAP_CONTENT, W[i]));
        body.addView(units, lpWrap());

        // The sentinel means no heading comes before the first row. A heading is added only where
        // a row's local day differs from the row before it.
        long lastDay = Long.MIN_VALUE;
        for (Compare.Row row : r.rows) {
            long day = r.dayOf(row.t);
            if (lastDay != Long.MIN_VALUE && day != lastDay) {
                ZoneOffset zo = ZoneOffset.ofTotalSeconds(r.off);
                String dn = Instant.ofEpochMilli(row.t).atOffset(zo).getDayOfWeek()
                        .getDisplayName(TextStyle.FULL, Locale.getDefault());
                TextView head = Ui.text(activity, activity.getString(R.string.tomorrow) + " \u00b7 " + dn, 14, Ui.ACCENT, true);
                head.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 12), 0, Ui.dp(activity, 2));
                body.addView(head);
            }
            lastDay = day;

            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, Ui.dp(activity, 5), 0, Ui.dp(activity, 5));
            // Shading uses the local hour from r.off. For example, with off 3600, an instant at
            // 13:00 UTC is local hour 14 and is shaded.
            if (r.hourOf(row.t) % 2 == 0)
                line.setBackgroundColor(Color.parseColor("#141B22"));

            line.addView(cell(Fmt.hour(row.t, r.off) + ":00", 14, Ui.TEXT, false), Ui.lp(0, WRAP_CONTENT, W[0]));
            // A missing side shows an empty cell. The diff flags are set only when both sides
            // exist, so a one-sided row is never highlighted.
            line.addView(cell(row.om == null ? "" : Fmt.temp(row.om.temp), 15,
                    row.tempDiff ? Ui.ACCENT : Ui.TEXT, row.tempDiff), Ui.lp(0, WRAP_CONTENT, W[1]));
            line.addView(cell(row.smhi == null ? "" : Fmt.temp(row.smhi.temp), 15,
                    row.tempDiff ? Ui.ACCENT : Ui.TEXT, row.tempDiff), Ui.lp(0, WRAP_CONTENT, W[2]));
            line.addView(cell(row.om == null ? "" : Fmt.wind(row.om.wind), 15,
                    row.windDiff ? Ui.ACCENT : Ui.TEXT, row.windDiff), Ui.lp(0, WRAP_CONTENT, W[3]));
            line.addView(cell(row.smhi == null ? "" : Fmt.wind(row.smhi.wind), 15,
                    row.windDiff ? Ui.ACCENT : Ui.TEXT, row.windDiff), Ui.lp(0, WRAP_CONTENT, W[4]));
            // Rain cells that are not flagged take their colour from the amount itself, through
            // rainColor.
            line.addView(cell(row.om == null ? "" : Fmt.mm(row.om.mm), 15,
                    row.rainDiff ? Ui.ACCENT : rainColor(row.om), row.rainDiff), Ui.lp(0, WRAP_CONTENT, W[5]));
            line.addView(cell(row.smhi == null ? "" : Fmt.mm(row.smhi.mm), 15,
                    row.rainDiff ? Ui.ACCENT : rainColor(row.smhi), row.rainDiff), Ui.lp(0, WRAP_CONTENT, W[6]));
            body.addView(line, lpWrap());
        }

        TextView legend = note(activity.getString(R.string.compare_legend));
        legend.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 14), Ui.dp(activity, 4), 0);
        body.addView(legend);
    }

    /**
     * render also calls this for a missing side, whose cell is empty, so the null check is needed.
     * Amounts of 0.05 mm or more get the rain colour; 0.04 stays dim.
     */
    private static int rainColor(Wx.Hour h) {
        return h != null && h.mm >= Compare.MM_DRY ? Ui.RAIN_TEXT : Ui.DIM;
    }

    private TextView cell(String s, float sp, int color, boolean bold) {
        TextView t = Ui.text(activity, s, sp, color, bold);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        return t;
    }

    /**
     * The legend reuses this note style but replaces the top padding afterwards.
     */
    private TextView note(String s) {
        TextView t = Ui.text(activity, s, 12, Ui.DIM, false);
        t.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 2), Ui.dp(activity, 4), 0);
        return t;
    }

    private LayoutParams lp() {
        return new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    /**
     * Full width with content height; used for the header rows and each hour line.
     */
    private LayoutParams lpWrap() {
        return new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }
}
