/*
 * As root, through the admin forms, sets up a Local source, a folder Outdoors holding the content
 * category Links, and the distributed categories News and Sport, with News searching Ixnotia and
 * Local and Links carrying a shared related site. Each test logs in a fresh user through newUser,
 * so subscriptions, sites and preferences start from the server's defaults, and checks both the
 * dynamic pages and the static home pages written under Data/profiles. navigation turns the
 * navigation frame into the list of names most order checks compare against. The default
 * subscription one test adds is removed again at its end, since other tests expect a new user's
 * navigation to hold only the guide or their own choices.
 */
package ixnotia.sa.handler;

import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.TestServer.Response;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The user's pages of the running server: home, navigation, subscriptions, help, preferences. */
public class UserPagesTest {
    static TestServer server;
    static String admin;
    static String folder, news, sport, links, local;
    /**
     * Counts the users made so far, so each newUser name is new.
     */
    static int users;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start();
        server.login("root", "pw");
        admin = TestServer.basic("root", "pw");
        Response r = server.post("/admin/DoEditSources", "id=&name=Local&type=1&url=http%3A%2F%2F127.0.0.1%2Fs%3Fq%3D%24qt%24"
            + "&mt=0&postData=&home=&parser=&iparser=&desc=&add=1", admin);
        local = param(r, "id");
        folder = create("Outdoors", 3, "", "");
        // News gets a description containing "zebra", the word the category search test looks for.
        news = create("News", 0, "", "Daily+zebra+reports");
        sport = create("Sport", 0, "", "");
        // Links is type 2, inside the folder Outdoors.
        links = create("Links", 2, folder, "");
        // News searches both the built-in Ixnotia source and Local, which the category options
        // test toggles.
        server.post("/admin/DoSelectSources", "catid=" + news + "&nsl=Ixnotia&nsl=" + local + "&addOp=1", admin);
        // Shared is the category's own related site, which users see marked with *.
        site(admin, "/admin/DoRelatedSites", links, "Shared", "http%3A%2F%2F127.0.0.1%2Fshared.htm", "addOp=1");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static String create(String name, int type, String parent, String desc) throws Exception {
        return server.createCategory(admin, name, type, "&desc=" + desc + "&parent=" + parent);
    }

    static String param(Response r, String name) {
        // Matches name=value after ? or & in the Location header and fails if absent; e.g. for
        // "x?a=1&id=42" and name "id" the result is "42".
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(r.header("Location"));
        assertTrue(m.find());
        return m.group(1);
    }

    /* a new user, logged in: the cookie header */
    static String newUser() throws Exception {
        // Pre-increment gives user1, user2 and so on across the class.
        return server.login("user" + (++users), "pw");
    }

