/*
 * Keeps places, cached forecasts and settings in the private SharedPreferences file "weather".
 * Places live as one JSON array string under "places"; every read parses it again, and each change
 * reads the list, edits it and writes the whole array back inside synchronized methods, which run
 * one at a time. Forecasts are stored under "wx_" plus the place id, the own position under "here"
 * as "lat,lon,millis", and the favourite id under "fav", which add and remove keep pointing at an
 * existing place where one exists. Writes use apply, so the value in memory changes at once and
 * the disk write follows later.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Orterna, senaste prognoserna och inställningarna. */
final class Store {
    private Store() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("weather", Context.MODE_PRIVATE);
    }

    synchronized static List<Place> places(Context c) {
        List<Place> out = new ArrayList<>();
        try {
            // An entry for which Place.fromJson returns null is skipped; a parse error ends the
            // loop and keeps the places read before it.
            JSONArray a = new JSONArray(sp(c).getString("places", "[]"));
            for (int i = 0; i < a.length(); i++) {
                Place p = Place.fromJson(a.getJSONObject(i));
                if (p != null) out.add(p);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static void savePlaces(Context c, List<Place> list) {
        try {
            JSONArray a = new JSONArray();
            for (Place p : list) a.put(p.toJson());
            sp(c).edit().putString("places", a.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    synchronized static Place add(Context c, String name, double lat, double lon) {
        List<Place> list = places(c);
        // Blank names are stored as "?"; the id comes from Place.newId.
        Place p = new Place(Place.newId(), name.trim().isEmpty() ? "?" : name.trim(), lat, lon);
        list.add(p);
        savePlaces(c, list);
        // The first place added while no favourite is set becomes the favourite.
        if (favoriteId(c).isEmpty()) setFavorite(c, p.id);
        return p;
    }

    synchronized static void rename(Context c, String id, String name) {
        List<Place> list = places(c);
        for (int i = 0; i < list.size(); i++) {
            // A blank new name leaves the place unchanged, and the list is saved even when no id
            // matched.
            if (list.get(i).id.equals(id) && !name.trim().isEmpty())
                list.set(i, list.get(i).renamed(name.trim()));
        }
        savePlaces(c, list);
    }

    synchronized static void remove(Context c, String id) {
        List<Place> list = places(c);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(id)) {
                list.remove(i);
                break;
            }
        }
        savePlaces(c, list);
        // Also removes the cached forecast for that id.
        sp(c).edit().remove("wx_" + id).apply();
        // If the favourite was removed, it moves to the first remaining place, or to "" when none
        // is left.
        if (favoriteId(c).equals(id))
            setFavorite(c, list.isEmpty() ? "" : list.get(0).id);
    }

    synchronized static void move(Context c, String id, int delta) {
        List<Place> list = places(c);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(id)) {
                // For example [A,B,C], moving C with delta -1: i=2, j=1, giving [A,C,B]; a j
                // outside the list leaves it unchanged and unsaved.
                int j = i + delta;
                if (j < 0 || j >= list.size()) return;
                Place p = list.remove(i);
                list.add(j, p);
                savePlaces(c, list);
                return;
            }
        }
    }

    static Place find(Context c, String id) {
        // The own position uses the reserved id Place.HERE and is not kept in the places list.
        if (Place.HERE.equals(id)) return here(c);
        for (Place p : places(c)) if (p.id.equals(id)) return p;
        return null;
    }

    static String favoriteId(Context c) {
        return sp(c).getString("fav", "");
    }

    static void setFavorite(Context c, String id) {
        sp(c).edit().putString("fav", id).apply();
    }

    static Place favorite(Context c) {
        String id = favoriteId(c);
        for (Place p : places(c)) if (p.id.equals(id)) return p;
        // If the stored favourite id matches no place, the first place is returned instead; the
        // result is null only when there are no places.
        List<Place> all = places(c);
        return all.isEmpty() ? null : all.get(0);
    }

    static void setHere(Context c, double lat, double lon, String name) {
        // Double's string form always uses a dot, so the comma-separated value splits and parses
        // back in any locale; the third field is the save time that hereAt reads.
        sp(c).edit()
                .putString("here", lat + "," + lon + "," + System.currentTimeMillis())
                .putString("here_name", name == null ? "" : name)
                .apply();
    }

    static Place here(Context c) {
        String raw = sp(c).getString("here", "");
        String[] p = raw.split(",");
        // An empty value splits into one part, so nothing saved gives null.
        if (p.length < 2) return null;
        try {
            // A saved empty name is shown as the here_now string.
            String name = sp(c).getString("here_name", "");
            return new Place(Place.HERE,
                    name.isEmpty() ? c.getString(R.string.here_now) : name,
                    Double.parseDouble(p[0]), Double.parseDouble(p[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static long hereAt(Context c) {
        String[] p = sp(c).getString("here", "").split(",");
        try {
            // 0 when no time was saved or it does not parse.
            return p.length >= 3 ? Long.parseLong(p[2]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void putWx(Context c, String id, Wx w) {
        sp(c).edit().putString("wx_" + id, w.toJson()).apply();
    }

    static Wx wx(Context c, String id) {
        return Wx.fromJson(sp(c).getString("wx_" + id, ""));
    }

    static int source(Context c) {
        return sp(c).getInt("source", Fetcher.AUTO);
    }

    static void setSource(Context c, int v) {
        sp(c).edit().putInt("source", v).apply();
    }

    static int jobMinutes(Context c) {
        // 60 minutes when never set.
        return sp(c).getInt("job_min", 60);
    }

    static void setJobMinutes(Context c, int m) {
        sp(c).edit().putInt("job_min", m).apply();
    }

    /** Av som standard. */
    static boolean rainWarn(Context c) {
        return sp(c).getBoolean("rain_warn", false);
    }

    static void setRainWarn(Context c, boolean on) {
        sp(c).edit().putBoolean("rain_warn", on).apply();
    }

    static long rainLast(Context c) {
        return sp(c).getLong("rain_last", 0);
    }

    static void setRainLast(Context c, long v) {
        sp(c).edit().putLong("rain_last", v).apply();
    }

    static String screen(Context c) {
        return sp(c).getString("screen", "auto");
    }

    static void setScreen(Context c, String v) {
        sp(c).edit().putString("screen", v).apply();
    }

    /** Den egna positionen visas bland orterna som standard. */
    static boolean showHere(Context c) {
        return sp(c).getBoolean("show_here", true);
    }

    static void setShowHere(Context c, boolean on) {
        sp(c).edit().putBoolean("show_here", on).apply();
    }

    static boolean askedPosition(Context c) {
        return sp(c).getBoolean("asked_pos", false);
    }

    static void setAskedPosition(Context c) {
        sp(c).edit().putBoolean("asked_pos", true).apply();
    }

    /** The code of a newer version that UpdateCheck found; 0 when none is remembered. */
    static int updateCode(Context c) {
        return sp(c).getInt("upd_code", 0);
    }

    static String updateName(Context c) {
        return sp(c).getString("upd_name", "");
    }

    static void setUpdate(Context c, int code, String name) {
        sp(c).edit().putInt("upd_code", code).putString("upd_name", name).apply();
    }

    static long updateCheckedAt(Context c) {
        return sp(c).getLong("upd_at", 0);
    }

    static void setUpdateCheckedAt(Context c, long v) {
        sp(c).edit().putLong("upd_at", v).apply();
    }
}
