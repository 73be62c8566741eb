/*
 * Shares done and error flags between threads under this object's monitor. One thread waits in
 * waitForNotify while another sets the flags and calls notifyChange to wake it.
 */
package ixnotia.sa.util;

public class SyncObject
{
    private boolean error = false;
    private boolean done = false;

    public synchronized boolean hasError()
    {
        return error;
    }

    public synchronized void setError(boolean b)
    {
        error = b;
    }

    public synchronized boolean isDone()
    {
        return done;
    }

    public synchronized void setDone(boolean b)
    {
        done = b;
    }

    /* called and waiting for notify */
    public synchronized void waitForNotify(long timeout)
    {
        try
        {
            // The check and the wait hold the same lock. If done was set before notifying, an
            // earlier notify cannot be missed. A timeout of 0 waits until notified, and an
            // interrupt is only logged, so callers should recheck isDone.
            if (done) return;
            this.wait(timeout);
        }
        catch (InterruptedException e) 
        {
            Log.error_log.println("SyncObject::waitForNotify exception " + e.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
        }
    }

    public synchronized void notifyChange()
    {
        this.notifyAll();
    }
}
