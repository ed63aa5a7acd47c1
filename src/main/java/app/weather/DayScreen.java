/*
 * A full-height page for one place: a header row with back, title and refresh buttons sits above a
 * scrolling body. render() empties the body and rebuilds it from whatever Store.wx holds for the
 * place. show() switches the place, renders at once, then asks Repo.refreshIfOld and renders again
 * when a result for that same place arrives. reload() forces Repo.refresh and shows a busy marker
 * until it answers. render() adds the current-conditions card, a source line and the favorite
 * control, then hoursBlock and sunRow add today's hours and, on request, tomorrow's.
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
import java.util.List;
import java.util.Locale;

/** One full-screen page for one place: current conditions and its hours. */
final class DayScreen extends LinearLayout {

    /** Column weights: time, symbol, temperature, wind, rain. */
    static final float[] W = {1.5f, 1.3f, 1.4f, 1.9f, 1.6f};

    /**
     * The host activity: the views' context, and the target of the back, list-changed and compare
     * calls.
     */
    private final MainActivity activity;
    private final TextView title;
    private final View back;
    /**
     * Cleared and refilled by every render(); nothing else keeps views in it between renders.
     */
    private final LinearLayout body;
    /**
     * Null means nothing is shown; render() then leaves the body empty.
     */
    private Place place;
    /**
     * Whether render() adds a second hours block for the next day; show() turns it off for each
     * new place.
     */
    private boolean tomorrow;
    /**
     * Last refresh error text, with the empty string meaning none; render() shows it only when
     * there is no stored weather.
     */
    private String error = "";

