package app.weather;

import org.json.JSONObject;

/**
 * A saved place. The special id "here" stands for the own position; all
 * other places have a fixed position and a name.
 */
final class Place {

    static final String HERE = "here";

    final String id;
    final String name;
    final double lat;
    final double lon;

    Place(String id, String name, double lat, double lon) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }

    boolean isHere() {
        return HERE.equals(id);
    }

    /**
     * Keeps the id, so data stored under that id still belongs to the place.
     */
    Place renamed(String n) {
        return new Place(id, n, lat, lon);
    }

    JSONObject toJson() throws Exception {
        return new JSONObject()
                .put("id", id).put("n", name).put("la", lat).put("lo", lon);
    }

    static Place fromJson(JSONObject j) {
        String id = j.optString("id");
        // Entries without an id give null, and callers must skip them.
        if (id.isEmpty()) return null;
        // A missing position becomes NaN.
        return new Place(id, j.optString("n", "?"), j.optDouble("la"), j.optDouble("lo"));
    }

    /** Unique id for new places: time-based with a short random suffix. */
    static String newId() {
        // Base-36 milliseconds plus a suffix from 0 to 1295, at most "zz". Two ids made in the
        // same millisecond match with a chance of 1 in 1296.
        return "p" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1296), 36);
    }
}
