/*
 * Appends timestamped text lines and stack traces to a file, filtered by a numeric level, and can
 * post the file's contents as a status report over a URL connection. setFile opens the file for
 * appending and must run before anything is written. Until then, and after close, every print call
 * is silently skipped because no stream is open. The five static fields hold shared logs that
 * other classes write to, such as error_log and trace_log. The report method closes the file,
 * sends it, deletes it only when sending succeeded, and reopens it so logging continues.
 */
package ixnotia.sa.util;

import ixnotia.sa.wserver.WebContext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class Log 
{
    public static Log access_log;
    public static Log trace_log;
    public static Log error_log;
    public static Log channel_log;
    public static Log event_log;

    public static final int LOG_LEVEL_NONE = 0;
    public static final int LOG_LEVEL_NORMAL = 1;
    public static final int LOG_LEVEL_ALL = 1000;

    /**
     * LOG_LEVEL_NONE blocks all output. The leveled calls pass only when level >= the requested
     * level. At NORMAL (1), a LOG_LEVEL_ALL (1000) message is dropped; at ALL (1000), every
     * request up to 1000 passes.
     */
    int level = LOG_LEVEL_NORMAL;

    private OutputStream out;
    private PrintStream ps;

    private RandomAccessFile f;
    private String filename;

    public static final String deliminator = ", ";

    /**
     * 0x19000 is 102,400 bytes. With limitSize, a file larger than this is deleted only when
     * setFile opens it, so the file can grow past the limit while it is in use.
     */
    static final long MAX_SIZE = 0x19000L;
    boolean limitSize = true;
    /**
     * When true, each entry is prefixed with epoch milliseconds before the readable time.
     */
    boolean showLongTimestamp = false;

    public Log()
    {
    }

    public Log(String filename, boolean limitSize, boolean showLongTimestamp) throws IOException
    {
        this.limitSize = limitSize;
        this.showLongTimestamp = showLongTimestamp;
        setFile(filename);
    }

    public Log(String filename) throws IOException
    {
        setFile(filename);
    }

    /* check if the file is too big, then delete it */
    private void clean(String aFilename, long max_size)
    {
        // File.length returns 0 for a missing file, so a new log name is never deleted. A failed
        // delete is ignored and the old file is then appended to.
        File checkFile = new File(aFilename);
        if (checkFile.length() > max_size)
            checkFile.delete();
        checkFile = null;
    }

    public synchronized void close()
    {
        // Closes the wrappers before the file. Nulling each field makes a second close a no-op and
        // makes later print calls skip their output. Any IOException is dropped.
        try
        {
            if (ps != null)
            { 
                ps.flush(); 
                ps.close();
                ps = null;
            }
            if (out != null)
            { 
                out.close();
                out = null;  
            }
            if (f != null)
            {
                f.close();
                f = null;
            }
        }
        catch (IOException e) { }
    }

    public synchronized void flush()
    {
        if (ps != null)
            ps.flush();
    }

    public synchronized int getLevel()
    {
        return level;
    }

    public synchronized void setLevel(int level)
    {
        this.level = level;
    }

    public synchronized boolean getShowLongTimestamp()
    {
        return showLongTimestamp;
    }

    public synchronized void setShowLongTimestamp(boolean showLongTimestamp)
    {
        this.showLongTimestamp = showLongTimestamp;
    }

    public synchronized void setFile(String aFilename) throws IOException
    {
        close();
        if (limitSize) 
            clean(aFilename, MAX_SIZE);
        filename = aFilename;
        // Mode "rw" creates the file if it is absent. Seeking to its length makes new entries
        // append rather than overwrite.
        f = new RandomAccessFile(filename, "rw");
        f.seek(f.length());
        // Both streams write through the RandomAccessFile's descriptor. With autoflush on, text is
        // pushed out whenever a newline is written.
        out = new FileOutputStream(f.getFD());
        ps = new PrintStream(out, true);
    }

    public synchronized 
    void println(String aString)
    {
        // Entry layout is "<millis> - [<local date and time>] - text" followed by the platform
        // line separator. The millis part appears only with showLongTimestamp.
        if (ps != null && level != LOG_LEVEL_NONE)
        {
            Date now = new Date();
            if (showLongTimestamp) 
                ps.print(now.getTime() + " - ");
            ps.print("[" + now.toLocaleString() + "] - " + aString);
            ps.print(WebUtil.line_separator);
        }
    }

    public synchronized 
    void print(String aString)
    {
        // Same layout as println but with no trailing separator, so the next entry continues on
        // the same line.
        if (ps != null && level != LOG_LEVEL_NONE)
        {
            Date now = new Date();
            if (showLongTimestamp) 
                ps.print(now.getTime() + " - ");
            ps.print("[" + now.toLocaleString() + "] - " + aString);
        }
    }

    public synchronized 
    void println(int requestLevel, String aString)
    {
        // The NONE check happens in the inner call. At level 0, a request at level 0 passes this
        // test but is still blocked there.
        if (level >= requestLevel) 
            println(aString);
    }
	
    public synchronized 
    void print(int requestLevel, String aString)
    {
        if (level >= requestLevel) 
            print(aString);
    }

    public synchronized 
    void print(Throwable t)
    {
        if (ps != null && level != LOG_LEVEL_NONE)
        {
            Date now = new Date();
            if (showLongTimestamp) 
                ps.print(now.getTime() + " - ");
            // The timestamp gets a line of its own and the stack trace starts on the next line.
            ps.print("[" + now.toLocaleString() + "] - " + WebUtil.line_separator);
            t.printStackTrace(ps);
        }
    }

    public synchronized 
    void print(int requestLevel, Throwable t)
    {
        if (level >= requestLevel) 
            print(t);
    }

    public synchronized
    void sendToIxnotia() throws IOException
    {
        // Requires an open file. An empty log sends nothing but still counts as a report: the time
        // is recorded and the context saved.
        if (f.length() == 0)
        {
            WebContext.lastStatusReport = System.currentTimeMillis();
            WebContext.saveContext();
            return;
        }
	
        // Closing flushes pending entries so the whole file is read. setFile at the end reopens
        // the same name: a fresh empty file after a successful delete, or the kept file for
        // appending after a failure. With limitSize, that reopen may delete a file over MAX_SIZE.
        close();
        try
        {
            URLConnection uc = new URL(WebContext.reportURL).openConnection();
            // setDoOutput makes the connection send a request body, which for an HTTP URL means a
            // POST.
            uc.setDoOutput(true);
            OutputStream os = uc.getOutputStream();
            PrintStream out = new PrintStream(os);

            FilterInputStream in = new BufferedInputStream(new FileInputStream(filename)); 
            // Body layout: a start marker, then key/value lines joined by ", ", then a blank line,
            // the raw log bytes and an end marker.
            out.println("##Start Report##");
            out.println("ExpressVersion" + deliminator + WebContext.EXPRESS_VERSION); 
            out.println("SerialNumber" + deliminator + WebContext.EXPRESS_ID);
            out.println("Distributor" + deliminator + WebContext.distributor_id);
            out.println("Host" + deliminator + WebContext.getServerName()+":"+WebContext.getPort());
            out.println("OS" + deliminator + WebContext.OS);
            out.println("JVM" + deliminator + WebContext.JVM);
            out.println();
                        
            byte buf[] = new byte[1024];
            int n;
            try
            {
                // Copies the log 1024 bytes at a time straight to the connection's stream.
                while ((n = in.read(buf)) != -1)
                    os.write(buf, 0, n);
            }
            finally
            {
                in.close();
            }

            out.println("##End Report##");
            out.flush();
            os.close();

            // The response is read to its end and the lines are discarded; reaching this point
            // means the receiver answered.
            DataInputStream dis = new DataInputStream(uc.getInputStream());
            String line; 
            while ((line = dis.readLine()) != null);
            dis.close();

            // checkError also flushes. The file is removed only once the receiver has answered and
            // no write failed, so the next report resends it.
            if (!out.checkError())
            {
                new File(filename).delete();
                WebContext.lastStatusReport = System.currentTimeMillis();
                WebContext.saveContext();
            }
        }
        catch (Exception e)
        {
            // The log file is kept, so its entries go out again with the next report.
            e.printStackTrace();
            error_log.println("Exception when sending statistics report ");
            error_log.print(Log.LOG_LEVEL_ALL, e);
        }

        // reset file
        setFile(filename);
    }
}
