package ixnotia.sa.util;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Marks the query terms in HTML text after the user's highlight settings: in a fragment
 * (highlightString), or, run as a thread for an HLPage, in a fetched document that is written to
 * DIR_DATA/hldocs with an anchor _EXP_M0, _EXP_M1, ... before each match.
 * Terms match case-insensitively anywhere in the text, never inside a tag, and not in the
 * script, style and title elements.
 */
public class HTMLHighlighter implements Runnable
{
    private static final String ANCHOR_PREFIX = "_EXP_M";
    private static final int TIMEOUT = 60000;  // connect and read limit of a page fetch
    private static final String[] SKIPPED = {"script", "style", "title"};

    private HLPage page;
    private String hl_start = "", hl_end = "";
    private String[] terms;
    private int total_match;

    // state of the scan, kept between the lines of a document
    private boolean in_tag;
    private String skip_until;  // end tag of the skipped element we are in, or null
    private boolean anchors;

    public HTMLHighlighter(UserProfile up)
    {
        if (up.getBold()) {
            hl_start = "<b>";
            hl_end = "</b>";
        }
        if (up.getRaiseFont()) {
            hl_start = hl_start + "<font size=\"+1\">";
            hl_end = "</font>" + hl_end;
        }
        if (up.getChangeColor()) {
            hl_start = hl_start + "<font color=\"#" + WebUtil.toHexColorString(up.getColor()) + "\">";
            hl_end = "</font>" + hl_end;
        }
        if (up.getBlink()) {
            hl_start = hl_start + "<blink>";
            hl_end = "</blink>" + hl_end;
        }
    }

    public HTMLHighlighter(HLPage page, UserProfile up)
    {
        this(up);
        this.page = page;
    }

    /**
     * html with the terms of query (an escaped qt: comma-separated terms) marked outside tags.
     */
    public String highlightString(String html, String query)
    {
        total_match = 0;
        in_tag = false;
        skip_until = null;
        anchors = false;
        terms = WebUtil.parseTerms(query);
        if (html == null || terms.length == 0) return html;
        return highlight(html);
    }

    /* number of matches of the last highlightString, or of the page */
    public int getTotalMatch()
    {
        return total_match;
    }

    /* marks the matches in s, continuing the scan state of the text before it */
    private String highlight(String s)
    {
        StringBuffer sb = new StringBuffer(s.length() + 64);
        int i = 0;
        int n = s.length();
        while (i < n) {
            if (skip_until != null) {
                int k = i;
                while (k < n && !s.regionMatches(true, k, skip_until, 0, skip_until.length()))
                    k++;
                if (k == n) {
                    sb.append(s.substring(i));
                    break;
                }
                sb.append(s.substring(i, k));
                i = k;
                skip_until = null;
                in_tag = true;
                continue;
            }
            if (in_tag) {
                int k = s.indexOf('>', i);
                if (k == -1) {
                    sb.append(s.substring(i));
                    break;
                }
                sb.append(s.substring(i, k + 1));
                i = k + 1;
                in_tag = false;
                continue;
            }
            char c = s.charAt(i);
            if (c == '<') {
                for (int j = 0; j < SKIPPED.length; j++) {
                    if (s.regionMatches(true, i + 1, SKIPPED[j], 0, SKIPPED[j].length())) {
                        int e = i + 1 + SKIPPED[j].length();
                        if (e == n || !Character.isLetterOrDigit(s.charAt(e)))
                            skip_until = "</" + SKIPPED[j];
                    }
                }
                in_tag = true;
                continue;
            }
            int len = matchAt(s, i);
            if (len > 0) {
                if (anchors)
                    sb.append("<a name=\"" + ANCHOR_PREFIX + total_match + "\"></a>");
                sb.append(hl_start).append(s.substring(i, i + len)).append(hl_end);
                total_match++;
                i += len;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /* length of the longest term at position i of s, 0 if none */
    private int matchAt(String s, int i)
    {
        int len = 0;
        for (int j = 0; j < terms.length; j++) {
            if (terms[j].length() > len && s.regionMatches(true, i, terms[j], 0, terms[j].length()))
                len = terms[j].length();
        }
        return len;
    }

    /**
     * Fetches the page, writes the highlighted copy (non-HTML content unchanged) to a new file
     * in DIR_DATA/hldocs and reports progress through the page and its SyncObject.
     */
    public void run()
    {
        SyncObject sync = page.getProgressNotification();
        PrintStream out = null;
        InputStream in = null;
        terms = page.getTerms();
        anchors = true;
        try {
            page.setStatus(HLPage.STATUS_CONTACTING);
            URLConnection conn = new URL(page.getURLString()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            in = conn.getInputStream();
            page.setStatus(HLPage.STATUS_CONTACTED);
            String type = conn.getContentType();
            if (type == null) type = "text/html";
            page.setContentType(type);
            boolean html = type.toLowerCase().startsWith("text/html");

            String dir = WebContext.DIR_DATA + File.separator + "hldocs";
            String name = WebUtil.randomFilename(null, html ? "htm" : extension(conn.getURL()), dir);
            // bytes are read and written as ISO-8859-1, so any encoding passes unchanged
            out = new PrintStream(new FileOutputStream(dir + File.separator + name), false, "ISO-8859-1");
            page.setHLDocName(name);
            page.setStatus(HLPage.STATUS_RETRIEVING);
            sync.notifyChange();

            if (html) {
                out.println("<BASE href=\"" + conn.getURL() + "\">");
                DataInputStream dis = new DataInputStream(in);
                String line;
                while ((line = dis.readLine()) != null) {
                    out.println(highlight(line));
                    sync.notifyChange();
                }
            } else {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    out.flush();
                    sync.notifyChange();
                }
            }
            page.setTotalMatch(total_match);
            out.close();
            in.close();
            sync.setDone(true);
            sync.notifyChange();
            page.setStatus(HLPage.STATUS_DONE);
        } catch (Exception e) {
            Log.error_log.println("Error highlighting " + page.getURLString());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            if (out != null) out.close();
            try {
                if (in != null) in.close();
            } catch (Exception e2) {}
            page.setTotalMatch(total_match);
            sync.setError(true);
            sync.setDone(true);
            sync.notifyChange();
            page.setStatus(HLPage.STATUS_ERROR);
        }
    }

    /* the file extension of the URL's path, null when it has none */
    private static String extension(URL url)
    {
        String p = url.getPath();
        int k = p.lastIndexOf('.');
        if (k == -1 || k < p.lastIndexOf('/')) return null;
        return WebUtil.makeDirName(p.substring(k + 1));
    }
}
