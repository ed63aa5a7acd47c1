/*
 * Drives the forecast page, the comparison page and the source setting through MainActivity. The
 * network is answered by WebStandIn, either directly or through wrappers that count requests or
 * fail them. The forecast test builds a Wx by hand at a pinned clock, so that times, rounding and
 * filtering can be checked exactly; the other tests read what the pages show after real fetches.
 */
package app.weather;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The forecast page, the comparison and the weather source. */
public class ForecastJobsTest extends Drive {
    /** 2027-01-15 08:20 UTC, a Friday; 09:20 at the place. */
    private static final long NOW = 1_800_000_000_000L + 20 * 60_000L;

    @Test
    public void showsTheForecastPage() {
        // Lib.fixedNow pins the app's clock to NOW, and Drive resets it after the test.
        Lib.fixedNow = NOW;
        Place p = Store.add(app(), "Lund", 55.7, 13.2);
        Wx w = new Wx();
        // The place is at UTC+1, so each hour shows one hour later than in UTC.
        w.off = 3600;
        w.source = "Open-Meteo";
        w.fetched = System.currentTimeMillis();
        long h0 = NOW - 20 * 60_000L;
        // The current temperature of -3.6 must appear rounded as −4°.
        w.now = hour(h0, -3.6, 4.4, 0, -1);
        // Hours run from one before h0 to 47 after, with temperature i. Only i = 1 has rain, 1.2
        // mm at 50%; every other hour has a 5% chance. The i = -1 hour is 08:00 at the place and
        // must not show.
        for (int i = -1; i < 48; i++) w.hours.add(hour(h0 + i * 3_600_000L, i, 4.4, i == 1 ? 1.2 : 0, i == 1 ? 50 : 5));
        Wx.Daily d = new Wx.Daily();
        d.day = w.dayOf(NOW);
        // Half an hour before h0 is 07:30 UTC, which is 08:30 at the place, the sunrise expected
        // below.
        d.sunrise = h0 - 30 * 60_000L;
        d.uv = 1.5;
        w.daily.add(d);
        Store.putWx(app(), p.id, w);

        MainActivity a = start();
        tap(a, "Lund");
        List<String> page = texts(a.day);
        assertEquals("Lund", page.get(0));
        for (String t : new String[]{"−4°", "  4 m/s", "  – mm", "★ Favourite", "Rest of today",
                "🌅 Sunrise 08:30   UV 1.5 (low)", "09:00", "11:00", "1.2", "50%"})
            assertTrue(t, page.contains(t));
        assertTrue(page.get(page.indexOf("★ Favourite") - 1).startsWith("From Open-Meteo, fetched "));
        assertFalse("the past hour is left out", page.contains("08:00"));
        assertFalse("a chance under 10% is left out", page.contains("5%"));

        tap(a.day, "Show tomorrow");
        assertTrue(texts(a.day).contains("Tomorrow · Saturday"));
        tap(a.day, "Hide tomorrow");
        assertFalse(texts(a.day).contains("Tomorrow · Saturday"));

        int[] asked = {0};
        Net.fake = url -> { asked[0]++; return new WebStandIn().get(url); };
        icon(a, R.drawable.ic_refresh);
        assertEquals(1, asked[0]);
        assertEquals("the stand-in's hours are of today, not of NOW", 1, texts(a.day).stream()
                .filter(a.getString(R.string.no_more_hours)::equals).count());
        a.onBackPressed();
        assertEquals(View.GONE, a.day.getVisibility());
    }

    @Test
    public void anOpenPageKeepsTheTapsThatLandOnIt() {
        Store.add(app(), "Uppsala", 59.8586, 17.6389);
        MainActivity a = start();
        tap(a, "Uppsala");
        int[] asked = {0};
        Net.fake = url -> { asked[0]++; return new WebStandIn().get(url); };
        // The list's add button lies under the open day page, and the taps land at its centre in
        // window coordinates.
        View under = (View) findIcon(a.list, R.drawable.ic_add).getParent();
        int[] at = new int[2];
        under.getLocationInWindow(at);
        float x = at[0] + under.getWidth() / 2f, y = at[1] + under.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        settle();
        assertEquals(View.VISIBLE, a.day.getVisibility());
        assertEquals(View.GONE, a.add.getVisibility());
        assertEquals(0, asked[0]);
    }

