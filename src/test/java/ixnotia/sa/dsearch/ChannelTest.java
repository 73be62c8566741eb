/*
 * Runs a separate report-receiver Java process and two servers on free ports, then shares their
 * addresses and the ids that start() creates as static fields that every test reads. The first
 * server gets one source and four categories, and the second is started only after them, with its
 * channel guide aimed at the first server's /Export. Tests drive the servers over HTTP: imports
 * through /admin/Import, subscriptions through /DoGuide, and restarts watched in the access log.
 * They also decode the binary export records by hand and call Category's guide reader in-process.
 * Some tests change shared state: one stops and relaunches the second server, and another rewrites
 * the first server's creators and then restores them.
 */
package ixnotia.sa.dsearch;

import static ixnotia.sa.TestServer.find;
import static ixnotia.sa.TestServer.location;
import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import ixnotia.sa.TestServer.Response;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Categories shared between two servers (the first creates, the second imports), the guide, and
 * the reports and distributor files that go to the receiver stand-in.
 */
public class ChannelTest {
    /**
     * Passed as the credentials of every admin request; USER is the form passed to user pages for
     * the same root account.
     */
    static final String ADMIN = TestServer.basic("root", "pw");
    static final String USER = TestServer.cookie("root");
    /**
     * Directory the receiver process is given on its command line; receivedWith scans every file
     * in it.
     */
    static File received;
    static Process receiver;
    /**
     * Receiver base URL, set in start() before the first call to args(), which builds the report
     * and channel URLs from it.
     */
    static String r;
    static TestServer first, second;
    /**
     * Ids taken from the first server in start(); secret has private=1, so it is expected to be
     * missing from the import list and to get its own Status in the export.
     */
    static String astro, garden, travel, secret, source;

    /* quick background work; reports to the receiver; no guide or distributor unless given */
    static String[] args(String... more) {
        // Caller settings are appended after these defaults, and the tests rely on a repeated key
        // such as channelGuide= taking the later value.
        List<String> a = new ArrayList<>(Arrays.asList("updateSleepTime=1000", "idleTime=600000",
            "minimumTryInterval=0", "statusReportFrequency=0", "reportURL=" + r + "/report",
            "channelInfo=" + r + "/channel", "distributor=", "channelGuide="));
        a.addAll(Arrays.asList(more));
        return a.toArray(new String[0]);
    }

