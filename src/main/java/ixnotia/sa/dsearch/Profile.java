package ixnotia.sa.dsearch;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A user's settings for one category, or the category's own default settings (then the user
 * profile is null). On disk: a long holding the record size counted from its own first byte, the
 * UTF version, then the fields of the subclasses as tagged fields (WebUtil.writeRAF). The category
 * id and the user profile are not stored.
 */
public abstract class Profile implements RAFSerializable, Cloneable {
    public static String VERSION = "1.0";

    private String cat_id = "";
    private UserProfile user_profile;

    public synchronized String getCatID() {
        return cat_id;
    }

    public synchronized void setCatID(String id) {
        cat_id = id;
    }

    public synchronized void setUserProfile(UserProfile up) {
        user_profile = up;
    }

    /**
     * Marks the owner's file for saving. Callers run it after leaving this object's lock: the
     * user profile calls into its profiles while holding its own lock.
     */
    protected void modified() {
        modified(false);
    }

    /* with homePage, the owner's home page, which lists the saved searches, is rewritten too */
    protected void modified(boolean homePage) {
        UserProfile up;
        synchronized (this) {
            up = user_profile;
        }
        if (up != null) {
            up.setModified();
            if (homePage) up.setUpdateHome(true);
        }
    }

    /* writes the fields of this profile as tagged fields */
    protected abstract void saveFields(RandomAccessFile raf) throws IOException;

    /* reads the value of a known tag and returns true; false leaves an unknown tag unread */
    protected abstract boolean readField(RandomAccessFile raf, String tag) throws IOException;

    public synchronized void save(RandomAccessFile raf) throws IOException {
        long start = raf.getFilePointer();
        raf.writeLong(start); // placeholder
        raf.writeUTF(VERSION);

        saveFields(raf);

        long end = raf.getFilePointer();
        raf.seek(start);
        raf.writeLong(end - start);
        raf.seek(end);
    }

    /**
     * Fields absent from the record keep their values. A record of another version is skipped
     * whole, without an error, so the profile keeps the category defaults.
     */
    public synchronized void read(RandomAccessFile raf) throws IOException {
        long start = raf.getFilePointer();
        long size = raf.readLong();
        String version = raf.readUTF();
        if (!version.equals(VERSION)) {
            raf.seek(start + size);
            return;
        }
        long pos = raf.getFilePointer();
        while (pos < start + size) {
            String tag = raf.readUTF();
            long tagPos = raf.getFilePointer();
            long len = raf.readLong();
            if (!readField(raf, tag))
                Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + tag + " size: " + len);
            raf.seek(tagPos + len);
            pos = raf.getFilePointer();
        }
    }

    /**
     * A copy for one user: same class and category id, no user profile. Subclasses copy their
     * collections.
     */
    public synchronized Object clone() {
        try {
            Profile p = (Profile) super.clone();
            p.user_profile = null;
            return p;
        } catch (CloneNotSupportedException e) {
            return null; // cannot happen: Profile is Cloneable
        }
    }
}
