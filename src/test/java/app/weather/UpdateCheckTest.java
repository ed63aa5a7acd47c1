/*
 * Tests the update check through the settings row, About's link, the silent check at start and the
 * receiver run after the package is replaced. Each test sets Net.fake and, where needed,
 * Cfg.setForTest before Drive starts the activity, because the start itself may already query the
 * feed. A test then taps the row and reads the title and message of the latest dialog.
 * Lib.fixedNow pins the clock so that the once-a-day rule can be stepped through in whole days.
 */
package app.weather;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.view.View;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The update row, About's link, the check at start and the notice after an update. */
public class UpdateCheckTest extends Drive {
    /**
     * It must match the URL given to Cfg.setForTest, because the fake in statusAnswers answers
     * HTTP 404 to any other URL.
     */
    private static final String FEED = "https://updates.example.com/weather/feed.json";
    /**
     * This is the part shared by every label of the row, so a tap reaches it both as "Check for
     * updates · …" and as "Update available: 1.2 · …".
     */
    private static final String ROW = " · Version 1.1 (2)";

    /**
     * Both helpers read whatever dialog() returns, so each assert refers to the dialog opened by
     * the tap just before it.
     */
    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static MainActivity settings() {
        MainActivity a = start();
        icon(a, R.drawable.ic_settings);
        return a;
    }

    @Test
    public void theRowAndAboutShowTheStatus() {
        // No Cfg.setForTest here, so the build has no feed, and both entry points answer with the
        // same message instead of checking.
        MainActivity a = settings();
        tap(a.settings, "Check for updates · Version 1.1 (2)");
        assertEquals("Update checks are not set up in this build.", message());
        tap(a.settings, "About");
        tap(dialog().getWindow().getDecorView(), "Check for updates");
        assertEquals("Update checks are not set up in this build.", message());
    }

    @Test
    public void statusAnswers() {
        Cfg.setForTest(FEED, null, null, "updates.example.com", null);
        // A one-slot array lets the lambda see each new answer between taps; a null slot makes the
        // fake fail with HTTP 500.
        String[] feed = {null};
        Net.fake = url -> {
            if (!url.equals(FEED)) throw new IOException("HTTP 404");
            if (feed[0] == null) throw new IOException("HTTP 500");
            return feed[0];
        };
        MainActivity a = settings();
        // It is set only after the start, so the check made at start meets HTTP 500 and this tap
        // is what finds 1.2.
        feed[0] = "{\"versionCode\": 3, \"versionName\": \"1.2\", \"url\": \"https://updates.example.com/w-1.2.apk\"}";
        tap(a.settings, ROW);
        assertEquals("Update available", title());
        assertTrue(message().startsWith("Version 1.2 is out."));
        button(BUTTON_POSITIVE);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://updates.example.com/w-1.2.apk", open.getDataString());
        // The row is re-read to show that the found version was stored, not only shown in the
        // dialog.
        a.settings.refresh();
        assertNotNull("remembered", find(a.settings, "Update available: 1.2 · Version 1.1 (2)"));

        // versionCode 2 equals the installed code shown as "Version 1.1 (2)", so the check reports
        // up to date and drops the remembered 1.2.
        feed[0] = "{\"versionCode\": 2, \"versionName\": \"1.1\", \"url\": \"https://updates.example.com/w.apk\"}";
        tap(a.settings, ROW);
        assertEquals("Up to date", title());
        assertEquals("This is the newest version.\nVersion 1.1 (2)", message());
        assertEquals("forgotten", "Check for updates", UpdateCheck.label(a));

        feed[0] = null;
        tap(a.settings, ROW);
        assertEquals("Could not check for updates", title());
        assertEquals("HTTP 500", message());
        // A feed without versionCode or url also counts as a failed check.
        feed[0] = "{\"versionName\": \"1.3\"}";
        tap(a.settings, ROW);
        assertEquals("Could not check for updates", title());
    }

    @Test
    public void offersOnlyAnHttpsLinkToTheOwnHosts() {
        // The host list has spaces, mixed case and a trailing comma; the last https link passing
        // shows that entries are trimmed and matched without regard to case.
        Cfg.setForTest(FEED, null, null, " Updates.Example.com , ", null);
        String[] link = {"https://elsewhere.example.net/w.apk"};
        Net.fake = url -> "{\"versionCode\": 3, \"versionName\": \"1.2\", \"url\": \"" + link[0] + "\"}";
        MainActivity a = settings();
        // A foreign host and plain http are both still announced as an update, but the button that
        // opens the link is hidden.
        for (String l : new String[]{"https://elsewhere.example.net/w.apk", "http://updates.example.com/w.apk"}) {
            link[0] = l;
            tap(a.settings, ROW);
            assertEquals("Update available", title());
            assertNotEquals(l, View.VISIBLE, dialog().getButton(BUTTON_POSITIVE).getVisibility());
        }
        link[0] = "https://updates.example.com/w.apk";
        tap(a.settings, ROW);
        assertEquals(View.VISIBLE, dialog().getButton(BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void checksAtStartOnceADaySilently() {
        Cfg.setForTest(FEED, null, null, "updates.example.com", null);
        int[] asked = {0};
        WebStandIn web = new WebStandIn();
        Net.fake = url -> { if (url.equals(FEED)) asked[0]++; return web.get(url); };
        // Two starts at the same instant query the feed once; adding 86,400,000 ms moves one day
        // on, and the next start queries again.
        Lib.fixedNow = 1_800_000_000_000L;
        start();
        start();
        assertEquals(1, asked[0]);
        assertEquals("Update available: 1.2", UpdateCheck.label(app()));
        Lib.fixedNow += 86_400_000L;
        start();
        assertEquals(2, asked[0]);
        // The check at start reports only through the stored label and never opens a dialog.
        assertNull("nothing is shown", ShadowDialog.getLatestDialog());

        // The count goes from 2 to 3, not 4, after two starts on the failing day, and the label
        // remembered from the last good answer stays.
        Net.fake = url -> { asked[0]++; throw new IOException("down"); };
        Lib.fixedNow += 86_400_000L;
        start();
        start();
        assertEquals("a failure waits for the next day", 3, asked[0]);
        assertEquals("Update available: 1.2", UpdateCheck.label(app()));
    }

    @Test
    public void tellsOfTheUpdateAfterReplacement() {
        // onReceive is called directly; the stored code 2 equals the installed one, so it is
        // cleared, and without the POST_NOTIFICATIONS grant no notice is posted.
        UpdateReceiver r = new UpdateReceiver();
        Store.setUpdate(app(), 2, "1.1");
        r.onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("a reached version is forgotten", "", Store.updateName(app()));
        assertTrue("blocked: no notice", shadowOf(notifications()).getAllNotifications().isEmpty());

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Code 3 is above the installed 2, so it survives the replacement; the notice names the
        // installed version and opens MainActivity.
        Store.setUpdate(app(), 3, "1.2");
        r.onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue("other actions are ignored", shadowOf(notifications()).getAllNotifications().isEmpty());
        r.onReceive(app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("a newer one is kept", "1.2", Store.updateName(app()));
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Weather was updated", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Version 1.1 (2)", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_refresh, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
