/*
 * Stand-in for the outside servers that receive the server's reports and hand out the
 * distributor's files:
 *
 *   POST <reportURL>    the event log (Log.sendToIxnotia)           -> stored, answers "0 OK"
 *   POST <channelInfo>  a category's description (ReportThread)     -> stored, answers "0 OK"
 *   GET  /<file>        distributorConfigURLPath + "distributor.txt" and the distributor logo
 *                       (UpdateThread)                              -> DIR/<file>, or 404
 *
 * A posted body is stored as DIR/<last part of the path>-<n>.txt (n = 1, 2, ...).
 *
 * Run from the repository root:  java stubs/ReportReceiverStub.java PORT DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ReportReceiverStub {
    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[1]).getCanonicalFile();
        dir.mkdirs();
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
        server.createContext("/", ReportReceiverStub::serve);
        server.start();
        System.out.println("report receiver stand-in on 127.0.0.1:" + args[0] + ", folder " + dir);
    }

    static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (ex.getRequestMethod().equals("POST")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String base = name.replaceAll("[^A-Za-z0-9_]", "_");
            File f;
            synchronized (ReportReceiverStub.class) {
                int n = 1;
                while ((f = new File(dir, base + "-" + n + ".txt")).exists()) n++;
                Files.write(f.toPath(), body);
            }
            System.out.println("POST " + path + " -> " + f.getName());
            send(ex, 200, "text/plain", "0 OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        File f = new File(dir, name);
        if (name.length() > 0 && f.isFile()) {
            System.out.println("GET " + path + " -> " + f.getName());
            String type = name.endsWith(".gif") ? "image/gif" : "text/plain";
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        } else {
            System.out.println("GET " + path + " -> 404");
            send(ex, 404, "text/plain", "not found\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
