/*
 * Keeps key-value pairs in a Hashtable, with a Vector of the keys in insertion order, giving
 * lookup by key plus a FIFO order that adjustSize trims from the front. Each change updates both
 * structures together, and size logs an error when their counts differ. Only put and adjustSize
 * are synchronized.
 */
package ixnotia.sa.util;

import java.util.Hashtable;
import java.util.Vector;

public class HashQueue implements Cloneable
{
    private int init_size;
    private Vector queue;
    private Hashtable table;
    private int DEFAULT_SIZE=1024;

    public HashQueue()
    {
        init_size=DEFAULT_SIZE;
        queue=new Vector();
        table=new Hashtable();

        table=new Hashtable(init_size);
        queue=new Vector(init_size);
    }

    public HashQueue(int init_size)
    {
        this.init_size=init_size;
        table=new Hashtable(init_size);
        queue=new Vector(init_size);
    }

    public Object clone() 
    {
        // need to synchronize
        HashQueue o;
        o=new HashQueue(init_size);
        // Vector.clone and Hashtable.clone are shallow, so the copy shares its keys and values
        // with this queue.
        o.queue=(Vector) queue.clone();
        o.table=(Hashtable) table.clone();
        return o;
    }

    // null keys are ignored
    public synchronized void put(Object k, Object v)
    {
        add(k, v);
    }

    // null keys are ignored
    public void add(Object k, Object v)
    {
        Object obj;

        if (k==null) return;
        // Re-adding a key replaces its value but keeps its place in the order; Hashtable rejects a
        // null value with NullPointerException.
        obj=table.put(k, v);
        if (obj==null) // it's a new entry
        {
            queue.addElement(k);
        }
    }

    public boolean addAt(Object k, Object v, int at)
    {
        Object obj;
        if (k==null) return false;
        obj=table.get(k);
        // For an existing key the position is ignored and only the value is replaced; a new key
        // needs 0 <= at <= size(), or nothing is stored and false is returned.
        if (obj==null) // it's a new entry
        {
            if (at>=0 && at<=queue.size())
            {
                queue.insertElementAt(k, at);
            }
            else
            {
                return false;
            }
        }
        table.put(k, v);
        return true;
    }

    public int size()
    {
        if (queue.size()!=table.size())
        {
            Log.error_log.println("HashQueue: queue and table size is different!");
            Log.error_log.println(this.toString());
        }
        return queue.size();
    }

    public Object get(Object k)
    {
        return table.get(k);
    }

    public boolean contains(Object k)
    {
        if (table.get(k)==null) return false;
        return true;
    }

    public boolean remove(Object k)
    {
        // The table entry is removed only when the key was in the queue.
        if (queue.removeElement(k))
        {
            table.remove(k);
            return true;
        }
        return false;
    }

    public void setOrder(Vector order)
    {
        Hashtable old_table=table;
        table=new Hashtable();
        queue=new Vector();

        // Keys in order that are not in the old table are skipped, keys not listed are dropped,
        // and a repeated key keeps its first position.
        for (int i=0; i<order.size(); i++)
        {
            Object k, v;
            k=order.elementAt(i);
            v=old_table.get(k);
            if (v!=null) 
            {
                add(k, v);
            }
        }
    }

    public Vector keys()
    {
        // Returns the internal Vector, so changing it changes the queue without updating the
        // table.
        return queue;
    }

    synchronized public void adjustSize()
    {
        Object key;
        int threshold;
        int size=table.size();

        if (size>init_size)
        {
            // Removes the oldest entries until 3/4 of init_size remain: with init_size 1024 and
            // 1100 entries, 332 go and 768 are left, and nothing happens at or below init_size.
            threshold=size-3*init_size/4;
            for (int i=0; i< threshold; i++)
            {
                key=queue.elementAt(0);
                Log.trace_log.println(Log.LOG_LEVEL_ALL, "FIFO removing: "+key);
                table.remove(key);
                queue.removeElementAt(0);
            }
        }
    }

    public String toString() {
        return "Queue: "+queue+"\r\nTable: "+table;
    }
}
