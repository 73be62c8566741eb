/*
 * Text and file helpers used across the server, all static. They cover URL escaping and unescaping
 * through UTF-8 bytes, HTML and JavaScript escaping, and splitting query strings and
 * comma-separated term lists. They also shorten strings, format HTTP dates, decode base64, copy
 * files, check names and write a tagged binary format through RandomAccessFile. parseTerms runs
 * unEscape first, so terms may arrive still escaped. Each writeRAF overload wraps its value
 * between startTag and endTag, so every field carries a tag and a length that lets a reader skip
 * it.
 */
package ixnotia.sa.util;

import ixnotia.sa.parser.Item;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * String, URL and file helpers shared by the server, the handlers and the parsers. Every member is
 * static.
 */
public class WebUtil
{
    /**
     * Read once when the class loads, from the platform's line.separator property.
     */
    public static String line_separator = System.getProperty("line.separator");

    /**
     * escape and unEscape work on the bytes of this charset; if it were unsupported, each falls
     * back to the platform default charset.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * A nibble 0 to 15 indexes its digit here, so escape and toHexColorString depend on this
     * upper-case order.
     */
    private static final String HEX = "0123456789ABCDEF";
    /**
     * A character's index in this string is its 6-bit value in decodeBase64; '=' is not in it and
     * is handled separately.
     */
    private static final String BASE64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    // characters a login name may not contain
    private static final String INVALID_USER_CHARS = "./:&`=[]\\;',~!#$%^()+{}|\"<>? ";

    /**
     * URL-encodes one value: letters, digits and "-_.*" stay, a space becomes '+', everything
     * else is written as %XX of its UTF-8 bytes.
     */
    public static String escape(String s)
    {
        // Null gives an empty string rather than null, so the result can always be concatenated.
        if (s == null) return "";
        byte[] b;
        try
        {
            b = s.getBytes(CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            b = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(b.length + 16);
        for (int i = 0; i < b.length; i++)
        {
            // Masking with 0xff turns the signed byte into 0 to 255, so the bytes of a multi-byte
            // character become %XX groups instead of negative indexes. Example: "a b/" becomes
            // "a+b%2F", and a two-byte UTF-8 character gives two %XX groups.
            int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '*')
                sb.append((char) c);
            else if (c == ' ')
                sb.append('+');
            else
            {
                sb.append('%');
                // The high nibble goes first and the low one second: byte 0x2F gives '2' then 'F'.
                sb.append(HEX.charAt(c >> 4));
                sb.append(HEX.charAt(c & 0xf));
            }
        }
        return sb.toString();
    }

    /**
     * Reverses escape: '+' is a space and %XX a byte. A malformed % sequence stays as it is.
     */
    public static String unEscape(String s)
    {
        if (s == null) return null;
        // Without '%' or '+' there is nothing to decode, so the same string is returned with no
        // copy.
        if (s.indexOf('%') == -1 && s.indexOf('+') == -1) return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '+')
                out.write(' ');
            else if (c == '%' && i + 2 < s.length() && hexValue(s.charAt(i + 1)) >= 0
                     && hexValue(s.charAt(i + 2)) >= 0)
            {
                // Only a '%' followed by two hex digits is decoded: "%2f" gives byte 0x2F and i
                // skips both digits. Input such as "100%" or "%zz" fails the test, and its '%' is
                // copied as a plain character.
                out.write(hexValue(s.charAt(i + 1)) * 16 + hexValue(s.charAt(i + 2)));
                i += 2;
            }
            else if (c < 0x80)
                out.write(c);
            else
            {
                // A character from 0x80 up that wasn't escaped is written as its own UTF-8 bytes,
                // so the final UTF-8 decode of the buffer returns it unchanged.
                byte[] b;
                try
                {
                    b = String.valueOf(c).getBytes(CHARSET);
                }
                catch (UnsupportedEncodingException e)
                {
                    b = String.valueOf(c).getBytes();
                }
                out.write(b, 0, b.length);
            }
        }
        // Bytes are decoded only here at the end, so the several %XX groups of one character join
        // back into that character.
        try
        {
            return out.toString(CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            return out.toString();
        }
    }

