package app.weather;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cached forecast for one place. {@link #off} is the only timezone input.
 */
final class Wx {

    /* Weather icon enum. */
    static final int SUN = 0, SUN_CLOUD = 1, CLOUD = 2, FOG = 3;
    static final int RAIN = 4, SLEET = 5, SNOW = 6, THUNDER = 7;

    /** Seconds east of UTC for this place. */
    int off;
    /** Epoch ms the forecast was fetched. */
    long fetched;
    String source = "";
    Hour now;
    final List<Hour> hours = new ArrayList<>();
    final List<Daily> daily = new ArrayList<>();

    static final class Daily {
        /**
         * This is a dayOf index, compared in dailyOf.
         */
        long day;
        long sunrise = -1, sunset = -1; // -1 when unknown
        double uv = Double.NaN;         // NaN when unknown

        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("d", day).put("sr", sunrise).put("ss", sunset);
            // NaN is left out because org.json refuses non-finite numbers.
            if (!Double.isNaN(uv)) o.put("uv", uv);
            return o;
        }

        static Daily fromJson(JSONObject o) {
            Daily d = new Daily();
            d.day = o.optLong("d");
            // A -1 default keeps missing times unknown, which is what any() tests.
            d.sunrise = o.optLong("sr", -1);
            d.sunset = o.optLong("ss", -1);
            // A missing uv stays NaN, matching toJson, which omits unknown values.
            d.uv = o.has("uv") ? o.optDouble("uv", Double.NaN) : Double.NaN;
            return d;
        }

        /** True when at least one of the fields is known. */
        boolean any() {
            return sunrise >= 0 || sunset >= 0 || !Double.isNaN(uv);
        }
    }

    static final class Hour {
        long t;       // epoch ms of the hour
        double temp;
        double wind;
        int dir;
        double mm;
        int sym;      // icon enum
        /** Chance of precipitation; -1 when unknown. */
        int pop = -1;
        boolean day = true;

        JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("t", t).put("c", temp).put("w", wind).put("d", dir)
                    .put("m", mm).put("s", sym).put("p", pop).put("day", day);
            return o;
        }

        static Hour fromJson(JSONObject o) {
            Hour h = new Hour();
            h.t = o.optLong("t");
            h.temp = o.optDouble("c");
            h.wind = o.optDouble("w");
            h.dir = o.optInt("d");
            h.mm = o.optDouble("m");
            h.sym = o.optInt("s");
            // Defaults mirror the field initializers: unknown chance and daytime.
            h.pop = o.optInt("p", -1);
            h.day = o.optBoolean("day", true);
            return h;
        }
    }

    /** WMO weather code to the icon enum. */
    static int fromWmo(int c) {
        if (c <= 1) return SUN;
        if (c == 2) return SUN_CLOUD;
        if (c == 3) return CLOUD;
        if (c == 45 || c == 48) return FOG;
        if (c >= 51 && c <= 65 || c >= 80 && c <= 82) return RAIN;
        if (c == 66 || c == 67) return SLEET;
        if (c >= 71 && c <= 77 || c == 85 || c == 86) return SNOW;
        if (c >= 95) return THUNDER;
        // Codes not matched above, such as 4 to 44, fall back to CLOUD.
        return CLOUD;
    }

    /** SMHI weather symbol to the icon enum. */
    static int fromSmhi(int s) {
        if (s == 1 || s == 2) return SUN;
        if (s == 3 || s == 4) return SUN_CLOUD;
        if (s == 5 || s == 6) return CLOUD;
        if (s == 7) return FOG;
        if (s >= 8 && s <= 10 || s >= 18 && s <= 20) return RAIN;
        if (s == 11 || s == 21) return THUNDER;
        if (s >= 12 && s <= 14 || s >= 22 && s <= 24) return SLEET;
        if (s >= 15 && s <= 17 || s >= 25 && s <= 27) return SNOW;
        // Symbols outside 1 to 27 fall back to CLOUD.
        return CLOUD;
    }

    /** Local-wall-clock civil day index of an instant in this place. */
    long dayOf(long t) {
        // floorDiv keeps instants before the epoch on the previous day. With off 3600 and t
        // 82_800_000 ms, 82800 + 3600 = 86400 gives local day 1.
        return Math.floorDiv(t / 1000 + off, 86400L);
    }

    int hourOf(long t) {
        // Result is 0 to 23. With t 0 and off -18000, floorMod(-18000, 86400) = 68400 gives hour
        // 19.
        return (int) (Math.floorMod(t / 1000 + off, 86400L) / 3600);
    }

    /** The daily block for {@code dayDelta} days from now, or null when
     *  there is none with any known field. */
    Daily dailyOf(long nowMs, int dayDelta) {
        long want = dayOf(nowMs) + dayDelta;
        // If several blocks share a day, the first one with a known field wins.
        for (Daily d : daily) if (d.day == want && d.any()) return d;
        return null;
    }

    /** Hourly rows for the local day {@code dayDelta} days from now. Today
     *  starts 30 min in the past so the hour in progress stays visible. */
    List<Hour> day(long nowMs, int dayDelta) {
        long want = dayOf(nowMs) + dayDelta;
        List<Hour> out = new ArrayList<>();
        for (Hour h : hours) {
            if (dayOf(h.t) != want) continue;
            // 1_800_000 ms is 30 minutes. At 14:20 local time, the 14:00 row stays and the 13:00
            // row is dropped.
            if (dayDelta == 0 && h.t < nowMs - 1_800_000L) continue;
            out.add(h);
        }
        return out;
    }

    String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("src", source).put("at", fetched).put("off", off);
            if (now != null) o.put("now", now.toJson());
            JSONArray a = new JSONArray();
            for (Hour h : hours) a.put(h.toJson());
            o.put("hours", a);
            JSONArray dl = new JSONArray();
            for (Daily d : daily) dl.put(d.toJson());
            o.put("daily", dl);
            return o.toString();
        } catch (Exception e) {
            // fromJson reads this empty string back as null.
            return "";
        }
    }

    static Wx fromJson(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(s);
            Wx w = new Wx();
            w.source = o.optString("src");
            w.fetched = o.optLong("at");
            w.off = o.optInt("off");
            JSONObject n = o.optJSONObject("now");
            if (n != null) w.now = Hour.fromJson(n);
            JSONArray a = o.optJSONArray("hours");
            if (a != null) for (int i = 0; i < a.length(); i++)
                w.hours.add(Hour.fromJson(a.getJSONObject(i)));
            JSONArray dl = o.optJSONArray("daily");
            if (dl != null) for (int i = 0; i < dl.length(); i++)
                w.daily.add(Daily.fromJson(dl.getJSONObject(i)));
            // A forecast without "now" counts as no forecast at all.
            return w.now == null ? null : w;
        } catch (Exception e) {
            return null;
        }
    }
}
