/*
 * Holds a named link record (name, URL, description) that saves itself to and reads itself back
 * from a RandomAccessFile in a versioned, tagged layout. save and read must agree on that layout.
 * A record starts with a long size counted from that long's own position, then a UTF version
 * string, then tagged entries.
 */
package ixnotia.sa.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class NamedSite implements RAFSerializable
{
    public static String VERSION = "1.0";

    public String name = "";
    public String url = "";
    public String description = "";

    private static final String NAME = "Name";
    private static final String URL_ADDRESS = "URL";
    private static final String DESCRIPTION = "Description";

    public NamedSite()
    {
    }

    public NamedSite(String aName, String aURL, String aDescription)
    {
        // Null arguments become empty strings, so the fields start non-null.
        name = aName == null ? "" : aName;
        url = aURL == null ? "" : aURL;
        description = aDescription == null ? "" : aDescription;
    }

    /* Read in this object */
    public synchronized void read(RandomAccessFile in) throws IOException
    {
	long startLoc = in.getFilePointer();
	// objectSize includes this long itself. A version other than VERSION skips the whole record
	// and leaves the fields unchanged.
	long objectSize = in.readLong();
	String version = in.readUTF();
        if (!version.equals(VERSION))
	{
	    in.seek(startLoc + objectSize);
	    return;
        }

	// Now read in the actual object
	long currentLoc = in.getFilePointer();
	while (currentLoc < startLoc + objectSize)
	{
	    String tag = in.readUTF();

            // Each entry's size is counted from the position of its size long. Known tags read
            // their UTF value directly; an unknown tag is skipped by seeking to that position plus
            // the size.
            long tagStartLoc = in.getFilePointer();
            long tagSize = in.readLong();
            if (tag.equals(NAME))
                name = in.readUTF();
            else if (tag.equals(URL_ADDRESS))
                url  = in.readUTF();
            else if (tag.equals(DESCRIPTION))
                description = in.readUTF();
            else
            {
                Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + tag + " size: " + tagSize);
                in.seek(tagStartLoc + tagSize);
            }

            currentLoc = in.getFilePointer();
	}
    }

    /* Save this object */
    public synchronized void save(RandomAccessFile out) throws IOException
    {
	long startLoc = out.getFilePointer();
	// Reserves eight bytes for the size, which is written once the end is known. For example, a
	// record from position 100 to 160 stores 60 at 100 and leaves the pointer at 160.
	out.writeLong(startLoc);
	out.writeUTF(VERSION);

        WebUtil.writeRAF(out, NAME, name);
        WebUtil.writeRAF(out, URL_ADDRESS, url);
        WebUtil.writeRAF(out, DESCRIPTION, description);

        long endLoc = out.getFilePointer();
	out.seek(startLoc);
	out.writeLong(endLoc - startLoc);
	out.seek(endLoc);
    }

    public boolean equals(Object o)
    {
        // Two sites are equal when their names match, whatever their URL and description.
        if (!(o instanceof NamedSite)) return false; 
        return ((NamedSite) o).name.equals(name);
    }

    public String toString()
    {
        return "Name: [" + name + "] URL: [" + url + "] Description: [" + description + "]";
    }
}
