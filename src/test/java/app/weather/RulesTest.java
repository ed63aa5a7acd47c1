/*
 * Unit-tests the rules beneath the jobs and screens: when two forecasts disagree, the hour table
 * Compare.build lines up from both sources, the upcoming-rain test and its quiet period, the place
 * store's order and favourite rules, the tip helpers' number cleaning and link building, config
 * unmasking and host lists, the display formats, and the day-or-night test. Times count from the
 * fixed instant NOW, so no result depends on the clock. Tests that need a Context or a package
 * manager get one from Robolectric.
 */
package app.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;

import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules under the jobs: comparing, the rain warning, the store, tips, config and formats. */
public class RulesTest extends Drive {
    /**
     * 1_800_000_000_000 ms is exactly 500000 hours, so NOW plus any whole number of hours falls on
     * an hour boundary, which the table and rain tests rely on.
     */
    private static final long NOW = 1_800_000_000_000L; // 2027-01-15 08:00 UTC

    @Test
    public void compareThresholds() {
        // The temperature edge lies between a gap of 1.99 and 2.0: a gap of exactly 2.0 counts.
        assertTrue("exactly at the threshold counts", Compare.tempDiffers(1.0, 3.0));
        assertFalse(Compare.tempDiffers(1.0, 2.99));
        // A wind gap of 2.0 also counts.
        assertTrue(Compare.windDiffers(5.5, 3.5));
        // A 0.5 gap differs, and 0.0 against 0.3 differs as dry against wet. The last two pairs
        // stay under both rules, which pins the edges on each side.
        assertTrue(Compare.rainDiffers(0.2, 0.7));
        assertTrue("dry against wet", Compare.rainDiffers(0.0, 0.3));
        assertFalse(Compare.rainDiffers(0.04, 0.29));
        assertFalse(Compare.rainDiffers(0.05, 0.3));
    }

    @Test
    public void compareBuild() {
        // Open-Meteo gets 32 hours starting two hours before NOW, all at 0. SMHI gets the same
        // hours without hour 3, each 0.5 warmer except hour 5, which is 2.5 warmer.
        Fetcher.Both b = new Fetcher.Both();
        b.openMeteo = new Wx();
        b.openMeteo.off = 3600;
        b.smhi = new Wx();
        for (int i = -2; i < 30; i++) {
            long t = NOW + i * 3_600_000L;
            b.openMeteo.hours.add(hour(t, 0, 3, 0, -1));
            // SMHI lacks hour 3, is 2.5° warmer at hour 5.
            if (i != 3) b.smhi.hours.add(hour(t, i == 5 ? 2.5 : 0.5, 3, 0, -1));
        }
        // Built ten minutes past NOW, the table starts at NOW and holds 24 rows. Row 3 has one
        // side only, so 23 rows are compared. The 0.5 gaps stay under the threshold; only hour 5
        // disagrees, and it sets maxTemp to 2.5. The offset is taken from the Open-Meteo side.
        Compare.Result r = Compare.build(b, NOW + 10 * 60_000L);
        assertEquals(24, r.rows.size());
        assertEquals("the hour in progress first", NOW, r.rows.get(0).t);
        assertFalse(r.rows.get(3).both());
        assertEquals(23, r.compared);
        assertEquals(1, r.disagreeing);
        assertTrue(r.rows.get(5).tempDiff);
        assertEquals(2.5, r.maxTemp, 1e-9);
        assertEquals(3600, r.off);

        // With one side missing the result is not comparable: nothing is counted, the error text
        // is passed on and the offset falls back to 0.
        b.openMeteo = null;
        b.openMeteoError = "HTTP 500";
        r = Compare.build(b, NOW);
        assertFalse(r.comparable());
        assertEquals(0, r.compared);
        assertEquals("HTTP 500", r.openMeteoError);
        assertEquals(0, r.off);
    }

    /**
     * The current hour at NOW and the first hour both carry nowMm; the second hour, at t, carries
     * mm and pop.
     */
    private static Wx rain(double nowMm, long t, double mm, int pop) {
        Wx w = new Wx();
        w.now = hour(NOW, 5, 3, nowMm, -1);
        w.hours.add(hour(NOW, 5, 3, nowMm, -1));
        w.hours.add(hour(t, 5, 3, mm, pop));
        return w;
    }

