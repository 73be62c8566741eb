/*
 * Tests UpdateThread from two sides. computeCatsToUpdate looks at the queued category IDs and
 * groups the ones to fetch by creator. Separately, a launched server's update thread downloads the
 * channel guide from a socket that breaks off mid-answer. The first test changes the shared
 * WebContext.minimumTryInterval and restores it in finally; the second runs its own TestServer
 * with its own settings.
 */
package ixnotia.sa.wserver;

import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.dsearch.Category;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import org.junit.Test;

/* Which queued categories UpdateThread fetches, grouped by their creator. */
public class UpdateThreadTest {
    /**
     * NOW is taken once, when the class loads, and the ages given below are measured against it.
     */
    static final long NOW = System.currentTimeMillis();
    static final long ONE_DAY = 24 * 3600 * 1000L;

    /**
     * Builds a type-2 category with a one-day frequency, registers it with Category.addCat and
     * queues its ID; the returned Category lets a case set one more flag before
     * computeCatsToUpdate runs.
     */
    static Category queued(String id, String creator, boolean loaded, long lastUpdate) {
        Category c = new Category();
        c.setID(id);
        c.setName(id);
        c.setType(2);
        c.setCreator(creator);
        c.setLoaded(loaded);
        c.setFrequency(ONE_DAY);
        c.setLastUpdateTime(lastUpdate);
        Category.addCat(c);
        UpdateThread.addCatToUpdate(id);
        return c;
    }

    @Test
    public void picksRemoteCategoriesDueForUpdate() {
        long interval = WebContext.minimumTryInterval;
        WebContext.minimumTryInterval = 60000;
        try {
            queued("up-new", "a:1", false, 0);
            queued("up-stale", "a:1", true, NOW - 2 * ONE_DAY);
            queued("up-other", "b:2", false, 0);
            queued("up-fresh", "a:1", true, NOW - 120000);
            queued("up-tried", "a:1", false, NOW - 1000);
            queued("up-local", "a:1", false, 0).setLocal(true);
            queued("up-self", WebContext.getServerName() + ":" + WebContext.getPort(), false, 0);
            queued("up-busy", "a:1", false, 0).setUpdating(true);
            queued("up-gone", "a:1", false, 0).setStatus(2);
            UpdateThread.addCatToUpdate("up-unknown");
            // With a 60000 ms interval and a one-day frequency, up-new (never tried) and up-stale
            // (two days old) are picked. up-fresh is two minutes old and up-tried failed one
            // second ago, so both are skipped. The local, own-server, busy and status-2 categories
            // and the unknown ID are left out too, and each list keeps queue order.
            Hashtable h = UpdateThread.computeCatsToUpdate();
            assertEquals(Map.of("a:1", Arrays.asList("up-new", "up-stale"), "b:2", Arrays.asList("up-other")), h);
        } finally {
            WebContext.minimumTryInterval = interval;
        }
    }

    @Test
    public void brokenGuideDownloadKeepsTheOldGuide() throws Exception {
        try (ServerSocket guide = new ServerSocket(0)) {
            TestServer s = new TestServer();
            File old = s.file("Data/admin/guide.txt");
            old.getParentFile().mkdirs();
            Files.writeString(old.toPath(), "ID: old\n\n");
            String url = "http://127.0.0.1:" + guide.getLocalPort() + "/guide.txt";
            // A one-second sleep and a zero minimum interval make the thread try the guide
            // quickly; distributor and reportURL are set empty, and the guide URL points at the
            // socket above.
            s.launch("updateSleepTime=1000", "minimumTryInterval=0", "distributor=", "reportURL=", "channelGuide=" + url);
            try {
                // the guide's server breaks off in the middle of its answer
                try (Socket c = guide.accept()) {
                    c.getInputStream().read(new byte[4096]);
                    // The header promises chunked data whose first chunk is hex 100, that is 256
                    // bytes, but only a few bytes are sent before the socket closes, so the body
                    // read fails partway.
                    c.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + "100\r\nID: new\n").getBytes());
                }
                File log = s.file("Data/logs/channel_log.txt");
                // Polls the channel log up to 100 times, 100 ms apart (about ten seconds), until
                // the error line appears.
                for (int i = 0; i < 100 && !Files.readString(log.toPath()).contains("Error getting " + url); i++)
                    Thread.sleep(100);
                assertTrue(Files.readString(log.toPath()).contains("Error getting " + url));
                // The old guide must be left unchanged, not replaced by the partial download.
                assertEquals("ID: old\n\n", Files.readString(old.toPath()));
            } finally {
                s.stop();
            }
        }
    }
}
