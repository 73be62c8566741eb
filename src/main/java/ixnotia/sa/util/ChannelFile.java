/*
 * Moves a file under WebContext.DIR_DATA into and out of a RandomAccessFile block. save writes a
 * length-prefixed block holding a version string, a Filename tag and a Data tag with the file's
 * bytes. read parses such a block and writes the bytes back under the data directory, creating the
 * folders named in the path. Both methods call isInsideDataDir, so a file is read or written only
 * if its path resolves inside the data directory.
 */
package ixnotia.sa.util;

import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ChannelFile implements RAFSerializable
{
    public static String VERSION="1.0";
    /**
     * Stored filenames are always split on "/", and read rebuilds them with the platform
     * File.separator.
     */
    public static String separator="/";   // UNIX path separator
    public String filename;

    public ChannelFile()
    {
    }

    public ChannelFile(String filename)
    {
        this.filename=filename;
    }

    public static final String FILENAME="Filename";
    public static final String DATA="Data";

    synchronized public void read(RandomAccessFile raf) throws IOException
    {
        String tag;
        long l, tag_total_length, tag_length, pos;
        byte data[];
        long seek_pos;

        l=raf.getFilePointer();
        // The block length is counted from the start of this long field, so l plus the length is
        // the block end; an unknown version skips straight there.
        tag_total_length=raf.readLong();

        if (!raf.readUTF().equals(VERSION))
        {
            // unknown version. skip the rest of the block
            raf.seek(l+tag_total_length);
            return;
        }

        pos=raf.getFilePointer();
        while (pos<l+tag_total_length)
        {
            tag=raf.readUTF();
            // seek_pos is the position of the tag's length field, and each tag length is counted
            // from there, so seeking to seek_pos+tag_length reaches the next tag even when a tag
            // was not fully read.
            seek_pos=raf.getFilePointer();

            tag_length=raf.readLong();
            if (tag.equals(FILENAME))
            {
                filename = raf.readUTF();
            }
            else if (tag.equals(DATA)) 
            {
                // The data size is the tag length less the 8-byte length field, so a 100-byte file
                // has a tag length of 108.
                data=new byte[(int)(tag_length-(raf.getFilePointer()-seek_pos))];
                raf.readFully(data);
                // Data is written only if a Filename tag came earlier in the block and resolves
                // inside the data directory; otherwise the bytes are read and discarded.
                if (filename!=null && isInsideDataDir(filename)) 
                {
                    String path, new_path;
                    // save data to a file under filename
                    // first create all the dirs under data/
                    File f;
                    int index0, index1;
                    path=WebContext.DIR_DATA;
                    index0=0;
                    index1=filename.indexOf(separator);
                    // For news/img/a.gif this creates DIR_DATA/news and DIR_DATA/news/img if they
                    // are missing, then writes DIR_DATA/news/img/a.gif.
                    while (index1!=-1)
                    {
                        new_path=path+File.separator+filename.substring(index0, index1);
                        f=new File(new_path);
                        path=new_path;
                        if (!f.exists())
                        {
                            f.mkdir();
                        }
                        
                        index0=index1+separator.length();
                        index1=filename.indexOf(separator, index0);
                    }
                    // index0 is the offset of the filename alone
                    new_path=path+File.separator+filename.substring(index0);
                    try 
                    {
                        FileOutputStream fos=new FileOutputStream(new_path);
                        try
                        {
                            fos.write(data);
                        }
                        finally
                        {
                            fos.close();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.error_log.println("Error saving ChannelFile to "+new_path);
                    }
                }
            }
            else // ignore any elements we don't recognize
            {
                Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: "+tag+" size: "+tag_length);
            }
            // skip to next block;
            raf.seek(seek_pos+tag_length);
            pos=raf.getFilePointer();
        }
    }

    synchronized public void save(RandomAccessFile raf) throws IOException
    {
        long start_pos;
        byte data[];
        start_pos=raf.getFilePointer();
        // The start position written here is only a placeholder, overwritten at the end with the
        // block length end_pos-start_pos.
        raf.writeLong(start_pos);
        raf.writeUTF(VERSION);

        try 
        {
            File f_in=new File(WebContext.DIR_DATA+File.separator+filename);
            if (isInsideDataDir(filename) && f_in.exists())
            {
                FileInputStream fis;
                fis=new FileInputStream(f_in);
                data=new byte[(int)f_in.length()];
                long data_end,bytes_read;
                bytes_read=fis.read(data);
                fis.close();
                WebUtil.writeRAF(raf, FILENAME, filename);
                raf.writeUTF(DATA);
                long seek_pos=raf.getFilePointer();
                // This is a placeholder length, patched below to data_end-seek_pos so that it
                // includes its own 8 bytes, as read expects.
                raf.writeLong(bytes_read);
                raf.write(data);

                // save data
                data_end=raf.getFilePointer();
                raf.seek(seek_pos);
                raf.writeLong(data_end-seek_pos);
                raf.seek(data_end);
            }
        }
        catch (IOException e)
        {
            // After a logged error, the block is still closed with its length set to whatever was
            // written so far.
            Log.error_log.println("Error saving ChannelFile "+filename+" "+e.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
        }

        long end_pos=raf.getFilePointer();
        raf.seek(start_pos);
        raf.writeLong(end_pos-start_pos);
        raf.seek(end_pos);
    }

    private static boolean isInsideDataDir(String name)
    {
        try
        {
            // Both paths are canonical, which resolves .. segments, and the base gets a trailing
            // separator, so a name such as ../x, or ../data2/x next to a data directory named
            // data, fails the prefix test; an IOException counts as outside.
            String base=new File(WebContext.DIR_DATA+File.separator).getCanonicalPath();
            if (!base.endsWith(File.separator))
                base=base+File.separator;
            String target=new File(WebContext.DIR_DATA+File.separator+name).getCanonicalPath();
            return target.startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public boolean equals(Object obj)
    {
        // Two ChannelFiles are equal when their filenames are equal or both are null.
        if (!(obj instanceof ChannelFile)) return false;

        ChannelFile cf=(ChannelFile) obj;
        if (cf!=null && (cf.filename==null ? filename==null : cf.filename.equals(filename))) 
            return true;
        return false;
    }

    public String toString()
    {
        return "Filename: ["+filename+"]";
    }
}
