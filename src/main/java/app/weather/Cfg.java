/*
 * Reads build-time configuration strings that BuildConfig stores as hex of their UTF-8 bytes XORed
 * with a repeating key. unmask reverses that, and mask produces the stored form. Each accessor
 * returns the override set through setForTest when it is non-null, or else the unmasked build
 * value. ownHosts and starter also split the text into a list of hosts or field triples. Malformed
 * hex yields an empty string rather than an exception.
 */
package app.weather;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Build-time configuration values, stored XOR-masked as hex. */
final class Cfg {
    /**
     * Repeats over the data; changing it makes every value masked with the old key unmask to
     * different bytes.
     */
    private static final byte[] KEY =
            "app.cfg.mask.v1".getBytes(StandardCharsets.UTF_8);

    private Cfg() {}

    // Test overrides; null means the masked build value is used.
    private static String feedT, swishT, vippsT, hostsT, starterT;

    /**
     * Sets all five overrides at once; passing null for one restores its build value.
     */
    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        feedT = feed; swishT = swish; vippsT = vipps; hostsT = hosts; starterT = starter;
    }

    static String unmask(String hex) {
        // Null, an odd length or fewer than two characters all give an empty string, so a hex
        // string of length 5 is rejected before any parsing.
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) return "";
        byte[] out = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < out.length; i++)
                out[i] = (byte) ((Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16)
                        ^ KEY[i % KEY.length]) & 0xFF);
        } catch (final NumberFormatException e) {
            // A non-hex pair such as "zz" makes the whole value empty rather than partly decoded.
            return "";
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /**
     * Gives two lowercase hex digits per UTF-8 byte, so a 3-byte string becomes 6 characters and
     * unmask(mask(s)) returns s; a null s throws.
     */
    static String mask(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < in.length; i++)
            sb.append(String.format(Locale.ROOT, "%02x", (in[i] ^ KEY[i % KEY.length]) & 0xFF));
        return sb.toString();
    }

    /**
     * Only the unmasked build value is trimmed; an override is returned exactly as given.
     */
    static String feed()      { return feedT   != null ? feedT   : unmask(BuildConfig.CFG_FEED).trim(); }
    static String swishRaw()  { return swishT  != null ? swishT  : unmask(BuildConfig.CFG_SWISH).trim(); }
    static String vippsRaw()  { return vippsT  != null ? vippsT  : unmask(BuildConfig.CFG_VIPPS).trim(); }

    /** The app's own hosts: a comma-separated list, trimmed and lower-cased, empty entries skipped. */
    static List<String> ownHosts() {
        String raw = hostsT != null ? hostsT : unmask(BuildConfig.CFG_HOSTS);
        List<String> out = new ArrayList<>();
        // Empty input splits to a single empty entry, which is skipped, giving an empty list; " A,
        // ,b " gives ["a", "b"].
        for (String h : raw.split(",")) {
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    /**
     * Starter entries separated by ";;", each with fields separated by "|".
     * The first two fields must be non-empty; the optional third defaults to "".
     */
    static String[][] starter() {
        String raw = starterT != null ? starterT : unmask(BuildConfig.CFG_STARTER);
        List<String[]> out = new ArrayList<>();
        for (String e : raw.split(";;")) {
            // The -1 limit keeps trailing empty fields, so "a|b|" has three fields; fields after
            // the third are ignored.
            String[] p = e.split("\\|", -1);
            // Given "a|b;;|x;;c|d|e", the middle entry is dropped for its empty first field,
            // leaving {a, b, ""} and {c, d, e}.
            if (p.length < 2 || p[0].trim().isEmpty() || p[1].trim().isEmpty()) continue;
            out.add(new String[] {p[0].trim(), p[1].trim(), p.length > 2 ? p[2].trim() : ""});
        }
        return out.toArray(new String[0][]);
    }
}
