/*
 * Builds the settings page in code: a fixed top bar with a back button and a title, and below it a
 * scrolling column that refresh() fills with sections for data source, job interval, rain warning,
 * own position, screen mode, update status and help. Each choice is written straight to Store.
 * Most handlers then call refresh(), which discards the column and rebuilds it from Store, so each
 * chip highlight and switch state is read from stored values when built. The rain warning and the
 * job interval are tied together: turning the job off turns the warning off, and turning the
 * warning on with the job off sets a 60-minute job.
 */
package app.weather;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/* Inställningar och hjälp. */
final class SettingsScreen extends LinearLayout {
    /**
     * Stored as the source setting; index i must match the label at sourceLabels[i].
     */
    private static final int[] SOURCES = {Fetcher.AUTO, Fetcher.OPEN_METEO, Fetcher.SMHI};
    /**
     * Job interval in minutes; index i must match jobLabels[i]. 0 turns the job off, which also turns off
     * the rain warning.
     */
    private static final int[] MINUTES = {0, 30, 60, 180};
    /**
     * Values written to the screen setting and compared with Store.screen using equals; index i
     * must match screenLabels[i], and "auto" is also what Store returns when nothing is saved.
     */
    private static final String[] SCREENS = {"auto", "phone", "tablet"};

    /**
     * The hosting activity, used as the Context for every view and Store call and for the back,
     * notification, list and rebuild callbacks.
     */
    private final MainActivity a;
    /**
     * The scrolling column that refresh() clears and refills; the top bar outside it is built only
     * once, in the constructor.
     */
    private final LinearLayout col;

