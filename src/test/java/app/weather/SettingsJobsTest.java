/*
 * Drives MainActivity under Robolectric through its settings page: the refresh interval buttons
 * and the JobScheduler job they set, the rain-warning switch and its permission prompt, the
 * position row, the phone and tablet layouts across a rotation, and the help, terms and about
 * dialogs with their tip buttons. Each test reaches settings the same way: start the activity,
 * answer(a, false), then tap the settings icon. Results are read back from the store, the pending
 * job, the latest toast or the text of the shown dialog.
 */
package app.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The settings page and what it opens. */
public class SettingsJobsTest extends Drive {

    private static MainActivity settings() {
        MainActivity a = start();
        answer(a, false);
        icon(a, R.drawable.ic_settings);
        return a;
    }

    /**
     * getPendingJob on this scheduler returns null when no job with that id is scheduled, which is
     * how "Off" is checked.
     */
    private static JobScheduler jobs() {
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void setsTheRefreshInterval() {
        // Each interval button replaces the one job under RefreshJob.JOB_ID with that period.
        // "Off" cancels the job and also switches the rain warning off, with a toast saying so.
        Store.add(app(), "Lund", 55.7, 13.2);
        Store.setRainWarn(app(), true);
        MainActivity a = settings();
        tap(a.settings, "30 min");
        assertEquals(30 * 60_000L, jobs().getPendingJob(RefreshJob.JOB_ID).getIntervalMillis());
        tap(a.settings, "3 h");
        assertEquals(180 * 60_000L, jobs().getPendingJob(RefreshJob.JOB_ID).getIntervalMillis());
        tap(a.settings, "Off");
        assertNull(jobs().getPendingJob(RefreshJob.JOB_ID));
        assertFalse("off takes the rain warning with it", Store.rainWarn(a));
        assertEquals(a.getString(R.string.rain_off_with_job), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchesTheRainWarning() {
        Store.add(app(), "Lund", 55.7, 13.2);
        // The job starts off. Denying the prompt keeps the warning off and shows rain_denied.
        Store.setJobMinutes(app(), 0);
        MainActivity a = settings();
        tap(a.settings, "Warn me before rain");
        answer(a, false);
        assertFalse(Store.rainWarn(a));
        assertEquals(a.getString(R.string.rain_denied), ShadowToast.getTextOfLatestToast());

        // With permission granted the warning turns on and the job comes back at 60 minutes. The
        // rain_job_on toast confirms it, and no blocked notice is shown.
        tap(a.settings, "Warn me before rain");
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer(a, true);
        assertTrue(Store.rainWarn(a));
        assertEquals(60, Store.jobMinutes(a));
        assertEquals(a.getString(R.string.rain_job_on), ShadowToast.getTextOfLatestToast());
        assertEquals(60 * 60_000L, jobs().getPendingJob(RefreshJob.JOB_ID).getIntervalMillis());
        assertNull(find(a.settings, a.getString(R.string.rain_blocked)));

        // Notifications are disabled for the whole app. Leaving settings and opening them again
        // rebuilds the page, which now shows the rain_blocked row.
        shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        a.onBackPressed();
        icon(a, R.drawable.ic_settings);
        assertNotNull(find(a.settings, a.getString(R.string.rain_blocked)));

        // From the blocked state, a tap on the switch turns the warning off.
        tap(a.settings, "Warn me before rain");
        assertFalse(Store.rainWarn(a));
    }

    @Test
    public void showsOrHidesThePosition() {
        MainActivity a = settings();
        // The position row starts shown; the first tap hides it from the list and the second
        // brings it back.
        tap(a.settings, "Show my position in the list");
        assertFalse(Store.showHere(a));
        assertNull(find(a.list, "My position"));
        tap(a.settings, "Show my position in the list");
        assertNotNull(find(a.list, "My position"));
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    public void switchesTheScreenMode() {
        Store.add(app(), "Lund", 55.7, 13.2);
        Store.add(app(), "Visby", 57.6, 18.3);
        Store.setScreen(app(), "phone");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        settle();
        answer(a, false);
        assertEquals(View.GONE, a.day.getVisibility());
        icon(a, R.drawable.ic_settings);
        // Switching to Tablet keeps settings open and puts the list and the first place's day side
        // by side in one LinearLayout.
        tap(a.settings, "Tablet");
        assertEquals("tablet", Store.screen(a));
        assertEquals("settings stay open", View.VISIBLE, a.settings.getVisibility());
        assertEquals(View.VISIBLE, a.day.getVisibility());
        assertSame("side by side", a.list.getParent(), a.day.getParent());
        assertTrue(a.day.getParent() instanceof LinearLayout);
        assertEquals("Lund", a.day.place().name);

        a.onBackPressed();
        tap(a, "Visby");
        // Turning to a 600x900 portrait keeps the chosen place's page, but the narrower screen
        // shows one page at a time.
        android.content.res.Configuration turned =
                new android.content.res.Configuration(a.getResources().getConfiguration());
        turned.screenWidthDp = 600;
        turned.screenHeightDp = 900;
        turned.orientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;
        c.configurationChange(turned);
        settle();
        assertEquals("rotation keeps the page", "Visby", a.day.place().name);
        assertEquals(View.VISIBLE, a.day.getVisibility());
        assertFalse("one page at a time", a.day.getParent() instanceof LinearLayout);
    }

    private static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    @Test
    public void showsHelpAndTerms() {
        MainActivity a = settings();
        tap(a.settings, "Help");
        assertNotNull(find(dialogView(), a.getString(R.string.help_text)));
        tap(a.settings, "Terms");
        String terms = texts(dialogView()).toString();
        assertTrue(terms.contains("Terms of use"));
        assertTrue(terms.contains("Contact contact@example.com to purchase one."));
        assertFalse(terms.contains("{CONTACT}"));
    }

    @Test
    public void showsAbout() {
        MainActivity a = settings();
        tap(a.settings, "About");
        AlertDialog about = dialog();
        String s = texts(dialogView()).toString();
        // Each string must appear in the about dialog's text. With no tip numbers configured, the
        // two phone-tip buttons are left out.
        for (String t : new String[]{"Weather", "The weather where you are, hour by hour\n1.1",
                "Created by  Alex", "View documentation", "Revolut", "PayPal", "Wise",
                "Contact contact@example.com to purchase", "Terms of use (full text)", "Check for updates"})
            assertTrue(t, s.contains(t));
        assertFalse("no tip numbers in this build", s.contains("Swish") || s.contains("Vipps"));
        // The documentation link fires ACTION_VIEW, the full terms open in a second dialog, and
        // Close dismisses the about dialog.
        tap(dialogView(), "View documentation");
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        tap(dialogView(), "Terms of use (full text)");
        assertTrue(texts(dialogView()).toString().contains("contact@example.com"));
        tap(about.getWindow().getDecorView(), "Close");
        assertFalse(about.isShowing());
    }

    @Test
    public void tipsWithSwishAndVipps() {
        // Numbers are configured but neither app is installed, so each button only shows a toast.
        Cfg.setForTest(null, "070-123 45 67", "0701234567", null, null);
        MainActivity a = settings();
        tap(a.settings, "About");
        View about = dialogView();
        tap(about, "Swish");
        assertEquals("Swish is not installed on this phone.", ShadowToast.getTextOfLatestToast());
        tap(about, "Vipps");
        assertEquals("Vipps is not installed on this phone.", ShadowToast.getTextOfLatestToast());

        // Once SWISH_PKG is installed, the tap opens the payment link, tied to that package, with
        // "Weather" as the message, and shows no toast.
        PackageInfo swish = new PackageInfo();
        swish.packageName = Pay.SWISH_PKG;
        shadowOf(a.getPackageManager()).installPackage(swish);
        int toasts = ShadowToast.shownToastCount();
        tap(about, "Swish");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Weather", open.getDataString());
        assertEquals(Pay.SWISH_PKG, open.getPackage());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The second app needs a resolvable launcher activity. The tap starts it, copies the +46
        // number to the clipboard and shows a hint toast.
        PackageInfo vipps = new PackageInfo();
        vipps.packageName = "no.dnb.vipps";
        shadowOf(a.getPackageManager()).installPackage(vipps);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "no.dnb.vipps";
        ri.activityInfo.name = "no.dnb.vipps.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("no.dnb.vipps"), ri);
        tap(about, "Vipps");
        assertEquals("no.dnb.vipps", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+46701234567", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vipps opened."));
    }
}
