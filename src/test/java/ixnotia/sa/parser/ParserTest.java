/*
 * Covers two things. First, UltraseekParser is fed a result page one line at a time after its
 * source ID and document URL are set, and it turns Next links into absolute URLs on the engine's
 * host and reports listed sites. Second, DocItem, NewsItem and GenericItem escape fields that come
 * from the engine when they render their result rows. The parser keeps state between lines: after
 * a "Sites:" line, a "URL:" line is remembered and the blank line that follows yields that URL.
 */
package ixnotia.sa.parser;

import static org.junit.Assert.*;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.wserver.HTTPRequest;
import java.net.URL;
import org.junit.BeforeClass;
import org.junit.Test;

/* Lines of a result page read by UltraseekParser, and the result rows the items print. */
public class ParserTest {
    /**
     * Class.forName loads and initializes WebContext, so its static setup has run before any
     * parser or item code writes to a log.
     */
    @BeforeClass
    public static void logs() throws Exception {
        Class.forName("ixnotia.sa.wserver.WebContext");  // opens the (silent) logs
    }

    /**
     * A status built from a default UserProfile; highlight and toHTML take their display settings
     * from it.
     */
    static final UserStatus STATUS = new UserStatus(new UserProfile());
    /**
     * The anonymous subclass overrides only getUserStatus, so toHTML sees STATUS while every other
     * HTTPRequest method behaves as in the base class.
     */
    static final HTTPRequest REQ = new HTTPRequest() {
        public UserStatus getUserStatus() {
            return STATUS;
        }
    };

    /* the key, or for other items the value, of what each line yields */
    static String parse(UltraseekParser p, String line) throws Exception {
        // Only the first item of the line is inspected; a null array means the line produced
        // nothing, and the helper passes that on as null.
        Item[] items = p.parse(line);
        if (items == null) return null;
        return "hit".equals(items[0].getAttribute()) ? (String) items[0].getKey() : (String) items[0].getValue();
    }

    @Test
    public void linksAreMadeAbsoluteOnTheEngine() throws Exception {
        UltraseekParser p = new UltraseekParser();
        p.setSourceID("e1");
        p.setDocURL(new URL("http://h:81/dir/saquery.spy?qt=moon"));
        assertEquals("http://h:81/dir/saquery.spy?st=11", parse(p, "Next 10 Results: saquery.spy?st=11"));
        assertEquals("http://h:81/saquery.spy?st=11", parse(p, "Next 10 Results: /saquery.spy?st=11"));
        assertEquals("https://s/q?st=11", parse(p, "Next 10 Results: https://s/q?st=11"));
        // The Sites: header switches the parser into the site list; its own result is not checked.
        parse(p, "Sites:");
        for (String url : new String[] {"https://s/a.htm", "http://s/b.htm"}) {
            parse(p, "URL: " + url);
            assertEquals(url, parse(p, ""));
        }
    }

    @Test
    public void fieldsOfTheEngineAreShownAsText() {
        // The URL and date carry markup, which the row must show escaped, e.g. "x=<b>" becomes
        // "x=&lt;b&gt;" followed by a non-breaking space.
        DocItem d = new DocItem("http://h/a.htm?x=<b>", "A moon", "moon text", "87%", "1K", "<i>May</i>", null);
        String row = d.toHTML(REQ);
        assertTrue(row, row.contains("http://h/a.htm?x=&lt;b&gt;&nbsp;"));
        assertTrue(row, row.contains("&lt;i&gt;May&lt;/i&gt;"));
        // After highlighting with the profile's settings, the term in the text is wrapped in the
        // font and bold tags and the following word is left plain.
        d.highlight("moon", STATUS.getUserProfile());
        row = d.toHTML(REQ);
        assertTrue(row, row.contains(">moon</font></b> text"));
        row = new NewsItem("http://h/n1", "Moon", "<b>sci.astro</b>", "Ann <ann@h>", "<i>May</i>", null).toHTML(REQ);
        for (String s : new String[] {"&lt;b&gt;sci.astro", "Ann &lt;ann@h&gt;", "&lt;i&gt;May"})
            assertTrue(row, row.contains(s));
        // without a source (as above, so no engine is looked up) or value
        GenericItem g = new GenericItem(Item.TYPE_AD, "e1", null, null);
        // With a null source and value there is no major source, and the row renders as an empty
        // string.
        assertNull(g.getMajorSource());
        assertEquals("", g.toHTML(REQ));
    }
}
