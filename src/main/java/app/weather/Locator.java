/*
 * Gets a device location for callers through a single callback, trying cached fixes first and then
 * live single-shot requests. request checks permission, picks the newest last-known fix across
 * enabled providers, and returns it when it is fresh enough. Otherwise next walks a provider list,
 * network before GPS, calling single for each until one gives a fix. single wraps one request with
 * a timeout on the main Handler and delivers at most one result. townName separately turns
 * coordinates into a place name using the platform Geocoder.
 */
package app.weather;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;

import java.util.List;

/** Acquires the current GPS/network location. */
final class Locator {
    /**
     * Receives null when permission is missing or no fix could be obtained.
     */
    interface Callback { void got(Location loc); }

    private Locator() {}

    /**
     * Either coarse or fine permission counts as allowed.
     */
    static boolean allowed(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean fine(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Best fix: provider cache first, then chain of active single-update requests. */
    @SuppressWarnings("deprecation")
    static void request(Context c, long maxAgeMs, Callback cb) {
        // On this path and the cache path, the callback runs synchronously before request returns.
        // The live path answers later on the main thread.
        if (!allowed(c)) { cb.got(null); return; }
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        List<String> order = new java.util.ArrayList<>();
        try {
            List<String> on = lm.getProviders(true);
            for (String p : on) {
                Location l = lm.getLastKnownLocation(p);
                // Keeps the newest cached fix, by timestamp, across all enabled providers.
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            if (on.contains(LocationManager.NETWORK_PROVIDER)) order.add(LocationManager.NETWORK_PROVIDER);
            // GPS needs fine permission.
            if (on.contains(LocationManager.GPS_PROVIDER) && fine(c))
                order.add(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) { cb.got(null); return; }
        // For example, with maxAgeMs = 600000 a cached fix taken 5 minutes ago is returned at
        // once, while a 20-minute-old fix starts live requests instead and remains the fallback.
        if (best != null && System.currentTimeMillis() - best.getTime() <= maxAgeMs) {
            cb.got(best);
            return;
        }
        next(c, lm, order, 0, best, cb);
    }

    private static void next(Context c, LocationManager lm, List<String> order, int i,
                             Location old, Callback cb) {
        // All providers failed or none was usable, so the stale cached fix is delivered, and it
        // may be null.
        if (i >= order.size()) { cb.got(old); return; }
        boolean last = i == order.size() - 1;
        // Earlier providers get 6 s so a slow one cannot hold up the rest; the final provider gets
        // 15 s.
        single(c, lm, order.get(i), last ? 15000 : 6000, l -> {
            if (l != null) cb.got(l);
            else next(c, lm, order, i + 1, old, cb);
        });
    }

    @SuppressWarnings("deprecation")
    private static void single(Context c, LocationManager lm, String provider, long timeoutMs,
                               Callback cb) {
        // One-element arrays act as mutable holders that the lambdas can capture and update.
        final boolean[] done = {false};
        final Runnable[] timeout = new Runnable[1];
        final CancellationSignal cancel = new CancellationSignal();
        final LocationListener[] listener = new LocationListener[1];
        // Delivers only the first result, then cancels the timeout and the pending request.
        Callback once = l -> {
            if (done[0]) return;
            done[0] = true;
            if (timeout[0] != null) Lib.MAIN.removeCallbacks(timeout[0]);
            // Errors while cancelling are ignored so the result is still delivered.
            try { cancel.cancel(); if (listener[0] != null) lm.removeUpdates(listener[0]); }
            catch (RuntimeException ignored) {}
            cb.got(l);
        };
        // A timeout reports null through once, and the done flag then drops any real fix that
        // arrives later.
        timeout[0] = () -> once.got(null);
        Lib.MAIN.postDelayed(timeout[0], timeoutMs);
        try {
            // From Android R the single-fix API is used with the cancel signal. Older versions use
            // requestSingleUpdate with a listener, which once removes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lm.getCurrentLocation(provider, cancel, c.getMainExecutor(), once::got);
            } else {
                listener[0] = new LocationListener() {
                    public void onLocationChanged(Location l) { once.got(l); }
                    public void onStatusChanged(String a, int b, Bundle x) {}
                    public void onProviderEnabled(String a) {}
                    public void onProviderDisabled(String a) {}
                };
                lm.requestSingleUpdate(provider, listener[0], Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) { once.got(null); }
    }

    /** Reverse geocode: place name. */
    static String townName(Context c, double lat, double lon) {
        try {
            if (!Geocoder.isPresent()) return "";
            // Geocoder.getFromLocation in this form blocks while it looks up the address, so
            // callers need to be off the main thread.
            List<Address> a = new Geocoder(c).getFromLocation(lat, lon, 1);
            if (a == null || a.isEmpty()) return "";
            Address x = a.get(0);
            // Falls back from town to sub-admin area to admin area. Missing data or any exception
            // yields an empty string.
            String n = x.getLocality() != null ? x.getLocality()
                    : x.getSubAdminArea() != null ? x.getSubAdminArea() : x.getAdminArea();
            return n == null ? "" : n;
        } catch (Exception e) { return ""; }
    }
}
