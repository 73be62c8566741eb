/*
 * Stand-in for the outside ad gateway that IxnotiaAdHandler (/IxnotiaAd) and AdClickHandler
 * (/AdClick) contact. The handlers keep their ad host name; they reach this stand-in as their
 * HTTP proxy (server settings proxyHost=127.0.0.1 proxyPort=PORT), so their request lines carry
 * absolute URLs such as "GET http://<adhost>:80/ad/<site>/;kw=..;cat=..;ord=.. HTTP/1.0".
 *
 *   GET .../ad/<site>/;kw=..;cat=<c>;ord=..    -> 302, Location: http://127.0.0.1:PORT/img/ad_<c>.gif
 *   GET .../jump/<site>/;kw=..;cat=<c>;ord=..  -> 302, Location: http://127.0.0.1:PORT/page/ad_<c>.htm
 *   GET /img/ad_<c>.gif                        -> a 468x60 GIF banner drawn for category <c>
 *   GET /page/ad_<c>.htm                       -> the advertiser's page for category <c>
 *
 * Run from the repository root:  java stubs/AdGatewayStub.java PORT
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class AdGatewayStub {
    static int port;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("ad gateway stand-in on 127.0.0.1:" + port);
        while (true) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(10000);
                serve(s);
            } catch (IOException e) {
                System.out.println("error: " + e);
            }
        }
    }

    static void serve(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String line = in.readLine();
        if (line == null) return;
        String header;
        while ((header = in.readLine()) != null && header.length() > 0) { }
        String[] parts = line.split(" ");
        String path = parts.length > 1 ? parts[1] : "";
        // a proxy request carries the absolute URL: keep its path
        if (path.startsWith("http://")) {
            int slash = path.indexOf('/', 7);
            path = slash == -1 ? "/" : path.substring(slash);
        }
        OutputStream out = s.getOutputStream();
        String self = "http://127.0.0.1:" + port;
        if (path.startsWith("/ad/")) {
            redirect(out, line, self + "/img/" + adName(path) + ".gif");
        } else if (path.startsWith("/jump/")) {
            redirect(out, line, self + "/page/" + adName(path) + ".htm");
        } else if (path.startsWith("/img/ad_") && path.endsWith(".gif")) {
            send(out, line, "image/gif", banner(path.substring(8, path.length() - 4)));
        } else if (path.startsWith("/page/ad_") && path.endsWith(".htm")) {
            String cat = path.substring(9, path.length() - 4);
            String html = "<html><head><title>Advertiser for " + cat + "</title></head><body>"
                    + "<h2>Advertiser page</h2><p>This is the advertiser's page for category <b>"
                    + cat + "</b>, reached through an ad click.</p></body></html>";
            send(out, line, "text/html", html.getBytes(StandardCharsets.ISO_8859_1));
        } else {
            System.out.println(line + " -> 404");
            out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nnot found\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
    }

    /* the ad picked for a request: one per category, "ad_<cat>" (file-name characters only) */
    static String adName(String path) {
        String cat = "";
        String[] fields = path.split(";");
        for (int i = 1; i < fields.length; i++)
            if (fields[i].startsWith("cat=")) cat = fields[i].substring(4);
        cat = cat.replaceAll("[^A-Za-z0-9_-]", "");
        return "ad_" + (cat.length() > 0 ? cat : "none");
    }

    static void redirect(OutputStream out, String request, String location) throws IOException {
        System.out.println(request + " -> " + location);
        out.write(("HTTP/1.0 302 Moved Temporarily\r\nLocation: " + location
                + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    static void send(OutputStream out, String request, String type, byte[] body) throws IOException {
        System.out.println(request + " -> " + type + ", " + body.length + " bytes");
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    static byte[] banner(String cat) throws IOException {
        BufferedImage img = new BufferedImage(468, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(255, 204, 0));
        g.fillRect(0, 0, 468, 60);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, 467, 59);
        g.setFont(new Font("SansSerif", Font.BOLD, 18));
        g.drawString("Ad for category " + cat, 12, 28);
        g.setFont(new Font("SansSerif", Font.PLAIN, 12));
        g.drawString("served by the ad gateway stand-in - click to visit", 12, 48);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", b);
        return b.toByteArray();
    }
}
