/*
 * Tracks one highlighting job for a URL and a set of query terms, and keeps jobs in a static
 * HashQueue so repeat requests reuse them. getHLPage returns a cached page, or creates one, hands
 * it to an HTMLHighlighter started on a new thread and caches it. Other threads poll its status or
 * block in waitForStatusChange or waitTillDone, which setStatus and setRetrieveStatus wake through
 * notifyAll on the page. initCache must run before get, put, getHLPage or ajustCacheSize, since
 * the static cache is null until then.
 */
package ixnotia.sa.util;

import ixnotia.sa.dsearch.UserProfile;

public class HLPage 
{
    private static HashQueue    hlDocCache;
    /**
     * Status codes index statusString, so a value outside 0 to 5 makes getStatusString throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int 
    STATUS_INIT        =0, 
    STATUS_CONTACTING  =1, 
    STATUS_CONTACTED   =2, 
    STATUS_RETRIEVING  =3, 
    STATUS_DONE        =4,
    STATUS_ERROR       =5;

    private final static String[] statusString={"Initializing...", 
                                               "Contacting host...", 
                                               "Waiting for data...", 
                                               "Retrieving...", 
                                               "Done!",
                                               "Error!"};

    private String hldoc_name;
    /**
     * Stays -1 until setTotalMatch is called.
     */
    private int    total_match=-1;
    private int    status     =STATUS_INIT;
    private String urlString;
    private String retrieveStatus="0%";
    /**
     * progressNotify is a separate object from the page monitor that wait and notifyAll use here.
     */
    private SyncObject  progressNotify=new SyncObject();
    private String      terms[];
    private String      termsString;
    private String      content_type="text/html";         // default content type
    

    public HLPage(String urlString, String[] terms)
    {
        this.urlString=urlString;
        this.terms=terms;
        termsString=WebUtil.getString(terms);
    }

    public SyncObject getProgressNotification()
    {
        return progressNotify;
    }

    synchronized public String getHLDocName()
    {
        return hldoc_name;
    }

    synchronized public void setHLDocName(String hldoc_name)
    {
        this.hldoc_name=hldoc_name;
    }

    synchronized public String[] getTerms()
    {
        return terms;
    }

    synchronized public String getTermsString()
    {
        return termsString;
    }

    public String getURLString()
    {
        return urlString;
    }

    synchronized public int getTotalMatch()
    {
        return total_match;
    }

    synchronized public String getContentType()
    {
        return content_type;
    }

    synchronized public void setContentType(String type)
    {
        this.content_type=type;
    }

    synchronized public String getRetrieveStatus()
    {
        return this.retrieveStatus;
    }

    synchronized public int getStatus()
    {
        return status;
    }

    synchronized public String getStatusString()
    {
        return statusString[status];
    }

    public String getStatusString(int status)
    {
        return statusString[status];
    }

    synchronized public boolean isDone()
    {
        // STATUS_ERROR counts as finished, just like STATUS_DONE.
        if (this.status==STATUS_DONE || 
            this.status==STATUS_ERROR)
        {
            return true;
        }
        return false;
    }

    synchronized public void setStatus(int status)
    {                      
        this.status=status;
        // Wakes every thread waiting in waitForStatusChange or waitTillDone.
        notifyAll();
    }

    synchronized public void setRetrieveStatus(String status)
    {
        this.retrieveStatus = status;
        notifyAll();
    }

    synchronized public void setTotalMatch(int total_match)
    {
        this.total_match=total_match;
    }

    // only wait for status to change if old_status == status
    // return new status
    synchronized public int waitForStatusChange(int old_status, long timeout)
    {
        // if isDone() is true, then just return status
        // if isDone() is false and status has changed 
        //     (i.e. this.status != old_status) , then return status.
        // if isDone() is false and status hasn't changed
        //     wait for timeout and then return status

        if (!isDone() &&
            this.status==old_status)
        {
            // Waits once only: any notifyAll, including one from a retrieve-status update, returns
            // early with the status possibly unchanged, and a timeout of 0 waits until notified.
            try 
            {
                wait(timeout);
            }
            catch (Exception e)
            {
                Log.error_log.println("Exception waitForStatusChange "+e.getMessage());
                Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            }
        }

        return this.status;
    }

    synchronized public int waitTillDone(long timeout)
    {
        long start_wait=System.currentTimeMillis();
        // The remaining time is recomputed after each wake-up, so notifies for other changes do
        // not extend the total wait; a timeout of 0 or less returns at once, unlike
        // waitForStatusChange.
        long sleep_time=timeout-(System.currentTimeMillis()-start_wait);
        try 
        {
            while (!isDone() && sleep_time>0)
            {
                wait(sleep_time);
                sleep_time=timeout-(System.currentTimeMillis()-start_wait);
            }
        }
        catch (Exception e)
        {
            // An interrupt ends the wait early, and the current status is returned.
            Log.error_log.println("Exception HLPage::waitTillDone "+e.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
        }

        return this.status;
    }

    public String toString()
    {
        return urlString+"["+termsString+"] "+hldoc_name;
    }

    /**
     * Static synchronized methods lock on the class, not on a page.
     */
    synchronized public static HLPage get(String cache_url_string)
    {
        return (HLPage) hlDocCache.get(cache_url_string);
    }
    
    synchronized public static void put(String cache_url_string, HLPage hlPage)
    {
        hlDocCache.put(cache_url_string, hlPage);
    }

    // return the cached page for the url and terms, or start highlighting it in a new thread
    public static HLPage getHLPage(String urlString, String q, UserProfile profile)
    {
        String cache_url_string, term_string;
        String terms[];
        HLPage hlPage;
        HTMLHighlighter hl_thread;

        terms=WebUtil.parseTerms(q);

        // retrieve from cached HLDoc's
        term_string=WebUtil.getString(terms);

        // The cache key is the URL plus the escaped term string, so the same URL with other terms
        // is a separate job.
        cache_url_string=urlString+"?"+WebUtil.escape(term_string);
        hlPage=HLPage.get(cache_url_string);
        if (hlPage!=null)
        {
            return hlPage;
        }

        // fetch
        hlPage=new HLPage(urlString, terms);
        hl_thread=new HTMLHighlighter(hlPage, profile);
        // The thread is started before the page is cached, and callers get the page at once and
        // follow its progress through its status.
        new Thread(hl_thread).start();
        HLPage.put(cache_url_string, hlPage);

        return hlPage;
    }

    synchronized public static void ajustCacheSize()
    {
        // Drops the oldest cached pages in insertion order, not by last use.
        hlDocCache.adjustSize();
    }

    synchronized public static void initCache()
    {
        hlDocCache=new HashQueue();
    }
}