    SettingsScreen(MainActivity a) {
        super(a);
        this.a = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 8), 0);
        top.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, 24, v -> a.onBackPressed()),
                Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        top.addView(Ui.text(a, a.getString(R.string.settings), 22, Ui.TEXT, true),
                Ui.lp(0, WRAP_CONTENT, 1));
        addView(top, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sc = new ScrollView(a);
        col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        sc.addView(col);
        // Height 0 with weight 1 lets the scroll view take all the height left under the top bar.
        addView(sc, new LayoutParams(MATCH_PARENT, 0, 1));

        // Runs after col is assigned, since refresh() writes into it.
        refresh();
    }

    void refresh() {
        // Removing every child first means a rebuild never duplicates sections, and the old chips
        // and switches go away together with their listeners.
        col.removeAllViews();

        // Vädrets källa
        col.addView(heading(R.string.set_source));
        col.addView(note(R.string.set_source_note));
        int[] sourceLabels = {R.string.src_auto, R.string.src_open_meteo, R.string.src_smhi};
        LinearLayout src = new LinearLayout(a);
        // The count 3 must equal SOURCES.length and sourceLabels.length.
        for (int i = 0; i < 3; i++) {
            int id = SOURCES[i];
            // A chip is highlighted when its id equals the stored source. Margins are 3 dp on
            // inner sides only, so the first chip has no left margin, the last has none on the
            // right, and neighbours sit 6 dp apart.
            src.addView(Ui.chip(a, a.getString(sourceLabels[i]), Store.source(a) == id,
                    v -> {
                        Store.setSource(a, id);
                        // Rebuilding moves the highlight to the chip just chosen.
                        refresh();
                    }),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1, i == 0 ? 0 : 3, 0, i == 2 ? 0 : 3, 0));
        }
        col.addView(src, gap(8));

        // Uppdateringsjobbet
        col.addView(heading(R.string.set_job));
        col.addView(note(R.string.set_job_note));
        int[] jobLabels = {R.string.job_off, R.string.job_30, R.string.job_60, R.string.job_180};
        LinearLayout job = new LinearLayout(a);
        // The count 4 must equal MINUTES.length and jobLabels.length.
        for (int i = 0; i < 4; i++) {
            int min = MINUTES[i];
            job.addView(Ui.chip(a, a.getString(jobLabels[i]), Store.jobMinutes(a) == min,
                    v -> {
                        Store.setJobMinutes(a, min);
                        // Only the off choice touches the rain warning, and only while it is on;
                        // picking 30, for example, leaves the warning as it is.
                        if (min == 0 && Store.rainWarn(a)) {
                            // Regnvarningen lever i jobbet.
                            Store.setRainWarn(a, false);
                            RainWarning.cancel(a);
                            Toast.makeText(a, R.string.rain_off_with_job, Toast.LENGTH_LONG).show();
                        }
                        // Called for every choice, including 0, and always after the new minutes
                        // are stored.
                        RefreshJob.schedule(a);
                        refresh();
                    }),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1, i == 0 ? 0 : 3, 0, i == 3 ? 0 : 3, 0));
        }
        col.addView(job, gap(8));

        // Regnvarning
        col.addView(heading(R.string.set_rain));
        Switch rainSw = new Switch(a);
        rainSw.setText(R.string.set_rain_switch);
        rainSw.setTextColor(Ui.TEXT);
        rainSw.setTextSize(15f * Ui.scale);
        // setChecked runs before the listener is attached, so building the switch from Store does
        // not call rainSwitched.
        rainSw.setChecked(Store.rainWarn(a));
        rainSw.setOnCheckedChangeListener(this::rainSwitched);
        col.addView(rainSw, gap(6));
        col.addView(note(R.string.set_rain_note));
        // This accent-coloured note appears only when the warning is stored as on but
        // RainWarning.canNotify reports false.
        if (Store.rainWarn(a) && !RainWarning.canNotify(a)) {
            // Meddelandena har stängts av i systemet.
            TextView warn = note(R.string.rain_blocked);
            warn.setTextColor(Ui.ACCENT);
            col.addView(warn, gap(4));
        }

        col.addView(heading(R.string.set_here));
        Switch sw = new Switch(a);
        sw.setText(R.string.set_here_switch);
        sw.setTextColor(Ui.TEXT);
        sw.setTextSize(15f * Ui.scale);
        sw.setChecked(Store.showHere(a));
        // Stores the value and tells the activity the list changed, but does not call refresh(),
        // since nothing else on this page reads this setting.
        sw.setOnCheckedChangeListener((b, c) -> {
            Store.setShowHere(a, c);
            a.listChanged();
        });
        col.addView(sw, gap(6));
        col.addView(note(R.string.set_here_note));

        // Skärmläge
        col.addView(heading(R.string.screen_title));
        col.addView(note(R.string.screen_note));
        int[] screenLabels = {R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet};
        LinearLayout scr = new LinearLayout(a);
        for (int i = 0; i < 3; i++) {
            String id = SCREENS[i];
            // The highlight compares strings with equals, so a stored value outside SCREENS leaves
            // no chip highlighted.
            scr.addView(Ui.chip(a, a.getString(screenLabels[i]), Store.screen(a).equals(id),
                    v -> {
                        Store.setScreen(a, id);
                        // Unlike the other chip rows, this one calls a.rebuildAll() instead of
                        // refresh().
                        a.rebuildAll();
                    }),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1, i == 0 ? 0 : 3, 0, i == 2 ? 0 : 3, 0));
        }
        col.addView(scr, gap(8));

        // Uppdatering
        col.addView(heading(R.string.set_update_title));
        col.addView(note(R.string.set_update_note));
        // The label is read only when the page is built, so it shows the update state as of the
        // last refresh; a tap calls UpdateCheck.status.
        col.addView(Ui.button(a, UpdateCheck.label(a) + " · " + UpdateCheck.versionLine(a), Ui.BTN, Ui.TEXT,
                v -> UpdateCheck.status(a)), gap(8));

        // Hjälpen direkt i appen
        col.addView(heading(R.string.help_title));
        LinearLayout row = new LinearLayout(a);
        row.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT, v -> helpDialog()),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
        row.addView(Ui.button(a, a.getString(R.string.terms), Ui.BTN, Ui.TEXT, v -> License.show(a)),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 4, 0));
        row.addView(Ui.button(a, a.getString(R.string.about), Ui.BTN, Ui.TEXT, v -> {
            // If the package lookup throws, the exception is dropped and vn stays empty.
            String vn = "";
            try {
                vn = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
            } catch (Exception ignored) {
            }
            About.show(a, "⛅", a.getString(R.string.app_name), vn, a.getString(R.string.about_tagline));
        }), Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(row, gap(8));
    }

    /** Regnvarningen kräver notismedgivande. */
    private void rainSwitched(CompoundButton b, boolean on) {
        // Returns when the new state already matches Store, so a repeated event stores, cancels
        // and asks nothing.
        if (on == Store.rainWarn(a)) return;
        // Turning the warning off needs no permission: store off, cancel the warning and redraw.
        if (!on) {
            Store.setRainWarn(a, false);
            RainWarning.cancel(a);
            refresh();
            return;
        }
        // Turning it on waits for the activity's notification request; the setting is stored only
        // inside the callback, so until the request answers, Store still says off.
        a.askNotifications(granted -> {
            if (!granted) {
                Store.setRainWarn(a, false);
                Toast.makeText(a, R.string.rain_denied, Toast.LENGTH_LONG).show();
            } else {
                Store.setRainWarn(a, true);
                // The warning runs in the job, so an off job is set to 60 minutes, the value of
                // the job_60 chip.
                if (Store.jobMinutes(a) == 0) {
                    Store.setJobMinutes(a, 60);
                    Toast.makeText(a, R.string.rain_job_on, Toast.LENGTH_LONG).show();
                }
                RefreshJob.schedule(a);
            }
            // Runs for both answers, so after a refusal the switch the user flipped on is redrawn
            // as off.
            refresh();
        });
    }

    /**
     * The help text is selectable and wrapped in a ScrollView so long text scrolls inside the
     * dialog; the close button has no listener and only dismisses it.
     */
    private void helpDialog() {
        TextView msg = Ui.text(a, a.getString(R.string.help_text), 14, Ui.TEXT, false);
        msg.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        msg.setTextIsSelectable(true);
        ScrollView sc = new ScrollView(a);
        sc.addView(msg);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.help)
                .setView(sc)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /**
     * Section title: bold accent text with 22 dp of padding above and 4 dp below, both scaled.
     */
    private TextView heading(int res) {
        TextView t = Ui.text(a, a.getString(res), 16, Ui.ACCENT, true);
        t.setPadding(0, Ui.dp(a, 22), 0, Ui.dp(a, 4));
        return t;
    }

    /**
     * Smaller, dimmed explanatory text placed under a heading.
     */
    private TextView note(int res) {
        return Ui.text(a, a.getString(res), 13, Ui.DIM, false);
    }

    /**
     * Full width and wrapped height, with a top margin in dp scaled by Ui.scale.
     */
    private LayoutParams gap(int top) {
        return Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, top, 0, 0);
    }
}