    @Test
    public void rainUpcoming() {
        // The window ends one hour ahead and includes that end; NOW itself is not ahead. A warning
        // needs at least 0.2 rain and a chance of at least 40. An unknown chance (-1) still warns
        // and reports -1, and rain already falling at NOW suppresses it.
        long hour = RainWarning.HOUR_MS;
        assertNotNull("the window's end counts", RainWarning.upcoming(rain(0, NOW + hour, 0.2, 40), NOW));
        assertNull(RainWarning.upcoming(rain(0, NOW + hour + 1, 1, 90), NOW));
        assertNull("the hour now is not ahead", RainWarning.upcoming(rain(0, NOW, 1, 90), NOW));
        assertNull(RainWarning.upcoming(rain(0, NOW + hour, 0.19, 90), NOW));
        assertNull("too small a chance", RainWarning.upcoming(rain(0, NOW + hour, 1, 39), NOW));
        assertEquals("no chance told", -1, RainWarning.upcoming(rain(0, NOW + hour, 1, -1), NOW).chance);
        assertNull("raining now", RainWarning.upcoming(rain(0.2, NOW + hour, 1, 90), NOW));
    }

    @Test
    public void rainCheck() {
        // check refuses while the setting is off, then while notifications are not permitted, and
        // a refused check leaves rainLast at 0.
        Activity c = Robolectric.buildActivity(Activity.class).get();
        Place p = new Place("p1", "Lund", 55.7, 13.2);
        Wx w = rain(0, NOW + 1_800_000L, 1, 90);
        assertFalse("the setting is off", RainWarning.check(c, p, w, NOW));
        Store.setRainWarn(c, true);
        assertFalse("blocked", RainWarning.check(c, p, w, NOW));
        assertEquals("a blocked check starts no quiet time", 0, Store.rainLast(c));
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(RainWarning.check(c, p, w, NOW));
        // Once a warning has gone out, another is refused for QUIET_MS minus 1 ms and allowed
        // exactly QUIET_MS later.
        long later = NOW + RainWarning.QUIET_MS - 1;
        assertFalse("quiet", RainWarning.check(c, p, rain(0, later + 60_000L, 1, 90), later));
        assertTrue(RainWarning.check(c, p, rain(0, later + 60_000L, 1, 90), later + 1));
        // A last-warning time stored in the future does not hold a warning back.
        Store.setRainLast(c, NOW + 3_600_000L);
        assertTrue("a quiet time in the future is not kept", RainWarning.check(c, p, w, NOW));
    }

    @Test
    public void storeRules() {
        android.content.Context c = app();
        // Names are trimmed, and an all-blank name becomes "?". The first place added becomes the
        // favourite.
        Place a = Store.add(c, "  ", 1, 2), b = Store.add(c, " Bb ", 3, 4), d = Store.add(c, "Dd", 5, 6);
        assertEquals("?", a.name);
        assertEquals("Bb", b.name);
        assertEquals("the first is the favourite", a.id, Store.favoriteId(c));
        // Renaming to a blank name keeps the old one.
        Store.rename(c, b.id, " ");
        assertEquals("Bb", Store.find(c, b.id).name);
        // From the order a, b, d, -2 brings d to the front; -1 at the front then changes nothing,
        // and an unknown id is ignored.
        Store.move(c, d.id, -2);
        Store.move(c, d.id, -1);
        Store.move(c, "nope", 1);
        assertEquals(List.of(d.id, a.id, b.id), ids(Store.places(c)));
        // Removing a place also drops its stored forecast, and the favourite passes to the new
        // first place. An unknown favourite id still resolves to d, and an empty store has no
        // favourite.
        Store.putWx(c, a.id, rain(0, NOW, 0, 0));
        Store.remove(c, a.id);
        assertNull(Store.wx(c, a.id));
        assertEquals("the favourite passes to the first", d.id, Store.favoriteId(c));
        Store.setFavorite(c, "gone");
        assertEquals(d.id, Store.favorite(c).id);
        Store.remove(c, d.id);
        Store.remove(c, b.id);
        assertNull(Store.favorite(c));

        // setHere stores a position named "My position", stamped with the clock, and find reaches
        // it by the id "here"; places lists only the one added place.
        assertNull(Store.here(c));
        assertEquals(0, Store.hereAt(c));
        long before = System.currentTimeMillis();
        Store.setHere(c, 59.5, 17.5, null);
        assertEquals("My position", Store.here(c).name);
        assertTrue(Store.hereAt(c) >= before && Store.hereAt(c) <= System.currentTimeMillis());
        assertEquals(59.5, Store.find(c, "here").lat, 0);
        Store.add(c, "Ee", 1, 1);
        assertEquals("here is not a stored place", 1, Store.places(c).size());
    }