    static String uid(String cookie) {
        // The user id is taken as the cookie text after the first '='.
        return cookie.substring(cookie.indexOf('=') + 1);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(server.file(path).toPath()));
    }

    static Response site(String who, String path, String cat, String name, String url, String op) throws Exception {
        // Posts the related-site form; op chooses the action, e.g. addOp=1, or sel=...&removeOp=1
        // with an empty name and url.
        return server.post(path, "catid=" + cat + "&start=_splash&sitename=" + name + "&url=" + url
            + "&description=&" + op, who);
    }

    /* the category names of the navigation frame, in order; the current one is marked with * */
    static List<String> navigation(String user, String param) throws Exception {
        List<String> names = new ArrayList<>();
        // Group 2 is each bold name inside a link; group 1 matches only when the highlight colour
        // #ffcc00 comes earlier on the same line, since [^\n]*? cannot cross a line break, and it
        // marks the current category, giving e.g. [*News, Category Guide].
        Matcher m = Pattern.compile("(#ffcc00\"[^\\n]*?)?<b>([^<]*)</b></font></a>")
            .matcher(server.get("/Navigation" + param, user).body);
        while (m.find()) names.add((m.group(1) != null ? "*" : "") + m.group(2));
        return names;
    }

    @Test
    public void homePageShowsNavigationAndCategory() throws Exception {
        String u = newUser();
        String home = server.get("/?cat=" + news, u).body;
        assertTrue(home.contains("src=\"/Navigation?cat=" + news + "\""));
        assertTrue(home.contains("<frame name=\"CONTENT_FRAME\" src=\"/Category?cat=" + news + "\""));
        // catpg is the URL-encoded /Titles?qt="moon"; the content frame shows it with the quotes
        // HTML-escaped.
        home = server.get("/?cat=" + news + "&catpg=%2FTitles%3Fqt%3D%22moon%22", u).body;
        assertTrue(home.contains("<frame name=\"CONTENT_FRAME\" src=\"/Titles?qt=&quot;moon&quot;\""));
        // Visiting News puts it in the list ahead of the guide and marks it current.
        assertEquals(List.of("*News", "Category Guide"), navigation(u, "?cat=" + news));
        // /GoCategory subscribes to its ids first
        server.get("/GoCategory?cat=" + sport + "&id=" + sport, u);
        assertEquals(List.of("*Sport", "Category Guide"), navigation(u, "?cat=" + sport));
        // with more than one user, the static home page of the server names them all
        assertTrue(read("Data/profiles/home.html").contains(">" + uid(u) + "</a>"));
    }

    @Test
    public void unknownCategoryFallsBack() throws Exception {
        String u = newUser();
        // no last category and no subscription: the guide
        assertEquals(List.of("*Category Guide"), navigation(u, "?cat=nosuch"));
        // Visiting News makes it the last category, which an unknown id, or no id at all, then
        // falls back to.
        navigation(u, "?cat=" + news);
        assertEquals(List.of("*News", "Category Guide"), navigation(u, "?cat=nosuch"));
        assertEquals(List.of("*News", "Category Guide"), navigation(u, ""));
    }

    @Test
    public void guideSubscribesAndOrderSticks() throws Exception {
        String u = newUser();
        assertTrue(server.get("/Guide", u).body.contains("<OPTION VALUE=\"" + news + "\" >News"));
        Response r = server.post("/DoGuide", "nsl=" + news + "&nsl=" + sport + "&addOp=1", u);
        // Adding redirects to the refreshed guide; the two categories are listed before the guide
        // in the order they were added.
        assertEquals("/Guide?update=1", r.header("Location"));
        assertEquals(List.of("News", "Sport", "*Category Guide"), navigation(u, "?cat=_guide"));
        r = server.post("/DoGuide", "sl=" + sport + "&upOp=1", u);
        // Moving Sport up puts it ahead of News; the redirect names it in dsl, and the guide page
        // keeps it selected.
        assertEquals("/Guide?update=1&dsl=" + sport, r.header("Location"));
        assertTrue(server.get(r.header("Location"), u).body.matches(
            "(?s).*name=\"sl\".*\"" + sport + "\" SELECTED>Sport.*\"" + news + "\">News.*"));
        assertEquals(List.of("Sport", "News", "*Category Guide"), navigation(u, ""));
        // OK closes the dialog
        assertEquals("/Guide?update=1&closeme=1", server.post("/DoGuide", "ok=1", u).header("Location"));
        assertEquals(List.of("Sport", "News", "*Category Guide"), navigation(u, ""));
    }

    @Test
    public void subscriptionOrderRules() throws Exception {
        String u = newUser();
        server.post("/DoGuide", "nsl=" + news + "&nsl=" + sport + "&nsl=" + links + "&addOp=1", u);
        // the first stays first; two moved down together keep their order
        server.post("/DoGuide", "sl=" + news + "&upOp=1", u);
        // After the add the order is News, Sport, Links; up on News changes nothing, and down on
        // News and Sport together moves both below Links.
        server.post("/DoGuide", "sl=" + news + "&sl=" + sport + "&downOp=1", u);
        assertEquals(List.of("Links", "News", "Sport", "*Category Guide"), navigation(u, "?cat=_guide"));
        // seq gives the whole order; the guide is not unsubscribed
        server.post("/DoGuide", "seq=" + sport + "&seq=" + links + "&seq=" + news + "&sl=_guide&removeOp=1", u);
        assertEquals(List.of("Sport", "Links", "News", "*Category Guide"), navigation(u, ""));
        // the static home page keeps the order, with the guide last
        String page = read("Data/profiles/" + uid(u) + ".htm");
        assertTrue(page.matches("(?s).*>Sport<.*>Links<.*>News<.*>Category Guide<.*"));
    }

    @Test
    public void categorySearchFindsAndLists() throws Exception {
        String u = newUser();
        String found = server.get("/CategorySearch?qt=zebra", u).body;
        // Only News has "zebra" in its description, so one category is found, linked through
        // gotoCategory.
        assertTrue(found.contains("There are <b>1</b>"));
        assertTrue(found.contains("gotoCategory('" + news + "');"));
        assertTrue(found.contains("action=\"/CategorySearch\""));
        // Without a query the page lists the folder as a link; with f it lists the folder's
        // categories with subscription checkboxes.
        assertTrue(server.get("/CategorySearch", u).body.contains("href=\"/CategorySearch?f=" + folder + "\">Outdoors"));
        String inFolder = server.get("/CategorySearch?f=" + folder, u).body;
        assertTrue(inFolder.contains("value=\"" + links + "\" unchecked onclick=\"submitMe(this.checked, '" + links + "');\""));
        // News is not in Outdoors, so its id must not appear.
        assertFalse(inFolder.contains(news));
        // Subscribe adds the category and redirects to the navigation frame; its checkbox is then
        // checked.
        assertEquals("/Navigation", server.get("/Subscribe?addOp=1&nsl=" + links, u).header("Location"));
        assertTrue(navigation(u, "?cat=_guide").contains("Links"));
        assertTrue(server.get("/CategorySearch?f=" + folder, u).body.contains("value=\"" + links + "\" checked"));
    }

    @Test
    public void siteToolbarAndRelatedSites() throws Exception {
        String u = newUser();
        // fm=0 gives the site toolbar, whose script array names the category's site.
        assertTrue(server.get("/Category?cat=" + links + "&fm=0", u).body.contains("] = 'Shared';"));
        // sl names a site to open in the site frame.
        assertTrue(server.get("/Category?cat=" + links + "&sl=Shared", u).body
            .contains("<frame name=\"SITE_FRAME\" src=\"http://127.0.0.1/shared.htm\">"));
        Response r = site(u, "/DoRelatedSites", links, "Mine", "http%3A%2F%2F127.0.0.1%2Fmine.htm", "addOp=1");
        // Adding a user site redirects to the refreshed site list, where the user's Mine comes
        // before the category's *Shared.
        assertEquals("/RelatedSites?update=1&catid=" + links, r.header("Location"));
        assertTrue(server.get(r.header("Location"), u).body.matches("(?s).*<OPTION value=\"Mine\">Mine&nbsp;&nbsp;<OPTION.*\\*Shared.*"));
        assertTrue(server.get("/Category?cat=" + links + "&fm=0", u).body.contains("site_names[1] = 'Mine';"));
    }

    @Test
    public void userSitesFollowTheCategory() throws Exception {
        String u = newUser();
        site(u, "/DoRelatedSites", links, "Mine", "http%3A%2F%2F127.0.0.1%2Fmine.htm", "addOp=1");
        // the user drops a site of the category, which then gets two more
        site(u, "/DoRelatedSites", links, "", "", "sel=Shared&removeOp=1");
        site(admin, "/admin/DoRelatedSites", links, "Later", "http%3A%2F%2F127.0.0.1%2Flater.htm", "addOp=1");
        site(admin, "/admin/DoRelatedSites", links, "Gone", "http%3A%2F%2F127.0.0.1%2Fgone.htm", "addOp=1");
        // The user's own site comes first, then the category's remaining sites starred; Shared
        // stays hidden because the user dropped it.
        assertTrue(server.get("/RelatedSites?catid=" + links, u).body.contains(
            "<OPTION value=\"Mine\">Mine&nbsp;&nbsp;<OPTION value=\"Gone\">*Gone&nbsp;&nbsp;<OPTION value=\"Later\">*Later&nbsp;&nbsp;\n"));
        // a site the category removes leaves the user's list
        site(admin, "/admin/DoRelatedSites", links, "", "", "sel=Gone&removeOp=1");
        String sites = server.get("/RelatedSites?catid=" + links, u).body;
        // Shared stays gone for this user, while a fresh user still sees it.
        assertFalse(sites.contains("Gone"));
        assertFalse(sites.contains("Shared"));
        assertTrue(server.get("/RelatedSites?catid=" + links, newUser()).body.contains("*Shared"));
    }

    @Test
    public void searchAndHighlightPreferences() throws Exception {
        String u = newUser();
        // Fields shared by the user form and the admin form, so only timeout and hs differ between
        // them.
        String fields = "&no_ss=10&no_hs=25&mode=0&size_saved=5&size_recent=6&cg=0&la=2";
        Response r = server.post("/DoSearchOptions", "timeout=17&hs=1" + fields + "&ok=1", u);
        // ok=1 redirects with closeme=1.
        assertEquals("/SearchOptions?update=1&closeme=1", r.header("Location"));
        String page = server.get("/SearchOptions", u).body;
        assertTrue(page.contains("name=\"timeout\" size=3 onChange=\"window.changed=true\" value=\"17\""));
        assertTrue(page.contains("name=\"hs\" value=\"1\" onClick=\"window.changed=true\" checked"));
        server.post("/DoHighlightOptions", "rfont=1&color=800080", u);
        page = server.get("/HighlightOptions", u).body;
        assertTrue(page.contains("name=\"rfont\" value=\"1\" onClick=\"window.changed=true\" checked"));
        assertTrue(page.contains("value=\"800080\" checked"));
        // the default profile gives new users their preferences
        assertEquals("/admin/SearchOptions?update=1",
            server.post("/admin/DoSearchOptions", "timeout=23&hs=0" + fields, admin).header("Location"));
        server.post("/admin/DoHighlightOptions", "blink=1&color=FF7F00", admin);
        String v = newUser();
        assertTrue(server.get("/SearchOptions", v).body.contains("value=\"23\""));
        assertTrue(server.get("/HighlightOptions", v).body.contains("value=\"FF7F00\" checked"));
        // Changing the defaults leaves the existing user's 17 in place.
        assertTrue(server.get("/SearchOptions", u).body.contains("value=\"17\""));
    }

    @Test
    public void categoryOptionsAndDefaultCategories() throws Exception {
        String u = newUser();
        // col lists the sources to use; only Local is sent, so Ixnotia comes back unchecked.
        Response r = server.post("/DoCategoryOptions", "catid=" + news + "&col=" + local, u);
        assertEquals("/CategoryOptions?update=1&catid=" + news, r.header("Location"));
        String page = server.get(r.header("Location"), u).body;
        assertTrue(page.contains("value=Ixnotia unchecked"));
        assertTrue(page.contains("value=" + local + " checked"));
        // the other fields are kept as the category's default parameters, for its own script
        server.post("/DoCategoryOptions", "catid=" + news + "&col=" + local + "&it's=1&tag=a&tag=b", u);
        page = server.get("/CategoryOptions?catid=" + news, u).body;
        // The extra fields come back as script assignments; the quote in it's is escaped, and of
        // the two tag values the first is the one checked.
        assertTrue(page, page.contains("window['it\\'s']='1';") && page.contains("window['tag']='a';"));
        // the category's own profile and the default subscriptions, for new users
        server.post("/admin/DoCategoryOptions", "catid=" + news + "&col=Ixnotia", admin);
        assertEquals("/admin/Guide?update=1", server.post("/admin/DoGuide", "nsl=" + sport + "&addOp=1", admin).header("Location"));
        String v = newUser();
        // A new user inherits the category profile (Ixnotia only) and the default Sport
        // subscription, while u keeps its own choice of Local.
        assertTrue(server.get("/CategoryOptions?catid=" + news, v).body.contains("value=" + local + " unchecked"));
        assertTrue(navigation(v, "?cat=_guide").contains("Sport"));
        assertTrue(server.get("/CategoryOptions?catid=" + news, u).body.contains("value=" + local + " checked"));
        // Removes the default subscription again, since other tests expect a new user's navigation
        // to hold only the guide or what that user chose.
        server.post("/admin/DoGuide", "sl=" + sport + "&removeOp=1", admin);
    }

    @Test
    public void savedSearchesAreAddedRenamedRemoved() throws Exception {
        String u = newUser();
        server.post("/DoGuide", "nsl=" + news + "&addOp=1", u);
        // Adding redirects to the refreshed list with the new search selected and its query in the
        // qt script array.
        Response r = server.post("/DoSavedSearch", "catid=" + news + "&sname=First&qt=apple+pie&add=1", u);
        assertEquals("/SavedSearch?update=1&catid=" + news, r.header("Location"));
        String page = server.get(r.header("Location"), u).body;
        assertTrue(page.contains("<OPTION value=\"First\" SELECTED>First"));
        assertTrue(page.contains("qt[0] = 'apple pie';"));
        // the static home page links the saved searches of the subscribed categories, as they change
        String home = read("Data/profiles/" + uid(u) + ".htm");
        assertTrue(home.contains("start_page_catsave_tab.gif"));
        assertTrue(home.contains("&catpg=%2FTitles%3F"));
        assertTrue(home.contains(">First</a>"));
        // sq names the search to change; modify renames it Second with query pear, and the static
        // page follows.
        server.post("/DoSavedSearch", "catid=" + news + "&sq=First&sname=Second&qt=pear&modify=1", u);
        home = read("Data/profiles/" + uid(u) + ".htm");
        assertTrue(home.contains(">Second</a>") && !home.contains(">First</a>"));
        page = server.get("/SavedSearch?catid=" + news, u).body;
        assertTrue(page.contains("<OPTION value=\"Second\" SELECTED>Second"));
        assertFalse(page.contains("First"));
        // the category list holds the subscribed categories only
        assertFalse(page.contains("VALUE=\"_guide\""));
        // Removing the last search leaves a count of 0, while Links, never given one, says it has
        // none.
        server.post("/DoSavedSearch", "catid=" + news + "&sq=Second&remove=1", u);
        assertFalse(read("Data/profiles/" + uid(u) + ".htm").contains(">Second</a>"));
        assertTrue(server.get("/SavedSearch?catid=" + news, u).body.contains("Saved searches (0)"));
        assertTrue(server.get("/SavedSearch?catid=" + links, u).body.contains("has no saved searches"));
    }

    @Test
    public void helpShowsTheCategoryTypeHelp() throws Exception {
        String u = newUser();
        String help = server.get("/help?cat=" + news, u).body;
        // News, a distributed category, gets the generic_distrib help; Links, a content category,
        // gets generic_content.
        assertTrue(help.contains("<frame name=\"HELP_PAGE\" src=\"/help/generic_distrib.htm\">"));
        assertTrue(help.contains("sub2[1] = new subTopicObj(\"Viewing results\""));
        assertTrue(server.get("/help?cat=" + links, u).body.contains("/help/generic_content.htm"));
        // Each static help page under /help must answer 200.
        for (String p : new String[] {"chanlist.htm", "subscribe.htm", "generic_distrib.htm", "generic_link.htm",
                "generic_content.htm", "categories/result_list.htm", "categories/distrib_results.htm",
                "categories/Other_channel.htm", "categories/search_results.htm"})
            assertEquals(p, 200, server.get("/help/" + p, u).status);
    }
}
