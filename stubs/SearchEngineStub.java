/*
 * Stand-in for an outside search engine: the "Ultraseek Server" and "Generic Source" sources that
 * SearchResult, SearchLinkHandler, /Post, SearchEngine.updateCollections and Monitor query.
 *
 *   java stubs/SearchEngineStub.java PORT [DOCBASE]        (run from the repository root)
 *
 * It searches the HTML documents of stubs/documents/<collection>/ and serves them at
 * /doc/<collection>/<file>. GET /saquery.spy, or POST with a form body, takes
 *   qt   comma-separated terms (URL-encoded); a document hits when it contains all of them
 *   st   1-based number of the first hit to list (default 1)
 *   nh   hits per page (default 10)
 *   col  limits the search to that collection (may be repeated)
 * and answers in the labelled-text format that parser/UltraseekParser reads: the total, a
 * "Next N Results:" line while more hits remain, for qt=test the list of collections, then each
 * hit (URL, Title, Score, Size, Date, Summary, blank line). Hit URLs start with DOCBASE,
 * http://127.0.0.1:PORT by default; a second stand-in given the first one's DOCBASE reports the
 * same document URLs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class SearchEngineStub {
    static final File DOCS = new File("stubs/documents");
    static String docbase;

    record Hit(String url, String title, String summary, int count, long size, long date) {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        docbase = args.length > 1 ? args[1].replaceAll("/+$", "") : "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/saquery.spy", SearchEngineStub::query);
        server.createContext("/doc/", SearchEngineStub::document);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("search engine stand-in on 127.0.0.1:" + port + ", hits at " + docbase);
    }

    static void query(HttpExchange x) throws IOException {
        Map<String, List<String>> p = new HashMap<>();
        if (x.getRequestMethod().equals("POST"))
            parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
        parse(x.getRequestURI().getRawQuery(), p);  // after the body, so that its st and nh win
        String qt = value(p, "qt", "");
        int st = Math.max(1, number(value(p, "st", "1"), 1));
        int nh = Math.max(1, number(value(p, "nh", "10"), 10));
        List<String> cols = new ArrayList<>(p.getOrDefault("col", List.of()));
        cols.removeIf(String::isEmpty);
        List<String> terms = new ArrayList<>();
        for (String t : qt.split(","))
            if (!t.isBlank()) terms.add(t.trim().toLowerCase(Locale.ROOT));

        List<Hit> hits = search(terms, cols);
        StringBuilder out = new StringBuilder("Number: " + hits.size() + "\n");
        int to = Math.min(hits.size(), st - 1 + nh);
        if (to < hits.size()) {
            out.append("Next ").append(nh).append(" Results: /saquery.spy?qt=").append(encode(qt))
               .append("&st=").append(to + 1).append("&nh=").append(nh);
            for (String c : cols) out.append("&col=").append(encode(c));
            out.append("\n");
        }
        if (qt.trim().equalsIgnoreCase("test")) {
            out.append("Collections:\n");
            for (String c : collections())
                out.append("ID: ").append(c).append("\nName: ")
                   .append(Character.toUpperCase(c.charAt(0))).append(c.substring(1)).append("\n");
        }
        out.append("Sites:\n");
        int top = hits.isEmpty() ? 1 : hits.get(0).count();
        SimpleDateFormat day = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        for (int i = st - 1; i < to; i++) {
            Hit h = hits.get(i);
            out.append("URL: ").append(h.url())
               .append("\nTitle: ").append(h.title())
               .append("\nScore: ").append(100 * h.count() / top).append('%')
               .append("\nSize: ").append((h.size() + 1023) / 1024).append('K')
               .append("\nDate: ").append(day.format(new Date(h.date())))
               .append("\nSummary: ").append(h.summary())
               .append("\n\n");
        }
        send(x, 200, "text/plain", out.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /* documents holding every term, most occurrences first */
    static List<Hit> search(List<String> terms, List<String> cols) throws IOException {
        List<Hit> hits = new ArrayList<>();
        if (terms.isEmpty()) return hits;
        for (String c : collections()) {
            if (!cols.isEmpty() && !cols.contains(c)) continue;
            String[] files = new File(DOCS, c).list();
            Arrays.sort(files);
            for (String f : files) {
                File file = new File(DOCS, c + "/" + f);
                String html = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
                String title = between(html, "<title>", "</title>").trim();
                String body = text(between(html, "<body>", "</body>"));
                String all = (title + " " + body).toLowerCase(Locale.ROOT);
                int count = 0;
                for (String t : terms) {
                    int n = 0;
                    for (int k = all.indexOf(t); k != -1; k = all.indexOf(t, k + t.length())) n++;
                    if (n == 0) { count = 0; break; }
                    count += n;
                }
                if (count == 0) continue;
                int cut = body.lastIndexOf(' ', 150);
                String summary = body.length() > 150 ? body.substring(0, cut > 0 ? cut : 150) + " ..." : body;
                hits.add(new Hit(docbase + "/doc/" + c + "/" + f, title, summary, count,
                                 file.length(), file.lastModified()));
            }
        }
        hits.sort((a, b) -> a.count() != b.count() ? b.count() - a.count() : a.url().compareTo(b.url()));
        return hits;
    }

    static List<String> collections() {
        String[] c = DOCS.list((dir, name) -> new File(dir, name).isDirectory());
        Arrays.sort(c);
        return Arrays.asList(c);
    }

    static void document(HttpExchange x) throws IOException {
        File f = new File(DOCS, x.getRequestURI().getPath().substring("/doc/".length()));
        if (!f.isFile() || !f.getCanonicalPath().startsWith(DOCS.getCanonicalPath() + File.separator)) {
            send(x, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        send(x, 200, "text/html", Files.readAllBytes(f.toPath()));
    }

    static String between(String s, String from, String to) {
        String low = s.toLowerCase(Locale.ROOT);
        int a = low.indexOf(from), b = low.indexOf(to, a + 1);
        return a == -1 || b == -1 ? "" : s.substring(a + from.length(), b);
    }

    /* the words of an HTML fragment on one line */
    static String text(String html) {
        return html.replaceAll("(?is)<script.*?</script>|<style.*?</style>", " ")
                   .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    static void parse(String s, Map<String, List<String>> p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int k = pair.indexOf('=');
            String name = decode(k == -1 ? pair : pair.substring(0, k));
            p.computeIfAbsent(name, n -> new ArrayList<>()).add(k == -1 ? "" : decode(pair.substring(k + 1)));
        }
    }

    static String value(Map<String, List<String>> p, String name, String dflt) {
        List<String> v = p.get(name);
        return v == null ? dflt : v.get(v.size() - 1);
    }

    static int number(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }
}
