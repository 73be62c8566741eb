/*
 * Exercises the profile classes in-process, with no server: a saved SLProfile record read back
 * into a clone of a category profile, records with unknown tags or other versions, a user's clone
 * of a DSProfile, and GenericProfile's rules for sites, saved searches and sources. Records go to
 * temporary RandomAccessFiles, and the read tests check where the file pointer stops. Tests share
 * only the trace log set before the class runs.
 */
package ixnotia.sa.dsearch;

import static org.junit.Assert.*;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProfileTest {
    @BeforeClass
    public static void quietLog() {
        // Set once for the class, and only when nothing else has set it already.
        if (Log.trace_log == null) Log.trace_log = new Log();
    }

    static RandomAccessFile tempFile() throws Exception {
        // The file is removed when the JVM exits and is opened read-write, so a test can write a
        // record, seek back and read it.
        File f = File.createTempFile("profile", ".dat");
        f.deleteOnExit();
        return new RandomAccessFile(f, "rw");
    }

    /**
     * Getters are compared with Vector.equals, which compares elements in order; strings such as
     * "b%20c" are stored as given.
     */
    static Vector vec(String... s) {
        Vector v = new Vector();
        for (String x : s) v.addElement(x);
        return v;
    }

    @Test
    public void savedProfileReadsBackAndReplacesTheClonesLists() throws Exception {
        SLProfile p = new SLProfile();
        p.setCatID("news");
        p.selectSource("e1");
        p.deSelectSource("e2");
        Hashtable params = new Hashtable();
        params.put("lang", "en");
        params.put("sel", vec("a", "b%20c"));
        p.setDefaultParams(params);
        p.addSavedSearch("first", "/SearchLink?qt=a");
        p.addSavedSearch("second", "/SearchLink?qt=b");
        p.addRecentQuery("/SearchLink?qt=c");
        p.setExpanded(true);
        p.setKeyword("c d");
        p.setPreferredSource("e1");
        p.addSite("Mine", "http://mine/", "my site");
        p.selectSiteAt("Mine", 0);
        p.deSelectSite("Theirs");
        p.setStartPage("Mine");

        RandomAccessFile raf = tempFile();
        p.save(raf);
        // The pointer after the record is kept, and a trailing string is written after it, so the
        // check after reading shows the read stopped exactly at the record's end.
        long end = raf.getFilePointer();
        raf.writeUTF("next");

        // the category's profile has other lists; reading a user's record into its clone
        // replaces them
        SLProfile cat = new SLProfile();
        cat.setCatID("news");
        cat.selectSource("e3");
        cat.addSavedSearch("old", "/SearchLink?qt=old");
        cat.addSite("Theirs", "http://theirs/", "");
        cat.selectSite("Theirs");
        // The clone starts with the category's e3, its "old" search and the Theirs site; after the
        // read these are replaced by the user's lists.
        SLProfile q = (SLProfile) cat.clone();
        raf.seek(0);
        q.read(raf);
        assertEquals(end, raf.getFilePointer());
        assertEquals("news", q.getCatID());
        assertEquals(vec("e1"), q.getSelectedSources());
        assertFalse(q.isNewSource("e2"));
        // e3 is in neither the selected nor the deselected list of the read record, so it still
        // counts as new.
        assertTrue(q.isNewSource("e3"));
        assertEquals(params, q.getDefaultParams());
        assertEquals(vec("first", "second"), q.getSavedSearchNames());
        assertEquals("/SearchLink?qt=b", q.getSavedSearchURL("second"));
        assertNull(q.getSavedSearchURL("old"));
        assertEquals(vec("/SearchLink?qt=c"), q.getRecentQuery());
        assertTrue(q.isExpanded());
        assertEquals("c d", q.getKeyword());
        assertEquals("e1", q.getPreferredSource());
        assertEquals("http://mine/", q.getNamedSite("Mine").url);
        assertEquals(vec("Mine"), q.getSiteOrder());
        assertEquals(vec("Theirs"), q.getNonSelectedSites());
        assertEquals("Mine", q.getStartPage());
        raf.seek(0);
        // Reading the same record a second time must not add the Mine site again.
        q.read(raf);
        assertEquals(1, q.getSites().size());
        raf.close();
    }

    @Test
    public void unknownTagsAndOtherVersionsAreSkipped() throws Exception {
        RandomAccessFile raf = tempFile();
        for (String version : new String[] {"1.0", "9.9"}) {
            long start = raf.getFilePointer();
            // A placeholder length is written first and patched after the fields are written, so
            // the stored length counts the 8-byte long itself.
            raf.writeLong(0);
            raf.writeUTF(version);
            WebUtil.writeRAF(raf, "Some Later Field", vec("x", "y"));
            WebUtil.writeRAF(raf, "Keyword", "from " + version);
            long end = raf.getFilePointer();
            raf.seek(start);
            raf.writeLong(end - start);
            raf.seek(end);
        }
        long end = raf.getFilePointer();
        raf.seek(0);
        GenericProfile p = new GenericProfile();
        // The first read takes the 1.0 record; the second read skips the 9.9 record entirely,
        // leaving the keyword and ending at the file's end.
        p.read(raf);
        assertEquals("from 1.0", p.getKeyword());
        p.read(raf);
        assertEquals("from 1.0", p.getKeyword());
        assertEquals(end, raf.getFilePointer());
        raf.close();
    }

    @Test
    public void usersCloneLeavesTheCategoryProfileAlone() throws Exception {
        DSProfile cat = new DSProfile();
        cat.setCatID("web");
        cat.selectSource("e1");
        Hashtable params = new Hashtable();
        params.put("sel", vec("a"));
        cat.setDefaultParams(params);
        cat.addSite("Home", "http://home/", "");
        cat.selectSite("Home");

        // The clone keeps the site order but not the site itself, so getNamedSite returns null for
        // it.
        DSProfile user = (DSProfile) cat.clone();
        assertEquals("web", user.getCatID());
        assertNull(user.getNamedSite("Home"));   // refers to the category's site by name
        assertEquals(vec("Home"), user.getSiteOrder());

        UserProfile up = new UserProfile();
        // With a UserProfile attached, each change on the clone should set its private modified
        // flag, which is read by reflection below.
        user.setUserProfile(up);
        user.deSelectSource("e1");
        Hashtable changed = user.getDefaultParams();
        changed.put("sel", "z");
        user.setDefaultParams(changed);
        user.deSelectSite("Home");
        user.addSite("Home", "http://elsewhere/", "");
        Field modified = UserProfile.class.getDeclaredField("modified");
        modified.setAccessible(true);
        assertTrue(modified.getBoolean(up));

        // None of the clone's changes reach the category profile it came from.
        assertTrue(cat.isSourceSelected("e1"));
        assertEquals(vec("a"), cat.getDefaultParams().get("sel"));
        assertEquals(vec("Home"), cat.getSiteOrder());
        assertEquals("http://home/", cat.getNamedSite("Home").url);
    }

    @Test
    public void siteRules() {
        GenericProfile p = new GenericProfile();
        p.addSite("A", "http://a/", "");
        p.selectSite("A");
        // Selecting a site never added still enters the order, and selecting A a second time does
        // not repeat it.
        p.selectSite("B");
        p.selectSite("A");
        assertEquals(vec("A", "B"), p.getSiteOrder());

        // a deselected site stays out until selected again
        p.deSelectSite("B");
        assertEquals(vec("A"), p.getSiteOrder());
        assertEquals(vec("B"), p.getNonSelectedSites());
        // An index past the end appends, and -1 puts the site first: A,B with B at -1 gives B,A.
        p.selectSiteAt("B", 9);
        assertEquals(vec("A", "B"), p.getSiteOrder());
        assertEquals(vec(), p.getNonSelectedSites());
        p.selectSiteAt("B", -1);
        assertEquals(vec("B", "A"), p.getSiteOrder());

        // removing a site leaves no trace in the order or the non-selected list
        p.deSelectSite("A");
        // Removing sites after deselecting A must clear both the order and the non-selected list.
        p.removeSite("A");
        p.removeSite("B");
        assertNull(p.getNamedSite("A"));
        assertEquals(vec(), p.getSiteOrder());
        assertEquals(vec(), p.getNonSelectedSites());
    }

    @Test
    public void savedSearchOrderAndMaximumAndNewSources() {
        GenericProfile p = new GenericProfile();
        p.setMaxSavedSearchSize(3);
        p.addSavedSearch("a", "/Titles?qt=a");
        p.addSavedSearch("b", "/Titles?qt=b");
        p.addSavedSearch("a", "/Titles?qt=a2");   // moves to newest
        p.addSavedSearch("c", "/Titles?qt=c");
        // With a maximum of 3: a,b; re-adding a gives b,a; c gives b,a,c; d would make four, so b,
        // the oldest, goes, leaving a,c,d.
        p.addSavedSearch("d", "/Titles?qt=d");    // drops the oldest
        assertEquals(vec("a", "c", "d"), p.getSavedSearchNames());
        assertEquals("/Titles?qt=a2", p.getSavedSearchURL("a"));
        // d replaces c at c's position and the older d entry is dropped, leaving a,d.
        p.replaceSavedSearch("c", "d", "/Titles?qt=x");   // in place; the other "d" goes
        assertEquals(vec("a", "d"), p.getSavedSearchNames());
        assertEquals("/Titles?qt=x", p.getSavedSearchURL("d"));
        // Shrinking the maximum drops the oldest entries, keeping only d.
        p.setMaxSavedSearchSize(1);
        assertEquals(vec("d"), p.getSavedSearchNames());
        p.removeSavedSearch("d");
        assertEquals(vec(), p.getSavedSearchNames());

        // A source is new while it is in neither list; deselecting e1 makes it known, and
        // resetSelectedSources then selects both e1 and e2.
        assertTrue(p.isNewSource("e1"));
        p.deSelectSource("e1");
        assertFalse(p.isNewSource("e1"));
        assertFalse(p.isSourceSelected("e1"));
        p.resetSelectedSources(vec("e1", "e2"));
        assertTrue(p.isSourceSelected("e1"));
        assertFalse(p.isNewSource("e2"));
        p.deSelectSource("e2");
        assertEquals(vec("e1"), p.getSelectedSources());
    }
}
