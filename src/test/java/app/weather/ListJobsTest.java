/*
 * Tests the list page through MainActivity: opening it, adding a place by search or by position,
 * the position row, and a place's menu for favourite, rename, reorder and delete, as well as
 * refresh and the order in which Back closes pages. The position comes from Robolectric's
 * LocationManager shadow and town names come from TownGeocoder, which the Config annotation
 * installs for every test. A permission answer sets both the granted state and the activity
 * result, and Store is read directly to check what was saved.
 */
package app.weather;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The list page's jobs: open, add, the position row, and a place's menu. */
@Config(shadows = ListJobsTest.TownGeocoder.class)
public class ListJobsTest extends Drive {
    /**
     * Both position permissions, which are granted or denied together.
     */
    private static final String[] LOC = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private static void answerPosition(MainActivity a, boolean yes) {
        // The granted state and the dialog's result are set together, so the app sees the same
        // answer whichever one it reads.
        if (yes) shadowOf(app()).grantPermissions(LOC);
        else shadowOf(app()).denyPermissions(LOC);
        answer(a, yes);
    }

    /** A network fix at Uppsala, now, with its town name in the geocoder. */
    private static void fixAtUppsala() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(59.8586);
        l.setLongitude(17.6389);
        // The fix is stamped with the current time, so it is no older than the test, and the
        // network provider is enabled.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        TownGeocoder.town = "Uppsala";
    }

    /** Robolectric's geocoder answers per instance, and Locator makes a new one each time. */
    @Implements(Geocoder.class)
    public static final class TownGeocoder {
        /**
         * The field is static so the name reaches every instance Locator creates; noTown clears it
         * after each test.
         */
        static String town;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so the app goes on to look up a town.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            List<Address> out = new ArrayList<>();
            // With no town set, the lookup returns an empty list, so the place gets no name.
            if (town == null) return out;
            // Only the locality is filled in.
            Address ad = new Address(Locale.ROOT);
            ad.setLocality(town);
            out.add(ad);
            return out;
        }
    }

    @org.junit.After
    public void noTown() {
        TownGeocoder.town = null;
    }

    private static void waitSeconds(int s) {
        // Advances the main looper's clock by s seconds so that delayed posts, such as position
        // timeouts, run, then drains the work they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
        settle();
    }

    private static List<String> names() {
        List<String> out = new ArrayList<>();
        for (Place p : Store.places(app())) out.add(p.name);
        return out;
    }

    @Test
    public void opensOnTheListPage() {
        // A first start with no places and no position shows the empty list and the position
        // prompt.
        String s = screen(start());
        for (String t : new String[]{"Weather", "Place", "°C", "m/s", "mm", "📍 My position",
                "Tap to allow your position", "No places saved yet", "Add place"})
            assertTrue(t, s.contains(t));
        Store.add(app(), "Lund", 55.7, 13.2);
        MainActivity a = start();
        // The only place added becomes the favourite and shows with a star.
        assertTrue(screen(a).contains("★ Lund"));
        assertFalse(screen(a).contains("No places saved yet"));
        icon(a, R.drawable.ic_settings);
        assertEquals(View.VISIBLE, a.settings.getVisibility());
    }

    @Test
    public void addsAPlaceByName() {
        MainActivity a = start();
        icon(a, R.drawable.ic_add);
        field(a.add).setText("Upp");
        tap(a, "Search");
        // The search results come from WebStandIn. Tapping one adds it, closes the add page and
        // fetches its weather at once.
        assertTrue(screen(a).contains("Uppsala Kommun, Sweden"));
        tap(a, "Upplands Väsby");
        assertEquals("Upplands Väsby added", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.add.getVisibility());
        Place p = Store.places(a).get(0);
        assertEquals("Upplands Väsby", p.name);
        assertEquals(59.5184, p.lat, 1e-9);
        assertNotNull(Store.wx(a, p.id));
        assertTrue(screen(a).contains("★ Upplands Väsby"));
    }

    @Test
    public void searchByKeyboardBlankNoneAndFailure() {
        MainActivity a = start();
        icon(a, R.drawable.ic_add);
        EditText in = field(a.add);
        in.setText("Springfield");
        // The keyboard's search action searches just as the button does.
        in.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertTrue(screen(a).contains("Greene County, Missouri, United States"));
        in.setText("   ");
        tap(a, "Search");
        assertTrue("a blank query keeps the hits", screen(a).contains("Sangamon County"));
        in.setText("Xyzzy");
        tap(a, "Search");
        assertTrue(screen(a).contains(a.getString(R.string.search_none)));
        // When every request fails, the failure text shows and nothing is saved.
        Net.fake = url -> { throw new IOException("down"); };
        in.setText("Oslo");
        tap(a, "Search");
        assertTrue(screen(a).contains(a.getString(R.string.search_failed)));
        assertTrue(Store.places(a).isEmpty());
    }

    @Test
    public void addsAPlaceAtThePosition() {
        MainActivity a = start();
        // Dismisses the permission request made at the first start, before the test's own
        // requests.
        answer(a, false);
        icon(a, R.drawable.ic_add);
        tap(a, "Use my position");
        answerPosition(a, false);
        assertEquals(a.getString(R.string.no_position_allowed), ShadowToast.getTextOfLatestToast());

        tap(a, "Use my position");
        answerPosition(a, true);
        // Allowed but with no fix: after 30 seconds of waiting, the no_position toast appears.
        waitSeconds(30);
        assertEquals(a.getString(R.string.no_position), ShadowToast.getTextOfLatestToast());

        fixAtUppsala();
        tap(a, "Use my position");
        // With a fix, a dialog asks for the name, prefilled with the geocoder's town.
        EditText name = field(dialog().getWindow().getDecorView());
        assertEquals("Uppsala", name.getText().toString());
        name.setText("  ");
        button(BUTTON_POSITIVE);
        assertTrue("a blank name saves nothing", Store.places(a).isEmpty());

        tap(a, "Use my position");
        // Accepting the suggested name saves Uppsala with the fix's coordinates.
        button(BUTTON_POSITIVE);
        assertEquals(List.of("Uppsala"), names());
        assertEquals(17.6389, Store.places(a).get(0).lon, 1e-9);
    }

    @Test
    public void positionRow() {
        MainActivity a = start();
        assertNotNull("asked at the first start", shadowOf(a).getLastRequestedPermission());
        answerPosition(a, false);
        assertTrue(screen(a).contains("Tap to allow your position"));
        MainActivity b = start();
        // Once the user has answered, a second start does not ask again.
        assertNull("asked only once", shadowOf(b).getLastRequestedPermission());
        tap(b, "My position");
        assertNotNull("tapping the row asks again", shadowOf(b).getLastRequestedPermission());

        // Allowed, with the network on but no fix yet: looking, then none.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is on but has no last location. The row first shows that it is
        // looking and, after 30 seconds, that no position was found.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        answerPosition(b, true);
        assertTrue(screen(b).contains("Looking for your position"));
        waitSeconds(30);
        assertTrue(screen(b).contains("No position found"));

        fixAtUppsala();
        // With a fix in place, a refresh names the town and stores weather under the key "here".
        b.refreshAll(false);
        settle();
        assertTrue(screen(b).contains("📍 Uppsala"));
        assertNotNull(Store.wx(b, "here"));
        assertTrue(screen(b).contains("Updated "));
    }

    @Test
    public void savesThePositionAsAPlace() {
        // The position is stored with an empty name, which the save dialog must not offer.
        Store.setHere(app(), 59.33, 18.07, "");
        MainActivity a = start();
        longPress(a.list, "My position");
        menu("Save as a place");
        EditText name = field(dialog().getWindow().getDecorView());
        assertEquals("the placeholder is not suggested", "", name.getText().toString());
        name.setText("Home");
        button(BUTTON_POSITIVE);
        Place p = Store.places(a).get(0);
        assertEquals("Home", p.name);
        assertEquals(59.33, p.lat, 1e-9);
    }

    @Test
    public void choosesTheFavourite() {
        Store.add(app(), "Lund", 55.7, 13.2);
        Store.add(app(), "Visby", 57.6, 18.3);
        MainActivity a = start();
        JobScheduler js = (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clearing the jobs scheduled at start lets the later check see only the job scheduled by
        // the favourite change.
        js.cancelAll();
        longPress(a.list, "Visby");
        menu("Make favourite");
        assertTrue(screen(a).contains("★ Visby"));
        assertFalse(screen(a).contains("★ Lund"));
        assertNotNull(js.getPendingJob(RefreshJob.JOB_ID));
        // The change is also announced on FAVORITE_URI, as the first of the notified uris.
        assertEquals(Repo.FAVORITE_URI, shadowOf(a.getContentResolver()).getNotifiedUris().get(0).uri);

        tap(a, "Lund");
        // The day page's own button makes Lund the favourite again.
        tap(a.day, "Make favourite");
        assertTrue(screen(a).contains("★ Favourite"));
        assertEquals("Lund", Store.favorite(a).name);
    }

    @Test
    public void renamesAPlace() {
        Store.add(app(), "Lund", 55.7, 13.2);
        MainActivity a = start();
        tap(a, "Lund");
        longPress(a.list, "Lund");
        menu("Rename");
        EditText name = field(dialog().getWindow().getDecorView());
        assertEquals("Lund", name.getText().toString());
        name.setText("Lund C");
        button(BUTTON_POSITIVE);
        assertEquals(List.of("Lund C"), names());
        // The open day page's title follows the new name.
        assertEquals("the open page follows", "Lund C", texts(a.day).get(0));

        longPress(a.list, "Lund C");
        menu("Rename");
        // A blank name leaves the place as it was.
        field(dialog().getWindow().getDecorView()).setText(" ");
        button(BUTTON_POSITIVE);
        assertEquals(List.of("Lund C"), names());
    }

    @Test
    public void reordersPlaces() {
        for (String n : new String[]{"Aa", "Bb", "Cc"}) Store.add(app(), n, 59, 18);
        MainActivity a = start();
        longPress(a.list, "Bb");
        // Move up swaps Bb with the place above it, and the screen follows the stored order.
        menu("Move up");
        assertEquals(List.of("Bb", "Aa", "Cc"), names());
        assertTrue(screen(a).indexOf("Bb") < screen(a).indexOf("Aa"));
        // Bb is now first and Cc last, so neither move changes anything.
        longPress(a.list, "Bb");
        menu("Move up");
        longPress(a.list, "Cc");
        menu("Move down");
        assertEquals("nothing moves past an end", List.of("Bb", "Aa", "Cc"), names());
    }

    @Test
    public void deletesAPlace() {
        Place lund = Store.add(app(), "Lund", 55.7, 13.2);
        Store.add(app(), "Visby", 57.6, 18.3);
        MainActivity a = start();
        tap(a, "Lund");
        assertNotNull(Store.wx(a, lund.id));
        longPress(a.list, "Lund");
        menu("Delete");
        // Deleting asks first, and the message names the place.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Delete Lund"));
        button(BUTTON_POSITIVE);
        assertEquals(List.of("Visby"), names());
        // The place's stored weather goes with it, the favourite passes to Visby and the place's
        // open page closes.
        assertNull(Store.wx(a, lund.id));
        assertEquals("Visby", Store.favorite(a).name);
        assertEquals("its page closes", View.GONE, a.day.getVisibility());
        assertTrue(screen(a).contains("★ Visby"));
    }

    @Test
    public void refreshesEverything() throws Exception {
        List<String> asked = new ArrayList<>();
        WebStandIn web = new WebStandIn();
        Net.fake = url -> { synchronized (asked) { asked.add(url); } return web.get(url); };
        Store.add(app(), "Lund", 55.7, 13.2);
        Store.add(app(), "Visby", 57.6, 18.3);
        shadowOf(app()).grantPermissions(LOC);
        fixAtUppsala();
        MainActivity a = start();
        long here = Store.hereAt(a);
        asked.clear();
        // Five milliseconds pass, so that a new position time is strictly later than the one read
        // before.
        Thread.sleep(5);
        icon(a, R.drawable.ic_refresh);
        // One request per saved place, in either order, since they run on the background pool; the
        // coordinates are written with four decimals.
        assertEquals(2, asked.size());
        assertTrue(asked.get(0).contains("latitude=55.7000") || asked.get(1).contains("latitude=55.7000"));
        assertTrue(asked.get(0).contains("latitude=57.6000") || asked.get(1).contains("latitude=57.6000"));
        assertTrue("the position is found again", Store.hereAt(a) > here);
    }

    @Test
    public void backClosesThePagesInTurn() {
        Store.add(app(), "Lund", 55.7, 13.2);
        MainActivity a = start();
        tap(a, "Lund");
        tap(a.day, "Compare");
        icon(a, R.drawable.ic_add);
        icon(a, R.drawable.ic_settings);
        // The pages close in this order, the last one opened first, one per Back press.
        View[] open = {a.settings, a.compare, a.add, a.day};
        for (View v : open) {
            assertEquals(View.VISIBLE, v.getVisibility());
            a.onBackPressed();
            assertEquals(View.GONE, v.getVisibility());
        }
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // Only once every page is closed does Back finish the activity.
        assertTrue(a.isFinishing());
    }
}
