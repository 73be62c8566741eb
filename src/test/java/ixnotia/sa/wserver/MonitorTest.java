/*
 * Runs the Monitor program through TestServer.run against two search engine processes, then reads
 * the HTML report it writes under monitor/results. Before the run, the test writes a source list
 * that points at both engines' ports and saves a NoCases category whose profile holds one
 * reachable and one unreachable site. The asserts check the frame pages, the per-source query
 * pages for each test case, the link counts, and that a category without cases gets only a link
 * report.
 */
package ixnotia.sa.wserver;

import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SearchResultTest;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Test;

/* Monitor run from server/ with its defaults, as README runs it, on the shipped example category. */
public class MonitorTest {
    /**
     * Reads a report file as a string; path is relative to the run directory dir.
     */
    static String read(File dir, String path) throws Exception {
        return Files.readString(new File(dir, path).toPath());
    }

    @Test
    public void reportOfSitesAndSources() throws Exception {
        int a = TestServer.freePort(), b = TestServer.freePort();
        Process one = SearchResultTest.startEngine(a);
        // The second engine is started with the first engine's base URL as an extra argument.
        Process two = SearchResultTest.startEngine(b, "http://127.0.0.1:" + a);
        try {
            TestServer s = new TestServer();
            // the copy's sources on the stand-ins' ports, written as README does
            s.generateSources(a, b, "");

            // a category without a data file, with a live and a dead site
            Category c = new Category();
            c.setID("NoCases");
            c.setName("No cases");
            c.setType(0);
            c.addSource("StandInOne");
            GenericProfile p = (GenericProfile) c.getProfile();
            p.addSite("Live", "http://127.0.0.1:" + a + "/doc/astronomy/moon.htm", "");
            // The port was just found free and nothing is started on it, so the Dead site fails
            // its check.
            p.addSite("Dead", "http://127.0.0.1:" + TestServer.freePort() + "/", "");
            s.file("Data/categories/NoCases").mkdirs();
            RandomAccessFile raf = new RandomAccessFile(s.file("Data/categories/NoCases/properties.dat"), "rw");
            c.save(raf);
            raf.close();

            s.run("ixnotia.sa.wserver.Monitor");

            File[] runs = s.file("monitor/results").listFiles();
            // Monitor writes one directory per run, and this run must be the only one.
            assertEquals(1, runs.length);
            File r = runs[0];
            assertTrue(read(r, "results.htm").contains("results_top.htm"));
            String top = read(r, "results_top.htm");
            assertTrue(top.contains("<OPTION value=\"StandIns\">") && top.contains("<OPTION value=\"NoCases\">"));
            assertTrue(read(r, "StandIns/link_results.htm").contains("Total links: <b>2</b>"));
            // each case of each source: the query sent and the hits parsed
            String info = read(r, "StandIns/StandInOne/sun_and_moon/query_info.htm");
            // The GET query carries the case's terms joined by an encoded comma, with st=1 and
            // nh=10, while the POST source sends qt and nh in its body instead.
            assertTrue(info.contains("http://127.0.0.1:" + a + "/saquery.spy?qt=sun%2Cmoon&st=1&nh=10"));
            assertTrue(read(r, "StandIns/StandInPost/moon/query_info.htm").contains("Post Data: qt=moon&nh=10"));
            String hits = read(r, "StandIns/StandInPost/moon/query_results.htm");
            // The report ends at the fourth hit: Hit 4 is present and Hit 5 is not.
            assertTrue(hits.contains("Hit 4</font>") && !hits.contains("Hit 5"));
            assertTrue(hits.contains("URL\t: [http://127.0.0.1:" + a + "/doc/astronomy/moon.htm]"));
            assertTrue(read(r, "StandIns/StandInOne/moon/moon.htm").contains("query_results.htm"));
            assertTrue(read(r, "StandIns/StandInOne/StandInOne_top.htm").contains("<OPTION value=\"sun_and_moon\">"));
            assertTrue(read(r, "StandIns/StandInTwo/StandInTwo.htm").contains("Not testing ultraseek"));
            // no data file: the sites only, the dead one marked
            String links = read(r, "NoCases/link_results.htm");
            assertTrue(links.contains("OK</font></b> Live"));
            assertTrue(links.contains("EXPRESSERROR</font></b> Dead"));
            // No folder is made for the category's source, since there are no cases to run against
            // it.
            assertFalse(s.file("monitor/results/" + r.getName() + "/NoCases/StandInOne").exists());
            // Its result frame points at the empty-directory page instead.
            assertTrue(read(r, "NoCases/results.htm").contains("empty_dir.htm"));
        } finally {
            one.destroy();
            two.destroy();
        }
    }
}
