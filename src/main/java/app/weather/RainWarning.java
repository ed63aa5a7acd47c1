package app.weather;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Rain warnings from the forecast data. A minimum amount, a chance
 * threshold and a quiet time keep notifications to the ones worth having.
 */
final class RainWarning {

    static final String CHANNEL = "rain_warning";
    static final int NOTIFICATION_ID = 4301;
    static final double MIN_MM = 0.2;
    static final int MIN_CHANCE = 40;
    static final long HOUR_MS = 60L * 60L * 1000L;
    static final long QUIET_MS = 3L * HOUR_MS;

    private RainWarning() {
    }

    /** What is coming in the next hour — or null. */
    static final class Hit {
        long t;
        double mm;
        int sym;
        int chance; // negative = not reported
    }

    /**
     * The first hour within the next rolling hour with enough rain — or null
     * if it is already raining now (then there is nothing left to warn
     * about) or no such hour is found.
     */
    static Hit upcoming(Wx w, long now) {
        if (w == null || w.now == null) return null;
        // A current reading up to 5 minutes ahead counts as now. If it already shows at least
        // MIN_MM, there is nothing to warn about.
        if (w.now.t <= now + 5L * 60L * 1000L && w.now.mm >= MIN_MM) {
            return null;
        }
        for (Wx.Hour h : w.hours) {
            // The window is (now, now + 1 h]. The first hour in list order that passes every check
            // is returned.
            if (h.t <= now) continue;           // already past
            if (h.t > now + HOUR_MS) continue;  // too far ahead
            if (h.mm < MIN_MM) continue;
            // A negative pop means no chance was reported, and the hour then passes on amount
            // alone.
            if (h.pop >= 0 && h.pop < MIN_CHANCE) continue;
            Hit hit = new Hit();
            hit.t = h.t;
            hit.mm = h.mm;
            hit.sym = h.sym;
            hit.chance = h.pop;
            return hit;
        }
        return null;
    }

    /** May notifications be posted at all right now? */
    static boolean canNotify(Context c) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }

    /**
     * Decides and posts. Returns true if a notification was posted.
     */
    static boolean check(Context c, Place place, Wx w, long now) {
        if (!Store.rainWarn(c) || place == null) return false;
        Hit hit = upcoming(w, now);
        if (hit == null) return false;
        long last = Store.rainLast(c);
        // QUIET_MS is 3 hours. If last lies in the future, now < last and the quiet time is not
        // applied.
        if (last > 0 && now >= last && now - last < QUIET_MS) return false;
        if (!canNotify(c)) return false;
        post(c, place, w, hit);
        // Stored only after posting, so a blocked check does not start a quiet time.
        Store.setRainLast(c, now);
        return true;
    }

    private static void ensureChannel(Context c) {
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only created once. An existing channel is left as it is.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, c.getString(R.string.rain_channel), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(c.getString(R.string.rain_channel_note));
        nm.createNotificationChannel(ch);
    }

    /** Title word for the weather type coming down. */
    static int titleRes(int sym) {
        if (sym == Wx.SNOW) return R.string.rain_title_snow;
        if (sym == Wx.SLEET) return R.string.rain_title_sleet;
        if (sym == Wx.THUNDER) return R.string.rain_title_thunder;
        // Every other symbol, including unknown ones, uses the rain title.
        return R.string.rain_title_rain;
    }

    static String title(Context c, Place place, Hit hit) {
        return c.getString(titleRes(hit.sym), place.name);
    }

    /** The body line: amount, clock time and, if reported, chance. */
    static String body(Context c, Wx w, Hit hit) {
        String mm = Fmt.mm(hit.mm);
        // Only the hour is shown, shifted by w.off, for example "14:00".
        String clock = Fmt.hour(hit.t, w.off) + ":00";
        return hit.chance >= 0
                ? c.getString(R.string.rain_body_chance, mm, clock, hit.chance)
                : c.getString(R.string.rain_body, mm, clock);
    }

    private static void post(Context c, Place place, Wx w, Hit hit) {
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannel(c);
        Intent open = new Intent(c, MainActivity.class)
                .putExtra(MainActivity.EXTRA_FAVORITE, true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT means one shared PendingIntent, replaced on each
        // post.
        PendingIntent pi = PendingIntent.getActivity(c, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_rain)
                .setContentTitle(title(c, place, hit))
                .setContentText(body(c, w, hit))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(HOUR_MS)
                .build();
        // A fixed id makes a new warning replace the previous one, and cancel takes down that same
        // one.
        nm.notify(NOTIFICATION_ID, n);
    }

    /** Takes the warning down again. */
    static void cancel(Context c) {
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
    }
}
