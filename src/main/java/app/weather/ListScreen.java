/*
 * Builds the main list screen in code: a header bar with refresh, add and settings buttons, a
 * column header, and a scrolling column with one card per saved place. refresh rebuilds every card
 * from Store, putting an optional current-location card first and showing an empty-state prompt
 * when no places are saved. Each card reads cached weather through Store.wx. A tap opens the day
 * view through MainActivity, and a long press opens a menu whose actions change Store, reschedule
 * RefreshJob, notify Repo listeners and rebuild the list.
 */
package app.weather;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The list screen: a compact row per place with time, temperature, wind and symbol. */
final class ListScreen extends LinearLayout {
    /**
     * The host activity. All navigation and dialogs go through it.
     */
    private final MainActivity a;
    private final TextView title;
    private final LinearLayout rows;
    /**
     * Id of the highlighted card. It is an empty string when nothing is selected and never null,
     * so the equals comparison in row needs no null check.
     */
    private String selected = "";
    /** Column weights: name, temperature, wind, symbol+precipitation. */
    static final float[] W = {3.1f, 1.5f, 1.8f, 2.2f};

    ListScreen(MainActivity a) {
        super(a);
        this.a = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 4), 0);
        title = Ui.text(a, a.getString(R.string.app_title), 22, Ui.TEXT, true);
        head.addView(title, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        head.addView(Ui.iconButton(a, R.drawable.ic_refresh, 24, v -> a.refreshAll(true)),
                Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(a, R.drawable.ic_add, 24, v -> a.showAdd(true)),
                Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(a, R.drawable.ic_settings, 24, v -> a.showSettings(true)),
                Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Column header.
        LinearLayout cols = new LinearLayout(a);
        cols.setPadding(Ui.dp(a, 28), Ui.dp(a, 10), Ui.dp(a, 28), Ui.dp(a, 4));
        String[] names = {a.getString(R.string.col_place), "°C", "m/s", "mm"};
        for (int i = 0; i < 4; i++) {
            TextView t = Ui.text(a, names[i], 12, Ui.DIM, false);
            // The place name is left-aligned and the numeric columns are centred to match the
            // centred cell contents.
            t.setGravity(i == 0 ? Gravity.START : Gravity.CENTER);
            cols.addView(t, Ui.lp(0, LayoutParams.WRAP_CONTENT, W[i]));
        }
        addView(cols, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        rows = new LinearLayout(a);
        rows.setOrientation(VERTICAL);
        rows.setPadding(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 16));
        sv.addView(rows);
        // Height 0 with weight 1 lets the scroll view fill whatever space the header rows leave.
        addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** Marks the row with this place id as selected. */
    void select(String id) { selected = id == null ? "" : id; }

    /**
     * Clears and rebuilds every card, so it must be called after any Store change to show that
     * change. select alone does not redraw.
     */
    void refresh() {
        rows.removeAllViews();
        List<Place> places = Store.places(a);
        // An empty string when there is no favourite, so no place id matches and no star is shown.
        String fav = Store.favorite(a) == null ? "" : Store.favorite(a).id;
        if (Store.showHere(a)) rows.addView(hereRow());
        for (Place p : places) rows.addView(row(p, Store.wx(a, p.id), p.id.equals(fav), false));
        // The empty prompt depends only on saved places, so it can also appear below a
        // current-location card.
        if (places.isEmpty()) {
            TextView e = Ui.text(a, a.getString(R.string.empty_text), 15, Ui.DIM, false);
            e.setPadding(Ui.dp(a, 12), Ui.dp(a, 24), Ui.dp(a, 12), Ui.dp(a, 12));
            rows.addView(e);
            rows.addView(Ui.button(a, a.getString(R.string.add_place), Ui.BTN, Ui.TEXT,
                    v -> a.showAdd(true)), Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 12, 4, 12, 0));
        }
    }

    /**
     * When no location has been stored yet, this builds a placeholder card with no weather and
     * replaces its subtitle with a status: permission missing, still searching, or nothing found.
     */
    private View hereRow() {
        Place h = Store.here(a);
        if (h == null) {
            View r = row(new Place(Place.HERE, a.getString(R.string.here_now), 0, 0), null, false, true);
            String note = !Locator.allowed(a) ? a.getString(R.string.here_allow)
                    : (a.hereSearching() ? a.getString(R.string.here_looking) : a.getString(R.string.here_none));
            ((TextView) ((LinearLayout) ((LinearLayout) r).getChildAt(0)).getChildAt(1)).setText(note);
            return r;
        }
        return row(h, Store.wx(a, Place.HERE), false, true);
    }

    /**
     * fav adds a star and here adds a pin to the label. The card background is highlighted when p
     * matches the selected id.
     */
    private View row(Place p, Wx w, boolean fav, boolean here) {
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(a, 12), Ui.dp(a, 8), Ui.dp(a, 12), Ui.dp(a, 8));
        r.setMinimumHeight(Ui.dp(a, 66));
        Ui.pressable(r, p.id.equals(selected) ? Color.parseColor("#26384A") : Ui.CARD, 12, a);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, Ui.dp(a, 6), 0, 0);
        r.setLayoutParams(lp);

        // Name column: name + update time.
        LinearLayout name = new LinearLayout(a);
        name.setOrientation(VERTICAL);
        String label = (here ? "📍 " : "") + (fav ? "★ " : "") + p.name;
        TextView n = Ui.text(a, label, 17, Ui.TEXT, true);
        n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
        name.addView(n);
        // Without weather the subtitle says loading; otherwise it shows the fetch time of the
        // cached data.
        TextView sub = Ui.text(a, w == null ? a.getString(R.string.loading)
                : a.getString(R.string.updated_at, Fmt.clock(w.fetched)), 12, Ui.DIM, false);
        sub.setSingleLine(true);
        name.addView(sub);
        r.addView(name, Ui.lp(0, LayoutParams.WRAP_CONTENT, W[0]));

        if (w == null) {
            // A spacer weighted like the other three columns, so the name keeps the same width as
            // on loaded cards.
            r.addView(new View(a), Ui.lp(0, 1, W[1] + W[2] + W[3]));
        } else {
            Wx.Hour h = w.now;
            TextView t = Ui.text(a, Fmt.temp(h.temp), 26, Ui.tempColor(h.temp), true);
            t.setGravity(Gravity.CENTER);
            r.addView(t, Ui.lp(0, LayoutParams.WRAP_CONTENT, W[1]));
            r.addView(windCell(a, h), Ui.lp(0, LayoutParams.WRAP_CONTENT, W[2]));
            r.addView(symbolCell(a, h, 38), Ui.lp(0, LayoutParams.WRAP_CONTENT, W[3]));
        }
        // Both listeners capture p, so each action targets this place.
        r.setOnClickListener(v -> a.openDay(p));
        r.setOnLongClickListener(v -> { menu(p, here); return true; });
        return r;
    }

    /**
     * Static so other screens can reuse the cell: a wind arrow in a 22 dp square followed by the
     * speed.
     */
    static View windCell(android.content.Context c, Wx.Hour h) {
        LinearLayout l = new LinearLayout(c); l.setGravity(Gravity.CENTER);
        GlyphView g = new GlyphView(c, GlyphView.ARROW);
        g.wind(h.dir, Ui.WIND);
        l.addView(g, new LinearLayout.LayoutParams(Ui.dp(c, 22), Ui.dp(c, 22)));
        TextView t = Ui.text(c, Fmt.wind(h.wind), 17, Ui.TEXT, false);
        t.setPadding(Ui.dp(c, 4), 0, 0, 0);
        l.addView(t);
        return l;
    }

    static View symbolCell(android.content.Context c, Wx.Hour h, int sizeDp) {
        LinearLayout l = new LinearLayout(c); l.setGravity(Gravity.CENTER);
        GlyphView g = new GlyphView(c, GlyphView.SYMBOL);
        g.symbol(h.sym, h.day);
        l.addView(g, new LinearLayout.LayoutParams(Ui.dp(c, sizeDp), Ui.dp(c, sizeDp)));
        // Amounts of 0.05 mm or more use the rain colour, so 0.04 stays dim while 0.05 is
        // highlighted.
        TextView t = Ui.text(c, Fmt.mm(h.mm), 15, h.mm >= 0.05 ? Ui.RAIN_TEXT : Ui.DIM, false);
        t.setPadding(Ui.dp(c, 3), 0, 0, 0);
        l.addView(t);
        return l;
    }

    /**
     * labels and acts are parallel lists, and the chosen item index runs the action at the same
     * position, so each label must be added together with its action. The current-location card
     * offers open and save. Saved places offer favourite (when not already the favourite), rename,
     * move up, move down and delete.
     */
    private void menu(Place p, boolean here) {
        List<String> labels = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        labels.add(a.getString(R.string.m_open)); acts.add(() -> a.openDay(p));
        if (here) { labels.add(a.getString(R.string.m_save_here)); acts.add(() -> a.saveHere(p)); }
        else {
            boolean isFav = Store.favoriteId(a).equals(p.id);
            if (!isFav) { labels.add(a.getString(R.string.m_favorite)); acts.add(() -> {
                // Order matters: Store changes first, so the rescheduled job and the notified
                // listeners see the new favourite, and then the list redraws.
                Store.setFavorite(a, p.id); RefreshJob.schedule(a); Repo.tellListeners(a); refresh(); }); }
            labels.add(a.getString(R.string.m_rename)); acts.add(() -> a.renameDialog(p));
            labels.add(a.getString(R.string.m_up)); acts.add(() -> { Store.move(a, p.id, -1); refresh(); });
            labels.add(a.getString(R.string.m_down)); acts.add(() -> { Store.move(a, p.id, +1); refresh(); });
            labels.add(a.getString(R.string.m_delete)); acts.add(() ->
                new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setMessage(a.getString(R.string.delete_ask, p.name))
                    .setPositiveButton(R.string.delete, (d, w) -> {
                        // Runs only after the confirmation dialog. The place is removed from
                        // Store, and MainActivity.placeGone gets its id before the list is
                        // rebuilt.
                        Store.remove(a, p.id); RefreshJob.schedule(a); Repo.tellListeners(a);
                        a.placeGone(p.id); refresh();
                    }).setNegativeButton(R.string.cancel, null).show());
        }
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(p.name)
            .setItems(labels.toArray(new String[0]), (d, i) -> acts.get(i).run()).show();
    }
}
