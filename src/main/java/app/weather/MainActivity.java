package app.weather;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * The shell of the app. It switches the pieces on and off: the list of places, the
 * forecast of the place, the page for adding, the comparison and the settings. On a wide
 * tablet the list and the forecast are on screen side by side. On a phone only one thing
 * at a time. Everything else lives in the pieces themselves, this class only connects them.
 */
public class MainActivity extends Activity {

    /**
     * Request codes that tell the two permission answers apart in onRequestPermissionsResult.
     */
    static final int REQ_LOC = 41;
    static final int REQ_NOTIF = 42;
    static final String EXTRA_FAVORITE = "favorite";

    List<Place> shownPlaces() { return Store.places(this); }

    private FrameLayout root;
    ListScreen list;
    DayScreen day;
    AddScreen add;
    SettingsScreen settings;
    CompareScreen compare;
    /**
     * wide means list and forecast side by side. hereSearching stops a second position request
     * while one is running.
     */
    private boolean wide, hereSearching;
    /**
     * Whether the forecast covers the list on a phone. On wide it is set whenever a place is
     * shown.
     */
    private boolean dayOpen;

    /**
     * Runs once after the position answer. A new request replaces any one still waiting.
     */
    private Runnable afterPermission;
    private Runnable afterNotifications;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        // createViews must come first, because build reads the visibility of the pages it creates.
        createViews();
        build();
        registerBackGesture();
        // Only on a fresh start. After a restore, the favorite would otherwise be opened again
        // over the state that was kept.
        if (s == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
        // Make sure the background job is scheduled whenever the app is open.
        RefreshJob.schedule(this);
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        handleIntent(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        list.refresh();
        // A place may have been added or taken away somewhere else while this screen was
        // hidden, so bring the data up to date where it is old.
        refreshAll(false);
        // On wide the forecast pane is always on screen, so fill it with the favorite rather than
        // leave it empty.
        if (wide && !dayOpen) {
            showFirstOnWide();
        }
        // Ask about the position only once. From then on a refusal stands and the app does
        // not ask again at every opening.
        if (!Store.askedPosition(this) && Store.showHere(this) && !Locator.allowed(this)) {
            Store.setAskedPosition(this);
            askPosition(this::refreshHere);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // The same screen objects are laid out again, so what they show is kept. Only the
        // arrangement follows the new size.
        build();
    }

    private void handleIntent(Intent i) {
        if (i != null && i.getBooleanExtra(EXTRA_FAVORITE, false)) {
            // Removed so that handling the same intent again does not reopen the favorite.
            i.removeExtra(EXTRA_FAVORITE);
            Place fav = Store.favorite(this);
            if (fav != null) openDay(fav);
        }
    }

    /**
     * The setting "tablet" or "phone" overrides the device. Otherwise a smallest width of 600dp or
     * more counts, and that does not change on rotation.
     */
    boolean isTablet() {
        String s = Store.screen(this);
        if (s.equals("tablet")) return true;
        if (s.equals("phone")) return false;
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private void createViews() {
        // Slightly larger scale on tablets.
        Ui.scale = isTablet() ? 1.15f : 1.0f;
        list = new ListScreen(this);
        day = new DayScreen(this);
        add = new AddScreen(this);
        settings = new SettingsScreen(this);
        compare = new CompareScreen(this);
        // list and day are not set here. build decides their visibility from wide and dayOpen.
        add.setVisibility(View.GONE);
        settings.setVisibility(View.GONE);
        compare.setVisibility(View.GONE);
        // The pages lie over the list, so a tap on a part that takes no touch of its own must
        // stop there and not reach the list's buttons beneath.
        day.setClickable(true); add.setClickable(true); compare.setClickable(true); settings.setClickable(true);
    }

    /**
     * Unlike build, this makes new screen objects, so the scale in Ui.scale and the tablet choice take
     * effect.
     */
    void rebuildAll() {
        // Rebuilding would throw away the page that is on, so we remember what is open and
        // choose it again afterwards.
        boolean settingsOpen = settings.getVisibility() == View.VISIBLE;
        boolean addOpen = add.getVisibility() == View.VISIBLE;
        boolean compareOpen = compare.getVisibility() == View.VISIBLE;
        Place open = day == null ? null : day.place();
        Place cmp = compare == null ? null : compare.place();
        createViews();
        build();
        // On wide the restored place counts as open. On a phone it stays as open or closed as
        // before.
        if (open != null) { day.show(open); dayOpen = wide || dayOpen; day.setVisibility(wide || dayOpen ? View.VISIBLE : View.GONE); }
        settings.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);
        add.setVisibility(addOpen ? View.VISIBLE : View.GONE);
        if (compareOpen && cmp != null) { compare.show(cmp); compare.setVisibility(View.VISIBLE); }
        list.refresh();
    }

    /**
     * A view may have only one parent, so it must leave its old row or root before build adds it
     * again.
     */
    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    void build() {
        boolean settingsOpen = settings.getVisibility() == View.VISIBLE;
        boolean addOpen = add.getVisibility() == View.VISIBLE;
        boolean compareOpen = compare.getVisibility() == View.VISIBLE;
        detach(list); detach(day); detach(add); detach(settings); detach(compare);
        // A tablet also needs at least 720dp of current width, so a tablet held upright can still
        // get the phone layout.
        wide = isTablet() && getResources().getConfiguration().screenWidthDp >= 720;
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, ins) -> {
            Insets b = ins.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            // Padding the root keeps all pages clear of bars, cutouts and the keyboard. CONSUMED
            // stops the children from applying the same insets again.
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // The root is new after setContentView, so insets are asked for again.
        ViewCompat.requestApplyInsets(root);

        if (wide) {
            LinearLayout row = new LinearLayout(this);
            // Width 0 lets the weights share the row: 4 to 6 gives the list 40% and the forecast
            // 60%.
            row.addView(list, new LinearLayout.LayoutParams(0, MATCH_PARENT, 4));
            row.addView(day, new LinearLayout.LayoutParams(0, MATCH_PARENT, 6));
            root.addView(row, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // On wide the forecast pane stays visible even with no place in it.
            day.setVisibility(View.VISIBLE);
        } else {
            root.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            root.addView(day, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            day.setVisibility(dayOpen ? View.VISIBLE : View.GONE);
        }
        day.setInline(wide);
        // Order of adding is order of drawing: settings lies over compare, which lies over add.
        // Back closes them in the reverse order.
        root.addView(add, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(compare, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(settings, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        compare.setVisibility(compareOpen ? View.VISIBLE : View.GONE);
        settings.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);
        add.setVisibility(addOpen ? View.VISIBLE : View.GONE);
        // A switch to tablet or a rotation can make the layout wide with nothing open, so the
        // pane gets the favorite as on resume.
        if (wide && !dayOpen) showFirstOnWide();
    }

    void showSettings(boolean on) {
        settings.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) settings.refresh();
    }

    void showAdd(boolean on) {
        add.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) { add.reset(); add.focusInput(); }
    }

    void showCompare(Place p) {
        if (p == null) return;
        compare.setVisibility(View.VISIBLE);
        compare.show(p);
    }

    boolean hereSearching() { return hereSearching; }

    void listChanged() { list.refresh(); }

    void openDay(Place p) {
        // No position yet. The forecast is not opened on this tap; refreshHere runs once
        // permission is there.
        if (p.isHere() && Store.here(this) == null) {
            // There is no position yet, so ask now and use it at once afterwards.
            askPosition(this::refreshHere);
            return;
        }
        day.show(p);
        list.select(p.id);
        list.refresh();
        dayOpen = true;
        day.setVisibility(View.VISIBLE);
    }

    private void showFirstOnWide() {
        // Never replaces a place the user already opened.
        if (day.place() != null) return;
        Place fav = Store.favorite(this);
        if (fav != null) { day.show(fav); list.select(fav.id); list.refresh(); }
    }

    void placeGone(String id) {
        // Only matters when the removed place is the one being shown.
        if (day.place() == null || !day.place().id.equals(id)) return;
        day.show(null);
        list.select("");
        dayOpen = false;
        // On wide the pane stays, so it falls back to the favorite.
        if (!wide) day.setVisibility(View.GONE); else showFirstOnWide();
    }

    // ---- getting the data ----------------------------------------------------------

    void refreshAll(boolean force) {
        for (Place p : Store.places(this)) {
            Repo.Done d = (w, err) -> {
                // The answer can arrive after the activity is gone, so no views are touched then.
                if (!isDestroyed()) list.refresh();
            };
            // force fetches every place. Otherwise only places whose data is old are fetched.
            if (force) Repo.refresh(this, p, d); else Repo.refreshIfOld(this, p, d);
        }
        refreshHere();
        if (force && day.place() != null) day.render();
        // Schedule the background job again so that it starts from the current places.
        RefreshJob.schedule(this);
    }

    void refreshHere() {
        if (!Store.showHere(this) || !Locator.allowed(this)) return;
        // hereSearching is cleared when the callback arrives, also with no position, so a later
        // call can search again.
        if (hereSearching) return;
        hereSearching = true;
        list.refresh();
        // 10 * 60_000L is 600 000 ms, ten minutes.
        Locator.request(this, 10 * 60_000L, loc -> {
            hereSearching = false;
            if (isDestroyed()) return;
            if (loc == null) { list.refresh(); return; }
            double la = loc.getLatitude(), lo = loc.getLongitude();
            Lib.BG.execute(() -> {
                // The town name is looked up away from the main handler. Store and views are only
                // changed inside the Lib.MAIN post.
                String name = Locator.townName(getApplicationContext(), la, lo);
                Lib.MAIN.post(() -> {
                    if (isDestroyed()) return;
                    Store.setHere(this, la, lo, name);
                    Place h = Store.here(this);
                    if (h == null) return;
                    list.refresh();
                    Repo.refreshIfOld(this, h, (w, err) -> {
                        if (isDestroyed()) return;
                        list.refresh();
                        // Only replaces the forecast when the position is what it shows.
                        if (day.place() != null && day.place().isHere()) day.show(h);
                    });
                });
            });
        });
    }

    // ---- permissions ---------------------------------------------------------------

    void askPosition(Runnable then) {
        // Already allowed: run at once, no dialog and no stored action.
        if (Locator.allowed(this)) { then.run(); return; }
        afterPermission = then;
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOC);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQ_NOTIF) {
            Runnable then = afterNotifications;
            afterNotifications = null;
            // Runs whatever the answer. The stored action checks again whether notifications can
            // be shown.
            if (then != null) then.run();
            return;
        }
        if (code != REQ_LOC) return;
        Runnable then = afterPermission;
        afterPermission = null;
        boolean got = false;
        // Either coarse or fine is enough. An empty results array, as after a cancelled dialog,
        // counts as refused.
        for (int r : results) if (r == PackageManager.PERMISSION_GRANTED) got = true;
        if (got && then != null) then.run();
        else Toast.makeText(this, R.string.no_position_allowed, Toast.LENGTH_LONG).show();
        list.refresh();
    }

    /**
     * Ask whether we may show notifications, and pass on whether they can be shown.
     * Where no runtime permission can be asked for, the answer is false.
     */
    void askNotifications(Answer then) {
        if (RainWarning.canNotify(this)) { then.answer(true); return; }
        // Below API 33 there is no runtime permission to ask for. Since canNotify was already
        // false, the answer is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            afterNotifications = () -> then.answer(RainWarning.canNotify(this));
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
            return;
        }
        then.answer(false);
    }

    interface Answer { void answer(boolean granted); }

    /**
     * The position button of the add page. Get a position, look up the name of the town there,
     * and only then ask for a name.
     */
    void usePosition() {
        askPosition(() -> {
            Toast.makeText(this, R.string.finding_position, Toast.LENGTH_SHORT).show();
            // 2 * 60_000L is 120 000 ms, two minutes.
            Locator.request(this, 2 * 60_000L, loc -> {
                if (loc == null || isDestroyed()) {
                    // The failure message is shown only while the activity still exists.
                    if (!isDestroyed()) Toast.makeText(this, R.string.no_position, Toast.LENGTH_LONG).show();
                    return;
                }
                double la = loc.getLatitude(), lo = loc.getLongitude();
                Lib.BG.execute(() -> {
                    String town = Locator.townName(getApplicationContext(), la, lo);
                    Lib.MAIN.post(() -> {
                        if (isDestroyed()) return;
                        nameDialog(getString(R.string.name_place), town, name -> addPlace(name, la, lo));
                    });
                });
            });
        });
    }

    void addPlace(String name, double lat, double lon) {
        Place p = Store.add(this, name, lat, lon);
        Repo.refresh(this, p, (w, err) -> {
            if (!isDestroyed()) list.refresh();
        });
        // A new place was added, so schedule the background job again.
        RefreshJob.schedule(this);
        showAdd(false);
        Toast.makeText(this, getString(R.string.added, p.name), Toast.LENGTH_SHORT).show();
        list.refresh();
    }

    /**
     * Keeps the current position as a saved place, with a name given by the user.
     */
    void saveHere(Place h) {
        // The placeholder name of the position is not offered as a suggestion, so the field starts
        // empty.
        String suggested = h.name.equals(getString(R.string.here_now)) ? "" : h.name;
        nameDialog(getString(R.string.name_place), suggested,
                name -> addPlace(name, h.lat, h.lon));
    }

    void renameDialog(Place p) {
        nameDialog(getString(R.string.m_rename), p.name, name -> {
            Store.rename(this, p.id, name);
            Repo.tellListeners(this);
            list.refresh();
            if (day.place() != null && day.place().id.equals(p.id))
                day.show(Store.find(this, p.id));
        });
    }

    interface Named { void name(String s); }

    void nameDialog(String title, String suggested, Named done) {
        FixedCursorEditText in = new FixedCursorEditText(this);
        in.setText(suggested);
        // Cursor at the end of the suggestion.
        in.setSelection(in.getText().length());
        in.setSingleLine(true);
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        in.setTextColor(Ui.TEXT);
        in.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16));
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title)
                .setView(in)
                .setPositiveButton(R.string.save, (d, w) -> {
                    String n = in.getText().toString().trim();
                    // A blank or all-space name closes the dialog without saving.
                    if (!n.isEmpty()) done.name(n);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---- back ----------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // Back closes the page that is open on top first. Only when nothing is open
        // any more, the default behaviour applies.
        if (settings.getVisibility() == View.VISIBLE) { showSettings(false); return; }
        if (compare.getVisibility() == View.VISIBLE) { compare.setVisibility(View.GONE); return; }
        if (add.getVisibility() == View.VISIBLE) { showAdd(false); return; }
        // On wide the forecast is part of the layout, so back does not close it.
        if (!wide && day.getVisibility() == View.VISIBLE) {
            day.setVisibility(View.GONE); dayOpen = false;
            list.select(""); list.refresh(); return;
        }
        super.onBackPressed();
    }

    private void registerBackGesture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the back gesture goes through the dispatcher. It is routed to the same
            // onBackPressed.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }
}