    @Test
    public void comparesTheTwoServices() {
        List<String> asked = new ArrayList<>();
        WebStandIn web = new WebStandIn();
        Net.fake = url -> { synchronized (asked) { asked.add(url); } return web.get(url); };
        Store.add(app(), "Uppsala", 59.8586, 17.6389);
        Store.add(app(), "London", 51.5085, -0.1257);
        MainActivity a = start();
        tap(a, "Uppsala");
        asked.clear();
        tap(a.day, "Compare");
        // Opening the comparison asks both services.
        assertEquals("both services at once", 2, asked.size());
        List<String> page = texts(a.compare);
        assertEquals("Uppsala · Compare", page.get(0));
        assertTrue(page.get(1).startsWith("They differ on "));
        assertTrue(page.get(1).contains(" of 24 hours. Largest gaps: "));
        int marked = 0;
        for (TextView t : visible(a.compare, TextView.class)) if (t.getCurrentTextColor() == Ui.ACCENT) marked++;
        assertTrue("differences are marked", marked > 2);
        assertEquals(12, page.stream().filter("SMHI"::equals).count() * 4);
        // A day head when the 24 hours pass the place's midnight (UTC+1 there).
        long first = (System.currentTimeMillis() - 1_800_000L + 3_599_999L) / 3_600_000L;
        assertEquals((first + 1) % 24 != 0, page.stream().anyMatch(s -> s.startsWith("Tomorrow · ")));

        icon(a, R.drawable.ic_refresh);
        assertEquals("refresh fetches both again", 4, asked.size());
        a.onBackPressed();
        assertEquals(View.GONE, a.compare.getVisibility());
        assertEquals(View.VISIBLE, a.day.getVisibility());

        a.onBackPressed();
        tap(a, "London");
        tap(a.day, "Compare");
        page = texts(a.compare);
        // London lies outside SMHI's area, so WebStandIn answers SMHI with 404 and only one
        // service answers.
        assertEquals("Only Open-Meteo answered, so there is nothing to compare.", page.get(1));
        assertTrue(page.contains("SMHI could not be fetched: HTTP 404"));

        // With every request failing, the page shows compare_none and each service's error.
        Net.fake = url -> { throw new UnknownHostException("no net"); };
        icon(a, R.drawable.ic_refresh);
        page = texts(a.compare);
        assertEquals(a.getString(R.string.compare_none), page.get(1));
        assertTrue(page.contains("Open-Meteo could not be fetched: no net"));
    }

    @Test
    public void fetchesFromTheChosenSource() {
        List<String> asked = new ArrayList<>();
        WebStandIn web = new WebStandIn();
        boolean[] omDown = {false};
        Net.fake = url -> {
            synchronized (asked) { asked.add(url); }
            if (omDown[0] && url.contains("open-meteo")) throw new IOException("HTTP 503");
            return web.get(url);
        };
        Store.add(app(), "Visby", 57.6409, 18.2960);
        MainActivity a = start();
        icon(a, R.drawable.ic_settings);
        String[] chips = {"SMHI", "Open-Meteo", "Auto"};
        // The expected host of the last request for each chip. For Auto, Open-Meteo is made to
        // fail with 503, so Auto asks it first and then SMHI. That gives two requests, and the
        // weather stored is SMHI's.
        String[] want = {"smhi.se", "open-meteo.com", "smhi.se"};
        for (int i = 0; i < 3; i++) {
            tap(a.settings, chips[i]);
            omDown[0] = i == 2;
            asked.clear();
            a.refreshAll(true);
            settle();
            assertTrue(asked.get(asked.size() - 1).contains(want[i]));
            assertEquals(i == 2 ? 2 : 1, asked.size());
            assertEquals(i == 1 ? "Open-Meteo" : "SMHI", Store.wx(a, Store.favorite(a).id).source);
        }
    }
}
