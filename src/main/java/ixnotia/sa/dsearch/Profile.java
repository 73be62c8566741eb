package ixnotia.sa.dsearch;

import ixnotia.sa.util.RAFSerializable;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class Profile implements RAFSerializable, Cloneable
{
    public String getCatID() { return null; }
    public void setCatID(String id) {}
    public void setUserProfile(UserProfile up) {}
    public void save(RandomAccessFile raf) throws IOException {}
    public void read(RandomAccessFile raf) throws IOException {}
    public Object clone() { try { return super.clone(); } catch (CloneNotSupportedException e) { return null; } }
}
