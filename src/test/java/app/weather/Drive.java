/*
 * Base class for the Robolectric tests. Before each test, Net.fake answers through WebStandIn;
 * after each one, remaining work is drained and Net.fake, Lib.fixedNow and Cfg's test settings are
 * cleared. The helpers find visible views by their text, tap or long-press them, answer dialogs
 * and permission requests, and build Open-Meteo JSON and Wx.Hour values. Every action helper ends
 * with settle, so a test reads the screen only after the background work and main-thread posts it
 * caused have run.
 */
package app.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives the app as a user would: starts it, reads what is on screen, taps what is named. The
 * job tests extend it: the web services are answered by the stand-in unless a test sets its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Drive {
    @Before
    public void standIn() {
        Net.fake = new WebStandIn();
    }

    @After
    public void reset() {
        // Settling first lets tasks still queued run while Net.fake is set, rather than reaching
        // Net after the next line clears it.
        settle();
        Net.fake = null;
        Lib.fixedNow = 0;
        Cfg.setForTest(null, null, null, null, null);
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
    }

    /**
     * Lets the background work and the posts it makes run out. A task that a pool thread has
     * taken but not begun is neither queued nor active, so counts can miss it. Instead the pool
     * gets one task per thread that each wait until all run at once: the queue is served in
     * order, so every earlier task has finished by then.
     */
    static void settle() {
        // The cast needs Lib.BG to be a ThreadPoolExecutor; any other executor fails here with
        // ClassCastException.
        ThreadPoolExecutor bg = (ThreadPoolExecutor) Lib.BG;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            // Main-thread posts run first, since they can submit new background tasks.
            main.idle();
            // Example with two threads, one busy with a fetch: the first waiting task takes the
            // free thread and blocks. The second starts only when the fetch ends, and only then
            // does the latch reach zero and both tasks return.
            int n = bg.getMaximumPoolSize();
            CountDownLatch all = new CountDownLatch(n);
            List<Future<?>> waits = new ArrayList<>();
            for (int i = 0; i < n; i++) waits.add(bg.submit(() -> { all.countDown(); all.await(); return null; }));
            try {
                // Future.get rethrows a task's failure, including an interrupted await, inside an
                // ExecutionException, and it surfaces here as a RuntimeException.
                for (Future<?> w : waits) w.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } while (!main.isIdle());
    }

    /** The visible views of a type under v, in drawing order. */
    static <T extends View> List<T> visible(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        // A hidden view prunes its whole subtree, so a child marked VISIBLE under a GONE parent is
        // never returned. The parent is added before its children, which gives drawing order.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(visible(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** The texts of the visible text views under v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : visible(v, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    static String screen(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    /** The first visible view under v whose text is s, else the first that contains it. */
    static TextView find(View v, String s) {
        TextView part = null;
        for (TextView t : visible(v, TextView.class)) {
            // An exact match returns at once, even after a partial one: among "Lund C" and "Lund",
            // find(v, "Lund") returns the second. Of the partial matches, only the first seen is
            // kept.
            if (t.getText().toString().equals(s)) return t;
            if (part == null && t.getText().toString().contains(s)) part = t;
        }
        return part;
    }

    /** Taps the view showing s, or the clickable row around it. */
    static void tap(Activity a, String s) {
        tap(a.getWindow().getDecorView(), s);
    }

    static void tap(View root, String s) {
        View v = find(root, s);
        if (v == null) throw new AssertionError("not on screen: " + s);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    static void longPress(View root, String s) {
        View v = find(root, s);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        settle();
    }

    /** Taps the visible icon button that shows the drawable res. */
    static void icon(Activity a, int res) {
        View v = findIcon(a.getWindow().getDecorView(), res);
        if (v == null) throw new AssertionError("no icon " + res);
        ((View) v.getParent()).performClick();
        settle();
    }

    /** The topmost: the last one drawn. */
    static View findIcon(View v, int res) {
        View found = null;
        for (android.widget.ImageView i : visible(v, android.widget.ImageView.class))
            if (i.getDrawable() != null && shadowOf(i.getDrawable()).getCreatedFromResId() == res) found = i;
        return found;
    }

    /** An Open-Meteo answer at offset 0: hours from the hour of now, now's rain as the first hour's. */
    static String openMeteo(long now, double[] mm, int[] pop) {
        // Epoch seconds of the start of the UTC hour: now = 7_205_000 ms gives 2 whole hours, so
        // h0 = 7200.
        long h0 = now / 3_600_000L * 3600L;
        StringBuilder t = new StringBuilder(), c = new StringBuilder(), m = new StringBuilder(),
                p = new StringBuilder();
        for (int i = 0; i < mm.length; i++) {
            String sep = i == 0 ? "" : ",";
            // Times are written as date-times at UTC, matching the utc_offset_seconds of 0 in the
            // answer.
            t.append(sep).append('"').append(java.time.LocalDateTime.ofEpochSecond(h0 + i * 3600L, 0,
                    java.time.ZoneOffset.UTC)).append('"');
            // The same 5, 6, 7… series serves as temperature, weather code, wind speed and wind
            // direction.
            c.append(sep).append(5 + i);
            m.append(sep).append(mm[i]);
            p.append(sep).append(pop[i]);
        }
        // The single daily entry is the UTC date of h0, with sunrise and sunset fixed at 08:00 and
        // 16:00.
        String day = java.time.LocalDate.ofEpochDay(h0 / 86400).toString();
        return "{\"utc_offset_seconds\":0,\"current\":{\"time\":\""
                + java.time.LocalDateTime.ofEpochSecond(h0, 0, java.time.ZoneOffset.UTC)
                + "\",\"temperature_2m\":5,\"weather_code\":3,\"wind_speed_10m\":3,"
                + "\"wind_direction_10m\":180,\"precipitation\":" + mm[0] + ",\"is_day\":1},"
                + "\"hourly\":{\"time\":[" + t + "],\"temperature_2m\":[" + c + "],\"weather_code\":["
                + c + "],\"wind_speed_10m\":[" + c + "],\"wind_direction_10m\":[" + c
                + "],\"precipitation\":[" + m + "],\"precipitation_probability\":[" + p + "]},"
                + "\"daily\":{\"time\":[\"" + day + "\"],\"sunrise\":[\"" + day + "T08:00\"],"
                + "\"sunset\":[\"" + day + "T16:00\"],\"uv_index_max\":[1.5]}}";
    }

    /** The first visible text field under v. */
    static android.widget.EditText field(View v) {
        List<android.widget.EditText> f = visible(v, android.widget.EditText.class);
        return f.isEmpty() ? null : f.get(0);
    }

    /** An hour of weather with the values the rules read. */
    static Wx.Hour hour(long t, double temp, double wind, double mm, int pop) {
        Wx.Hour h = new Wx.Hour();
        h.t = t;
        h.temp = temp;
        h.wind = wind;
        h.mm = mm;
        h.pop = pop;
        return h;
    }

    static android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Answers the permission dialog that is up, as the system does. */
    static void answer(Activity a, boolean yes) {
        org.robolectric.shadows.ShadowActivity.IntentForResult req =
                shadowOf(a).getNextStartedActivityForResult();
        // The permission names come from the request itself, so one answer covers every permission
        // asked.
        String[] names = req.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // 0 and -1 are the platform's granted and denied results.
        java.util.Arrays.fill(results, yes ? 0 : -1);
        // Delivers the result the way the system's permission screen would, with the names and
        // results as extras.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new android.content.Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps item s of the latest list dialog, such as a row's menu. */
    static void menu(String s) {
        AlertDialog d = dialog();
        android.widget.ListView l = d.getListView();
        // Items match on their exact toString text.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i).toString().equals(s)) {
                shadowOf(l).performItemClick(i);
                settle();
                return;
            }
        throw new AssertionError("no menu item " + s);
    }

    static void button(int which) {
        // which is a DialogInterface button constant, such as BUTTON_POSITIVE.
        dialog().getButton(which).performClick();
        settle();
    }
}
