/*
 * Builds a throwaway copy of the server, Data and monitor folders in a temporary directory,
 * launches start.sh there on a free port, and talks to it with hand-written HTTP/1.0 requests over
 * raw sockets. Tests create it through start, or through the constructor followed by launch. While
 * it runs they use get, post, login and the other helpers, then call stop to end the shell and the
 * processes it started. Files the server writes at run time are left out of the copy, so each
 * instance begins from the repository's checked-in data.
 */
package ixnotia.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A copy of server/ and Data/ in a temporary folder, with the server started in it as README
 * starts it (server/start.sh), and plain HTTP/1.0 requests to it.
 */
public class TestServer {
    /**
     * Tests must run from the repository root, because the source folders and target/classes are
     * all resolved against user.dir.
     */
    static final File REPO = new File(System.getProperty("user.dir"));
    // what the server writes at run time; never copied
    static final List<String> SKIP = Arrays.asList("profiles", "logs", "hldocs", "export",
            "adcache", "config.txt", "users.txt", "guide.txt", "results");

    public final File root;
    public final int port;
    private Process process;

    /**
     * copy ignores folders missing from the repository. The port is chosen here, before launch, so
     * it can be passed to start.sh.
     */
    public TestServer() throws IOException {
        root = Files.createTempDirectory("express").toFile();
        copy(new File(REPO, "server"), new File(root, "server"));
        copy(new File(REPO, "Data"), new File(root, "Data"));
        copy(new File(REPO, "monitor"), new File(root, "monitor"));
        port = freePort();
    }

    public static TestServer start(String... args) throws Exception {
        TestServer s = new TestServer();
        s.launch(args);
        return s;
    }

