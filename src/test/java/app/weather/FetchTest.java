/*
 * Checks which weather service Fetcher asks in each mode and which error text it reports, and that
 * Net fails on a bad status or an oversized body. services installs a Net.fake that records which
 * service each URL is for, fails either service on demand and answers the rest through WebStandIn.
 * The last test clears Net.fake so that requests go to a real local HTTP server.
 */
package app.weather;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Which service is asked, and how a failing answer is told. */
public class FetchTest extends Drive {
    private final List<String> asked = new ArrayList<>();

    /** The stand-in, with Open-Meteo and SMHI up or down. */
    private void services(boolean om, boolean smhi) {
        WebStandIn web = new WebStandIn();
        Net.fake = url -> {
            // The list is locked because requests can arrive from more than one thread.
            synchronized (asked) { asked.add(url.contains("smhi") ? "smhi" : "om"); }
            if (!om && url.contains("open-meteo")) throw new IOException("om down");
            if (!smhi && url.contains("smhi")) throw new IOException("smhi down");
            return web.get(url);
        };
    }

    /**
     * fail throws an AssertionError, which is an Error, so the catch below does not swallow it,
     * and a load that succeeds still fails the test.
     */
    private String loadFails(int mode) {
        try {
            Fetcher.load(59.33, 18.07, mode, System.currentTimeMillis());
            fail("both are down");
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test
    public void fallsOverOnlyInAuto() throws Exception {
        long now = System.currentTimeMillis();
        services(false, true);
        assertEquals("SMHI", Fetcher.load(59.33, 18.07, Fetcher.AUTO, now).source);
        assertEquals("om down", loadFails(Fetcher.OPEN_METEO));
        // AUTO with Open-Meteo down asked it and then SMHI; OPEN_METEO asked only Open-Meteo. The
        // record is therefore om, smhi, om.
        assertEquals(List.of("om", "smhi", "om"), asked);
        services(false, false);
        assertEquals("Open-Meteo's error is told", "om down", loadFails(Fetcher.AUTO));
        services(true, false);
        asked.clear();
        // SMHI mode never falls over to Open-Meteo, even though Open-Meteo is up.
        assertEquals("smhi down", loadFails(Fetcher.SMHI));
        assertEquals(List.of("smhi"), asked);
    }

    @Test
    public void loadBothKeepsEachError() {
        long now = System.currentTimeMillis();
        services(false, true);
        Fetcher.Both b = Fetcher.loadBoth(59.33, 18.07, now);
        assertNull(b.openMeteo);
        assertEquals("om down", b.openMeteoError);
        assertNotNull(b.smhi);
        // A service that answered reports an empty error, not null.
        assertEquals("", b.smhiError);
        services(true, true);
        b = Fetcher.loadBoth(51.5, -0.13, now);
        assertNotNull(b.openMeteo);
        assertEquals("outside SMHI's area", "HTTP 404", b.smhiError);
    }

    @Test
    public void netFailsOnABadStatusOrATooBigAnswer() throws Exception {
        // Without Net.fake, Net.get goes over real HTTP.
        Net.fake = null;
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The /big body is 20,000 bytes longer than 4,194,304. The /gone path answers 404, and
            // any other path answers a small JSON body.
            byte[] body = x.getRequestURI().getPath().equals("/big") ? new byte[4_194_304 + 20_000]
                    : "{\"ok\":true}".getBytes();
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/gone") ? 404 : 200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("{\"ok\":true}", Net.get(base + "/ok"));
            for (String[] c : new String[][]{{"/gone", "HTTP 404"}, {"/big", "answer too big"}}) {
                try {
                    Net.get(base + c[0]);
                    fail(c[0]);
                } catch (IOException e) {
                    assertEquals(c[1], e.getMessage());
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
