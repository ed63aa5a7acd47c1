package app.weather;

/** Räknar ut om solen står över horisonten vid en plats och tid. */
final class Sun {
    private Sun() {}

    /** Är det ljust vid tiden utc på denna plats? */
    static boolean isDay(double lat, double lon, long utc) {
        // Days since J2000.0. 2440587.5 is the Julian date of the Unix epoch, so utc 946728000000
        // gives n = 0.
        double n = utc / 86400000.0 + 2440587.5 - 2451545.0; // dagar från j2000, utc
        double L = mod(280.460 + 0.9856474 * n, 360);      // medellongitud, grader
        double g = Math.toRadians(mod(357.528 + 0.9856003 * n, 360)); // medelanomali
        double lng = L + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g);
        double lam = Math.toRadians(lng);
        double tilt = Math.toRadians(23.439 - 0.0000004 * n); // jordaxelns lutning
        double dec = Math.asin(Math.sin(tilt) * Math.sin(lam)); // deklination
        double ra = Math.atan2(Math.cos(tilt) * Math.sin(lam), Math.cos(lam)); // rektascension
        // Siderisk tid i Greenwich, i grader.
        double gmst = mod(18.697374558 + 24.06570982441908 * n, 24) * 15.0;
        double ha = Math.toRadians(gmst + lon) - ra; // timvinkeln
        double la = Math.toRadians(lat);
        double sinAlt = Math.sin(la) * Math.sin(dec) + Math.cos(la) * Math.cos(dec) * Math.cos(ha);
        // Clamped, because rounding can push sinAlt just past ±1 and asin would return NaN.
        double alt = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, sinAlt))));
        return alt > -0.833; // refraktion och solens radie
    }

    /**
     * Unlike %, the result is always in [0, b) for positive b, e.g. mod(-30, 360) = 330.
     */
    private static double mod(double a, double b) {
        double r = a % b;
        return r < 0 ? r + b : r;
    }
}