    /**
     * Gives the value of a hex digit in either case, or -1, which unEscape uses to reject a
     * malformed % sequence.
     */
    private static int hexValue(char c)
    {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /* makes text safe inside HTML text and quoted attributes */
    public static String htmlEscape(String s)
    {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Each character is mapped on its own, so text that is already escaped is escaped
            // again, and "&lt;" becomes "&amp;lt;".
            switch (c)
            {
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                case '&':  sb.append("&amp;"); break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /* body of a single-quoted JavaScript string literal */
    public static String javascriptEscape(String s)
    {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                // A JavaScript string literal may not span lines, so carriage returns and line
                // feeds become escape sequences.
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                case '"':  sb.append("\\x22"); break;
                // Writing '<', '>', '&' and '"' as \x escapes keeps a value such as "</script>"
                // from ending an inline script block, while the string's value in JavaScript stays
                // the same.
                case '<':  sb.append("\\x3C"); break;
                case '>':  sb.append("\\x3E"); break;
                case '&':  sb.append("\\x26"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Splits s at sep and each piece at its first eq. Values are stored as given; a name that
     * comes again turns its entry into a Vector of the values in order. A piece without eq maps
     * its name to "".
     */
    public static void parseNameValuePairs(Hashtable h, String s, String sep, String eq)
    {
        // Null adds nothing and leaves the table as it was.
        if (s == null) return;
        int start = 0;
        // The loop runs while start is at most the length, so the piece after the last separator
        // is read too; after it, start passes the end. Example with sep "&" and eq "=":
        // "a=1&b&a=2" gives a mapped to Vector[1, 2] and b mapped to "". Empty pieces, as in
        // "a=1&&b=2", are skipped.
        while (start <= s.length())
        {
            int end = s.indexOf(sep, start);
            if (end == -1) end = s.length();
            String token = s.substring(start, end);
            // Advancing by sep.length() lets the separator be longer than one character.
            start = end + sep.length();
            if (token.length() == 0) continue;
            String name, value;
            int k = token.indexOf(eq);
            if (k == -1)
            {
                name = token;
                value = "";
            }
            else
            {
                name = token.substring(0, k);
                value = token.substring(k + eq.length());
            }
            // A third value for the same name is appended to the existing Vector rather than
            // nested.
            Object old = h.get(name);
            if (old == null)
                h.put(name, value);
            else if (old instanceof Vector)
                ((Vector) old).addElement(value);
            else
            {
                Vector v = new Vector();
                v.addElement(old);
                v.addElement(value);
                h.put(name, v);
            }
        }
    }

    /* name=value&... of already escaped values; a Vector gives the name once per value */
    public static String toQueryParamString(Hashtable h)
    {
        StringBuffer sb = new StringBuffer();
        // Pairs follow the Hashtable's enumeration order, which is not insertion order, so the
        // parameter order of the result can't be relied on. Values are appended without escaping.
        for (Enumeration e = h.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            Object val = h.get(key);
            if (val instanceof Vector)
            {
                Vector v = (Vector) val;
                for (int i = 0; i < v.size(); i++)
                {
                    if (sb.length() > 0) sb.append('&');
                    sb.append(key).append('=').append(v.elementAt(i));
                }
            }
            else
            {
                if (sb.length() > 0) sb.append('&');
                sb.append(key).append('=').append(val);
            }
        }
        return sb.toString();
    }

    /**
     * Fills every $name$ of the template with the stored value of name. Placeholders without a
     * parameter are left for a later pass.
     */
    public static String toQueryParamString(String template, Hashtable params)
    {
        if (template == null) return "";
        String s = template;
        for (Enumeration e = params.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            Object val = params.get(key);
            if (val instanceof Vector)
                val = ((Vector) val).size() > 0 ? ((Vector) val).elementAt(0) : "";
            String mark = "$" + key + "$";
            String value = String.valueOf(val);
            int k = s.indexOf(mark);
            while (k != -1)
            {
                s = s.substring(0, k) + value + s.substring(k + mark.length());
                // The search resumes after the inserted value, so a value that itself contains the
                // mark isn't replaced again and the loop ends. Example: "q=$q$&p=$q$" with q
                // mapped to "x" gives "q=x&p=x".
                k = s.indexOf(mark, k + value.length());
            }
        }
        return s;
    }

    /* terms of a (still escaped) query: comma-separated, trimmed, empty ones dropped */
    public static String[] parseTerms(String q)
    {
        return parseTerms(q, false);
    }

    /* as parseTerms(q); true also lowercases the terms */
    public static String[] parseTerms(String q, boolean lowerCase)
    {
        if (q == null) return new String[0];
        // The query is unescaped first, so "%2C" also separates terms, and '+' becomes a space
        // before trimming.
        q = unEscape(q);
        Vector v = new Vector();
        int start = 0;
        while (start <= q.length())
        {
            int end = q.indexOf(',', start);
            if (end == -1) end = q.length();
            String t = q.substring(start, end).trim();
            start = end + 1;
            if (t.length() == 0) continue;
            if (lowerCase) t = t.toLowerCase();
            // Duplicates are dropped and the first position is kept; with lowerCase they are
            // compared after lowering. Example: " a, b,,A" gives [a, b, A], or [a, b] with
            // lowerCase true.
            if (!v.contains(t)) v.addElement(t);
        }
        String[] terms = new String[v.size()];
        v.copyInto(terms);
        return terms;
    }

    /**
     * Joins the terms with ", "; null gives "".
     */
    public static String getString(String[] terms)
    {
        if (terms == null) return "";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < terms.length; i++)
        {
            if (i > 0) sb.append(", ");
            sb.append(terms[i]);
        }
        return sb.toString();
    }

    public static String getString(Vector v)
    {
        if (v == null) return "";
        // copyInto throws ArrayStoreException if an element is not a String.
        String[] terms = new String[v.size()];
        v.copyInto(terms);
        return getString(terms);
    }

    /* s shortened to n characters, the last three being "..." */
    public static String truncate(String s, int n)
    {
        if (s == null) return "";
        if (s.length() <= n) return s;
        // With n of 3 or less there is no room for "...", so the string is only cut. Example:
        // truncate("abcdefgh", 6) gives "abc...", exactly six characters.
        if (n <= 3) return s.substring(0, n);
        return s.substring(0, n - 3) + "...";
    }

    /* s cut at the last space before n characters, followed by "..." */
    public static String cutString(String s, int n)
    {
        if (s == null) return "";
        if (s.length() <= n) return s;
        // lastIndexOf searches backward from index n, so a space exactly at n counts. Example:
        // cutString("hello world foo", 8) cuts at the space at index 5 and gives "hello...". With
        // no space, or one only at index 0, the cut falls at n, so the result can be up to three
        // characters longer than n.
        int k = s.lastIndexOf(' ', n);
        if (k <= 0) k = n;
        return s.substring(0, k) + "...";
    }

    /* six upper-case hex digits, as "FF0000" */
    public static String toHexColorString(int color)
    {
        StringBuffer sb = new StringBuffer(6);
        // Shifts of 20, 16 and so on down to 0 take six nibbles from the highest. Bits above the
        // low 24 are ignored, so 0x12FF0000 also gives "FF0000".
        for (int shift = 20; shift >= 0; shift -= 4)
            sb.append(HEX.charAt((color >> shift) & 0xf));
        return sb.toString();
    }

    public static String toHTTPDateString(long millis)
    {
        // A new formatter is made on each call because a SimpleDateFormat must not be shared
        // between threads without locking. Locale.US keeps the day and month names in English, as
        // the HTTP date format requires.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /* decodes base64 text as ISO-8859-1; characters outside the alphabet are skipped */
    public static String decodeBase64(String s)
    {
        if (s == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0, n = 0;
        for (int i = 0; i < s.length(); i++)
        {
            int v = BASE64.indexOf(s.charAt(i));
            // '=' padding ends decoding; any other character outside the alphabet, such as a line
            // break, is skipped.
            if (s.charAt(i) == '=') break;
            if (v == -1) continue;
            // Each character adds six bits; once eight or more are pending, the top byte is
            // written and n keeps the leftover count. Four characters give 24 bits and three
            // bytes. The int keeps shifting left, but only its low n+8 bits are read, so bits lost
            // off the top don't matter.
            bits = (bits << 6) | v;
            n += 6;
            if (n >= 8)
            {
                n -= 8;
                out.write((bits >> n) & 0xff);
            }
        }
        try
        {
            // ISO-8859-1 maps each byte to the character of the same value, so no byte is lost or
            // replaced.
            return out.toString("ISO-8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            return out.toString();
        }
    }

    /* copies a file over another; a failure is logged and gives false */
    public static boolean copyFile(String from, String to)
    {
        FileInputStream in = null;
        FileOutputStream out = null;
        try
        {
            in = new FileInputStream(from);
            // FileOutputStream truncates an existing target; if either file can't be opened, the
            // IOException is logged and false is returned.
            out = new FileOutputStream(to);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            // The finally block still closes both streams after this return.
            return true;
        }
        catch (IOException e)
        {
            // The message is skipped while Log.error_log is null.
            if (Log.error_log != null)
                Log.error_log.println("Error copying " + from + " to " + to + " " + e.getMessage());
            return false;
        }
        finally
        {
            try
            {
                if (in != null) in.close();
                if (out != null) out.close();
            }
            catch (IOException e) {}
        }
    }

    public static boolean isValidUserName(String s)
    {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Control characters below space and any character in INVALID_USER_CHARS reject the
            // name, as does a null or empty name.
            if (c < ' ' || INVALID_USER_CHARS.indexOf(c) != -1) return false;
        }
        return true;
    }

    /* letters, digits and '_' stay, any other character becomes '_' */
    public static String makeDirName(String s)
    {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Only ASCII letters and digits stay, so "My Site.com" becomes "My_Site_com", and
            // different inputs can give the same name.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                sb.append(c);
            else
                sb.append('_');
        }
        return sb.toString();
    }

    /**
     * A name that does not exist yet in dir: prefix (if any), a random number and the extension.
     * The directory is created when missing.
     */
    public static String randomFilename(String prefix, String ext, String dir)
    {
        // mkdirs also creates missing parent directories and does nothing when dir already exists.
        new File(dir).mkdirs();
        String name;
        do
        {
            // prefix and ext may be null, and the dot is added only when an extension is given:
            // prefix "img" and ext "gif" give a name like "img123456.gif". The loop draws again
            // until no file of that name exists in dir.
            name = (prefix == null ? "" : prefix)
                + Math.abs(ixnotia.sa.wserver.WebContext.randomGenerator.nextInt())
                + (ext == null ? "" : "." + ext);
        }
        while (new File(dir, name).exists());
        return name;
    }

    /* every <a ...> tag of html gets target="target" */
    public static String setTarget(String html, String target)
    {
        StringBuffer sb = new StringBuffer(html.length() + 32);
        // Searching a lower-cased copy finds "<A" as well as "<a", and the indexes found are then
        // used on the original html.
        String lower = html.toLowerCase();
        int pos = 0;
        int k;
        while ((k = lower.indexOf("<a", pos)) != -1)
        {
            int end = lower.indexOf('>', k);
            // "<a" must be followed by whitespace and a later '>', so tags such as <abbr> or a
            // bare "<a>" are copied through unchanged and the search goes on after "<a".
            if (end == -1 || k + 2 >= html.length()
                || !Character.isWhitespace(html.charAt(k + 2)))
            {
                sb.append(html.substring(pos, k + 2));
                pos = k + 2;
                continue;
            }
            // The tag runs from '<' up to but not including '>'; setting pos to end later copies
            // that '>' with the text that follows.
            String tag = html.substring(k, end);
            int t = tag.toLowerCase().indexOf("target=");
            if (t != -1)
            {
                // An existing target attribute is removed: a quoted value up to its matching
                // quote, or an unquoted one up to whitespace. Example: <a href="x" target=_top>
                // loses "target=_top" before the new target is added.
                int ve = t + 7;
                if (ve < tag.length() && (tag.charAt(ve) == '"' || tag.charAt(ve) == '\''))
                {
                    int close = tag.indexOf(tag.charAt(ve), ve + 1);
                    ve = close == -1 ? tag.length() : close + 1;
                }
                else
                {
                    while (ve < tag.length() && !Character.isWhitespace(tag.charAt(ve))) ve++;
                }
                tag = tag.substring(0, t) + tag.substring(ve);
            }
            sb.append(html.substring(pos, k));
            // trim drops the space left where the old attribute was cut out, and the new target
            // then goes just before the '>'.
            sb.append(tag.trim()).append(" target=\"").append(target).append("\"");
            pos = end;
        }
        sb.append(html.substring(pos));
        return sb.toString();
    }

    public static Item[] makeResults(Item item)
    {
        // Wraps one item as a one-element array; null gives null, not an empty array.
        if (item == null) return null;
        Item[] items = new Item[1];
        items[0] = item;
        return items;
    }

    /*
     * A tagged field: the tag, a long size counted from the start of that long, then the value.
     */
    private static long startTag(RandomAccessFile raf, String tag) throws IOException
    {
        // The size is first written as a placeholder long and its position is returned; endTag
        // must get that position once the value has been written.
        raf.writeUTF(tag);
        long p = raf.getFilePointer();
        raf.writeLong(p); // placeholder
        return p;
    }

    private static void endTag(RandomAccessFile raf, long p) throws IOException
    {
        long e = raf.getFilePointer();
        raf.seek(p);
        // The stored size is counted from the start of the long, so it includes the long's own
        // eight bytes. Example: an int field gives 8 + 4 = 12, and a reader at p can seek to p +
        // 12 to skip the field.
        raf.writeLong(e - p);
        // Seeking back to e leaves the pointer at the end of the field, so the next field follows
        // it.
        raf.seek(e);
    }

    public static void writeRAF(RandomAccessFile raf, String tag, String value) throws IOException
    {
        long p = startTag(raf, tag);
        // Null is stored as "", so reading never yields null; writeUTF throws if the string's
        // modified UTF-8 form exceeds 65535 bytes.
        raf.writeUTF(value == null ? "" : value);
        endTag(raf, p);
    }

    public static void writeRAF(RandomAccessFile raf, String tag, int value) throws IOException
    {
        long p = startTag(raf, tag);
        raf.writeInt(value);
        endTag(raf, p);
    }

    public static void writeRAF(RandomAccessFile raf, String tag, long value) throws IOException
    {
        long p = startTag(raf, tag);
        raf.writeLong(value);
        endTag(raf, p);
    }

    /* the vector as an int count and one UTF string per element */
    public static void writeRAF(RandomAccessFile raf, String tag, Vector value) throws IOException
    {
        long p = startTag(raf, tag);
        raf.writeInt(value.size());
        for (int i = 0; i < value.size(); i++)
            raf.writeUTF(String.valueOf(value.elementAt(i)));
        endTag(raf, p);
    }

    public static void writeRAF(RandomAccessFile raf, String tag, RAFSerializable value)
        throws IOException
    {
        long p = startTag(raf, tag);
        // The object writes its own fields, and the size written around them lets a reader skip
        // the object without knowing its layout.
        value.save(raf);
        endTag(raf, p);
    }

    /* appends the strings of a vector written by writeRAF to v */
    public static void readRAFVector(RandomAccessFile raf, Vector v) throws IOException
    {
        // Expects the pointer at the count, past the tag and size that writeRAF wrote before it.
        // Elements are appended, so v keeps whatever it already held.
        int n = raf.readInt();
        for (int i = 0; i < n; i++)
            v.addElement(raf.readUTF());
    }
}
