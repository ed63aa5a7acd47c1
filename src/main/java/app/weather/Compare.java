package app.weather;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Lines up the hourly forecasts of both providers for the same place and
 * flags the hours where they differ. Pure: no fetching, no UI.
 */
final class Compare {
    /** Number of hours put in the table. */
    static final int HOURS = 24;

    /** Thresholds for "differs"; checks subtract a tiny epsilon so a gap
     *  exactly at the threshold still counts. */
    static final double TEMP_DIFF = 2.0;
    static final double WIND_DIFF = 2.0;
    static final double MM_DIFF = 0.5;

    /** One side below MM_DRY and the other at or above MM_WET is flagged
     *  as a difference even when the amounts are small. */
    static final double MM_DRY = 0.05;
    static final double MM_WET = 0.3;

    private Compare() {}

    /** A difference only counts if it clears the threshold. */
    static boolean tempDiffers(double a, double b) {
        return Math.abs(a - b) >= TEMP_DIFF - 1e-9;
    }

    static boolean windDiffers(double a, double b) {
        return Math.abs(a - b) >= WIND_DIFF - 1e-9;
    }

    static boolean rainDiffers(double a, double b) {
        if (Math.abs(a - b) >= MM_DIFF - 1e-9)
            return true;
        double lo = Math.min(a, b), hi = Math.max(a, b);
        // Catches dry against wet when the gap is under MM_DIFF, e.g. 0.0 against 0.3 mm.
        return lo < MM_DRY && hi >= MM_WET;
    }

    /** One hour of the table; either side can be missing. */
    static final class Row {
        Wx.Hour om, smhi;
        long t;
        boolean tempDiff, windDiff, rainDiff;

        boolean both() {
            return om != null && smhi != null;
        }

        boolean any() {
            return tempDiff || windDiff || rainDiff;
        }
    }

    static final class Result {
        final List<Row> rows = new ArrayList<>();
        int off, compared, disagreeing;
        double maxTemp, maxWind, maxMm;
        boolean haveOpenMeteo, haveSmhi;
        String openMeteoError = "", smhiError = "";

        boolean comparable() {
            return haveOpenMeteo && haveSmhi;
        }

        /** Local day number of an instant, using the forecast's UTC offset. */
        long dayOf(long t) {
            // floorDiv rounds down for instants before the epoch or negative sums. With off 3600,
            // an instant at 23:30 UTC falls on the next local day.
            return Math.floorDiv(t / 1000L + off, 86400L);
        }

        /** Local hour of day of an instant, using the forecast's UTC offset. */
        int hourOf(long t) {
            // floorMod keeps the result in 0..23 even when the sum is negative.
            return (int) (Math.floorMod(t / 1000L + off, 86400L) / 3600L);
        }
    }

    /** Line the two series up by UTC instant and mark the differences. */
    static Result build(Fetcher.Both both, long nowMs) {
        Result r = new Result();
        r.haveOpenMeteo = both.openMeteo != null;
        r.haveSmhi = both.smhi != null;
        r.openMeteoError = both.openMeteoError;
        r.smhiError = both.smhiError;
        Wx any = both.openMeteo != null ? both.openMeteo : both.smhi;
        // The offset comes from Open-Meteo when present, else from SMHI; 0 means UTC when neither
        // loaded.
        r.off = any != null ? any.off : 0;

        // Keyed on instant so the hours of both providers line up.
        TreeMap<Long, Row> byTime = new TreeMap<>();
        // Half an hour back so the hour in progress stays in the table: at 14:20 the 14:00 hour is
        // kept, at 14:40 it is dropped.
        long start = nowMs - 30 * 60_000L;
        if (both.openMeteo != null)
            for (Wx.Hour h : both.openMeteo.hours) {
                if (h.t >= start)
                    row(byTime, h.t).om = h;
            }
        if (both.smhi != null)
            for (Wx.Hour h : both.smhi.hours) {
                if (h.t >= start)
                    row(byTime, h.t).smhi = h;
            }

        for (Row row : byTime.values()) {
            // The cap counts rows with only one provider too, so 24 rows may hold fewer than 24
            // compared hours.
            if (r.rows.size() >= HOURS)
                break;
            if (row.om != null && row.smhi != null) {
                row.tempDiff = tempDiffers(row.om.temp, row.smhi.temp);
                row.windDiff = windDiffers(row.om.wind, row.smhi.wind);
                row.rainDiff = rainDiffers(row.om.mm, row.smhi.mm);
                r.compared++;
                if (row.tempDiff || row.windDiff || row.rainDiff)
                    r.disagreeing++;
                // Maximum gaps only cover hours both providers have, and stay 0 when none were
                // compared.
                r.maxTemp = Math.max(r.maxTemp, Math.abs(row.om.temp - row.smhi.temp));
                r.maxWind = Math.max(r.maxWind, Math.abs(row.om.wind - row.smhi.wind));
                r.maxMm = Math.max(r.maxMm, Math.abs(row.om.mm - row.smhi.mm));
            }
            r.rows.add(row);
        }
        return r;
    }

    private static Row row(TreeMap<Long, Row> m, long t) {
        // Instants must match to the millisecond to share a row.
        Row x = m.get(t);
        if (x == null) {
            x = new Row();
            x.t = t;
            m.put(t, x);
        }
        return x;
    }
}
