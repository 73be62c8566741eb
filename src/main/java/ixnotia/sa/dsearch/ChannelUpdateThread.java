/*
 * Fetches the requested categories from a remote server's /Export into a temporary file under
 * DIR_DATA/export, then reads it record by record. Each record's file blocks are written only when
 * their names fall in categories/<id>/ or sources/, and an updated category is re-read, given
 * local bookkeeping and put into the registry along with its sources. The constructor marks the
 * registered categories as updating before the thread starts. After the work ends, by error or
 * not, finish sets each id's status, clears the marks and flags a restart if anything was updated.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.handler.ImportHandler;
import ixnotia.sa.util.ChannelFile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.UpdateThread;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fetches categories from the server that made them (its /Export, see Category.export) and
 * installs them: the files of categories/<id>/ and the category's sources, under DIR_DATA.
 * Each category is marked updating meanwhile, then gets its status and update time.
 */
public class ChannelUpdateThread extends Thread
{
    private String hostPort;
    private Vector ids;
    // the registry entries marked updating
    private Vector marked = new Vector();

    /* start: run at once (both callers rely on it) */
    public ChannelUpdateThread(String hostPort, Vector ids, boolean start)
    {
        super("ChannelUpdateThread");
        this.hostPort = hostPort;
        // A shallow copy, so later changes to the caller's vector do not alter the ids this thread
        // asks for.
        this.ids = (Vector) ids.clone();
        for (int i = 0; i < this.ids.size(); i++)
        {
            Category c = Category.getCat((String) this.ids.elementAt(i), false);
            if (c != null)
            {
                // The mark is set here, inside updateFromCreator's lock on Category.class, so a
                // second caller sees isUpdating and starts no second thread. Only entries already
                // in the registry are marked, because getCat is called without loading.
                c.setUpdating(true);
                marked.addElement(c);
            }
        }
        setPriority(Thread.MIN_PRIORITY);
        if (start) start();
    }

    public void run()
    {
        // id -> the status of its record, once the record is read (and installed)
        Hashtable done = new Hashtable();
        String tmp = null;
        try
        {
            StringBuffer url = new StringBuffer("http://" + hostPort + "/Export?");
            for (int i = 0; i < ids.size(); i++)
            {
                String id = (String) ids.elementAt(i);
                url.append(i == 0 ? "id=" : "&id=").append(WebUtil.escape(id));
                Category c = Category.getCat(id, false);
                if (c != null && c.isLoaded())
                    url.append('&').append(WebUtil.escape(id)).append('=')
                        .append(c.getLastModifyTime());
            }
            String dir = WebContext.DIR_DATA + File.separator + "export";
            // The temporary name is removed in the finally block even when the download or parsing
            // fails.
            tmp = dir + File.separator + WebUtil.randomFilename(null, "upd", dir);
            InputStream in = new URL(url.toString()).openStream();
            FileOutputStream out = new FileOutputStream(tmp);
            byte buf[] = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            out.close();
            in.close();

            RandomAccessFile raf = new RandomAccessFile(tmp, "r");
            try
            {
                // An exception on one record stops the loop, but ids already put into done keep
                // their result in finish.
                while (raf.getFilePointer() < raf.length())
                    readRecord(raf, done);
            }
            finally
            {
                raf.close();
            }
        }
        catch (Exception e)
        {
            Log.channel_log.println("Error updating " + ids + " from " + hostPort + ": " + e);
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
        }
        finally
        {
            if (tmp != null) new File(tmp).delete();
            finish(done);
        }
    }

    /* one record of the export file: the category's files are written as they come */
    private void readRecord(RandomAccessFile raf, Hashtable done) throws IOException
    {
        long start_of_this_object = raf.getFilePointer();
        long object_size = raf.readLong();
        if (!raf.readUTF().equals(Category.EXPORT_VERSION))
        {
            // The size prefix lets a record with an unknown version be skipped whole.
            raf.seek(start_of_this_object + object_size);
            return;
        }
        String id = null;
        String status = null;
        while (raf.getFilePointer() < start_of_this_object + object_size)
        {
            String attribute = raf.readUTF();
            long start_of_attribute = raf.getFilePointer();
            long attribute_size = raf.readLong();
            if (attribute.equals(Category.EXPORT_ID))
            {
                id = raf.readUTF();
            }
            else if (attribute.equals(Category.EXPORT_STATUS))
            {
                status = raf.readUTF();
            }
            else if (attribute.equals(Category.EXPORT_FILE) && ids.contains(id))
            {
                // A File block is handled only after an ID naming a requested category has been
                // read. A block that comes before the ID has id null, so contains is false and the
                // block is skipped.
                if (isAllowed(raf, id))
                    new ChannelFile().read(raf);
                else
                    Log.channel_log.println("Refused a file of " + id + " from " + hostPort);
            }
            // Seeking by the attribute's size skips refused, unknown or partly read blocks.
            raf.seek(start_of_attribute + attribute_size);
        }
        // A record that is dropped here leaves its id out of done, so finish gives it status 1.
        if (id == null || status == null || !ids.contains(id)) return;
        if (status.equals(ImportHandler.STATUS_UPDATE) && !install(id)) return;
        done.put(id, status);
    }