    private static List<String> ids(List<Place> ps) {
        return ps.stream().map(p -> p.id).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void tipRules() {
        // Spaces and dashes are dropped, and a leading 00, 0 or + becomes the 46 form. Numbers of
        // 7 or 14 digits give an empty string.
        assertEquals("46701234567", Pay.swishNumber("0046 70-123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("070-123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("+46701234567"));
        assertEquals("", Pay.swishNumber("4670123"));
        assertEquals("", Pay.swishNumber("46701234567890"));
        assertEquals("+46701234567", Pay.vippsNumber("0701234567"));
        assertEquals("", Pay.vippsNumber("12"));
        // cleanMessage trims the text, strips <, > and double quotes, and caps the length at 50.
        assertEquals("Tack för appen!", Pay.cleanMessage(" Tack <för> \"appen\"! "));
        assertEquals(50, Pay.cleanMessage("x".repeat(80)).length());
        // The message is encoded as UTF-8 with %20 for spaces. One that cleans down to nothing
        // drops the msg parameter.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Tack%20f%C3%B6r",
                Pay.swishUrl("0701234567", "Tack för"));
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567", Pay.swishUrl("0701234567", "<>"));
        // The payload is JSON with payee and message locked against editing, URI-encoded as a
        // whole; a bad number gives an empty string.
        assertEquals("swish://payment?data=" + android.net.Uri.encode("{\"version\":1,\"payee\":"
                        + "{\"value\":\"46701234567\",\"editable\":false},\"message\":{\"value\":\"Hej\",\"editable\":false}}"),
                Pay.swishDataUrl("0701234567", "Hej"));
        assertEquals("", Pay.swishDataUrl("1", "Hej"));

        Activity a = Robolectric.buildActivity(Activity.class).get();
        // The open methods return 2 when no number is configured, 1 when no app is installed, and
        // 2 again when a package is present but has nothing to start.
        assertEquals("no number", 2, Pay.openSwish(a, "Hej"));
        assertEquals(2, Pay.openVipps(a));
        Cfg.setForTest(null, "0701234567", "0701234567", null, null);
        assertEquals("no app", 1, Pay.openSwish(a, "Hej"));
        assertEquals(1, Pay.openVipps(a));
        PackageInfo mp = new PackageInfo();
        mp.packageName = "dk.danskebank.mobilepay";
        shadowOf(a.getPackageManager()).installPackage(mp);
        assertEquals("installed, but nothing to start", 2, Pay.openVipps(a));
    }

    @Test
    public void configFormatsAndSun() {
        // unmask gives empty for malformed input and for null, and undoes mask.
        assertEquals("", Cfg.unmask("abc"));
        assertEquals("", Cfg.unmask("zz11"));
        assertEquals("", Cfg.unmask(null));
        assertEquals("https://a.example/feed.json", Cfg.unmask(Cfg.mask("https://a.example/feed.json")));
        // Hosts are trimmed, lowercased, split on commas and empty pieces skipped.
        Cfg.setForTest(null, null, null, " A.example ,,b.example ", "");
        assertEquals(List.of("a.example", "b.example"), Cfg.ownHosts());

        // temp rounds to the nearest whole degree, uses the Unicode minus sign and never shows -0.
        // mm gives a dash for 0.04, keeps one decimal for 2.34 and rounds 12.6 to whole.
        assertEquals("−4°", Fmt.temp(-3.6));
        assertEquals("0°", Fmt.temp(-0.4));
        assertEquals("–", Fmt.mm(0.04));
        assertEquals("2.3", Fmt.mm(2.34));
        assertEquals("13", Fmt.mm(12.6));
        // At -5 hours epoch 0 is 19:00; 00:30Z at +1 hour reads 01:30.
        assertEquals("19", Fmt.hour(0, -5 * 3600));
        assertEquals("01:30", Fmt.clockAt(1_800_000L, 3600));
        assertEquals("5", Fmt.wholeOrOne(5.02));
        assertEquals("5.5", Fmt.wholeOrOne(5.5));
        // The level edges sit at 2.95, 5.95, 7.95 and 10.95, values that round to 3.0, 6.0, 8.0
        // and 11.0.
        int[] levels = {Fmt.uvLevel(2.94), Fmt.uvLevel(2.95), Fmt.uvLevel(5.95), Fmt.uvLevel(7.95), Fmt.uvLevel(10.95)};
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, levels);

        // At 59.33 N it is day at midsummer noon and night at midwinter midnight. At 69.65 N the
        // sun stays up at midsummer midnight and stays down at midwinter noon.
        assertTrue(Sun.isDay(59.33, 18.07, Instant.parse("2026-06-21T11:00:00Z").toEpochMilli()));
        assertFalse(Sun.isDay(59.33, 18.07, Instant.parse("2026-12-21T23:00:00Z").toEpochMilli()));
        assertTrue("midnight sun", Sun.isDay(69.65, 18.96, Instant.parse("2026-06-21T23:00:00Z").toEpochMilli()));
        assertFalse("polar night", Sun.isDay(69.65, 18.96, Instant.parse("2026-12-21T11:00:00Z").toEpochMilli()));
    }
}
