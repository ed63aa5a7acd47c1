package app.weather;

/** One place to fetch weather: both sources at once, or one per mode. */
final class Fetcher {

    static final int AUTO = 0, OPEN_METEO = 1, SMHI = 2;

    private Fetcher() {}

    static Wx loadOpenMeteo(double lat, double lon, long now) throws Exception {
        Wx w = OpenMeteo.parse(Net.get(OpenMeteo.url(lat, lon)), now);
        w.fetched = now;
        return w;
    }

    static Wx loadSmhi(double lat, double lon, long now) throws Exception {
        Wx w = Smhi.parse(Net.get(Smhi.url(lat, lon)), now, lat, lon);
        w.fetched = now;
        return w;
    }

    /** Per the given mode; in AUTO a failing source falls over to the other. */
    static Wx load(double lat, double lon, int mode, long now) throws Exception {
        // In AUTO, OpenMeteo goes first and Smhi runs only if it fails. If both fail, OpenMeteo's
        // exception is the one thrown.
        Exception first = null;
        if (mode != SMHI) {
            try { return loadOpenMeteo(lat, lon, now); } catch (Exception e) { first = e; }
        }
        if (mode != OPEN_METEO) {
            try { return loadSmhi(lat, lon, now); } catch (Exception e) { if (first == null) first = e; }
        }
        throw first != null ? first : new Exception("no source");
    }

    /** Both sources, fetched in parallel; failures are remembered, not thrown. */
    static Both loadBoth(double lat, double lon, long now) {
        // Smhi runs on its own thread while OpenMeteo runs on the caller's. join makes that
        // thread's writes to b visible here.
        Both b = new Both();
        Thread smhiThread = new Thread(() -> {
            try { b.smhi = loadSmhi(lat, lon, now); } catch (Exception e) { b.smhiError = why(e); }
        });
        smhiThread.start();
        try { b.openMeteo = loadOpenMeteo(lat, lon, now); } catch (Exception e) { b.openMeteoError = why(e); }
        // If interrupted, the flag is restored and b is returned as it stands.
        try { smhiThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return b;
    }

    /**
     * Never null: falls back to the class name when there is no message.
     */
    static String why(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    static final class Both {
        Wx openMeteo, smhi;
        String openMeteoError = "", smhiError = "";
    }
}
