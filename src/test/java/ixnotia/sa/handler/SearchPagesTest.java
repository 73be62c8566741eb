/*
 * Starts two search engine processes on free ports, writes a sources file pointing at them plus
 * two sources on a port nothing listens on, launches the server and builds four categories through
 * the admin pages before any test runs. Tests fetch pages as root, or as a second user with 3 hits
 * a page and a one-second timeout, and follow links pulled out of each page with a regex to reach
 * the next result page, the hit list or the highlighter. All tests share one server and one root
 * session, so views such as /View, /HitNavigation and /ControlFrame read the search that the same
 * test runs just before them.
 */
package ixnotia.sa.handler;

import static ixnotia.sa.TestServer.find;
import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.TestServer.Response;
import ixnotia.sa.dsearch.SearchResultTest;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The search page, the result pages of a distributed-search and a search-link category, and the
 * pages that view the hits, with two stand-in engines (B reports A's documents) and one stopped.
 */
public class SearchPagesTest {
    /**
     * User-Agent of an old browser, sent as an extra header to get the pages made for such
     * browsers.
     */
    static final String IE3 = "User-Agent: Mozilla/2.0 (compatible; MSIE 3.02; Windows 95)";
    /**
     * Ports of engine A, of engine B, and one that is not bound in any test, so connections to it
     * fail.
     */
    static int a, b, dead;
    static Process engineA, engineB;
    static TestServer server;
    /**
     * Cookies of root and of the paged user, and the ids of the four categories made in start().
     */
    static String user, pager, ds, gone, sl, empty;
    static String moon;  // A's document, found by both engines

    @BeforeClass
    public static void start() throws Exception {
        a = TestServer.freePort();
        b = TestServer.freePort();
        dead = TestServer.freePort();
        engineA = SearchResultTest.startEngine(a);
        // B is given A's base URL, so the moon page is found by both engines.
        engineB = SearchResultTest.startEngine(b, "http://127.0.0.1:" + a);
        moon = "http://127.0.0.1:" + a + "/doc/astronomy/moon.htm";
        // Built without starting it, so the sources file can be written before launch.
        server = new TestServer();
        // the sources of Data/sources.txt on the stand-ins' ports, and one that nothing answers,
        // written after an Ultraseek source whose host does not answer either
        server.generateSources(a, b, "Name: Stopped Ultraseek\nID: GoneToo\nType: Ultraseek Server\nURL: http://127.0.0.1:"
            + dead + "\n\nName: Stopped Engine\nID: Gone\nType: Generic Source\nURL: http://127.0.0.1:"
            + dead + "/saquery.spy?qt=$qt$\nMethod: GET\n\n");
        server.launch();
        user = server.login("root", "pw");
        // Stars searches both engines; Gone pairs one engine with the unreachable source; Linked
        // is a type 1 category with a GET and a POST engine; Empty has no sources.
        ds = category("Stars", 0, "StandInOne", "StandInTwo");
        gone = category("Gone", 0, "StandInOne", "Gone");
        sl = category("Linked", 1, "StandInOne", "StandInPost");
        empty = category("Empty", 1);
        // a second user: three hits a page, and one second to wait for the engines
        pager = server.login("pager", "pw");
        server.get("/DoSearchOptions?ok=1&no_ss=3&timeout=1", pager);
    }

    @AfterClass
    public static void stop() {
        server.stop();
        engineA.destroy();
        engineB.destroy();
    }

    /* a new category with these sources, made through the admin pages; returns its id */
    static String category(String name, int type, String... sources) throws Exception {
        return server.createCategory(TestServer.basic("root", "pw"), name, type, "", sources);
    }

    /**
     * headers carries the cookie and optionally a User-Agent; a status other than 200 fails with
     * the path as message.
     */
    static String page(String path, String... headers) throws Exception {
        Response r = server.get(path, headers);
        assertEquals(path, 200, r.status);
        return r.body;
    }

    static String search(String cat, String sn, String qt, String who) throws Exception {
        // Runs a distributed search; setsrc=1 with these sel values chooses the sources, including
        // the unreachable Gone. Each test passes its own sn value.
        return page("/Titles?fm=1&cat=" + cat + "&setsrc=1&sel=StandInOne&sel=StandInTwo.astronomy"
            + "&sel=StandInTwo.garden&sel=StandInTwo.travel&sel=Gone&smode=0&sn=" + sn + "&qt=" + qt, who);
    }

    static String esc(String s) throws Exception {
        // URL-encodes a value, such as a document URL passed as a query parameter.
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void searchPageOffersTheSources() throws Exception {
        String p = page("/SearchPage?cat=" + ds, user);
        for (String s : new String[] {"action=\"/Titles\"", "name=\"cat\" value=\"" + ds + "\"", "name=\"setsrc\"",
                "name=\"sn\"", "name=\"qt\"", "name=sel value=\"StandInOne\" checked", "value=\"StandInTwo.garden\" checked"})
            assertTrue(s, p.contains(s));
        p = page("/SearchPage?cat=" + sl, user);
        assertTrue(p.contains("action=\"/SearchLink\""));
        assertTrue(p.contains("name=col value=\"StandInPost\""));
    }

    @Test
    public void mergedHitsAreListedOnceWithTheTermsHighlighted() throws Exception {
        String r = search(ds, "1", "moon", user);
        // The result page carries the selectDoc script used to pick hits.
        assertTrue(r.contains("function selectDoc("));
        // four documents, each found by both engines
        assertEquals(4, r.split("name=select ").length - 1);
        String hit = r.substring(r.indexOf("value=\"" + esc(moon) + "\""));
        // The slice runs to the second </table> after the moon checkbox; both engine names and the
        // highlighted title must fall inside it.
        hit = hit.substring(0, hit.indexOf("</table>", hit.indexOf("</table>") + 1));
        assertTrue(hit, hit.contains("Stand-in One") && hit.contains("Stand-in Two"));
        assertTrue(hit.contains("The <b><font color=\"#FF0000\">Moon</font></b>"));
        // The top frame links the view for the query and echoes the terms.
        String top = page("/TitlesTop?cat=" + ds + "&qt=moon", user);
        assertTrue(top.contains("href=\"/View?qt=moon\"") && top.contains("You searched for: <b>moon</b>"));
    }

    @Test
    public void nextPageOfResults() throws Exception {
        String r = search(ds, "2", "the", pager);
        // With 3 hits a page the first page reads "- 3 of about 7"; the next-page link starts at
        // st=3, and its &amp; is unescaped before following it, giving "- 6 of about 7".
        assertTrue(r.contains(" - 3 of about 7</td>"));
        r = page(find("<a href=\"(/Titles\\?fm=1&qt=the&amp;st=3[^\"]*)\"", r).replace("&amp;", "&"), pager);
        assertTrue(r.contains(" - 6 of about 7</td>"));
    }

    @Test
    public void queryWithoutHitShowsNoResult() throws Exception {
        assertTrue(search(ds, "3", "zebra", user).contains("No documents matched your query."));
    }

    @Test
    public void stoppedEngineIsNamedAndTheOtherEnginesHitsShow() throws Exception {
        // Gone mixes one engine with the unreachable source; the pager's one-second timeout keeps
        // the wait short.
        String r = search(gone, "4", "comets", pager);
        assertTrue(r.contains("/doc/astronomy/comets.htm"));
        int k = r.indexOf("have not fully responded");
        // The notice must be followed by the first engine's name and, after that, by Stopped
        // Engine.
        assertTrue(k > 0 && r.indexOf("Stopped Engine", r.indexOf("Stand-in One", k)) > 0);
        // The unreachable Ultraseek source leaves no file under Data/sources.
        assertFalse(server.file("Data/sources/GoneToo").exists());
    }

    @Test
    public void searchLinkShowsTheChosenEnginesAnswer() throws Exception {
        String f = page("/SearchLink?cat=" + sl + "&col=StandInOne&qt=comets", user);
        // The link page is a frameset: a top bar for the same query, and the chosen engine's own
        // URL with qt, st and nh filled in.
        assertTrue(f.contains("src=\"/SearchLinkTop?cat=" + sl + "&col=StandInOne&qt=comets\""));
        assertTrue(f.contains("src=\"http://127.0.0.1:" + a + "/saquery.spy?qt=comets&st=1&nh=10\""));
        // a POST engine's answer comes through /Post
        f = page("/SearchLink?cat=" + sl + "&col=StandInPost&qt=comets", user);
        // The relay page's URL is taken from the frame src.
        String post = page(find("src=\"(/Post\\?[^\"]*)\"", f), user);
        // The relayed answer starts with a BASE tag of the engine's URL, so its relative links
        // resolve against the engine.
        assertTrue(post.startsWith("<BASE href=\"http://127.0.0.1:" + a + "/saquery.spy\">"));
        assertTrue(post.contains("URL: http://127.0.0.1:" + a + "/doc/astronomy/comets.htm"));
        // A source URL on the dead port gets a message naming it instead of an answer.
        String stopped = "http://127.0.0.1:" + dead + "/saquery.spy?qt=$qt$";
        assertTrue(page("/Post?doc=" + esc(stopped) + "&data=qt%3Dx", user)
            .contains("did not answer the search sent to " + stopped + "."));
        // a URL that no source names is not posted to
        post = page("/Post?doc=" + esc(moon) + "&data=qt%3Dx", user);
        assertTrue(post, post.contains("did not answer the search sent to " + moon + ".") && !post.contains("The Moon"));
        // The top bar offers to save the search; a category with no sources says so instead.
        assertTrue(page("/SearchLinkTop?cat=" + sl + "&qt=comets", user).contains("href=\"/SearchLink?qt=comets&save=1\""));
        assertTrue(page("/SearchLinkTop?cat=" + empty + "&qt=comets", user).contains("has no search sources"));
    }

    @Test
    public void postRelaysAnEmptyAnswerUnderItsEscapedAddress() throws Exception {
        // a POST source at an address with quotes, that answers with nothing
        try (ServerSocket quiet = new ServerSocket(0)) {
            // The URL holds double quotes, which the BASE tag must show as &quot;.
            String url = "http://127.0.0.1:" + quiet.getLocalPort() + "/q?x=\"y\"";
            TestServer.location(server.post("/admin/DoEditSources", "id=&name=Quiet&type=1&url=" + esc(url)
                + "&mt=1&postData=qt%3D%24qt%24&home=&parser=&iparser=&desc=&add=1", TestServer.basic("root", "pw")), "0");
            // Answers one connection: reads until the posted body ends in qt=moon or the stream
            // ends, then sends a status line and no body.
            new Thread(() -> {
                try (Socket s = quiet.accept()) {
                    String r = "";
                    for (int c; !r.endsWith("qt=moon") && (c = s.getInputStream().read()) != -1; ) r += (char) c;
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                } catch (IOException e) {
                }
            }).start();
            String p = page("/Post?doc=" + esc(url) + "&data=qt%3Dmoon", user);
            // With an empty answer the page is just the BASE tag.
            assertEquals("<BASE href=\"" + url.replace("\"", "&quot;") + "\">", p.trim());
        }
    }

    @Test
    public void selectedHitsAreViewed() throws Exception {
        search(ds, "5", "moon", user);
        // as the result page does it, which sends preview while graphics are fetched ahead
        page("/SelectDoc?cat=" + ds + "&qt=moon&op=1&preview=1&pg=" + esc(moon), user);
        // The view frameset loads the document's top frame and a loading page first.
        String v = page("/View?cat=" + ds + "&qt=moon", user);
        assertTrue(v.contains("/DocPageTop?cat=" + ds + "&qt=moon") && v.contains("src=\"/loading.htm\""));
        // only the selected hit, shown first
        String h = page("/HitNavigation?cat=" + ds + "&qt=moon", user);
        assertTrue(h.contains("pgs[0] = '" + moon + "';") && !h.contains("pgs[1]"));
        assertTrue(h.contains("var total = 1;") && h.contains("var current = 0;"));
        // a user without a search or a selection gets an empty list
        assertTrue(page("/HitNavigation?cat=" + ds + "&qt=moon", server.login("nohits", "pw")).contains("var total = 0;"));
    }

    @Test
    public void controlFrameStepsThroughTheMatches() throws Exception {
        search(ds, "6", "moon", user);
        // The same query string for every control page: page, terms and source.
        String q = "pg=" + esc(moon) + "&qt=moon&src=StandInOne";
        String c = page("/ControlFrame?" + q, user);
        // max is the number of matches; the highlighted copy must have anchors _EXP_M0 and _EXP_M1
        // and no third.
        assertTrue(c.contains("var max = 2;") && c.contains("<i>Stand-in One</i>"));
        String doc = find("var docname = '(/hldocs/[^']*)';", c);
        String hl = page(doc, user);
        assertTrue(hl.contains("name=\"_EXP_M0\"") && hl.contains("name=\"_EXP_M1\"") && !hl.contains("_EXP_M2"));
        // the old-browser bar writes its match frame itself
        c = page("/ControlFrame?" + q, user, IE3);
        assertTrue(c.contains("src=\"/ControlMatch?qt=moon&pg=") && c.contains("frames[0].document.writeln("));
        c = page("/ControlMatch?" + q, user, IE3);
        // The match link passes index 0, max 2 and the copy's path without its leading slash.
        assertTrue(c.contains("Match 0") && c.contains("gotoMatch(0, 2, '" + doc.substring(1) + "')"));
        assertTrue(page("/ControlForm?" + q, user, IE3).contains("<i>Stand-in One</i>"));
        // the highlighter of a page of one's own choice
        assertTrue(page("/HighlightHome?qt=moon&pg=" + esc(moon), user).contains("value=\"" + moon + "\""));
        // Mode 1 frames HLPage with the same parameters.
        assertTrue(page("/Highlight?mode=1&" + q, user).contains("src=\"/HLPage?mode=1&" + q + "\""));
        // whose highlighter is never turned off
        assertTrue(page("/ControlFrame?mode=1&hide=1&" + q, user).contains("var max = 2;"));
        // Without mode=1, hide redirects to the page that hides the highlighter.
        Response r = server.get("/ControlFrame?hide=1&" + q, user);
        assertEquals("/view_hide_highlighter.htm", r.header("Location"));
    }

    @Test
    public void savedSearchIsListedAndRunsAgain() throws Exception {
        // Saving under a name lists the search on the result page.
        String p = page("/Titles?cat=" + ds + "&qt=tomato&save=1&sname=Tomatoes", user);
        assertTrue(p.contains(">Tomatoes</a>"));
        // The saved search's URL is the argument of redoSavedSearch, with & written as \x26 inside
        // the script; the page it leads to frames the /Titles results, whose src is followed in
        // turn.
        String f = page(find("redoSavedSearch\\('([^']*)'\\)", p).replace("\\x26", "&"), user);
        String r = page(find("src=\"(/Titles\\?fm=1&[^\"]*)\"", f).replace("&amp;", "&"), user);
        assertTrue(r.contains("/doc/garden/tomato.htm"));
    }
}
