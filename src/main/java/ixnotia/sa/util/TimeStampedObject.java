/*
 * Pairs an object with the millisecond time at which it was wrapped.
 */
package ixnotia.sa.util;

class TimeStampedObject
{
    long stamp;
    Object obj;

    TimeStampedObject(Object obj)
    {
        this.obj = obj;
        stamp = System.currentTimeMillis();
    }
}
