package ixnotia.sa.dsearch;

import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.parser.DocItem;
import ixnotia.sa.parser.GenericItem;
import ixnotia.sa.parser.Item;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* Merging and ranking of hits, and the requests sent to GET, POST and Ultraseek engines. */
public class SearchResultTest {
    static int a, b;  // stand-in engines: b reports the document URLs of a
    static Process engineA, engineB;

    /* java stubs/SearchEngineStub.java port [docbase], started from the repository root */
    public static Process startEngine(int port, String... docbase) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/SearchEngineStub.java", "" + port));
        cmd.addAll(Arrays.asList(docbase));
        Process p = new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        TestServer.waitForPort(port);
        return p;
    }

    @BeforeClass
    public static void start() throws Exception {
        Class.forName("ixnotia.sa.wserver.WebContext");  // opens the (silent) logs
        a = TestServer.freePort();
        b = TestServer.freePort();
        engineA = startEngine(a);
        engineB = startEngine(b, "http://127.0.0.1:" + a);
    }

    @AfterClass
    public static void stop() {
        engineA.destroy();
        engineB.destroy();
    }

    static SearchResult relevanceSearch(String qt) {
        UserProfile up = new UserProfile();
        up.setMode(UserProfile.MODE_RELEVANCE);
        return new SearchResult(qt, "none", up, null, new Hashtable());
    }

    static Item hit(String url, String source, int rank) {
        Item d = new DocItem(url, "A moon", "moon text", rank + "%", "1K", null, source);
        d.setRank(rank);
        return d;
    }

    static SearchEngine engine(String id, int method, String url, String post) {
        SearchEngine e = new SearchEngine();
        e.setID(id);
        e.setName(id);
        e.setEngineURL(url);
        e.setMethod(method);
        e.setPostData(post);
        return e;
    }

    @Test
    public void mergingAndRanking() {
        SearchResult sr = relevanceSearch("moon");
        sr.start();  // no category, so no engine of its own
        sr.add(null, hit("http://h/a.htm", "e1", 40));
        sr.add(null, hit("http://h/b.htm", "e1", 60));
        sr.add(null, hit("http://H/A.htm", "e2", 30));
        sr.add(null, new GenericItem(Item.TYPE_TOTAL_HITS, "e1", "12", "e1"));
        sr.add(null, new GenericItem(Item.TYPE_TOTAL_HITS, "e1", "12", "e1"));
        // one hit per URL, with the sources and ranks of both engines; one total per engine
        assertEquals(2, sr.getTotalHitNo());
        Item first = (Item) sr.getHitResults(0, 1).elementAt(0);
        assertSame(sr.getHitItem("http://h/a.htm"), first);
        assertEquals(70, first.getRank());
        assertEquals(Arrays.asList("e1", "e2"), Arrays.asList(first.getSources()));
        assertEquals(1, ((Vector) sr.getResults().get(Item.TYPE_TOTAL_HITS)).size());
        assertEquals(1, sr.getHitsViewed());
        // hits not yet shown are ranked below the ones shown, whose order stays
        sr.add(null, hit("http://h/c.htm", "e1", 90));
        Vector v = sr.getHitResults(1, 2);
        assertEquals(Arrays.asList(70, 90, 60), Arrays.asList(((Item) v.elementAt(0)).getRank(),
                ((Item) v.elementAt(1)).getRank(), ((Item) v.elementAt(2)).getRank()));
    }

    @Test
    public void requestsOfGetPostAndUltraseekEngines() throws Exception {
        SearchResult sr = relevanceSearch("moon");
        Hashtable defaults = new Hashtable();
        defaults.put("nh", "2");
        String base = "http://127.0.0.1:" + a + "/saquery.spy";
        // query parameters fill the URL or post data, then the profile's default parameters
        SearchResult.EngineStatus get = sr.addEngine(
                engine("g", SearchEngine.GET, base + "?qt=$qt$&nh=$nh$", null), null, "qt=moon", defaults);
        assertEquals(base + "?qt=moon&nh=2", get.url);
        assertNull(get.post_data);
        SearchResult.EngineStatus post = sr.addEngine(engine("p", SearchEngine.POST,
                "http://127.0.0.1:" + b + "/saquery.spy", "qt=$qt$&col=astronomy"), null, "qt=moon", defaults);
        assertEquals("qt=moon&col=astronomy", post.post_data);
        // an Ultraseek engine reads its collections from the engine; one col per selected one
        SearchEngine u = new SearchEngine();
        u.setID("u");
        u.setType(SearchEngine.TYPE_ULTRASEEK);
        u.setEngineURL("http://127.0.0.1:" + b + "/x");
        assertEquals(3, u.getCollections().length);
        SearchResult.EngineStatus us = sr.addEngine(u, new Vector(Arrays.asList("travel")), "qt=moon", defaults);
        assertTrue(us.url.endsWith("/saquery.spy?qc=&qm=0&st=1&nh=20&lk=1&rf=0&rq=0&qt=moon&col=travel"));
        // a place that nothing fills makes the engine fail without a query
        assertEquals(SearchResult.EngineStatus.ERROR, sr.addEngine(
                engine("x", SearchEngine.GET, base + "?qt=$qt$&lang=$lang$", null), null, "qt=moon", defaults).getStatus());

        sr.start();
        Vector hits = sr.getHitResults(0, 10);
        assertTrue(sr.isAllDone());
        assertEquals(6, sr.getEngineStatus("g").getStatus());
        // g's second page was followed; the documents g, p (astronomy) and u (travel) share are
        // listed once, and rise by the rank they add
        List<String> urls = new ArrayList<>();
        for (Object o : hits) urls.add(((String) ((Item) o).getKey()).replaceAll(".*/doc/", ""));
        assertEquals(Arrays.asList("astronomy/eclipse.htm", "astronomy/moon.htm", "travel/harbour.htm",
                "garden/planting.htm"), urls);
        assertEquals(Set.of("g", "p"), Set.of(((Item) hits.elementAt(1)).getSources()));
        assertEquals(Set.of("g", "u"), Set.of(((Item) hits.elementAt(2)).getSources()));
        assertEquals(3, ((Vector) sr.getResults().get(Item.TYPE_TOTAL_HITS)).size());
    }
}
