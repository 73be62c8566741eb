/*
 * Keeps values in a synchronized Hashtable, each wrapped in a TimeStampedObject whose stamp get
 * refreshes with the current time, so stamps track last access. adjustSize is the only trimming
 * step: it saves every Saveable value and, when the table holds more than three quarters of the
 * size given at construction, removes entries not read within time_out milliseconds.
 */
package ixnotia.sa.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class Cache 
{
    private Hashtable table;
    private int size;
    private int default_size=1024;

    public Cache()
    {
        table=new Hashtable(default_size);
        size=default_size;
    }

    public Cache(int size)
    {
        table=new Hashtable(size);
        this.size=size;
    }

    synchronized public Object get(Object key)
    {
        TimeStampedObject t_obj=(TimeStampedObject) table.get(key);
        if (t_obj!=null)
        {
            t_obj.stamp=System.currentTimeMillis();
            return t_obj.obj;
        }
        return null;
    }

    synchronized public Object remove(Object key)
    {
        return table.remove(key);
    }

    synchronized public Object put(Object key, Object value)
    {
        Object old_val=null;
        TimeStampedObject t_obj=new TimeStampedObject(value);
        t_obj=(TimeStampedObject) table.put(key, t_obj);
        if (t_obj!=null)
            old_val=t_obj.obj;
        return old_val;
    }

    // May be a bit expensive if 'table' is large
    synchronized public void adjustSize(long time_out)
    {
        // The over-threshold test is made once, before the loop, so while it holds every stale
        // entry goes, even after removals take the table below the threshold; with size 1024 the
        // threshold is 768. Values are saved before their entry can be removed.
        long cut_off=System.currentTimeMillis()-time_out;
        boolean remove=false;
        int threshold=3*size/4;

        remove=(table.size()>threshold);
 
        Enumeration keys=table.keys();
 
        while (keys.hasMoreElements())
        {
            Object o=keys.nextElement();
            TimeStampedObject t_obj=(TimeStampedObject) table.get(o);
            Object obj=t_obj.obj;
            if (obj instanceof Saveable)
            {
                ((Saveable) obj).save();
            }
            if (remove && t_obj.stamp<=cut_off) 
                // only remove stale elements when over threshold
            {
                Log.trace_log.println(Log.LOG_LEVEL_ALL, "Removed from cache : "+o);
                table.remove(o);
            }
        }
    }

}
