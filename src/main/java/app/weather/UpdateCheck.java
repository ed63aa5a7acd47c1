/*
 * Checks a JSON feed for a newer app version and reports it in three ways: status asks on demand
 * and shows a dialog, auto asks silently at most once a day at start, and afterReplaced clears a
 * version now installed and posts an "updated" notification. All three share the update remembered
 * in Store through remember, and label reads it back for the update row. Network work runs on
 * Lib.BG, and results reach the screen only through a post to Lib.MAIN that first checks whether
 * the activity is destroyed.
 */
package app.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Looks for a newer version in the build's update feed (Cfg.feed()), and tells of an update once
 * the app was replaced. The feed is JSON: {"versionCode": 3, "versionName": "1.2", "url": "…"}.
 */
final class UpdateCheck {
    private UpdateCheck() {}

    /** The small icon of the "updated" notification; UpdateReceiver sets it before use. */
    static int SMALL_ICON = R.drawable.ic_refresh;

    /**
     * The same id names the channel where it is created and in the Builder, which ties the
     * notification to it.
     */
    private static final String CHANNEL = "app_update";
    private static final int NOTIFICATION_ID = 4401;
    /**
     * 86,400,000 ms, the least gap auto allows between two automatic checks.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /** One answer of the feed. */
    private static final class Feed {
        /**
         * code is compared with BuildConfig.VERSION_CODE, and url is offered only if ownLink
         * accepts it.
         */
        int code;
        String name, url;
    }

    static String versionLine(Context c) {
        return "Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /**
     * Chooses by whether Store holds a non-empty update name. remember stores a name only for a
     * newer code and an empty one otherwise, so the row offers an update only while one is
     * remembered.
     */
    static String label(Context c) {
        String v = Store.updateName(c);
        return v.isEmpty() ? "Check for updates" : "Update available: " + v;
    }

    /** Asks the feed; an answer without the three fields is a failure. Blocks: not on main. */
    private static Feed fetch() throws Exception {
        // Net.get blocks until the whole answer is in. A body that is not JSON fails here with
        // JSONException, which callers treat like any other failure.
        JSONObject o = new JSONObject(Net.get(Cfg.feed()));
        if (!o.has("versionCode") || !o.has("versionName") || !o.has("url"))
            throw new Exception("the feed names no version");
        Feed f = new Feed();
        f.code = o.getInt("versionCode");
        f.name = o.getString("versionName");
        f.url = o.getString("url");
        return f;
    }

    /** Remembers a newer version and forgets one that is no longer newer. */
    private static void remember(Context c, Feed f) {
        // Example with installed code 5: a feed code of 6 stores 6 and its name. A feed code of 5
        // or 4 stores 0 and an empty name, so a stale offer disappears once the feed has caught
        // up.
        if (f.code > BuildConfig.VERSION_CODE) Store.setUpdate(c, f.code, f.name);
        else Store.setUpdate(c, 0, "");
    }

    /** Only an https link to one of the app's own hosts is offered for download. */
    private static boolean ownLink(String url) {
        // The scheme must be exactly "https", so an upper-case scheme fails. The host is
        // lower-cased with Locale.ROOT before the lookup, so a mixed-case host still matches a
        // lower-case entry. A link with no host is refused.
        Uri u = Uri.parse(url);
        return "https".equals(u.getScheme()) && u.getHost() != null
                && Cfg.ownHosts().contains(u.getHost().toLowerCase(Locale.ROOT));
    }

    /** The update row and About's link: asks the feed now and shows the answer. */
    static void status(Activity a) {
        // With no feed configured, the dialog appears at once and no background work starts.
        if (Cfg.feed().isEmpty()) {
            dialog(a, "Updates", "Update checks are not set up in this build.", null);
            return;
        }
        // remember writes through the application context on the background thread.
        Context app = a.getApplicationContext();
        Lib.BG.execute(() -> {
            Feed found = null;
            String err = null;
            try {
                found = fetch();
                // The answer is remembered before anything is shown, so the update row's label
                // changes even if the activity is gone by the time the answer arrives.
                remember(app, found);
            } catch (Exception e) {
                err = Fetcher.why(e);
            }
            final Feed f = found;
            final String why = err;
            Lib.MAIN.post(() -> {
                // The answer can come after the activity is gone; nothing is shown then.
                if (a.isDestroyed()) return;
                // A null Feed means fetch or remember threw, and why holds the text Fetcher.why
                // made from the exception. The Download button appears only when ownLink accepts
                // the url; otherwise the dialog only names the version.
                if (f == null) dialog(a, "Could not check for updates", why, null);
                else if (f.code > BuildConfig.VERSION_CODE)
                    dialog(a, "Update available", "Version " + f.name + " is out.\n"
                            + versionLine(a) + " is installed.", ownLink(f.url) ? f.url : null);
                else dialog(a, "Up to date", "This is the newest version.\n" + versionLine(a), null);
            });
        });
    }

    private static void dialog(Activity a, String title, String msg, String link) {
        AlertDialog.Builder b = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(title).setMessage(msg)
                .setNegativeButton(R.string.close, null);
        // Without a link there is no positive button, and Close alone dismisses the dialog.
        if (link != null) b.setPositiveButton("Download", (d, w) -> {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(a, "No app can open the link.", Toast.LENGTH_SHORT).show();
            }
        });
        b.show();
    }

    /** At start: asks the feed silently, at most once a day; a failure waits for the next day. */
    static void auto(Context c) {
        if (Cfg.feed().isEmpty()) return;
        // The time is saved before the fetch starts. A failing or slow fetch therefore still
        // counts as today's try, and a second start within the day does nothing.
        long now = Lib.now();
        if (now - Store.updateCheckedAt(c) < DAY_MS) return;
        Store.setUpdateCheckedAt(c, now);
        Context app = c.getApplicationContext();
        Lib.BG.execute(() -> {
            try {
                remember(app, fetch());
            } catch (Exception ignored) {
                // Asked again the next day.
            }
        });
    }

    /** After the app was replaced: forgets a version now reached and says that it was updated. */
    static void afterReplaced(Context c) {
        // Example with installed code 6: a remembered 7 stays offered, while a remembered 6 or
        // lower is cleared because it is installed now.
        if (Store.updateCode(c) <= BuildConfig.VERSION_CODE) Store.setUpdate(c, 0, "");
        // The clearing above runs even when RainWarning.canNotify says no and nothing is posted.
        if (!RainWarning.canNotify(c)) return;
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created only when absent; later calls reuse it with its low importance.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "App updates", NotificationManager.IMPORTANCE_LOW));
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        // CLEAR_TOP brings an existing MainActivity forward by closing what lies above it.
        Intent open = new Intent(c, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 keeps it apart from the rain warning's PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(c, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The fixed id means a later update replaces this notification rather than adding another,
        // and auto-cancel removes it on tap.
        nm.notify(NOTIFICATION_ID, new Notification.Builder(c, CHANNEL)
                .setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.app_name) + " was updated")
                .setContentText(versionLine(c))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build());
    }
}
