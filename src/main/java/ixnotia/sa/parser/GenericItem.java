/*
 * Provides a base item holding an attribute, key, value, rank, a list of sources and a set of
 * status bits. Two items are equal when both attribute and key match. merge then adds the other
 * item's unseen sources and takes its value. save and read store the fields in a RandomAccessFile
 * as a length-prefixed, version-tagged record of named sub-records. Because of that layout, read
 * can skip a record of another version and any tag it does not know.
 */
package ixnotia.sa.parser;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class GenericItem implements Item, Cloneable, RAFSerializable {
  /**
   * This string is written into every saved record, and read skips any record whose version
   * differs.
   */
  public static String VERSION = "1.0";
  /**
   * These tags label each saved field; renaming them stops existing files from being read back.
   */
  private static String RANK = "Rank", KEY = "Key", 
                        ATTRIBUTE = "Attribute",
                        VALUE = "Value", SOURCES = "Sources";
  int rank;
  String key, attr, value;
  Vector sources = new Vector();
  /**
   * Holds Item's STATUS_ bits, combined with OR.
   */
  long status;

  public GenericItem() {}
  
  //A null source is not recorded.
  public GenericItem(String attr, String key, String value, Object source) {
    this.key = key;
    this.attr = attr;
    this.value = value;
    if (source != null)
      sources.addElement(source);
  }
  
  public Object getAttribute() {
    return attr;
  }
  
  public Object getKey() {
    return key;
  }
  
  public Object getValue() {
    return value;
  }
 
  /**
   * Returns the first source of this item.
   *
   * @return java.lang.Object
   */
  public Object getMajorSource() {
    // Returns null when the item has no sources.
    return (sources != null && sources.size() > 0) ? sources.elementAt(0) : null;
  }
 
  public Object[] getSources() {
    if (sources == null) return null;
    
    Object[] ret = new Object[sources.size()];
    sources.copyInto(ret);
    return ret;
  }
  
  public int getRank() {
    return rank;
  }
  
  public void setRank(int rank) {
    this.rank = rank;
  }
  
  public String toHTML(HTTPRequest req) {
    return (value == null) ? "" : value;
  }
  
    public void clearStatus(long s) {
	    // Only the bits in s are cleared. For example, status 3 with clearStatus(1) leaves 2.
	    status &= ~s;
  }

  public void setStatus(long s) { 
	    status |= s;
  }

  public boolean getStatus(long s) {
    // Returns true if any bit of s is set, so getStatus(3) is true when only STATUS_VIEWED is set.
    if ((status & s) == 0)
      return false;
    return true;
  }

  public void highlight(String query, UserProfile up) {
  }
  
  public boolean equals(Object obj) {
    if (obj == null) return false;
    boolean flag = false;
    if (obj instanceof Item) {
      Item item = (Item) obj;
      flag = getAttribute().equals(item.getAttribute()) &&
             getKey().equals(item.getKey());
    }
    return flag;
  }
  
  public void merge(Item i) {
    // An item that is not a GenericItem, or has a different attribute or key, leaves this one
    // unchanged.
    if (i instanceof GenericItem && this.equals(i)) {
      Log.trace_log.println(Log.LOG_LEVEL_ALL,
                            "Merge generic item: old item: " + this + 
                            " with another item: " + i);
      
      GenericItem gi = (GenericItem) i;
      Vector other_src = gi.sources;
      int sz = other_src.size();
      for (int j = 0; j < sz; j++) {
        Object src = other_src.elementAt(j);
        if (! sources.contains(src)) sources.addElement(src);
      }

      //We always use the new one.
      this.value = gi.value;

      Log.trace_log.println(Log.LOG_LEVEL_ALL, 
                            "After merge generic item: " + this);
    }
  }
  
  public Object clone() {
    // Status bits are not copied, so a clone starts with status 0.
    GenericItem item = new GenericItem(attr, key, value, null);
    if (sources != null)
      item.sources = (Vector) sources.clone();
    item.rank = rank;
    return item;
  }
        
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(attr + "\t: [");
    sb.append(value);
    sb.append("]");
    return sb.toString();
  }
  
  /*************************** Implementation of RAFSerilaize **********************/
  public void save(RandomAccessFile raf) throws IOException {
    long start = raf.getFilePointer();
    // This long is a placeholder, later overwritten with the record length measured from start.
    // For example, start 100 and an end pointer of 160 store 60 at offset 100, then the pointer
    // returns to 160.
    raf.writeLong(start);
    raf.writeUTF(VERSION);
    
    //Now write out sub elements.
    WebUtil.writeRAF(raf, ATTRIBUTE, attr);
    WebUtil.writeRAF(raf, KEY,       key);
    WebUtil.writeRAF(raf, VALUE,     value);
    WebUtil.writeRAF(raf, RANK,      rank);
    WebUtil.writeRAF(raf, SOURCES,   sources);
    
    //Retrieve the end of object position.
    long last = raf.getFilePointer();
    
    //Move file pointer back to start of the record.
    raf.seek(start);
    //Save the effective object size.
    raf.writeLong(last - start);
    
    //Move file pointer back to the end of file.
    raf.seek(last);
  }
  
  public void read(RandomAccessFile raf) throws IOException {
    long start = raf.getFilePointer();
    // classSize counts from start, so start + classSize is the first byte after this record.
    long classSize = raf.readLong();
    
    String version = raf.readUTF();
    if (! version.equals(VERSION)) {
      raf.seek(start + classSize);
      return;
    }
    
    //Now loop through all sub-calsses defined in this version.
    for (;;) {
      long pos = raf.getFilePointer();
      // Each sub-record is a UTF tag, a long length and then the data; the loop stops when the
      // pointer reaches the record end.
      if (pos >= (start + classSize)) break; //Read till full object.
      
      String key = raf.readUTF();
      long sizePos = raf.getFilePointer();
      long size = raf.readLong();
      if (key.equals(RANK)) {
        rank = raf.readInt();
      } else if (key.equals(KEY)) {
        this.key = raf.readUTF();
      } else if (key.equals(ATTRIBUTE)) {
        attr = raf.readUTF();
      } else if (key.equals(VALUE)) {
        value = raf.readUTF();
      } else if (key.equals(SOURCES)) {
        // The sources read from the file are appended to the sources this item already holds.
        WebUtil.readRAFVector(raf, sources);
      } else {
        //Skip all unrecognized items.
        Log.trace_log.println(Log.LOG_LEVEL_ALL, 
                              "Ignore tag: " + key + " size: " + size);
        // The skip lands at sizePos + size, so an unknown tag is stepped over only if its stored
        // size is measured from its length field.
        raf.seek(sizePos + size); //Skip record.
      }
    }
  }
}
