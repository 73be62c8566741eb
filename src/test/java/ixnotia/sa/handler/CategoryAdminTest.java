/*
 * Drives the admin forms with HTTP basic credentials for root and reads the admin pages back to
 * check what was stored. Each admin post is paired with an expected result code: "0" where the
 * change goes through, "-2" for a refused removal and "-1" for a source that cannot be reached;
 * the pages behind the last two carry the error text. One test stops and relaunches the same
 * server to show that categories, their sources and their related categories survive a restart.
 */
package ixnotia.sa.handler;

import static ixnotia.sa.TestServer.location;
import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.TestServer.Response;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* Sources and categories edited through the admin pages of the running server. */
public class CategoryAdminTest {
    static TestServer server;
    static String admin;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start();
        server.login("root", "pw");
        // Authorization value sent with every admin request in this class.
        admin = TestServer.basic("root", "pw");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * type is the category type number; the restart test makes 0, 1, 2 and 3 as its distributed,
     * linked, content and folder categories. An empty parent is sent as an empty parameter.
     */
    static String create(String name, int type, String parent) throws Exception {
        return server.createCategory(admin, name, type, "&parent=" + parent);
    }

    static String page(String path) throws Exception {
        return server.get(path, admin).body;
    }

    @Test
    public void addedSourceIsListedAndReported() throws Exception {
        location(server.post("/admin/DoEditSources", "id=&name=Local+Engine&type=1"
            + "&url=http%3A%2F%2F127.0.0.1%2Fs%3Fq%3D%24qt%24&mt=0&postData=&home=&parser="
            + "&iparser=&desc=&add=1", admin), "0");
        assertTrue(page("/admin/EditSources").contains(">Local Engine&nbsp;"));
        // The report lists the source under a "Name:" line followed by tabs.
        assertTrue(page("/admin/DoEditSources?report=1").contains("Name: \t\tLocal Engine"));
    }

    @Test
    public void newSourceSavedWithoutAddGetsAnIdAndShowsItsValues() throws Exception {
        // Saving with apply instead of add still creates the source; its new id is read from the
        // redirect's id parameter.
        String l = location(server.post("/admin/DoEditSources", "id=&name=Quoted&type=1&url=http%3A%2F%2F127.0.0.1%2Fs"
            + "&mt=1&postData=q%3D%22%24qt%24%22&home=&parser=&iparser=&desc=&apply=Apply", admin), "0");
        String p = page("/admin/EditSources?id=" + TestServer.find("&id=([^&]+)", l));
        // The quotes in the post data come back HTML-escaped in the input's value.
        assertTrue(p, p.contains("name=\"postData\" size=50 value=\"q=&quot;$qt$&quot;\""));
    }

    @Test
    public void sourceMistakesAreReported() throws Exception {
        // The built-in Ixnotia source cannot be removed; the page behind the -2 redirect says so.
        String l = location(server.post("/admin/DoEditSources", "id=Ixnotia&remove=1", admin), "-2");
        assertTrue(page(l).contains("can not be removed"));
        // A type 0 source at a free port, where nothing listens, is refused with a -1 redirect
        // whose page reports the failed contact.
        l = location(server.post("/admin/DoEditSources", "id=&name=Gone&type=0&url=http%3A%2F%2F127.0.0.1%3A"
            + TestServer.freePort() + "&mt=0&add=1", admin), "-1");
        assertTrue(page(l).contains("Error contacting source."));
    }

    @Test
    public void categoriesAreKeptOverRestart() throws Exception {
        // Content is created inside Folder so the parent choice can be checked after the restart.
        String folder = create("Folder", 3, "");
        String ds = create("Distributed", 0, "");
        String sl = create("Linked", 1, "");
        String content = create("Content", 2, folder);
        for (String id : new String[] {ds, sl})
            location(server.post("/admin/DoSelectSources", "catid=" + id + "&nsl=Ixnotia&addOp=1", admin), null);
        location(server.post("/admin/DoRelatedCategory", "catid=" + ds + "&nsl=" + sl + "&addOp=1", admin), null);

        // Stops and relaunches the same server so the checks below read only what was kept across
        // the restart.
        server.stop();
        server.launch();

        // Each category's type stays selected in its edit page.
        assertTrue(page("/admin/?catid=" + ds).contains("<OPTION SELECTED VALUE=\"0\""));
        assertTrue(page("/admin/?catid=" + sl).contains("<OPTION SELECTED VALUE=\"1\""));
        String c = page("/admin/?catid=" + content);
        assertTrue(c.contains("<OPTION SELECTED VALUE=\"2\""));
        assertTrue(c.contains("<OPTION SELECTED VALUE=\"" + folder + "\">Folder"));
        for (String id : new String[] {ds, sl})
            assertTrue(page("/admin/SelectSources?catid=" + id).matches("(?s).*name=\"sl\".*VALUE=\"Ixnotia\".*name=\"nsl\".*"));
        assertTrue(page("/admin/RelatedCategory?catid=" + sl).matches("(?s).*name=\"sl\".*VALUE=\"" + ds + "\".*name=\"nsl\".*"));
    }

    @Test
    public void removedCategoryLeavesTheLists() throws Exception {
        String kept = create("Kept", 0, "");
        String gone = create("Gone", 0, "");
        // Kept is linked to Gone before Gone is removed, so the removal must also clear the
        // related list.
        server.post("/admin/DoRelatedCategory", "catid=" + kept + "&nsl=" + gone + "&addOp=1", admin);
        location(server.post("/admin/DoEditCategory", "catid=" + gone + "&remove=1", admin), "0");
        assertFalse(page("/admin/").contains(gone));
        assertFalse(page("/admin/RelatedCategory?catid=" + kept).contains(gone));
        // the built-in categories stay
        location(server.post("/admin/DoEditCategory", "catid=_guide&remove=1", admin), "-2");
        location(server.post("/admin/DoEditCategory", "catid=Web&remove=1", admin), "-2");
        // The guide's help page still answers after the refused removal.
        assertEquals(200, server.get("/help?cat=_guide", admin).status);
    }
}
