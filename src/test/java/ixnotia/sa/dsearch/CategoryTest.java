/*
 * Unit tests for Category persistence and for UserProfile's choice of category. The first test
 * writes a category with a test-only profile to a file and reads it back; it swaps in the profile
 * class for type 0 and restores the list afterwards. The second test registers two categories in
 * Category's shared table and checks how setCategoryID falls back when given an unknown or null
 * id.
 */
package ixnotia.sa.dsearch;

import static org.junit.Assert.*;

import ixnotia.sa.wserver.WebContext;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class CategoryTest {
    /* a profile that keeps one string, so the test does not rest on the real profiles' fields */
    public static class MarkProfile extends GenericProfile {
        /**
         * Saved with writeUTF and read back with readUTF, so a round trip shows up in this one
         * field.
         */
        public String mark = "";
        public void save(RandomAccessFile raf) throws IOException { raf.writeUTF(mark); }
        public void read(RandomAccessFile raf) throws IOException { mark = raf.readUTF(); }
        /**
         * clone copies mark into a new object, which lets the test tell getClonedProfile apart
         * from getProfile.
         */
        public Object clone() { MarkProfile p = new MarkProfile(); p.mark = mark; return p; }
    }

    @Test
    public void categoryAndProfileSurviveSaveAndRead() throws Exception {
        String[] names = Category.profile_class_names.clone();
        // Type 0 categories now build a MarkProfile. The copy taken just above is put back in
        // finally, so other tests see the real classes.
        Category.profile_class_names[0] = MarkProfile.class.getName();
        try {
            Category c = new Category();
            c.setID("c-1");
            c.setName("One");
            c.setType(0);
            c.setKeywords(new Vector(Arrays.asList("a", "b")));
            c.setParent("f-1");
            c.addSource("s1");
            c.addSource("s2");
            c.addRelatedCat("r-1");
            c.setPrivate(true);
            c.setLocal(false);
            c.setFrequency(5);
            ((MarkProfile) c.getProfile()).mark = "kept";
            File f = new File(Files.createTempDirectory("cat").toFile(), "properties.dat");
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            c.save(raf);
            raf.close();

            Category r = Category.read(f.getPath());
            assertEquals("One", r.getName());
            assertEquals(Arrays.asList("a", "b"), r.getKeywords());
            assertEquals("f-1", r.getParent());
            assertEquals(Arrays.asList("s1", "s2"), r.getSourceIDs());
            assertTrue(r.isCatRelated("r-1"));
            // isLoaded is expected to be true after read, though it was never set on the saved
            // category.
            assertTrue(r.isPrivate() && !r.isLocal() && r.isLoaded());
            assertEquals(5, r.getFrequency());
            assertEquals("/SearchPage?cat=c-1", r.getSearchPage());
            MarkProfile p = (MarkProfile) r.getProfile();
            assertEquals("kept", p.mark);
            // getProfile must return the same object on every call, while getClonedProfile must
            // return a different one.
            assertSame(p, r.getProfile());
            assertNotSame(p, r.getClonedProfile());
            // a type with another profile class gets a new profile; content has no search page
            r.setType(2);
            assertEquals(GenericProfile.class, r.getProfile().getClass());
            assertNull(r.getSearchPage());
            WebContext.initContext(); // as Monitor does, for the error log
            // Reading a missing file must give null rather than throw.
            assertNull(Category.read(f.getParent() + "/missing.dat"));
        } finally {
            Category.profile_class_names = names;
        }
    }

    @Test
    public void setCategoryIDFallsBack() {
        for (String id : new String[] {"fa-1", "fb-1"}) {
            Category c = new Category();
            c.setID(id);
            c.setType(2);
            c.setLoaded(true);
            // addCat puts both categories into Category's shared table, where setCategoryID looks
            // ids up. They stay there for any later test.
            Category.addCat(c);
        }
        // nothing to fall back on: the default category
        assertEquals(Category.getDefaultCatID(), new UserProfile().setCategoryID("nosuch"));
        UserProfile up = new UserProfile();
        up.subscribeCategory("fb-1");
        // An unknown id falls back to a subscribed category when there is one.
        assertEquals("fb-1", up.setCategoryID("nosuch"));
        assertEquals("fa-1", up.setCategoryID("fa-1"));
        // A null id keeps the category that was set just before.
        assertEquals("fa-1", up.setCategoryID(null));
    }
}