    DayScreen(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 4), 0);
        back = Ui.iconButton(a, R.drawable.ic_back_arrow, 24, v -> a.onBackPressed());
        head.addView(back, Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        title = Ui.text(a, "", 22, Ui.TEXT, true);
        title.setSingleLine(true);
        // Width 0 with weight 1 lets the title take all space left between the two fixed-size icon
        // buttons.
        head.addView(title, Ui.lp(0, WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(a, R.drawable.ic_refresh, 24, v -> reload()), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        body = new LinearLayout(a);
        body.setOrientation(VERTICAL);
        body.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 24));
        sv.addView(body);
        // Height 0 with weight 1 gives the scroll area all height below the header.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Inline use hides the back button; GONE also frees its space for the title.
     */
    void setInline(boolean inline) { back.setVisibility(inline ? GONE : VISIBLE); }

    /** The place currently shown (or null). */
    Place place() { return place; }

    void show(Place p) {
        place = p;
        tomorrow = false;
        error = "";
        title.setText(p != null ? p.name : "");
        render();
        if (p != null) {
            Repo.refreshIfOld(activity, p, (wx, err) -> {
                // The callback may arrive after the user has moved to another place or to none.
                // Comparing ids drops the stale result, so it cannot overwrite the page now shown.
                if (place == null || !place.id.equals(p.id)) return;
                error = err == null ? "" : err;
                render();
                activity.listChanged();
            });
        }
    }

    /**
     * Set by reload() until its callback runs. While set, render() shows the loading text instead
     * of no-data and appends "  …" to the source line.
     */
    private boolean showBusy;

    private void reload() {
        if (place == null) return;
        // Remembers the place at request time, so the callback can tell whether the page still
        // shows it.
        Place p = place;
        showBusy = true;
        render();
        Repo.refresh(activity, p, (wx, err) -> {
            // Cleared before the place check, so the busy marker ends even when the result is
            // dropped as stale.
            showBusy = false;
            if (place == null || !place.id.equals(p.id)) return;
            error = err == null ? "" : err;
            render();
            activity.listChanged();
        });
    }

    void render() {
        body.removeAllViews();
        if (place == null) return;
        // Stored weather for this place id; null means nothing has been stored yet.
        Wx w = Store.wx(activity, place.id);
        if (w == null) {
            // Nothing stored yet: show loading or no-data, plus the last error.
            body.addView(Ui.text(activity,
                    activity.getString(showBusy ? R.string.loading : R.string.no_data),
                    16, Ui.DIM, false), Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 24, 0, 8));
            if (!error.isEmpty()) body.addView(Ui.text(activity, error, 12, Ui.DIM, false));
            return;
        }
        // Read once, so today's and tomorrow's blocks split the hours against the same instant.
        long nowMs = Lib.now();

        // Current conditions in one card: symbol, temperature, wind, rain.
        Wx.Hour cur = w.now;
        LinearLayout cardRow = new LinearLayout(activity);
        cardRow.setGravity(Gravity.CENTER_VERTICAL);
        cardRow.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 14), Ui.dp(activity, 16), Ui.dp(activity, 14));
        Ui.pressable(cardRow, Ui.CARD, 16, activity);
        // Ui.pressable supplies the card styling; clickability is then switched off so the card
        // does not react to taps.
        cardRow.setClickable(false);

        GlyphView icon = new GlyphView(activity, GlyphView.SYMBOL);
        icon.symbol(cur.sym, cur.day);
        cardRow.addView(icon, new LayoutParams(Ui.dp(activity, 76), Ui.dp(activity, 76)));

        TextView t = Ui.text(activity, Fmt.temp(cur.temp), 46, Ui.tempColor(cur.temp), true);
        t.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), 0);
        cardRow.addView(t, Ui.lp(0, WRAP_CONTENT, 1));

        LinearLayout detail = new LinearLayout(activity);
        detail.setOrientation(VERTICAL);
        LinearLayout wr = new LinearLayout(activity);
        wr.setGravity(Gravity.CENTER_VERTICAL);
        GlyphView ar = new GlyphView(activity, GlyphView.ARROW);
        ar.wind(cur.dir, Ui.WIND);
        wr.addView(ar, new LayoutParams(Ui.dp(activity, 24), Ui.dp(activity, 24)));
        wr.addView(Ui.text(activity, "  " + Fmt.wind(cur.wind) + " m/s", 18, Ui.TEXT, false));
        detail.addView(wr);

        LinearLayout mr = new LinearLayout(activity);
        mr.setGravity(Gravity.CENTER_VERTICAL);
        GlyphView dr = new GlyphView(activity, GlyphView.DROP);
        dr.tint(Ui.RAIN_TEXT);
        mr.addView(dr, new LayoutParams(Ui.dp(activity, 24), Ui.dp(activity, 24)));
        mr.addView(Ui.text(activity, "  " + Fmt.mm(cur.mm) + " mm", 18,
                cur.mm >= 0.05 ? Ui.RAIN_TEXT : Ui.DIM, false));
        detail.addView(mr);
        cardRow.addView(detail);
        body.addView(cardRow, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Provenance, kept small and out of the way.
        TextView src = Ui.text(activity, activity.getString(R.string.source_line,
                w.source, Fmt.clock(w.fetched)) + (showBusy ? "  …" : ""), 12, Ui.DIM, false);
        src.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 6), 0, 0);
        body.addView(src);

        // Favorite switch.
        if (!place.isHere()) {
            // When this place is not the favorite, a button can make it one; once it is, a star
            // label takes its place.
            if (!Store.favoriteId(activity).equals(place.id)) {
                body.addView(Ui.button(activity, activity.getString(R.string.m_favorite), Ui.BTN, Ui.TEXT, v -> {
                    // Stores the new favorite, reschedules RefreshJob and notifies listeners and
                    // the list. The re-render then swaps the button for the star label.
                    Store.setFavorite(activity, place.id);
                    RefreshJob.schedule(activity);
                    Repo.tellListeners(activity);
                    activity.listChanged();
                    render();
                }), Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
            } else {
                body.addView(Ui.text(activity, "★ " + activity.getString(R.string.is_favorite), 14, Ui.ACCENT, true),
                        Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 4, 10, 0, 0));
            }
        }

        // Today's remaining hours, with rel 0 for the sun row.
        hoursBlock(w, w.day(nowMs, 0), activity.getString(R.string.rest_of_day), 0, nowMs);
        if (tomorrow) {
            List<Wx.Hour> tm = w.day(nowMs, 1);
            // Weekday name of tomorrow, in the place's offset.
            long ms = tm.isEmpty() ? nowMs + 86_400_000L : tm.get(0).t;
            String name = Instant.ofEpochMilli(ms)
                    .atOffset(ZoneOffset.ofTotalSeconds(w.off))
                    .getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
            hoursBlock(w, tm, activity.getString(R.string.tomorrow) + " · " + name, 1, nowMs);
        }
        // The toggle flips the flag and rebuilds the whole body, which adds or removes the second
        // block.
        body.addView(Ui.button(activity, activity.getString(tomorrow ? R.string.hide_tomorrow : R.string.show_tomorrow),
                Ui.BTN, Ui.TEXT, v -> { tomorrow = !tomorrow; render(); }),
                Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 14, 0, 0));
        // Captured, so the compare button opens the place that was rendered with it.
        Place p = place;
        body.addView(Ui.button(activity, activity.getString(R.string.compare_button), Ui.BTN, Ui.TEXT,
                v -> activity.showCompare(p)), Ui.lpMargin(activity, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
    }

    /** Sunrise, sunset and the day's UV maximum — one quiet line; nothing
      * if there is no daily data for that day. */
    private void sunRow(Wx w, int rel, long nowMs) {
        // Daily entry for the day rel days from nowMs; null leaves out the whole line.
        Wx.Daily d = w.dailyOf(nowMs, rel);
        if (d == null) return;
        StringBuilder sb = new StringBuilder();
        // A negative sunrise or sunset means no value. Three spaces go before a part only if text
        // already precedes it.
        if (d.sunrise >= 0)
            sb.append("\uD83C\uDF05 ").append(activity.getString(R.string.sunrise)).append(' ')
              .append(Fmt.clockAt(d.sunrise, w.off));
        if (d.sunset >= 0)
            sb.append(sb.length() > 0 ? "   " : "").append("\uD83C\uDF07 ")
              .append(activity.getString(R.string.sunset)).append(' ')
              .append(Fmt.clockAt(d.sunset, w.off));
        // A NaN UV is left out. For example, uv 6.0 gives "6" from wholeOrOne and level 2 from
        // uvLevel, which UV_WORDS turns into the high word.
        if (!Double.isNaN(d.uv))
            sb.append(sb.length() > 0 ? "   " : "")
              .append("UV ").append(Fmt.wholeOrOne(d.uv)).append(" (")
              .append(activity.getString(UV_WORDS[Fmt.uvLevel(d.uv)])).append(')');
        TextView t = Ui.text(activity, sb.toString(), 14, Ui.DIM, false);
        t.setPadding(Ui.dp(activity, 4), 0, 0, Ui.dp(activity, 6));
        body.addView(t);
    }

    /**
     * Indexed by Fmt.uvLevel, which returns 0 to 4; the five entries must stay in that order.
     */
    private static final int[] UV_WORDS = {
        R.string.uv_low, R.string.uv_moderate, R.string.uv_high,
        R.string.uv_very_high, R.string.uv_extreme
    };

    /**
     * Adds in order: heading, sun row, column header, then one row per hour, or the no-more-hours
     * note when the list is empty.
     */
    private void hoursBlock(Wx w, List<Wx.Hour> hours, String heading, int rel, long nowMs) {
        TextView hd = Ui.text(activity, heading, 16, Ui.ACCENT, true);
        hd.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 18), 0, Ui.dp(activity, 4));
        body.addView(hd);
        sunRow(w, rel, nowMs);

        LinearLayout hh = new LinearLayout(activity);
        // Five labels matched by index to the weights in W and to the five cells of each hour row;
        // the symbol column has no label.
        String[] hc = {activity.getString(R.string.col_time), "", "°C", "m/s", "mm"};
        for (int j = 0; j < 5; j++) {
            TextView c = Ui.text(activity, hc[j], 12, Ui.DIM, false);
            c.setGravity(Gravity.CENTER);
            hh.addView(c, Ui.lp(0, WRAP_CONTENT, W[j]));
        }
        body.addView(hh, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        if (hours.isEmpty()) {
            body.addView(Ui.text(activity, activity.getString(R.string.no_more_hours), 14,
                    Ui.DIM, false), Ui.lpMargin(activity, WRAP_CONTENT, WRAP_CONTENT, 0, 4, 8, 0, 0));
            return;
        }
        for (Wx.Hour h : hours) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(activity, 4), 0, Ui.dp(activity, 4));
            // Stripe every other hour.
            if (w.hourOf(h.t) % 2 == 0) row.setBackgroundColor(Color.parseColor("#141B22"));

            // Hour of day in the place's offset, zero-padded by Fmt.hour, such as "07:00".
            TextView time = Ui.text(activity, Fmt.hour(h.t, w.off) + ":00", 15, Ui.TEXT, false);
            time.setGravity(Gravity.CENTER);
            row.addView(time, Ui.lp(0, WRAP_CONTENT, W[0]));

            LinearLayout symCell = new LinearLayout(activity);
            symCell.setGravity(Gravity.CENTER);
            GlyphView sym = new GlyphView(activity, GlyphView.SYMBOL);
            sym.symbol(h.sym, h.day);
            symCell.addView(sym, new LayoutParams(Ui.dp(activity, 34), Ui.dp(activity, 34)));
            row.addView(symCell, Ui.lp(0, WRAP_CONTENT, W[1]));

            TextView t = Ui.text(activity, Fmt.temp(h.temp), 18, Ui.tempColor(h.temp), true);
            t.setGravity(Gravity.CENTER);
            row.addView(t, Ui.lp(0, WRAP_CONTENT, W[2]));

            row.addView(ListScreen.windCell(activity, h), Ui.lp(0, WRAP_CONTENT, W[3]));

            // Rain: the number, with the chance underneath when it is at
            // least 10%.
            LinearLayout rain = new LinearLayout(activity);
            rain.setOrientation(VERTICAL);
            rain.setGravity(Gravity.CENTER);
            TextView mm = Ui.text(activity, Fmt.mm(h.mm), 16, h.mm >= 0.05 ? Ui.RAIN_TEXT : Ui.DIM, false);
            mm.setGravity(Gravity.CENTER);
            rain.addView(mm);
            // The chance line is added only from 10 percent up; below that the cell shows just the
            // amount.
            if (h.pop >= 10) {
                TextView pop = Ui.text(activity, h.pop + "%", 11, Ui.DIM, false);
                pop.setGravity(Gravity.CENTER);
                rain.addView(pop);
            }
            row.addView(rain, Ui.lp(0, WRAP_CONTENT, W[4]));

            body.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }
}
