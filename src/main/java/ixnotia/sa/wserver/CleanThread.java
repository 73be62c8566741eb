/*
 * Runs a background loop that sleeps until the next local midnight, then clears user profiles and
 * the web caches. It repeats until the thread is interrupted, which ends the loop after logging.
 */
package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;

import java.util.Date;

class CleanThread extends Thread
{
    CleanThread() 
    {
        super("CleanupThread");
    }

    public void run()
    {
        try
        {
            while (true)
            {
                Date time = new Date();
                // Tomorrow's year, month and day with no time give local midnight. A day past the
                // month's end rolls over into the next month.
                Date ttime = new Date(time.getYear(), time.getMonth(),
                                      time.getDate()+1);
                // cleanup at midnite
                long interval = (ttime.getTime() - time.getTime());
                // If midnight is under five seconds away, a day is added. At 23:59:58 the 2,000 ms
                // gap becomes 86,402,000 ms, so the cleanup runs at the following midnight.
                if (interval < 5000) interval += 24 * 60 * 60 * 1000;
                Thread.sleep(interval); 
                UserProfile.cleanUp();
                WebContext.clearCaches();
            }
        }
        catch (InterruptedException e)
        {
            Log.error_log.println("CleanThread::run exception " + e.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
        }
    }
}
