/*
 * Starts one TestServer for the whole class and logs alice in before any test, then shares her
 * Basic credentials in admin. Each test talks to that server over HTTP and checks statuses,
 * headers, page text and files under Data, so the tests share its users file and error log. The
 * port-change test starts a second server so that the shared one keeps its port. The last test
 * drives HTTPResponse directly, with no request, to render a template.
 */
package ixnotia.sa.wserver;

import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.TestServer.Response;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/* The server started as README starts it: login, user and server administration, errors. */
public class ServerTest {
    /**
     * Shared by every test: the server, and the Authorization value for alice.
     */
    static TestServer server;
    static String admin;

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.start();
        // The value has a space before its encoded token; the error-log test looks for that token.
        admin = TestServer.basic("alice", "secret");
        // the first user to log in becomes the administrator
        assertEquals(TestServer.cookie("alice"), server.login("alice", "secret"));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void newVisitorLogsInAndGetsCookie() throws Exception {
        // A visitor with no cookie is redirected to the welcome page, whose form has a passwd
        // field.
        assertEquals("/login/Welcome", server.get("/").header("Location"));
        assertTrue(server.get("/login/Welcome").body.contains("name=\"passwd\""));
        Response r = server.post("/login/DoLogin", "uid=carol&passwd=c");
        // An unknown name is accepted with the given password and sent back to the root with uid
        // in the query; the cookie is set only on that follow-up request.
        assertEquals("/?uid=carol", r.header("Location"));
        r = server.get("/?uid=carol");
        assertTrue(r.header("Set-Cookie").startsWith("IxnotiaExpressId=carol;"));
        String users = new String(Files.readAllBytes(server.file("Data/admin/users.txt").toPath()));
        // users.txt holds comma-separated records with the admin flag after the name: 1 for alice
        // and 0 for carol.
        assertTrue(users.contains(",alice,1,"));
        assertTrue(users.contains(",carol,0,"));
        // an existing name needs its password
        assertTrue(server.post("/login/DoLogin", "uid=carol&passwd=wrong").body.contains("Incorrect password"));
    }

    @Test
    public void invalidLoginNameIsRefused() throws Exception {
        // a%2Fb decodes to a/b, which is refused; the refusal comes back as a normal 200 page, not
        // an HTTP error status.
        Response r = server.post("/login/DoLogin", "uid=a%2Fb&passwd=x");
        assertEquals(200, r.status);
        assertTrue(r.body.contains("invalid"));
    }

    @Test
    public void userAdministration() throws Exception {
        server.login("dave", "d");
        // Admin pages need the Basic credentials of an administrator: a plain user or a wrong
        // password gets 401.
        assertEquals(401, server.get("/admin/UserAdmin", TestServer.basic("dave", "d")).status);
        assertEquals(401, server.get("/admin/UserAdmin", TestServer.basic("alice", "wrong")).status);
        assertTrue(server.get("/admin/UserAdmin", admin).body.contains("<OPTION value=\"dave\""));
        // A successful save answers with a 302 redirect.
        Response r = server.post("/admin/DoUserAdmin", "login=dave&passwd=newpw&ok=1", admin);
        assertEquals(302, r.status);
        // the password is kept hashed: neither the page nor users.txt holds it, and it logs in
        String page = server.get("/admin/UserAdmin?login=dave", admin).body;
        assertFalse(page.contains("newpw") || Files.readString(server.file("Data/admin/users.txt").toPath()).contains("newpw"));
        // the form sends the kept value back, which leaves the password as it is
        String kept = TestServer.find("name=\"passwd\" value=\"([^\"]*)\"", page);
        // Sending the kept value with admin=1 must not reset the password: newpw still works
        // afterwards, and dave, now an administrator, is let in with 200.
        server.post("/admin/DoUserAdmin", "login=dave&passwd=" + kept + "&admin=1&ok=1", admin);
        assertEquals(200, server.get("/admin/UserAdmin", TestServer.basic("dave", "newpw")).status);
        server.post("/admin/DoUserAdmin", "login=dave&remove=1", admin);
        assertFalse(server.get("/admin/UserAdmin", admin).body.contains("\"dave\""));
        // changes to a login removed meanwhile bring back the page, which says so
        r = server.get(server.post("/admin/DoUserAdmin", "login=dave&passwd=x", admin).header("Location"), admin);
        assertEquals(200, r.status);
        assertTrue(r.body.contains("User does not exist"));
        // an administrator cannot remove himself
        r = server.post("/admin/DoUserAdmin", "login=alice&remove=1", admin);
        // The refusal is reported as err=-7 in the redirect's query.
        assertTrue(r.header("Location").contains("err=-7"));
    }

    @Test
    public void missingFileGives404() throws Exception {
        // A path with no file behind it gets 404, while static files under the document root are
        // served.
        assertEquals(404, server.get("/nosuchfile.htm").status);
        assertEquals(200, server.get("/images/dot_clear.gif").status);
    }

    @Test
    public void newPortRestartsServer() throws Exception {
        // A second server, so that moving the port does not disturb the shared one.
        TestServer other = TestServer.start();
        try {
            other.login("root", "r");
            String auth = TestServer.basic("root", "r");
            assertTrue(other.get("/admin/ServerParams", auth).body.contains("value=\"" + other.port + "\""));
            int port = TestServer.freePort();
            Response r = other.post("/admin/DoServerParams", "port=" + port + "&hostname=localhost&log=1&accept=1&ok=1", auth);
            // The answer names the new port, and the server then listens there; waitForPort waits
            // for that before the next request.
            assertTrue(r.body.contains(":" + port));
            TestServer.waitForPort(port);
            Response moved = TestServer.request(port, "GET", "/admin/ServerParams", null, auth);
            assertTrue(moved.body.contains("value=\"" + port + "\""));
        } finally {
            other.stop();
        }
    }

    @Test
    public void badStartNumberIsLoggedWithoutTheCredentials() throws Exception {
        String cat = server.createCategory(admin, "Nothing", 0, "");
        String path = "/Titles?fm=1&cat=" + cat + "&qt=moon";
        assertEquals(200, server.get(path, TestServer.cookie("alice")).status);
        // st=x is not a number, and the request also carries admin's Authorization header, so the
        // log must hold the exception but not the credentials.
        server.get(path + "&st=x", TestServer.cookie("alice"), admin);
        String log = Files.readString(server.file("Data/logs/error_log.txt").toPath());
        assertTrue(log.contains("NumberFormatException in request"));
        // The token after the last space of the header value is the encoded part, and it must not
        // appear in the log.
        assertFalse(log.contains(admin.substring(admin.lastIndexOf(' ') + 1)));
    }

    @Test
    public void fileIncludeAfterAQuotedAttribute() throws Exception {
        File inc = server.file("inc.htm"), tmpl = server.file("tmpl.htm");
        Files.writeString(inc.toPath(), "included");
        // The include directive follows right after a quoted attribute, and its quoted argument is
        // a full file path.
        Files.writeString(tmpl.toPath(), "<td align=\"left\">$EXP_FILE_INCLUDE \"" + inc + "\"</td>");
        Class.forName("ixnotia.sa.wserver.WebContext");  // opens the (silent) logs
        HTTPResponse res = new HTTPResponse();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        res.setOutputStream(out);
        // The headers are marked as already flushed, so only the rendered body is written to out.
        res.setHeadersFlushed(true);
        res.sendResponseFromTemplateFile(tmpl.getPath(), null, null, null);
        // The included text comes with a trailing newline before the rest of the template.
        assertTrue(out.toString().startsWith("<td align=\"left\">included\n</td>"));
    }
}
