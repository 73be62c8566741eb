/*
 * Contract for objects that persist themselves through a single no-argument save call.
 */
package ixnotia.sa.util;

public interface Saveable
{
    public void save();
}