    @BeforeClass
    public static void start() throws Exception {
        received = Files.createTempDirectory("received").toFile();
        // The distributor test expects exactly this text, byte for byte, in the server's
        // Data/categories/distributor.txt after the server fetches it from the receiver's URL.
        Files.writeString(new File(received, "distributor.txt").toPath(), "distributor=Receiver\n");
        // A real image from the server's web files gives the logo a non-empty body; the relative
        // path assumes the working directory is the repository root.
        Files.write(new File(received, "logo.gif").toPath(),
            Files.readAllBytes(new File("server/web/images/dot_clear.gif").toPath()));
        int port = TestServer.freePort();
        r = "http://127.0.0.1:" + port;
        // The receiver runs as a single-file Java source program taking its port and storage
        // directory, with its output thrown away.
        receiver = new ProcessBuilder("java", "stubs/ReportReceiverStub.java", "" + port,
            received.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start();
        // Waiting here means the receiver already accepts connections before any server that
        // reports to it starts.
        TestServer.waitForPort(port);
        first = TestServer.start(args());
        first.login("root", "pw");
        source = find("&id=([^&]*)", location(first.post("/admin/DoEditSources",
            "id=&name=Sky+Engine&type=1&url=http%3A%2F%2F127.0.0.1%2Fs%3Fq%3D%24qt%24&mt=0"
            + "&postData=&home=&parser=&iparser=&desc=&add=1", ADMIN), "0"));
        // Only Astronomy is created with the source, which is why the export test expects exactly
        // one sources/ file, listed after Astronomy's properties.dat.
        astro = first.createCategory(ADMIN, "Astronomy", 0, "&desc=About+Astronomy&freq=7", source);
        garden = first.createCategory(ADMIN, "Garden", 2, "&desc=About+Garden&freq=7");
        travel = first.createCategory(ADMIN, "Travel", 2, "&desc=About+Travel&freq=7");
        secret = first.createCategory(ADMIN, "Secret", 2, "&desc=About+Secret&freq=7&private=1");
        // Started only after the categories exist, so the guide it reads from the first server's
        // /Export already lists them.
        second = TestServer.start(args("channelGuide=http://127.0.0.1:" + first.port + "/Export"));
        second.login("root", "pw");
    }

    @AfterClass
    public static void stop() {
        // The null checks cover a start() that failed before one of the servers was created.
        if (first != null) first.stop();
        if (second != null) second.stop();
        receiver.destroy();
    }

    /**
     * Each id becomes its own id parameter: ids "a" and "b" give "id=a&id=b". The returned page
     * body is what the tests search for "finished importing".
     */
    static String importing(TestServer s, String src, String... ids) throws Exception {
        return s.post("/admin/Import", "src=" + src + "&id=" + String.join("&id=", ids)
            + "&wait=1&import=1", ADMIN).body;
    }

    /**
     * Host:port form used both as an import source and as the Creator value the exports are
     * expected to show.
     */
    static String from(TestServer s) {
        return "localhost:" + s.port;
    }

    static void await(Callable<Boolean> c) throws Exception {
        // Polls up to 200 times at 100 ms, about 20 seconds, then calls once more inside
        // assertTrue, so a condition that never holds fails the test instead of passing silently.
        for (int i = 0; i < 200 && !c.call(); i++) Thread.sleep(100);
        assertTrue(c.call());
    }

    static String read(File f) throws IOException {
        // A missing file reads as empty so polling can start before a log exists; ISO_8859_1 maps
        // each byte to one char, so any file content reads without a decoding error.
        return f.exists() ? Files.readString(f.toPath(), StandardCharsets.ISO_8859_1) : "";
    }

    /* whether a file the receiver stored contains all the texts */
    static boolean receivedWith(String prefix, String... texts) throws IOException {
        // Files are checked in listFiles order, and the first file whose name has the prefix and
        // that holds every text ends the search with true.
        for (File f : received.listFiles()) {
            String s = read(f);
            if (f.getName().startsWith(prefix) && Arrays.stream(texts).allMatch(s::contains)) return true;
        }
        return false;
    }

    /* waits until the server has started n times (start.sh starts it again after exit status 1) */
    static void awaitStarts(TestServer s, int n) throws Exception {
        // A log with the marker k times splits into k+1 pieces unless it ends with the marker, so
        // > n holds once there are at least n starts; the port wait follows because a restarted
        // process may not be listening yet.
        await(() -> read(s.file("Data/logs/access_log.txt")).split("Server started").length > n);
        TestServer.waitForPort(s.port);
    }

    @Test
    public void importListsAndFetchesCategoriesWithTheirSources() throws Exception {
        // list=1 returns the remote category choices as inputs named id, so each category is found
        // by its value attribute.
        String list = second.get("/admin/Import?list=1&src=" + from(first), ADMIN).body;
        for (String id : new String[] {astro, garden, travel})
            assertTrue(list.contains("name=id value=\"" + id + "\""));
        assertFalse(list.contains(secret));
        // Travel is left unimported here, so the guide test can still subscribe to it on the
        // second server.
        assertTrue(importing(second, from(first), astro, garden).contains("finished importing"));
        String export = second.get("/Export").body;
        assertTrue(export.contains("ID: " + astro + "\nDescription: About Astronomy"));
        assertTrue(export.contains("ID: " + garden + "\nDescription: About Garden"));
        assertTrue(export.contains("Creator: " + from(first)));
        assertTrue(second.file("Data/sources/" + source).exists());
        // The regex requires the source to appear as a value after the sl field and before the nsl
        // field, so it must be in the first list.
        assertTrue(second.get("/admin/SelectSources?catid=" + astro, ADMIN).body
            .matches("(?s).*name=\"sl\".*VALUE=\"" + source + "\".*name=\"nsl\".*"));
    }

    @Test
    public void importErrors() throws Exception {
        // Importing from the server's own address is refused by message rather than carried out.
        assertTrue(importing(second, from(second), "any-1").contains("can not import categories from your own"));
        // An id the peer does not know still finishes the import, but no category is created.
        assertTrue(importing(second, from(first), "nosuch-1").contains("finished importing"));
        assertTrue(second.get("/Category?cat=nosuch-1", USER).body.contains("does not exist"));

        // a peer's files outside categories/<requested id>/ and sources/ are refused
        byte[] export = block(tag("ID", utf("peer-1")), tag("Status", utf("2")),
            tag("File", block(tag("Filename", utf("admin/users.txt")), tag("Data", "x".getBytes()))),
            tag("File", block(tag("Filename", utf("categories/peer-1/note.txt")), tag("Data", "ok".getBytes()))));
        // One-shot peer on a free port: it reads one chunk of up to 4096 bytes without parsing it,
        // answers with an HTTP/1.0 header followed by the built export, and ignores I/O errors.
        ServerSocket peer = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = peer.accept()) {
                s.getInputStream().read(new byte[4096]);
                s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                s.getOutputStream().write(export);
            } catch (IOException e) {
            }
        }).start();
        importing(second, "127.0.0.1:" + peer.getLocalPort(), "peer-1");
        peer.close();
        // Only the file under the requested category's directory is written; users.txt still
        // holding root shows that the admin/users.txt entry was not applied.
        assertEquals("ok", read(second.file("Data/categories/peer-1/note.txt")));
        assertTrue(read(second.file("Data/admin/users.txt")).contains("root"));
    }

    /**
     * writeUTF puts a two-byte length before the bytes, so "peer-1" becomes 2 + 6 = 8 bytes.
     */
    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(s);
        return b.toByteArray();
    }

    /* a tagged attribute: the tag, a long size counted from that long, the value */
    static byte[] tag(String name, byte[] value) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF(name);
        // The size includes the 8 bytes of this long: an 8-byte value is written as 16, and the
        // reader at the value array subtracts 8 again.
        d.writeLong(8 + value.length);
        d.write(value);
        return b.toByteArray();
    }

    /* a record: its long length, the version "1.0", the attributes */
    static byte[] block(byte[]... tags) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] t : tags) b.write(t);
        byte[] body = b.toByteArray();
        b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The length counts itself (8), "1.0" as UTF (2 + 3 = 5) and the tags: a 100-byte body
        // gives 113.
        d.writeLong(8 + 5 + body.length);
        d.writeUTF("1.0");
        d.write(body);
        return b.toByteArray();
    }

    @Test
    public void exportFileAnswersEachId() throws Exception {
        // Garden is paired with a Long.MAX_VALUE parameter, and the expected answer gives it
        // status 0 and no files, while the unknown and private ids share status 1.
        String body = first.get("/Export?id=" + astro + "&id=" + garden + "&id=" + secret
            + "&id=nosuch-1&" + garden + "=" + Long.MAX_VALUE).body;
        // Encoding the body with ISO_8859_1 turns each char back into one byte so the records can
        // be read as binary.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)));
        Map<String, String> status = new HashMap<>();
        List<String> files = new ArrayList<>();
        while (in.available() > 0) {
            int left = in.available();
            // The length counts its own 8 bytes, so it is subtracted from the bytes left before
            // reading it: 300 left and a 113-byte record give end 187, and tags are read while
            // more than 187 remain.
            long end = left - in.readLong();
            assertEquals("1.0", in.readUTF());
            String id = null;
            while (in.available() > end) {
                String tag = in.readUTF();
                // Sizes include their own long, so 8 is removed to get the value length.
                byte[] value = new byte[(int) in.readLong() - 8];
                in.readFully(value);
                DataInputStream v = new DataInputStream(new ByteArrayInputStream(value));
                if (tag.equals("ID")) id = v.readUTF();
                // A Status is stored under the most recent ID, so each record must give its ID
                // before its Status.
                if (tag.equals("Status")) status.put(id, v.readUTF());
                if (tag.equals("File")) {
                    // A File value is itself a record: its length and version are skipped, then
                    // the Filename tag's size, leaving the name; the Data tag after it is never
                    // read.
                    v.readLong();
                    v.readUTF();
                    assertEquals("Filename", v.readUTF());
                    v.readLong();
                    files.add(v.readUTF());
                }
            }
        }
        assertEquals(Map.of(astro, "2", garden, "0", secret, "1", "nosuch-1", "1"), status);
        // Order matters: the category's properties.dat comes before the source file it uses.
        assertEquals(Arrays.asList("categories/" + astro + "/properties.dat", "sources/" + source), files);
    }

    @Test
    public void changedCategoryIsTakenOnTheNextUpdateAndTheServerRestarts() throws Exception {
        // A server of its own, so the restarts this test waits for leave the shared second server
        // running.
        TestServer s = TestServer.start(args("idleTime=3000"));
        try {
            s.login("root", "pw");
            String moon = first.createCategory(ADMIN, "Moon", 2, "&desc=About+Moon&freq=0");
            assertTrue(importing(s, from(first), moon).contains("finished importing"));
            // The import is expected to restart the server, so the test waits for a second start
            // before changing anything.
            awaitStarts(s, 2);
            // The rename happens on the first server; s only sees it through the queued update.
            location(first.post("/admin/DoEditCategory", "catid=" + moon + "&name=Full+Moon&type=2"
                + "&desc=&parent=&keywords=&instr=&example=&local=1&freq=0&ok=1", ADMIN), "0");
            assertTrue(s.get("/UpdateAll", ADMIN).body.contains("update queue"));
            // The update is expected to restart s once more, after which its export shows the new
            // name.
            awaitStarts(s, 3);
            assertTrue(s.get("/Export").body.contains("Name: Full Moon\nID: " + moon));
        } finally {
            s.stop();
        }
    }

    @Test
    public void guideListsTheCreatorsCategoriesAndSubscribingFetchesOne() throws Exception {
        // Waits until the second server has fetched the first server's guide at least once, so the
        // restart below has a last guide to list again.
        await(() -> read(second.file("Data/logs/channel_log.txt")).contains("Updated category guide"));
        // a start lists the last guide's categories again
        second.stop();
        second.launch(args("channelGuide=http://127.0.0.1:" + first.port + "/Export"));
        // only a category listed by the guide can be subscribed before it is here
        location(second.get("/DoGuide?addOp=1&nsl=" + travel, USER), null);
        // Subscribing is complete once the category's properties.dat has been fetched onto the
        // second server.
        await(() -> second.file("Data/categories/" + travel + "/properties.dat").exists());
        assertTrue(second.get("/Navigation", USER).body.contains(">Travel</b>"));
    }

    @Test
    public void eventLogAndNewCategoryReachTheReceiver() throws Exception {
        // The channel report is URL-encoded, so the colon of the creator address arrives as %3A.
        await(() -> receivedWith("channel-", "name=Travel&id=" + travel, "creator=" + from(first).replace(":", "%3A")));
        location(first.get("/DoGuide?addOp=1&nsl=" + garden, USER), null);
        // A subscription on the first server must produce a report holding the start marker, the
        // host line and a SUBSCRIBE event for garden.
        await(() -> receivedWith("report-", "##Start Report##", "Host, " + from(first), "SUBSCRIBE, " + garden));
    }

    @Test
    public void eventLogIsKeptWhileTheReceiverFails() throws Exception {
        // A receiver that answers every request with 500; the loop ends only when an accept fails
        // after the socket has been closed.
        ServerSocket failing = new ServerSocket(0);
        new Thread(() -> {
            while (true) try (Socket c = failing.accept()) {
                c.getInputStream().read(new byte[65536]);
                c.getOutputStream().write("HTTP/1.0 500 Error\r\n\r\n".getBytes());
            } catch (IOException e) {
                if (failing.isClosed()) return;
            }
        }).start();
        TestServer s = TestServer.start(args("reportURL=http://127.0.0.1:" + failing.getLocalPort() + "/report"));
        try {
            s.login("root", "pw");
            // The id need not name any category; only the SUBSCRIBE event it logs is checked.
            location(s.get("/DoGuide?addOp=1&nsl=StandIns", USER), null);
            File errors = s.file("Data/logs/error_log.txt");
            // Counting the failures already logged and waiting for one more shows that a report
            // was tried and refused while the event stayed in event_log.
            int tries = read(errors).split("sending statistics").length;
            await(() -> read(errors).split("sending statistics").length > tries);
            assertTrue(read(s.file("Data/logs/event_log.txt")).contains("SUBSCRIBE, StandIns"));
        } finally {
            s.stop();
            failing.close();
        }
    }

    @Test
    public void distributorFilesAreFetchedAndTheServerRestarts() throws Exception {
        // Distributor files are read from the receiver's URL, and fetching them is expected to
        // restart the server, hence the wait for a second start.
        TestServer s = TestServer.start(args("idleTime=3000", "distributor=first",
            "distributorConfigURLPath=" + r + "/", "distributorLogo=logo.gif"));
        try {
            awaitStarts(s, 2);
            assertEquals("distributor=Receiver\n", read(s.file("Data/categories/distributor.txt")));
            assertTrue(s.file("Data/categories/logo.gif").length() > 0);
        } finally {
            s.stop();
        }
    }

    @Test
    public void manageFormChangesEveryCategory() throws Exception {
        // resetupdate and resetcreator apply freq 3 and creator elsewhere:1 to every category on
        // the first server.
        String page = first.post("/admin/Import", "manage=1&resetupdate=1&freq=3&resetcreator=1"
            + "&creator=elsewhere%3A1", ADMIN).body;
        assertTrue(page.contains("have been changed"));
        try {
            // After the reset no exported category names the first server as Creator, and Travel's
            // admin form shows freq 3.
            assertFalse(first.get("/Export").body.contains("Creator: " + from(first)));
            assertTrue(first.get("/admin/?catid=" + travel, ADMIN).body.contains("name=\"freq\" size=4 value=\"3\""));
        } finally {
            // Restoring the creator keeps the Creator check of the import test valid whichever
            // order the tests run in.
            first.post("/admin/Import", "manage=1&resetcreator=1&creator=" + from(first), ADMIN);
        }
    }

    @Test
    public void guideRecordsReadBack() throws Exception {
        // These calls use Category's static registry in-process, not a server.
        Category c = new Category();
        c.setID("gr-1");
        c.setName("Stars");
        c.setType(3);
        // The expected read-back "one    two" has one space per line-break character: \r\n\r\n is
        // four characters, giving four spaces.
        c.setDescription("one\r\n\r\ntwo");
        c.setKeywords(new Vector(Arrays.asList("sky", "moon")));
        c.setParent("gp-1");
        c.setCreator("h:1");
        Category mine = new Category();
        mine.setID("gr-3");
        mine.setName("Mine");
        mine.setLoaded(true);
        // Registered as loaded, so the guide record with the same id must leave its name alone.
        Category.addCat(mine);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Category.toGuideFormat(new PrintStream(out), c);
        // key=value lines in any case; a loaded category keeps its own fields
        String guide = out + "NAME=Moon\nid=gr-2\n\nName: Theirs\nID: gr-3\n\n";
        Category.mergeGuide(new DataInputStream(new ByteArrayInputStream(guide.getBytes())));
        Category p = Category.getCat("gr-1", false);
        // A category known only from the guide is expected not to be loaded, while its fields,
        // including type 3 read as a folder, come back.
        assertFalse(p.isLoaded());
        assertEquals("Stars", p.getName());
        assertEquals("one    two", p.getDescription());
        assertEquals(Arrays.asList("sky", "moon"), p.getKeywords());
        assertTrue(p.isFolder());
        assertEquals("gp-1", p.getParent());
        assertEquals("h:1", p.getCreator());
        assertEquals("Moon", Category.getCat("gr-2", false).getName());
        assertEquals("Mine", Category.getCat("gr-3", false).getName());
    }
}
