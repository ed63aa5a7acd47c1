package app.weather;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A small HTTP client that fetches text over the network. This is the only class that
 * does network traffic; for tests the answers can be replaced through {@link #fake}.
 */
final class Net {
    private Net() {}

    interface Fake { String get(String url) throws IOException; }

    /** {@code null} in normal operation. When set, every request is answered by it
     * (also the search). */
    static volatile Fake fake = null;

    static String get(String url) throws IOException {
        // Read once, so the check and the call use the same value even if fake is changed
        // meanwhile.
        Fake f = fake;
        if (f != null) return f.get(url);

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Up to 8 s to connect and 12 s between reads.
            c.setConnectTimeout(8_000);
            c.setReadTimeout(12_000);
            c.setRequestProperty("User-Agent", "Weather-app/1 (Android)");
            c.setRequestProperty("Accept", "application/json");
            int sc = c.getResponseCode();
            // Anything but 200 fails, redirects too.
            if (sc != 200) throw new IOException("HTTP " + sc);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16_384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // 4_194_304 is 4 MiB. The check follows the write, so the buffer can pass it
                    // by up to one 16 KiB chunk before failing.
                    if (out.size() > 4_194_304) throw new IOException("answer too big");
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }
}
