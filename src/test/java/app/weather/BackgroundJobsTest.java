/*
 * Runs RefreshJob, its rain warning and WeatherProvider the way Android would start them, under
 * Robolectric. Drive's setup answers web requests through WebStandIn. Every check follows settle,
 * because the job and the provider fetch on Lib.BG and report back later.
 */
package app.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;

/** What Android starts without the user: the refresh job, the rain warning, the provider. */
public class BackgroundJobsTest extends Drive {

    @Test
    public void refreshesTheFavouriteInTheBackground() {
        Place p = Store.add(app(), "Lund", 55.7, 13.2);
        Store.add(app(), "Visby", 57.6, 18.3);
        RefreshJob job = Robolectric.setupService(RefreshJob.class);
        // onStartJob returning true means the work goes on in the background, so finishing and
        // rescheduling are read only after settle.
        assertTrue(job.onStartJob(null));
        settle();
        assertNotNull(Store.wx(app(), p.id));
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());

        // From here every request fails, so the same job's second run must end by asking the
        // scheduler to try again.
        Net.fake = url -> { throw new IOException("HTTP 500"); };
        job.onStartJob(null);
        settle();
        assertTrue("a failure asks for a retry", shadowOf(job).getIsRescheduleNeeded());
    }

    @Test
    public void warnsOfRainAndOpensTheFavourite() {
        Store.add(app(), "Lund", 55.7, 13.2);
        Store.setRainWarn(app(), true);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        long now = System.currentTimeMillis();
        // Three hours starting at the hour of now, with rain only in the second: 1.2 mm at 80%.
        // The warning text therefore names the hour after now, formatted by Fmt.hour at offset 0.
        Net.fake = url -> openMeteo(now, new double[]{0, 1.2, 0}, new int[]{0, 80, 0});
        RefreshJob job = Robolectric.setupService(RefreshJob.class);
        job.onStartJob(null);
        settle();
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Rain soon in Lund", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1.2 mm at " + Fmt.hour(now + 3_600_000L, 0) + ":00, 80% chance",
                n.extras.getString(Notification.EXTRA_TEXT));

        // Clearing the shown notification and running the job again checks that a warning just
        // given is not repeated.
        notifications().cancelAll();
        job.onStartJob(null);
        settle();
        assertTrue("quiet for three hours", shadowOf(notifications()).getAllNotifications().isEmpty());

        // The saved intent of the notification starts a fresh MainActivity, which must open the
        // favourite's day page.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        settle();
        assertEquals(View.VISIBLE, a.day.getVisibility());
        assertEquals("Lund", a.day.place().name);
    }

    @Test
    public void servesTheFavouriteToOtherApps() {
        Robolectric.setupContentProvider(WeatherProvider.class, "app.weather.provider");
        ContentResolver cr = app().getContentResolver();
        try (Cursor c = cr.query(Repo.FAVORITE_URI, null, null, null, null)) {
            assertEquals("no favourite, no row", 0, c.getCount());
        }
        // Without a favourite, refresh reports ok as false.
        assertFalse(cr.call(Repo.FAVORITE_URI, "refresh", null, null).getBoolean("ok"));

        Place p = Store.add(app(), "Lund", 55.7, 13.2);
        try (Cursor c = cr.query(Repo.FAVORITE_URI, null, null, null, null)) {
            assertEquals("no data, no row", 0, c.getCount());
            // The cursor carries FAVORITE_URI as its notification uri, so a client observing that
            // uri hears of later changes.
            assertEquals(Repo.FAVORITE_URI, c.getNotificationUri());
        }

        int[] asked = {0};
        WebStandIn web = new WebStandIn();
        Net.fake = url -> { asked[0]++; return web.get(url); };
        Bundle b = cr.call(Repo.FAVORITE_URI, "refresh", null, null);
        settle();
        assertTrue(b.getBoolean("ok"));
        assertEquals(1, asked[0]);
        assertTrue(shadowOf(cr).getNotifiedUris().stream().anyMatch(u -> u.uri.equals(Repo.FAVORITE_URI)));
        Wx w = Store.wx(app(), p.id);
        // Marking the stored weather as never fetched still causes no second request, so the limit
        // in the message rests on something other than Wx.fetched.
        w.fetched = 0;
        Store.putWx(app(), p.id, w);
        assertTrue(cr.call(Repo.FAVORITE_URI, "refresh", null, null).getBoolean("ok"));
        settle();
        assertEquals("once a minute at most", 1, asked[0]);

        try (Cursor c = cr.query(Repo.FAVORITE_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Lund", c.getString(c.getColumnIndex("name")));
            // Columns are read by name: temp must equal the stored current temperature, and lat
            // the place's latitude.
            assertEquals(w.now.temp, c.getDouble(c.getColumnIndex("temp")), 1e-9);
            assertEquals(55.7, c.getDouble(c.getColumnIndex("lat")), 1e-9);
        }
        assertEquals("vnd.android.cursor.item/vnd.app.weather.favorite", cr.getType(Repo.FAVORITE_URI));
    }
}
