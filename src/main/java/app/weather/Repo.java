package app.weather;

import android.content.Context;
import android.net.Uri;

/**
 * Data loading for places. A refresh only goes to the network when the
 * stored data has become old, unless asked for directly.
 */
final class Repo {

    /** Data younger than this is treated as good as new. */
    static final long STALE_MS = 15L * 60L * 1000L;

    /** URI that is pinged on changes of the favorite's data. */
    static final Uri FAVORITE_URI = Uri.parse("content://app.weather.provider/favorite");

    interface Done {
        void done(Wx w, String error);
    }

    private Repo() {
    }

    static void refresh(Context c, Place place, Done done) {
        // The application context keeps the background task from holding on to an Activity.
        final Context app = c.getApplicationContext();
        Lib.BG.execute(() -> {
            Wx w = null;
            String err = null;
            try {
                w = Fetcher.load(place.lat, place.lon, Store.source(app),
                        System.currentTimeMillis());
                Store.putWx(app, place.id, w);
                Place fav = Store.favorite(app);
                // Listeners only hear about changes to the favorite's data.
                if (fav != null && fav.id.equals(place.id)) tellListeners(app);
            } catch (Exception e) {
                // Data that could not be stored is no success, so it is not handed on.
                w = null;
                // The error is never null on failure, and the class name stands in when there is
                // no message.
                err = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            final Wx result = w;
            final String error = err;
            // The callback runs on the main thread, with w null whenever err is set.
            if (done != null) Lib.MAIN.post(() -> done.done(result, error));
        });
    }

    static void refreshIfOld(Context c, Place place, Done done) {
        Wx cached = Store.wx(c, place.id);
        // A clock set back gives a negative age, which counts as fresh. This path calls done on
        // the caller's thread at once.
        if (cached != null && System.currentTimeMillis() - cached.fetched < STALE_MS) {
            if (done != null) done.done(cached, null);
            return;
        }
        refresh(c, place, done);
    }

    static void tellListeners(Context c) {
        try {
            c.getContentResolver().notifyChange(FAVORITE_URI, null);
        } catch (RuntimeException e) {
            // no listeners — fine
        }
    }
}
