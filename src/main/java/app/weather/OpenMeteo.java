/*
 * Builds the request URLs for the Open-Meteo forecast and geocoding services and turns their JSON
 * answers into a Wx forecast or a list of Found places. The forecast answer gives local time
 * strings, so parse reads utc_offset_seconds first and converts every time with that one offset to
 * epoch milliseconds. The current block becomes the now hour, and the hourly arrays are read side
 * by side by index, with old hours dropped. The daily block is read last and on a best-effort
 * basis. search fetches through Net.get, then parses the result with parseSearch.
 */
package app.weather;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Open-Meteo forecast and place search. Times come in the local time of the place
 * (timezone=auto) and are turned into epoch milliseconds with the UTC offset of the answer.
 */
final class OpenMeteo {
    private OpenMeteo() {}

    static String url(double lat, double lon) {
        // Locale.ROOT keeps a decimal point whatever the device language is, and %.4f rounds the
        // coordinates, so 52.52437 is sent as 52.5244.
        return String.format(Locale.ROOT,
                "https://api.open-meteo.com/v1/forecast"
                        + "?latitude=%.4f&longitude=%.4f"
                        + "&current=temperature_2m,weather_code,wind_speed_10m,wind_direction_10m,"
                        + "precipitation,is_day"
                        + "&hourly=temperature_2m,weather_code,wind_speed_10m,wind_direction_10m,"
                        + "precipitation,precipitation_probability,is_day"
                        + "&daily=sunrise,sunset,uv_index_max"
                        + "&wind_speed_unit=ms&timezone=auto&forecast_days=3",
                lat, lon);
    }

    /** @param nowMs current time in ms; hours more than two hours before it are skipped */
    static Wx parse(String json, long nowMs) throws Exception {
        JSONObject o = new JSONObject(json);
        Wx w = new Wx();
        w.source = "Open-Meteo";
        // A missing offset throws and fails the whole parse, and ZoneOffset.ofTotalSeconds also
        // throws outside ±18 hours.
        w.off = o.getInt("utc_offset_seconds");
        ZoneOffset zo = ZoneOffset.ofTotalSeconds(w.off);

        JSONObject cur = o.getJSONObject("current");
        Wx.Hour h = new Wx.Hour();
        // With an offset of 7200, a local 14:00 becomes the epoch time of 12:00 UTC.
        h.t = LocalDateTime.parse(cur.getString("time")).toEpochSecond(zo) * 1000L;
        h.temp = cur.getDouble("temperature_2m");
        h.sym = Wx.fromWmo(cur.getInt("weather_code"));
        h.wind = cur.getDouble("wind_speed_10m");
        h.dir = (int) Math.round(cur.getDouble("wind_direction_10m"));
        // A missing precipitation counts as 0, and a missing is_day counts as day.
        h.mm = cur.optDouble("precipitation", 0.0);
        h.day = cur.optInt("is_day", 1) == 1;
        w.now = h;

        JSONObject ho = o.getJSONObject("hourly");
        JSONArray times = ho.getJSONArray("time");
        JSONArray temp = ho.getJSONArray("temperature_2m");
        JSONArray code = ho.getJSONArray("weather_code");
        JSONArray wind = ho.getJSONArray("wind_speed_10m");
        JSONArray dir = ho.getJSONArray("wind_direction_10m");
        JSONArray mm = ho.getJSONArray("precipitation");
        // Only these two hourly arrays may be absent; the others are fetched with getJSONArray,
        // which throws when one is missing.
        JSONArray pop = ho.optJSONArray("precipitation_probability");
        JSONArray day = ho.optJSONArray("is_day");

        // Keep the hours from two hours back onward, skipping those without a temperature.
        for (int i = 0; i < times.length(); i++) {
            long t = LocalDateTime.parse(times.getString(i)).toEpochSecond(zo) * 1000L;
            // With nowMs at 15:30, the cutoff is 13:30, so 13:00 is skipped and 14:00 is kept.
            if (t < nowMs - 2 * 3_600_000L) continue;
            // Only a missing temperature drops an hour; the other fields fall back to defaults.
            if (temp.isNull(i)) continue;
            Wx.Hour x = new Wx.Hour();
            x.t = t;
            x.temp = temp.getDouble(i);
            // A missing code reads as 0.
            x.sym = Wx.fromWmo(code.optInt(i));
            x.wind = wind.optDouble(i, 0);
            x.dir = (int) Math.round(dir.optDouble(i, 0));
            x.mm = mm.optDouble(i, 0);
            // -1 marks an unknown chance of rain.
            x.pop = pop == null || pop.isNull(i) ? -1 : pop.optInt(i, -1);
            x.day = day == null || day.optInt(i, 1) == 1;
            w.hours.add(x);
        }
        // An answer whose hours are all old or empty counts as a failure instead of giving an
        // empty forecast.
        if (w.hours.isEmpty()) throw new Exception("no hours in the answer");

        // Any error in the daily block is swallowed, and entries added before the error stay in
        // w.daily.
        try { parseDaily(o.optJSONObject("daily"), w, zo); } catch (Exception ignored) {}
        return w;
    }

