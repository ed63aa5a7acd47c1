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
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user would: starts it, reads what is on screen, taps what is named. */
final class Drive {
    private Drive() {}

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
    }

    /** Lets the background work and the posts it makes run out. */
    static void settle() {
        ThreadPoolExecutor bg = (ThreadPoolExecutor) Lib.BG;
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (bg.getActiveCount() == 0 && bg.getQueue().isEmpty()) quiet++;
            else {
                quiet = 0;
                try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        }
    }

    /** The texts of the visible text views under v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, null, null);
        return out;
    }

    static String screen(Activity a) {
        return String.join("\n", texts(a.getWindow().getDecorView()));
    }

    /** The first visible view under v whose text contains s. */
    static TextView find(View v, String s) {
        List<TextView> hit = new ArrayList<>();
        collect(v, new ArrayList<>(), s, hit);
        return hit.isEmpty() ? null : hit.get(0);
    }

    private static void collect(View v, List<String> out, String want, List<TextView> hit) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            out.add(t);
            if (want != null && t.contains(want)) hit.add((TextView) v);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out, want, hit);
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

    static void longPress(Activity a, String s) {
        View v = find(a.getWindow().getDecorView(), s);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        settle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps item s of the latest list dialog, such as a row's menu. */
    static void menu(String s) {
        AlertDialog d = dialog();
        android.widget.ListView l = d.getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i).toString().equals(s)) {
                shadowOf(l).performItemClick(i);
                settle();
                return;
            }
        throw new AssertionError("no menu item " + s);
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        settle();
    }
}