    /* starts server/start.sh with port=<port> and the given name=value arguments */
    public void launch(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("sh");
        cmd.add("start.sh");
        cmd.add("port=" + port);
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(root, "server"))
                .redirectErrorStream(true).redirectOutput(new File(root, "server.out"));
        // start.sh runs the classes of this build
        File classes = new File(REPO, "target/classes");
        // The link makes target/classes beside the copied server folder point at this build's
        // classes. Any old link is removed first, so launching twice on the same root does not
        // fail.
        new File(root, "target").mkdirs();
        Files.deleteIfExists(new File(root, "target/classes").toPath());
        Files.createSymbolicLink(new File(root, "target/classes").toPath(), classes.toPath());
        process = pb.start();
        // Returns only once something accepts connections on the port, so requests can follow at
        // once.
        waitForPort(port);
    }

    public static void waitForPort(int port) throws Exception {
        // 200 attempts 100 ms apart give the server about 20 seconds to start listening.
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("nothing listens on port " + port);
    }

    public void stop() {
        if (process != null) {
            // Children are ended before the shell, since ending only the shell could leave the
            // processes it started still holding the port. The half-second pause gives them time
            // to exit.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            try {
                process.waitFor();
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    public File file(String path) {
        return new File(root, path);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed again so the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static String basic(String user, String password) {
        // basic("a", "b") encodes the bytes of a:b and gives Authorization: Basic YTpi.
        return "Authorization: Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
    }

    public static String cookie(String uid) {
        // The cookie name is written out literally, and it must match the UserStatus.COOKIE_NAME
        // the server looks for.
        return "Cookie: IxnotiaExpressId=" + uid;
    }

    public Response get(String path, String... headers) throws IOException {
        return request(port, "GET", path, null, headers);
    }

    public Response post(String path, String body, String... headers) throws IOException {
        return request(port, "POST", path, body, headers);
    }

    /* logs in (registering a new name) and returns the cookie header of that user */
    public String login(String uid, String password) throws IOException {
        // Only a 302 counts as success. Its Location is then fetched, and the returned header is
        // built from uid rather than taken from a Set-Cookie header.
        Response r = post("/login/DoLogin", "uid=" + uid + "&passwd=" + password);
        if (r.status != 302) throw new IOException("login failed: " + r.body);
        get(r.header("Location"));
        return cookie(uid);
    }

    /* runs java -cp <this build> args... in the copy's server/, as README runs the programs */
    public void run(String... args) throws Exception {
        // Uses the java of the JVM running the tests and the repository's own target/classes, not
        // the linked copy. A non-zero exit code fails the test.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", new File(REPO, "target/classes").getPath()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(new File(root, "server")).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
    }

    /* Data/sources/ generated from sources.txt, its stand-ins moved to these ports, plus extra records */
    public void generateSources(int one, int two, String extra) throws Exception {
        File txt = file("Data/sources.txt");
        // Every :8091 in sources.txt becomes :one and every :8092 becomes :two, and extra is
        // appended as given before SearchEngine -generate rebuilds from the file.
        Files.writeString(txt.toPath(), Files.readString(txt.toPath()).replace(":8091", ":" + one)
                .replace(":8092", ":" + two) + extra);
        run("ixnotia.sa.dsearch.SearchEngine", "-generate");
    }

    /* the Location of a redirect; a code given must stand in it as code=<code> */
    public static String location(Response r, String code) {
        assertEquals(302, r.status);
        String l = r.header("Location");
        // A null code checks only for the redirect. Code "0", for example, needs code=0 somewhere
        // in the Location.
        assertTrue(l, code == null || l.contains("code=" + code));
        return l;
    }

    /* the first group of regex in text, which must match */
    public static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(regex, m.find());
        return m.group(1);
    }

    /**
     * A new local category made by an admin at /admin/DoEditCategory with the form's other
     * fields (e.g. "&desc=About&parent=ID") and, at /admin/DoSelectSources, these sources.
     * Returns its id.
     */
    public String createCategory(String admin, String name, int type, String fields,
                                 String... sources) throws IOException {
        // For name Docs, type 1 and empty fields, this posts
        // catid=&name=Docs&type=1&local=1&add=1. The redirect must carry code=0, and the new id is
        // read from catid= up to the next &. For each source, only the redirect is checked.
        String id = find("catid=([^&]*)", location(post("/admin/DoEditCategory", "catid=&name="
            + name + "&type=" + type + "&local=1" + fields + "&add=1", admin), "0"));
        for (String s : sources)
            location(post("/admin/DoSelectSources", "catid=" + id + "&nsl=" + s + "&addOp=1", admin), null);
        return id;
    }

    public static Response request(int port, String method, String path, String body,
                                   String... headers) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // The 60-second timeout stops a hung server from blocking the test forever. The
            // response is read until the server closes the socket.
            s.setSoTimeout(60000);
            StringBuilder sb = new StringBuilder(method + " " + path + " HTTP/1.0\r\n");
            for (String h : headers) sb.append(h).append("\r\n");
            // body.length() counts chars, which equals the bytes sent because the text goes out as
            // ISO-8859-1, one byte per char.
            if (body != null) sb.append("Content-Length: ").append(body.length()).append("\r\n");
            sb.append("\r\n");
            if (body != null) sb.append(body);
            OutputStream out = s.getOutputStream();
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            return new Response(all.toString(StandardCharsets.ISO_8859_1));
        }
    }

    public static class Response {
        public final int status;
        public final String head;
        public final String body;

        Response(String text) {
            // Given HTTP/1.0 302 Found, CR LF, Location: /x, CR LF, CR LF, then hi, this yields
            // status 302, that head and the body hi. With no blank line the whole text is the head
            // and the body is empty. A head containing no space gives status 0.
            int k = text.indexOf("\r\n\r\n");
            head = k == -1 ? text : text.substring(0, k);
            body = k == -1 ? "" : text.substring(k + 4);
            String[] line = head.split(" ");
            status = line.length > 1 ? Integer.parseInt(line[1]) : 0;
        }

        public String header(String name) {
            // Matches the name plus a colon and a space at the start of a line, ignoring case. The
            // first matching line wins, and null means there is no such header.
            for (String l : head.split("\r\n"))
                if (l.regionMatches(true, 0, name + ": ", 0, name.length() + 2))
                    return l.substring(name.length() + 2);
            return null;
        }
    }

    static void copy(File from, File to) throws IOException {
        // SKIP is checked against every file and folder name at any depth, and a source that does
        // not exist is silently ignored.
        if (!from.exists() || SKIP.contains(from.getName())) return;
        if (from.isDirectory()) {
            to.mkdirs();
            for (String n : from.list()) copy(new File(from, n), new File(to, n));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
