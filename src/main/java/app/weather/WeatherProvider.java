package app.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Exposes the favorite place and its latest cached forecast as a single row.
 *
 * <pre>
 *   query  -> one row of the favorite place, column names below
 *   call   "refresh" -> {"ok": boolean}; asks for a refresh of the favorite
 *          when its forecast is old. {@code arg} is ignored.
 *   get    -> MIME type string
 * </pre>
 */
public class WeatherProvider extends ContentProvider {

    /**
     * The order must match the row built in query.
     */
    static final String[] COLUMNS =
            {"name", "temp", "wind", "dir", "mm", "sym", "day", "updated", "lat", "lon"};

    /** Coarse rate limit on refresh calls. */
    private static volatile long lastAsk;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor m = new MatrixCursor(COLUMNS);
        // Before the provider is attached there is no context, so the empty cursor is returned.
        if (getContext() == null) return m;
        Place p = Store.favorite(getContext());
        Wx w = p == null ? null : Store.wx(getContext(), p.id);
        // With no favorite or no cached forecast the cursor has the columns but no rows.
        if (w != null) {
            // Values must follow COLUMNS order. The day flag is sent as 1 or 0.
            m.addRow(new Object[] {
                    p.name, w.now.temp, w.now.wind, w.now.dir, w.now.mm, w.now.sym,
                    w.now.day ? 1 : 0, w.fetched, p.lat, p.lon});
        }
        // Set even on an empty cursor, so observers of Repo.FAVORITE_URI learn when a row appears
        // later.
        m.setNotificationUri(getContext().getContentResolver(), Repo.FAVORITE_URI);
        return m;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("refresh".equals(method) && getContext() != null) {
            Place p = Store.favorite(getContext());
            long now = System.currentTimeMillis();
            // lastAsk is static, so all callers share one refresh at most per minute. A call
            // inside that window still returns ok true whenever a favorite exists.
            if (p != null && now - lastAsk > 60_000) {
                lastAsk = now;
                Repo.refreshIfOld(getContext(), p, null);
            }
            out.putBoolean("ok", p != null);
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.app.weather.favorite";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
