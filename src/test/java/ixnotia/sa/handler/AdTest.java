/*
 * Runs the server with its HTTP proxy pointed at a separately launched gateway process, then
 * checks the ad frame end to end: the default ad first, then the fetched image cached under
 * Data/adcache and served back as a GIF, click-through redirects, and error logging when nothing
 * answers on the proxy port. The frame shows the default ad before a fetched one, so every check
 * of a fetched ad goes through fetchedAd, which polls instead of reading once. Two tests start
 * their own server on another proxy port and stop it in a finally block, so the shared server and
 * gateway built in start() stay as they were.
 */
package ixnotia.sa.handler;

import static ixnotia.sa.TestServer.location;
import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.TestServer.Response;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The ad frame of the home page, with the ad-gateway stand-in as the server's HTTP proxy. */
public class AdTest {
    /**
     * Text of the default ad, used both to see it shown and, by its absence, to see that a fetched
     * ad replaced it.
     */
    static final String DEFAULT_AD = "many search engines";
    static Process gateway;
    static int gatewayPort;
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        gatewayPort = TestServer.freePort();
        // Launches the gateway as a single-file Java program on a free port; its combined output
        // goes to target/ad-gateway.out for inspection after a failure.
        gateway = new ProcessBuilder("java", "stubs/AdGatewayStub.java", "" + gatewayPort)
                .redirectErrorStream(true).redirectOutput(new File("target/ad-gateway.out")).start();
        // Waiting here means the first proxied fetch finds the gateway already listening.
        TestServer.waitForPort(gatewayPort);
        server = TestServer.start("proxyHost=127.0.0.1", "proxyPort=" + gatewayPort);
    }

    @AfterClass
    public static void stop() {
        server.stop();
        gateway.destroy();
    }

    /* reloads the ad frame until the user's fetched ad shows, and returns the page */
    static String fetchedAd(TestServer s, String user) throws Exception {
        // Up to 100 tries, 100 ms apart, so about ten seconds before giving up; a page counts as
        // fetched once it links an image under /adcache/.
        for (int i = 0; i < 100; i++) {
            String page = s.get("/IxnotiaAd", user).body;
            if (page.contains("/adcache/")) return page;
            Thread.sleep(100);
        }
        throw new IOException("no ad fetched");
    }

    static String errorLog(TestServer s) throws IOException {
        return new String(Files.readAllBytes(s.file("Data/logs/error_log.txt").toPath()));
    }

    /**
     * Returns the text after the first from up to the next to; both markers must be present.
     * Example: from "cat=" and to ";" on "kw=;cat=x;ord=1" gives k = 4 + 4 = 8, the next ";" is at
     * 9, so the result is "x".
     */
    static String between(String s, String from, String to) {
        int k = s.indexOf(from) + from.length();
        return s.substring(k, s.indexOf(to, k));
    }

    @Test
    public void adFrameShowsDefaultAdThenCachedImage() throws Exception {
        String user = server.login("ann", "a");
        // The home page embeds the ad frame by its path.
        assertTrue(server.get("/", user).body.contains("src=\"/IxnotiaAd\""));
        // The first request of a new session still shows the default ad; the fetched one is
        // expected on a later reload.
        assertTrue(server.get("/IxnotiaAd", user).body.contains(DEFAULT_AD));
        String page = fetchedAd(server, user);
        assertFalse(page.contains(DEFAULT_AD));
        String image = between(page, "SRC=\"/adcache/", "\"");
        byte[] cached = Files.readAllBytes(server.file("Data/adcache/" + image).toPath());
        // Fetches the same image straight from the gateway; ISO-8859-1 maps each byte 0-255 to one
        // char and back, so the binary GIF survives the String body unchanged.
        byte[] fromGateway = TestServer.request(gatewayPort, "GET", "/img/" + image, null).body
                .getBytes(StandardCharsets.ISO_8859_1);
        Response served = server.get("/adcache/" + image, user);
        assertEquals("image/gif", served.header("Content-Type"));
        // The cached file must equal the gateway's bytes, and the served body must equal the
        // cached file.
        assertArrayEquals(fromGateway, cached);
        assertArrayEquals(cached, served.body.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void adClickLeadsToAdvertiserPage() throws Exception {
        String user = server.login("bob", "b");
        // The click URL is the first argument of the page's displayAd('ExpressAdWindow', ...)
        // call.
        String click = between(fetchedAd(server, user), "displayAd('ExpressAdWindow','", "'");
        Response r = server.get(click, user);
        // The server answers the click with a redirect to the advertiser, which must point back at
        // the gateway's port.
        assertEquals(302, r.status);
        URL target = new URL(r.header("Location"));
        assertEquals(gatewayPort, target.getPort());
        // The redirect target is requested from the gateway directly, not through the server.
        assertTrue(TestServer.request(gatewayPort, "GET", target.getFile(), null).body
                .contains("advertiser's page"));
    }

    @Test
    public void stoppedGatewayKeepsDefaultAdAndLogsError() throws Exception {
        // nothing listens on the proxy port, as after the stand-in was stopped
        TestServer other = TestServer.start("proxyHost=127.0.0.1", "proxyPort=" + TestServer.freePort());
        try {
            String user = other.login("cid", "c");
            assertTrue(other.get("/IxnotiaAd", user).body.contains(DEFAULT_AD));
            // The error may be logged after the page is served, so the log is polled for up to
            // about ten seconds.
            for (int i = 0; i < 100 && !errorLog(other).contains("Exception when getting new ad"); i++)
                Thread.sleep(100);
            assertTrue(errorLog(other).contains("Exception when getting new ad"));
            // A failed fetch leaves the default ad in place on reload.
            assertTrue(other.get("/IxnotiaAd", user).body.contains(DEFAULT_AD));
            // Without a reachable gateway a click ends in status 500 and a logged "Ad click
            // error".
            assertEquals(500, other.get("/AdClick?/jump/express/;kw=;cat=x;ord=1", user).status);
            assertTrue(errorLog(other).contains("Ad click error"));
        } finally {
            other.stop();
        }
    }

    /* an ad gateway for image <cat>.gif whose first image breaks off after 10 of its 100 bytes */
    static ServerSocket cuttingGateway() throws IOException {
        // Port 0 lets the OS pick a free port; the loop runs on its own thread until the test
        // closes the socket, which makes accept throw and the loop end.
        ServerSocket gw = new ServerSocket(0);
        new Thread(() -> {
            int images = 0;
            while (!gw.isClosed()) {
                try (Socket s = gw.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    String line = in.readLine(), header;
                    // a fetch for a category removed meanwhile closes without a request
                    if (line == null) continue;
                    // Skips the request headers up to the blank line.
                    while ((header = in.readLine()) != null && header.length() > 0) { }
                    String self = "http://127.0.0.1:" + gw.getLocalPort();
                    // Image requests get a Content-Length of 100, but the first sends only 10
                    // bytes and later ones all 100; images++ runs only in this branch, so
                    // redirects do not count. Other requests get a 302: those containing /jump/ to
                    // /page, the rest to /img/<cat>.gif, with cat cut from the request line, e.g.
                    // ";cat=x;" gives /img/x.gif.
                    String reply = line.contains("/img/")
                        ? "HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n" + "x".repeat(images++ == 0 ? 10 : 100)
                        : "HTTP/1.0 302 Found\r\nLocation: " + self + (line.contains("/jump/") ? "/page" : "/img/"
                            + between(line, ";cat=", ";") + ".gif") + "\r\n\r\n";
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                }
            }
        }).start();
        return gw;
    }

    @Test
    public void cutImageIsFetchedAgainAndRemovedCategoryGetsNewAd() throws Exception {
        ServerSocket gw = cuttingGateway();
        TestServer other = TestServer.start("proxyHost=127.0.0.1", "proxyPort=" + gw.getLocalPort());
        try {
            String user = other.login("root", "r");
            String admin = TestServer.basic("root", "r");
            String cat = other.createCategory(admin, "Shop", 0, "");
            // Requests the frame for the new category, so the fetched ad carries its id as cat.
            other.get("/IxnotiaAd?cat=" + cat, user);
            String page = fetchedAd(other, user);
            assertTrue(page.contains("/adcache/" + cat + ".gif"));
            // 100 bytes on disk shows that the cut 10-byte image was not kept but fetched again in
            // full.
            assertEquals(100, Files.size(other.file("Data/adcache/" + cat + ".gif").toPath()));
            // the ad of a removed category is still clicked through and replaced
            String click = between(page, "displayAd('ExpressAdWindow','", "'");
            // Removes the category through the admin page.
            location(other.post("/admin/DoEditCategory", "catid=" + cat + "&remove=1", admin), "0");
            // Reloads the frame for up to about ten seconds until it no longer names the removed
            // category's image.
            for (int i = 0; i < 100 && page.contains(cat + ".gif"); i++) {
                Thread.sleep(100);
                page = other.get("/IxnotiaAd", user).body;
            }
            assertFalse(page.contains(cat + ".gif"));
            // The click saved before the removal still redirects and logs no click error.
            assertEquals(302, other.get(click, user).status);
            assertFalse(errorLog(other).contains("Ad click error"));
        } finally {
            other.stop();
            gw.close();
        }
    }
}
