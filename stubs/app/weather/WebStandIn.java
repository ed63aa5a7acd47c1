// Stand-in for the outside web services (Open-Meteo's forecast and place search, SMHI's point
// forecast and the update feed), which can't be reached here. Set as Net.fake by the start and
// by tests; compiled with the test sources only.
package app.weather;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches a small list of real places, and makes up forecasts from the coordinates and the
 * current time: a steady field, so the same place and hour give the same values, with dry and
 * wet spells. SMHI's values drift from Open-Meteo's on some hours, and SMHI answers only inside
 * its own area.
 */
final class WebStandIn implements Net.Fake {

    @Override
    public String get(String url) throws IOException {
        URI u = URI.create(url);
        Map<String, String> q = query(u);
        try {
            // The feed answer is always the same bundled file, whatever version is installed.
            if (url.equals(Cfg.feed())) return read("/feed.json");
            if ("geocoding-api.open-meteo.com".equals(u.getHost()))
                return search(q.get("name"), Integer.parseInt(q.get("count")));
            if ("api.open-meteo.com".equals(u.getHost()))
                return openMeteo(Double.parseDouble(q.get("latitude")),
                        Double.parseDouble(q.get("longitude")),
                        Integer.parseInt(q.get("forecast_days")));
            if ("opendata-download-metfcst.smhi.se".equals(u.getHost())) {
                String[] p = u.getPath().split("/");
                double lon = Double.parseDouble(p[p.length - 4]), lat = Double.parseDouble(p[p.length - 2]);
                // Outside SMHI's forecast area the service has no point to answer for.
                if (lat < 52 || lat > 72 || lon < 2 || lon > 32) throw new IOException("HTTP 404");
                return smhi(lat, lon);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("HTTP 400");
        }
        // As Net.get fails for a host it can't reach.
        throw new UnknownHostException(u.getHost());
    }

    private static Map<String, String> query(URI u) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (u.getRawQuery() == null) return m;
        for (String kv : u.getRawQuery().split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static String read(String res) throws IOException {
        try (InputStream in = WebStandIn.class.getResourceAsStream(res)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- place search --------------------------------------------------------------

    private static String search(String name, int count) throws Exception {
        JSONArray hits = new JSONArray();
        String want = name.trim().toLowerCase(Locale.ROOT);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                WebStandIn.class.getResourceAsStream("/places.tsv"), StandardCharsets.UTF_8))) {
            // Names are matched only as a prefix on a short bundled list, while Open-Meteo's
            // geocoding searches its own worldwide place data.
            for (String line; (line = r.readLine()) != null && hits.length() < count; ) {
                if (line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                if (!f[0].toLowerCase(Locale.ROOT).startsWith(want)) continue;
                // Results carry only name, regions, country and coordinates, without the id,
                // elevation or timezone that Open-Meteo's results include.
                JSONObject o = new JSONObject().put("name", f[0]);
                if (!f[1].isEmpty()) o.put("admin2", f[1]);
                o.put("admin1", f[2]).put("country", f[3])
                        .put("latitude", Double.parseDouble(f[4]))
                        .put("longitude", Double.parseDouble(f[5]));
                hits.put(o);
            }
        }
        JSONObject out = new JSONObject().put("generationtime_ms", 0.5);
        // The service leaves "results" out when nothing matches.
        if (hits.length() > 0) out.put("results", hits);
        return out.toString();
    }

    // ---- the made-up weather -------------------------------------------------------

    /** One hour of weather at a place; h counts whole UTC hours since the epoch. */
    private static final class W {
        double temp, wind, mm;
        int dir, pop;
        double cloud;
    }

    /** A fixed number in [0, 1) for each place, so places differ. */
    private static double phase(double lat, double lon) {
        double x = Math.sin(lat * 12.9898 + lon * 78.233) * 43758.5453;
        return x - Math.floor(x);
    }

    private static W weather(double lat, double lon, long h, boolean smhi) {
        double p = phase(lat, lon);
        double local = Math.floorMod(h + Math.round(lon / 15), 24);
        W w = new W();
        w.temp = 25 - 0.45 * Math.abs(lat) + 4 * Math.sin(2 * Math.PI * (local - 9) / 24)
                + 3 * Math.sin(2 * Math.PI * (h / 37.0 + p));
        w.wind = Math.abs(4 + 3 * Math.sin(2 * Math.PI * (h / 19.0 + 2 * p)));
        w.dir = (int) ((p * 360 + h * 7) % 360);
        // SMHI sees each wet spell an hour earlier, and drifts on temperature and wind.
        double wet = Math.sin(2 * Math.PI * ((h + (smhi ? 1 : 0)) / 11.0 + 3 * p));
        w.mm = wet > 0.35 ? Math.round((wet - 0.35) * 40) / 10.0 : 0;
        w.pop = (int) Math.round((wet + 1) * 50);
        w.cloud = Math.sin(2 * Math.PI * (h / 7.0 + p));
        if (smhi) {
            w.temp += 2.6 * Math.sin(2 * Math.PI * h / 9.0 + p);
            w.wind += Math.cos(2 * Math.PI * h / 5.0);
            w.wind = Math.abs(w.wind);
        }
        w.temp = Math.round(w.temp * 10) / 10.0;
        w.wind = Math.round(w.wind * 10) / 10.0;
        return w;
    }

    /**
     * The weather's kind, the same for both services: clear, partly cloudy, cloudy, light rain,
     * rain, thunder, freezing rain, snow. Each service gives it in its own codes.
     */
    private static final int[] WMO = {0, 2, 3, 61, 63, 95, 66, 73}, SMHI = {1, 3, 6, 18, 19, 21, 23, 26};

    private static int kind(W w) {
        if (w.mm >= 0.1) {
            if (w.temp < -1) return 7;
            if (w.temp < 1.5) return 6;
            if (w.mm >= 2 && w.wind > 6) return 5;
            return w.mm >= 1 ? 4 : 3;
        }
        return w.cloud > 0.5 ? 2 : w.cloud > -0.2 ? 1 : 0;
    }

    private static String local(long sec, int off) {
        return LocalDateTime.ofEpochSecond(sec, 0, ZoneOffset.ofTotalSeconds(off)).toString();
    }

    private static String openMeteo(double lat, double lon, int days) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The offset is the longitude rounded to whole hours, and the abbreviation is always GMT,
        // even when the offset is not zero, unlike Open-Meteo, which reports the place's own time
        // zone.
        int off = (int) Math.round(lon / 15) * 3600;
        JSONObject o = new JSONObject().put("latitude", lat).put("longitude", lon)
                .put("utc_offset_seconds", off).put("timezone_abbreviation", "GMT");

        W c = weather(lat, lon, Math.floorDiv(now, 3600), false);
        o.put("current", new JSONObject()
                .put("time", local(now - Math.floorMod(now, 900), off))
                .put("temperature_2m", c.temp).put("weather_code", WMO[kind(c)])
                .put("wind_speed_10m", c.wind).put("wind_direction_10m", c.dir)
                .put("precipitation", c.mm)
                .put("is_day", Sun.isDay(lat, lon, now * 1000) ? 1 : 0));

        // Hourly values from the place's local midnight, as the service gives them.
        long midnight = Math.floorDiv(now + off, 86400L) * 86400L - off;
        JSONArray time = new JSONArray(), temp = new JSONArray(), code = new JSONArray(),
                wind = new JSONArray(), dir = new JSONArray(), mm = new JSONArray(),
                pop = new JSONArray(), day = new JSONArray();
        for (int i = 0; i < 24 * days; i++) {
            long t = midnight + i * 3600L;
            W w = weather(lat, lon, t / 3600, false);
            time.put(local(t, off));
            temp.put(w.temp); code.put(WMO[kind(w)]); wind.put(w.wind); dir.put(w.dir);
            mm.put(w.mm); pop.put(w.pop); day.put(Sun.isDay(lat, lon, t * 1000) ? 1 : 0);
        }
        // Every variable is always sent, whichever variables the request lists, while Open-Meteo
        // returns only the ones asked for.
        o.put("hourly", new JSONObject().put("time", time).put("temperature_2m", temp)
                .put("weather_code", code).put("wind_speed_10m", wind)
                .put("wind_direction_10m", dir).put("precipitation", mm)
                .put("precipitation_probability", pop).put("is_day", day));

        JSONArray dt = new JSONArray(), rise = new JSONArray(), set = new JSONArray(),
                uv = new JSONArray();
        for (int d = 0; d < days; d++) {
            long start = midnight + d * 86400L;
            dt.put(local(start, off).substring(0, 10));
            Object sr = JSONObject.NULL, ss = JSONObject.NULL;
            // The sun's turns, to five minutes; none in a polar night or a midnight sun.
            for (long t = start + 300; t < start + 86400; t += 300) {
                boolean was = Sun.isDay(lat, lon, (t - 300) * 1000), is = Sun.isDay(lat, lon, t * 1000);
                if (!was && is && sr == JSONObject.NULL) sr = local(t, off);
                if (was && !is) ss = local(t, off);
            }
            rise.put(sr);
            set.put(ss);
            // The UV maximum follows the sun's height at noon.
            int doy = Instant.ofEpochSecond(start + 43200).atOffset(ZoneOffset.UTC).getDayOfYear();
            double decl = 23.44 * Math.sin(2 * Math.PI * (doy - 81) / 365.0);
            double alt = Math.toRadians(Math.max(0, 90 - Math.abs(lat - decl)));
            uv.put(Math.round(110 * Math.pow(Math.sin(alt), 2)) / 10.0);
        }
        o.put("daily", new JSONObject().put("time", dt).put("sunrise", rise)
                .put("sunset", set).put("uv_index_max", uv));
        return o.toString();
    }

    private static String smhi(double lat, double lon) throws Exception {
        long h0 = Math.floorDiv(System.currentTimeMillis() / 1000, 3600);
        JSONArray series = new JSONArray();
        // Hourly in UTC from the current hour, a little over three days ahead.
        for (long h = h0; h <= h0 + 80; h++) {
            W w = weather(lat, lon, h, true);
            series.put(new JSONObject()
                    .put("time", Instant.ofEpochSecond(h * 3600).toString())
                    .put("data", new JSONObject()
                            .put("air_temperature", w.temp).put("wind_speed", w.wind)
                            .put("wind_from_direction", w.dir)
                            .put("precipitation_amount_mean", w.mm)
                            .put("symbol_code", SMHI[kind(w)])
                            .put("probability_of_precipitation", w.pop)));
        }
        return new JSONObject().put("createdTime", Instant.ofEpochSecond(h0 * 3600).toString())
                .put("timeSeries", series).toString();
    }
}
