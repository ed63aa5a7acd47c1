/*
 * Checks the two forecast parsers against hand-built JSON answers, then the local day and hour
 * arithmetic of a forecast built by hand. Each parser gets the raw text plus a fixed "now", so the
 * age cutoffs give the same result on every run. The SMHI parser also takes coordinates, and the
 * test expects the place's UTC offset to follow from them. The last test asks for local days,
 * hours and daily entries, then round-trips the value through toJson and fromJson. All times are
 * written in UTC and turned into epoch milliseconds by at.
 */
package app.weather;

import static org.junit.Assert.*;

import java.time.Instant;
import java.util.List;

import org.junit.Test;

/** Reading the services' answers, and the forecast's own days and hours. */
public class ParseTest extends Drive {
    /**
     * Instant.parse needs the trailing Z, so every argument here is UTC; a malformed string throws
     * and fails the test.
     */
    private static long at(String utc) {
        return Instant.parse(utc).toEpochMilli();
    }

    /**
     * The offset is fixed at 7200 seconds and the three hourly slots are local times. temps is
     * spliced raw into the temperature array, so a caller can put null in any slot; daily goes
     * after the hourly object, so a non-empty value must start with a comma.
     */
    private static String om(String temps, String daily) {
        return "{\"utc_offset_seconds\":7200,\"current\":{\"time\":\"2026-06-01T14:00\","
                + "\"temperature_2m\":20.5,\"weather_code\":61,\"wind_speed_10m\":3.2,\"wind_direction_10m\":200.4},"
                + "\"hourly\":{\"time\":[\"2026-06-01T11:00\",\"2026-06-01T12:00\",\"2026-06-01T13:00\"],"
                + "\"temperature_2m\":[" + temps + "],\"weather_code\":[0,1,2],\"wind_speed_10m\":[1,2,3],"
                + "\"wind_direction_10m\":[0,90,180],\"precipitation\":[0,0,0.5]}" + daily + "}";
    }

    @Test
    public void openMeteo() throws Exception {
        long now = at("2026-06-01T12:00:00Z");
        // At +2, local 11:00, 12:00 and 13:00 are 09:00Z, 10:00Z and 11:00Z. With now at 12:00Z,
        // 09:00Z is past the age cutoff and 10:00Z has a null temperature, so only 11:00Z is kept.
        Wx w = OpenMeteo.parse(om("1,null,4", ""), now);
        assertEquals(7200, w.off);
        assertEquals("local 14:00 at +2", now, w.now.t);
        assertEquals(Wx.RAIN, w.now.sym);
        assertEquals(200, w.now.dir);
        assertEquals("09:00Z is over two hours old, 10:00Z has no temperature", 1, w.hours.size());
        assertEquals(at("2026-06-01T11:00:00Z"), w.hours.get(0).t);
        // The hourly block has no precipitation probability array, so the kept hour reports -1.
        assertEquals(-1, w.hours.get(0).pop);
        assertTrue(w.daily.isEmpty());

        // Making the last temperature null as well leaves no usable hour; the parser must throw
        // rather than return an empty list, and the exact message is checked.
        try {
            OpenMeteo.parse(om("1,null,null", ""), now);
            fail("no usable hours");
        } catch (Exception e) {
            assertEquals("no hours in the answer", e.getMessage());
        }

        // Day two has null sunrise, sunset and UV, so it is dropped. Day one keeps local 04:30,
        // which is 02:30Z, reports its null sunset as -1 and carries the 5.5 from uv_index_max.
        w = OpenMeteo.parse(om("1,2,3", ",\"daily\":{\"time\":[\"2026-06-01\",\"2026-06-02\"],"
                + "\"sunrise\":[\"2026-06-01T04:30\",null],\"sunset\":[null,null],\"uv_index_max\":[5.5,null]}"), now);
        assertEquals("a day with nothing known is left out", 1, w.daily.size());
        assertEquals(at("2026-06-01T02:30:00Z"), w.daily.get(0).sunrise);
        assertEquals(-1, w.daily.get(0).sunset);
        assertEquals(5.5, w.daily.get(0).uv, 0);
    }

    @Test
    public void placeSearch() throws Exception {
        // An answer with no results array gives an empty list, not an exception.
        assertTrue(OpenMeteo.parseSearch("{\"generationtime_ms\":0.3}").isEmpty());
        // The first result has admin2 and the expected detail uses it; the second has only admin1,
        // so the detail falls back to that, joined with the country.
        List<OpenMeteo.Found> f = OpenMeteo.parseSearch("{\"results\":[{\"name\":\"Uppsala\","
                + "\"admin2\":\"Uppsala Kommun\",\"admin1\":\"Uppsala\",\"country\":\"Sweden\","
                + "\"latitude\":59.86,\"longitude\":17.64},{\"name\":\"Tokyo\",\"admin1\":\"Tokyo\","
                + "\"country\":\"Japan\",\"latitude\":35.7,\"longitude\":139.7}]}");
        assertEquals("Uppsala Kommun, Sweden", f.get(0).detail);
        assertEquals("Tokyo, Japan", f.get(1).detail);
        assertEquals(139.7, f.get(1).lon, 0);
        // The name is percent-encoded as UTF-8 (ö becomes %C3%B6), and count, format and language
        // come after it as fixed parameters.
        assertTrue(OpenMeteo.searchUrl("Göteborg", "").endsWith("?name=G%C3%B6teborg&count=8&format=json&language=en"));
    }