    /** The optional daily block with sunrise, sunset and UV index. */
    private static void parseDaily(JSONObject d, Wx w, ZoneOffset zo) throws Exception {
        if (d == null) return;
        JSONArray times = d.getJSONArray("time");
        JSONArray rise = d.optJSONArray("sunrise");
        JSONArray set = d.optJSONArray("sunset");
        JSONArray uv = d.optJSONArray("uv_index_max");
        for (int i = 0; i < times.length(); i++) {
            Wx.Daily x = new Wx.Daily();
            // The day is stored as a count of days since 1970-01-01.
            x.day = LocalDate.parse(times.getString(i)).toEpochDay();
            x.sunrise = localTime(rise, i, zo);
            x.sunset = localTime(set, i, zo);
            if (uv != null && !uv.isNull(i)) x.uv = uv.optDouble(i, Double.NaN);
            // Only entries for which any() holds are kept.
            if (x.any()) w.daily.add(x);
        }
    }

    private static long localTime(JSONArray a, int i, ZoneOffset zo) {
        try {
            // -1 stands for a time that is missing or cannot be parsed.
            if (a == null || a.isNull(i)) return -1;
            return LocalDateTime.parse(a.getString(i)).toEpochSecond(zo) * 1000L;
        } catch (Exception ignored) { return -1; }
    }

    /** The place search goes through the Open-Meteo geocoding API. */
    static String searchUrl(String q, String lang) throws Exception {
        // A null or empty language falls back to "en", and count=8 limits the answer to eight
        // places.
        return "https://geocoding-api.open-meteo.com/v1/search"
                + "?name=" + URLEncoder.encode(q, "UTF-8")
                + "&count=8&format=json&language="
                + URLEncoder.encode(lang == null || lang.isEmpty() ? "en" : lang, "UTF-8");
    }

    static final class Found {
        final String name, detail; final double lat, lon;
        Found(String n, String d, double la, double lo) { name = n; detail = d; lat = la; lon = lo; }
    }

    /**
     * The detail joins district, region and country, skipping parts that are already in it.
     */
    static List<Found> parseSearch(String json) throws Exception {
        List<Found> out = new ArrayList<>();
        JSONObject o = new JSONObject(json);
        JSONArray a = o.optJSONArray("results");
        // An answer without results means no matches and gives an empty list.
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.getJSONObject(i);
            StringBuilder d = new StringBuilder();
            // The substring test also drops a part that already appears inside an earlier one, so
            // Berlin, Berlin, Germany becomes "Berlin, Germany".
            for (String k : new String[]{"admin2","admin1","country"}) {
                String s = r.optString(k, "");
                if (!s.isEmpty() && d.indexOf(s) < 0)
                    d.append(d.length() == 0 ? "" : ", ").append(s);
            }
            // A result without a name or coordinates throws and aborts the whole search.
            out.add(new Found(r.getString("name"), d.toString(),
                    r.getDouble("latitude"), r.getDouble("longitude")));
        }
        return out;
    }

    static List<Found> search(String q, String lang) throws Exception {
        return parseSearch(Net.get(searchUrl(q, lang)));
    }
}
