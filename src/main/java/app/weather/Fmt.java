package app.weather;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Small formatters shared by the screens. */
final class Fmt {
    private Fmt() {}

    static String temp(double c) {
        long r = Math.round(c);
        // Uses the Unicode minus sign; e.g. -3.6 gives "−4°" and -0.4 gives "0°".
        return (r < 0 ? "\u2212" : "") + Math.abs(r) + "\u00B0";
    }

    static String wind(double ms) { return String.valueOf(Math.round(ms)); }

    static String mm(double v) {
        // Under 0.05 shows a dash. Below 10 it shows one decimal in the device locale, e.g. 2.34
        // gives "2.3". Otherwise it is whole, e.g. 12.6 gives "13".
        if (v < 0.05) return "\u2013";
        if (v < 10) return String.format(Locale.getDefault(), "%.1f", v);
        return String.valueOf(Math.round(v));
    }

    static String hour(long ms, int off) {
        // ROOT keeps the digits ASCII; the hour is the place's, taken from off in seconds.
        return String.format(Locale.ROOT, "%02d", Instant.ofEpochMilli(ms).atOffset(ZoneOffset.ofTotalSeconds(off)).getHour());
    }

    /** A local wall-clock time in the given offset — sun times belong to the
      * place, not to this device's time zone. */
    static String clockAt(long ms, int off) {
        OffsetDateTime t = Instant.ofEpochMilli(ms).atOffset(ZoneOffset.ofTotalSeconds(off));
        return String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    /** 5 shows as "5", 5.5 as "5.5" — a whole value gets no decimal. */
    static String wholeOrOne(double v) {
        return Math.abs(v - Math.rint(v)) < 0.05
            ? String.valueOf(Math.round(v)) : String.format(Locale.getDefault(), "%.1f", v);
    }

    /** UV classes: 0 low, 1 moderate, 2 high, 3 very high, 4 extreme. */
    static int uvLevel(double uv) {
        // Bounds sit at .95 to match wholeOrOne: 2.96 shows as "3" and counts as moderate.
        if (uv < 2.95) return 0;
        if (uv < 5.95) return 1;
        if (uv < 7.95) return 2;
        if (uv < 10.95) return 3;
        return 4;
    }

    /**
     * Uses the device time zone, unlike clockAt.
     */
    static String clock(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime()
                .format(DateTimeFormatter.ofPattern("HH:mm"));
    }
}
