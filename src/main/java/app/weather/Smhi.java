/*
 * Builds the point-forecast URL for a coordinate and turns the JSON answer into a Wx with hourly
 * entries and a current hour. parse reads timeSeries in order, keeps entries from two hours back
 * to 72 hours ahead, and uses the entry closest to now as the current hour.
 */
package app.weather;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/* SMHI:s prognos-api (snow1g), per koordinat. */
final class Smhi {
    private Smhi() {}

    static String url(double lat, double lon) {
        // Locale.ROOT keeps a dot as the decimal separator; the path takes lon before lat, with 4
        // decimals each.
        return String.format(Locale.ROOT,
                "https://opendata-download-metfcst.smhi.se/api/category/snow1g/"
                        + "version/1/geotype/point/lon/%.4f/lat/%.4f/data.json", lon, lat);
    }

    /** Tolkar svaret till timmar, plus den timme som ligger närmast nu. */
    static Wx parse(String json, long now, double lat, double lon) throws Exception {
        JSONArray series = new JSONObject(json).getJSONArray("timeSeries");
        Wx out = new Wx();
        out.source = "SMHI";
        ZoneId stockholm = ZoneId.of("Europe/Stockholm");
        // Offset in seconds for Stockholm at now, not for the place; for example 7200 in summer.
        out.off = stockholm.getRules().getOffset(Instant.ofEpochMilli(now)).getTotalSeconds();

        long best = Long.MAX_VALUE;
        Wx.Hour nearest = null;
        for (int i = 0; i < series.length(); i++) {
            JSONObject obj = series.getJSONObject(i);
            long t = Instant.parse(obj.getString("time")).toEpochMilli();
            // break, not continue: the first entry past the limit ends reading.
            if (t > now + 72 * 3600_000L) break; // högst tre dygn framåt
            JSONObject data = obj.getJSONObject("data");
            if (!data.has("air_temperature")) continue;
            Wx.Hour h = new Wx.Hour();
            h.t = t;
            h.temp = data.getDouble("air_temperature");
            h.wind = data.optDouble("wind_speed", 0);
            h.dir = (int) Math.round(data.optDouble("wind_from_direction", 0));
            h.mm = Math.max(0, data.optDouble("precipitation_amount_mean", 0));
            h.sym = Wx.fromSmhi(data.optInt("symbol_code", 5));
            h.pop = data.has("probability_of_precipitation")
                    ? data.optInt("probability_of_precipitation", -1) : -1;
            h.day = Sun.isDay(lat, lon, t);
            long diff = Math.abs(t - now);
            // nearest can be an entry older than two hours that never gets added to hours.
            if (diff < best) {
                best = diff;
                nearest = h;
            }
            if (t >= now - 2 * 3600_000L) out.hours.add(h);
        }
        if (nearest == null || out.hours.isEmpty()) throw new Exception("no hours in the answer");
        out.now = nearest;
        return out;
    }
}
