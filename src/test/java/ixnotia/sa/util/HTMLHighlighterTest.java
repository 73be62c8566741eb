/*
 * Tests HTMLHighlighter in two ways. Called directly, it wraps each query term found in text in a
 * bold red pair of tags and counts the matches. Through the running server's /HLPage handler, it
 * fetches a page from a search engine process and returns a copy with a numbered anchor before
 * each match. The second test starts the engine and then the server, and stops both in finally.
 */
package ixnotia.sa.util;

import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.dsearch.SearchResultTest;
import ixnotia.sa.dsearch.UserProfile;
import java.net.URLEncoder;
import org.junit.Test;

/* The query terms marked in text, never in tags; a hit page copied with numbered anchors. */
public class HTMLHighlighterTest {
    @Test
    public void highlightStringLeavesTagsAlone() {
        HTMLHighlighter hl = new HTMLHighlighter(new UserProfile());  // bold, red
        String on = "<b><font color=\"#FF0000\">", off = "</font></b>";
        // The query is URL-encoded: "moon%2C+full" decodes to "moon, full", giving two terms.
        // Matching ignores case and finds terms inside words (honeymoon), but skips the href and
        // title attributes, so there are three matches: Full, MOON and moon.
        assertEquals("<a href=\"moon.htm\" title=\"Moon\">" + on + "Full" + off + " " + on + "MOON" + off
                + "</a> honey" + on + "moon" + off,
                hl.highlightString("<a href=\"moon.htm\" title=\"Moon\">Full MOON</a> honeymoon", "moon%2C+full"));
        assertEquals(3, hl.getTotalMatch());
        // getTotalMatch reflects the last call only: after a string with no match it is back to 0.
        assertEquals("sun", hl.highlightString("sun", "moon"));
        assertEquals(0, hl.getTotalMatch());
    }

    @Test
    public void hitPageIsCopiedWithNumberedAnchors() throws Exception {
        int port = TestServer.freePort();
        Process engine = SearchResultTest.startEngine(port);
        TestServer server = TestServer.start();
        try {
            String doc = "http://127.0.0.1:" + port + "/doc/astronomy/moon.htm";
            String body = server.get("/HLPage?pg=" + URLEncoder.encode(doc, "UTF-8") + "&qt=moon%2C+comets",
                    server.login("hl", "x")).body;
            assertTrue(body.contains("<BASE href=\"" + doc + "\">"));
            // no match in the script, the title or an attribute
            assertTrue(body.contains("var moon = \"moon\";"));
            assertTrue(body.contains("<title>The Moon</title>"));
            assertTrue(body.contains("title=\"moon and comets\">"));
            // Each anchor must come after the previous one, so _EXP_M0, _EXP_M1 and _EXP_M2 appear
            // in document order; since at starts at 0, k > at also rules out an anchor at position
            // 0.
            int at = 0;
            for (int i = 0; i < 3; i++) {
                int k = body.indexOf("<a name=\"_EXP_M" + i + "\"></a><b>", at);
                assertTrue("anchor " + i, k > at);
                at = k;
            }
            assertFalse(body.contains("_EXP_M3"));
            // The highlighted copy is kept as exactly one file under Data/hldocs.
            assertEquals(1, server.file("Data/hldocs").list().length);
        } finally {
            server.stop();
            engine.destroy();
        }
    }
}