    /**
     * data holds raw JSON members, so each entry names only the parameters under test.
     */
    private static String entry(String t, String data) {
        return "{\"time\":\"" + t + "\",\"data\":{" + data + "}}";
    }

    @Test
    public void smhi() throws Exception {
        long now = at("2027-01-15T12:20:00Z");
        // Now is 12:20Z. The 09:00Z entry is too old, 12:15Z has no air temperature, and the entry
        // three days on is past the horizon, which leaves 12:00Z and 13:00Z.
        String json = "{\"timeSeries\":["
                + entry("2027-01-15T09:00:00Z", "\"air_temperature\":-1") + ","
                + entry("2027-01-15T12:00:00Z", "\"air_temperature\":1,\"symbol_code\":18,\"precipitation_amount_mean\":-0.1") + ","
                + entry("2027-01-15T12:15:00Z", "\"wind_speed\":3") + ","
                + entry("2027-01-15T13:00:00Z", "\"air_temperature\":2,\"probability_of_precipitation\":70") + ","
                + entry("2027-01-18T13:00:00Z", "\"air_temperature\":3") + "]}";
        Wx w = Smhi.parse(json, now, 59.33, 18.07);
        assertEquals("Stockholm in winter", 3600, w.off);
        // 12:15Z is nearer to now but has no temperature, so 12:00Z is used. Its symbol 18 maps to
        // RAIN, and its negative precipitation mean is read as 0.
        assertEquals("the nearest with a temperature", at("2027-01-15T12:00:00Z"), w.now.t);
        assertEquals(Wx.RAIN, w.now.sym);
        assertEquals(0, w.now.mm, 0);
        assertEquals("too old, no temperature and past three days left out", 2, w.hours.size());
        assertEquals(70, w.hours.get(1).pop);
        assertEquals(-1, w.hours.get(0).pop);
        // A series whose only entry has no temperature throws, just as the other parser does.
        try {
            Smhi.parse("{\"timeSeries\":[" + entry("2027-01-15T12:00:00Z", "\"wind_speed\":3") + "]}", now, 59, 18);
            fail("no hours");
        } catch (Exception expected) {
        }
    }

    @Test
    public void daysAndHoursOfThePlace() {
        Wx w = new Wx();
        // At -5 hours, epoch 0 falls at 19:00 on the previous local day, so dayOf gives -1 and
        // hourOf gives 19.
        w.off = -18000;
        assertEquals(-1, w.dayOf(0));
        assertEquals(19, w.hourOf(0));
        w.off = 3600;
        long now = at("2027-01-15T13:20:00Z"); // 14:20 there
        // Thirty-nine hours run from 10:00Z to 00:00Z two days later.
        for (int i = -3; i < 36; i++) {
            Wx.Hour h = new Wx.Hour();
            h.t = at("2027-01-15T13:00:00Z") + i * 3_600_000L;
            w.hours.add(h);
        }
        // At +1, local day 0 ends at 23:00Z. The 13:00Z hour (14:00 local) is in progress and
        // kept, so today runs 13:00Z through 22:00Z, which is 10 hours. Day 1 starts at 23:00Z and
        // has a full 24.
        List<Wx.Hour> today = w.day(now, 0);
        assertEquals("14:00 stays, 13:00 goes", at("2027-01-15T13:00:00Z"), today.get(0).t);
        assertEquals(10, today.size());
        assertEquals(24, w.day(now, 1).size());
        assertEquals(at("2027-01-15T23:00:00Z"), w.day(now, 1).get(0).t);

        // Both entries are for tomorrow. dailyOf skips the first one, which has nothing set, and
        // has nothing at all for today.
        Wx.Daily empty = new Wx.Daily(), known = new Wx.Daily();
        empty.day = known.day = w.dayOf(now) + 1;
        known.sunset = at("2027-01-16T15:30:00Z");
        w.daily.add(empty);
        w.daily.add(known);
        assertSame(known, w.dailyOf(now, 1));
        assertNull(w.dailyOf(now, 0));

        // Unset fields come back as -1, or as NaN for the UV value, while the sunset and the
        // offset survive unchanged.
        w.now = w.hours.get(0);
        Wx back = Wx.fromJson(w.toJson());
        assertEquals(-1, back.now.pop);
        assertTrue(Double.isNaN(back.daily.get(1).uv));
        assertEquals(-1, back.daily.get(1).sunrise);
        assertEquals(known.sunset, back.daily.get(1).sunset);
        assertEquals(3600, back.off);
        // fromJson gives null both when now is missing and for empty text.
        w.now = null;
        assertNull("no forecast without now", Wx.fromJson(w.toJson()));
        assertNull(Wx.fromJson(""));
    }
}