    /*
     * Whether every file name of the ChannelFile block at the file pointer lies in
     * categories/<id>/ or sources/; the pointer is left in place.
     */
    private static boolean isAllowed(RandomAccessFile raf, String id) throws IOException
    {
        // Parses the ChannelFile layout (size, version, tagged attributes) only to inspect each
        // FILENAME value.
        long start = raf.getFilePointer();
        long end = start + raf.readLong();
        boolean ok = raf.readUTF().equals(ChannelFile.VERSION);
        while (ok && raf.getFilePointer() < end)
        {
            String tag = raf.readUTF();
            long p = raf.getFilePointer();
            long len = raf.readLong();
            if (tag.equals(ChannelFile.FILENAME))
            {
                File data = new File(WebContext.DIR_DATA).getCanonicalFile();
                File cats = new File(data, "categories");
                File parent = new File(data, raf.readUTF()).getCanonicalFile().getParentFile();
                // For id a, the name categories/a/x is accepted and categories/a/b/x is refused,
                // since its parent is not categories/a. The first test also refuses an id that is
                // not a direct subdirectory name of categories.
                ok = cats.equals(new File(cats, id).getCanonicalFile().getParentFile())
                    && (new File(cats, id).getCanonicalFile().equals(parent)
                        || new File(data, "sources").equals(parent));
            }
            raf.seek(p + len);
        }
        // Rewinds so that ChannelFile.read sees the block from its start.
        raf.seek(start);
        return ok;
    }

    /* takes the category whose files were written into the registry, with our bookkeeping */
    private boolean install(String id)
    {
        Category c = Category.read(WebContext.DIR_DATA + File.separator + "categories"
                                   + File.separator + id + File.separator + "properties.dat");
        // A properties.dat holding another id is not installed.
        if (c == null || !c.getID().equals(id)) return false;
        Category old = Category.getCat(id, false);
        // An empty creator is filled with this server, so the next updateFromCreator asks the same
        // host.
        if (c.getCreator().length() == 0) c.setCreator(hostPort);
        // Clearing local keeps the category eligible for later updates from its creator.
        c.setLocal(false);
        // the update frequency set here is kept
        if (old != null && old.isLoaded()) c.setFrequency(old.getFrequency());
        c.setLastUpdateTime(System.currentTimeMillis());
        // Passing false keeps the creator's modify time, which is the version sent with the next
        // request.
        c.save(false);
        // addCat replaces any registry entry with the same id, placeholders included.
        Category.addCat(c);
        Vector src = c.getSourceIDs();
        for (int i = 0; i < src.size(); i++)
        {
            // getSource keeps the engine it read before
            SearchEngine e = SearchEngine.read(WebContext.DIR_DATA + File.separator + "sources"
                                               + File.separator + src.elementAt(i));
            if (e != null) SearchEngine.addToSourceList(e);
        }
        Log.channel_log.println("Updated category " + id + " [" + c.getName() + "] from "
                                + hostPort);
        return true;
    }

    /* status and update time of every id, and a restart when a category changed */
    private void finish(Hashtable done)
    {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (int i = 0; i < ids.size(); i++)
        {
            String id = (String) ids.elementAt(i);
            String status = (String) done.get(id);
            if (ImportHandler.STATUS_UPDATE.equals(status))
            {
                // Updated categories were already stamped and saved by install.
                changed = true;
                continue;
            }
            Category c = Category.getCat(id, false);
            if (c == null) continue;
            c.setLastUpdateTime(now);
            if (ImportHandler.STATUS_NOT_MODIFIED.equals(status))
            {
                c.setStatus(0);
                Log.channel_log.println("Category " + id + " not modified on " + hostPort);
            }
            else if (ImportHandler.STATUS_NOT_EXIST.equals(status))
            {
                c.setStatus(2);
                Log.channel_log.println("Category " + id + " does not exist on " + hostPort);
            }
            else
            {
                c.setStatus(1);
                Log.channel_log.println("Error updating category " + id + " from " + hostPort);
            }
            // Placeholders that were never loaded get their status in memory only.
            if (c.isLoaded()) c.save(false);
        }
        // Runs after the statuses are set, and setUpdating's notifyAll wakes callers waiting in
        // updateFromCreator.
        for (int i = 0; i < marked.size(); i++)
            ((Category) marked.elementAt(i)).setUpdating(false);
        if (changed) UpdateThread.needToRestart = true;
    }
}
