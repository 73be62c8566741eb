/*
 * Contract for objects that save themselves to, and read themselves from, a RandomAccessFile.
 */
package ixnotia.sa.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface RAFSerializable
{
    public void save(RandomAccessFile out) throws IOException;

    public void read(RandomAccessFile in) throws IOException;
}
