/*
 * Adds one preferred source string to the generic category profile, saved as an extra tagged field
 * after the inherited ones.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.WebUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Profile of a search link category: the query goes to one source, the preferred one.
 */
public class SLProfile extends GenericProfile {
    private static final String PREFERRED_SOURCE = "Preferred Source";

    private String preferred_source = "";

    /* "" until a source is chosen */
    public synchronized String getPreferredSource() {
        return preferred_source;
    }

    public void setPreferredSource(String s) {
        synchronized (this) {
            // An equal value returns early, so the owner's file is not marked modified; that call
            // runs after the lock is left.
            if (s.equals(preferred_source)) return;
            preferred_source = s;
        }
        modified();
    }

    protected void saveFields(RandomAccessFile raf) throws IOException {
        super.saveFields(raf);
        WebUtil.writeRAF(raf, PREFERRED_SOURCE, preferred_source);
    }

    protected boolean readField(RandomAccessFile raf, String tag) throws IOException {
        // Other tags go to GenericProfile; one it does not know returns false and Profile skips
        // it.
        if (!tag.equals(PREFERRED_SOURCE))
            return super.readField(raf, tag);
        preferred_source = raf.readUTF();
        return true;
    }
}
