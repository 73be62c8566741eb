/*
 * Tests WebUtil's helpers on their own, with no server started. They cover URL-style escaping and
 * its inverse, splitting a query string into a Hashtable, filling $name$ placeholders from a
 * Hashtable, the tagged record layout written by writeRAF, and Base64 decoding of Basic
 * credentials.
 */
package ixnotia.sa.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.Test;

public class WebUtilTest {
    @Test
    public void escapeRoundTrip() {
        String s = "a b&c=d/e?f%g+h$i\"<é>";
        String e = WebUtil.escape(s);
        // The escaped form may hold only letters, digits and % + * . _ -; the quote, the angle
        // brackets and é must all become % codes for the round trip to give back s.
        assertTrue(e.matches("[A-Za-z0-9%+*._-]*"));
        assertEquals(s, WebUtil.unEscape(e));
        assertEquals("a b", WebUtil.unEscape("a+b"));
        // A trailing % with no digits after it is kept as it is rather than causing an error.
        assertEquals("100%", WebUtil.unEscape("100%"));
    }

    @Test
    public void repeatedNameBecomesVector() {
        Hashtable h = new Hashtable();
        // Values are stored undecoded (x%20y stays as it is), a name without = maps to "", and the
        // second sel turns its entry into a Vector holding a and then b.
        WebUtil.parseNameValuePairs(h, "sel=a&qt=x%20y&sel=b&&ok", "&", "=");
        assertEquals("x%20y", h.get("qt"));
        assertEquals("", h.get("ok"));
        Vector v = (Vector) h.get("sel");
        assertEquals(2, v.size());
        assertEquals("b", v.elementAt(1));
    }

    @Test
    public void placeholdersAreFilled() {
        Hashtable h = new Hashtable();
        h.put("qt", "foo+bar");
        String url = WebUtil.toQueryParamString("http://h/s?qt=$qt$&x=$qt$&col=$col$", h);
        // Every occurrence of a name present in the table is replaced; $col$ has no entry and
        // stays in the URL unchanged.
        assertEquals("http://h/s?qt=foo+bar&x=foo+bar&col=$col$", url);
    }

    @Test
    public void taggedRecordsRoundTrip() throws Exception {
        File f = File.createTempFile("raf", ".dat");
        f.deleteOnExit();
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        Vector v = new Vector();
        v.addElement("one");
        v.addElement("two");
        WebUtil.writeRAF(raf, "Sources", v);
        WebUtil.writeRAF(raf, "Name", (String) null);
        raf.seek(0);
        // Each record is a UTF tag, then a long giving the length of the body, then the body;
        // readRAFVector must stop exactly at p + len and append to the Vector it is given, keeping
        // "zero" in front.
        assertEquals("Sources", raf.readUTF());
        long p = raf.getFilePointer();
        long len = raf.readLong();
        Vector back = new Vector();
        back.addElement("zero");
        WebUtil.readRAFVector(raf, back);
        assertEquals(p + len, raf.getFilePointer());
        assertEquals("[zero, one, two]", back.toString());
        assertEquals("Name", raf.readUTF());
        raf.readLong();
        // A null string is written as an empty UTF string.
        assertEquals("", raf.readUTF());
        raf.close();
    }

    @Test
    public void basicCredentialsDecode() {
        assertEquals("Aladdin:open sesame", WebUtil.decodeBase64("QWxhZGRpbjpvcGVuIHNlc2FtZQ=="));
        // Input that is not Base64 decodes to an empty string rather than throwing.
        assertEquals("", WebUtil.decodeBase64("!!"));
    }
}
