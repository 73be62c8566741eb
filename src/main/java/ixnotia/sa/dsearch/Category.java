package ixnotia.sa.dsearch;

import ixnotia.sa.handler.ImportHandler;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.ChannelFile;
import ixnotia.sa.util.HashQueue;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A category ("channel"): its description, its sources and related categories, and its own
 * default profile. The registry of all categories is kept in memory, sorted by name, and each
 * category on disk in DIR_DATA/categories/<id>/properties.dat, in the record format of
 * SearchEngine.
 */
public class Category implements RAFSerializable {

  private static String VERSION = "1.0";

  /** indexed by the type: distributed search, search link, content, folder **/
  public static String[] profile_class_names = {
    "ixnotia.sa.dsearch.DSProfile", "ixnotia.sa.dsearch.SLProfile",
    "ixnotia.sa.dsearch.GenericProfile", "ixnotia.sa.dsearch.GenericProfile" };

  private static final int TYPE_FOLDER = 3;

  private static int LOCAL = 1;
  private static int PRIVATE = 2;

  /** the export file: a record per id with these tags **/
  static final String EXPORT_VERSION = "1.0";
  static final String EXPORT_ID = "ID";
  static final String EXPORT_STATUS = "Status";
  static final String EXPORT_FILE = "File";

  private static final String GUIDE_ID = "_guide";
  private static final String HOME_ID = "_home";
  private static final String WEB_ID = "Web";

  /** attribute tags of properties.dat **/
  private static String ID = "ID";
  private static String NAME = "Name";
  private static String TYPE = "Type";
  private static String DESCRIPTION = "Description";
  private static String INSTRUCTIONS = "Instructions";
  private static String EXAMPLE = "Example";
  private static String KEYWORDS = "Keywords";
  private static String PARENT = "Parent";
  private static String CREATOR = "Creator";
  private static String PROPERTY = "Property";
  private static String IMAGE = "Image";
  private static String HELP = "Help";
  private static String SPLASH = "Splash";
  private static String SEARCH_TEMPLATE = "Search template";
  private static String FIELD_TEMPLATE = "Field template";
  private static String CUSTOMIZE_TEMPLATE = "Customize template";
  private static String SOURCES = "Sources";
  private static String RELATED = "Related";
  private static String LAST_MODIFIED = "Last modified";
  private static String LAST_UPDATED = "Last updated";
  private static String FREQUENCY = "Frequency";
  private static String PROFILE = "Profile";

  private String id = "";
  private String name = "";
  private int type = 0;
  private String description = "";
  private String instructions = "";
  private String example = "";
  private Vector keywords = new Vector();
  private String parent = "";
  private String creator = "";
  private int property = 0;
  private String image = "";
  private String help = "";
  private String splash = "";
  private String searchTemplate = "";
  private String fieldTemplate = "";
  private String customizeTemplate = "";
  private Vector sources = new Vector();
  private Vector related = new Vector();
  private long lastModifyTime = 0;
  private long lastUpdateTime = 0;
  private long frequency = WebConstants.ONE_WEEK;
  private Profile profile;

  // not saved: a category read from disk is loaded
  private boolean loaded = false;
  private boolean updating = false;
  private int status = 0;

  /** id -> category, sorted by name **/
  private static HashQueue all_cats = new HashQueue();

  public Category() {
  }

  /**
   * (Re)loads the registry from DIR_DATA/categories and creates the guide, home and Web
   * categories when they are missing; Web searches the built-in source and lends its help page
   * to the help of any page. The placeholders of the last guide are made again.
   */
  public static synchronized void reset() {
    all_cats = new HashQueue();
    String[] files = categoriesDir().list();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        File f = new File(catDir(files[i]), "properties.dat");
        if (!f.exists()) continue;
        Category cat = read(f.getPath());
        if (cat != null) addCat(cat);
      }
    }
    if (getCat(GUIDE_ID, false) == null) {
      addBuiltIn(GUIDE_ID, "Category Guide", 2, "Find categories and subscribe to them.",
                 "/CategorySearch", "");
    }
    if (getCat(HOME_ID, false) == null) {
      addBuiltIn(HOME_ID, "Home", 2, "", "", "");
    }
    if (getCat(WEB_ID, false) == null) {
      addBuiltIn(WEB_ID, "Web", 0, "Search the World Wide Web.", "", "help.htm");
    }
    mergeGuide();
  }

  private static void addBuiltIn(String id, String name, int type, String description,
                                 String splash, String help) {
    Category cat = new Category();
    cat.setID(id);
    cat.setName(name);
    cat.setType(type);
    cat.setDescription(description);
    cat.splash = splash;
    cat.help = help;
    cat.setCreator(WebContext.getServerName() + ":" + WebContext.getPort());
    cat.setLocal(true);
    cat.setPrivate(type != 0);
    if (type == 0) {
      cat.addSource(SearchEngine.IXNOTIA_ID);
      ((GenericProfile) cat.getProfile()).selectSource(SearchEngine.IXNOTIA_ID);
    }
    cat.setLoaded(true);
    cat.save(true);
    addCat(cat);
  }

  public static Category getCat(String id) {
    return getCat(id, true);
  }

  /**
   * Null for a null, empty or unknown id. With load, a category missing from the registry is
   * read from its directory.
   */
  public static synchronized Category getCat(String id, boolean load) {
    if (id == null || id.length() == 0) return null;
    Category cat = (Category) all_cats.get(id);
    if (cat == null && load) {
      File dir = catDir(id);
      if (dir != null && new File(dir, "properties.dat").exists()) {
        cat = read(new File(dir, "properties.dat").getPath());
        if (cat != null) addCat(cat);
      }
    }
    return cat;
  }

  /** the ids of all categories, sorted by name **/
  public static synchronized Vector getCategories(boolean b) {
    return (Vector) all_cats.keys().clone();
  }

  /** inserts the category at its place by name, replacing an entry with the same id **/
  public static synchronized void addCat(Category c) {
    String id = c.getID();
    all_cats.remove(id);
    Vector keys = all_cats.keys();
    int place;
    for (place = 0; place < keys.size(); place++) {
      Category cur = (Category) all_cats.get(keys.elementAt(place));
      if (cur.getName().compareTo(c.getName()) > 0) break;
    }
    all_cats.addAt(id, c, place);
  }

  /**
   * Removes the category from the registry and from disk, and from the related lists of the
   * others. The guide and home categories cannot be removed.
   */
  public static synchronized boolean removeCat(String id) {
    if (id.equals(GUIDE_ID) || id.equals(HOME_ID) || id.equals(WEB_ID)) return false;
    all_cats.remove(id);
    Vector keys = all_cats.keys();
    for (int i = 0; i < keys.size(); i++) {
      Category cat = (Category) all_cats.get(keys.elementAt(i));
      if (cat.isCatRelated(id)) {
        cat.removeRelatedCat(id);
        cat.save(true);
      }
    }
    File dir = catDir(id);
    if (dir != null) {
      String[] files = dir.list();
      for (int i = 0; files != null && i < files.length; i++) {
        new File(dir, files[i]).delete();
      }
      dir.delete();
    }
    return true;
  }

  /** ids of the entries without a known parent **/
  public static synchronized Vector getRootCategories() {
    Vector v = new Vector();
    Vector keys = all_cats.keys();
    for (int i = 0; i < keys.size(); i++) {
      Category cat = (Category) all_cats.get(keys.elementAt(i));
      if (all_cats.get(cat.getParent()) == null) v.addElement(cat.getID());
    }
    return v;
  }

  public static String getDefaultCatID() {
    return GUIDE_ID;
  }

  /**
   * Returns null on any error, including a missing file or a record without an id.
   */
  public static Category read(String path) {
    RandomAccessFile raf = null;
    Category cat = null;
    try {
      raf = new RandomAccessFile(path, "r");
      cat = new Category();
      cat.read(raf);
      raf.close();
      if (cat.id.length() == 0) throw new IOException("Not a category record");
      cat.loaded = true;
    } catch (Exception e) {
      Log.error_log.println("Error reading " + path);
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
      return null;
    }
    return cat;
  }

  /** saves every loaded category without changing its modify time **/
  public static synchronized void saveAll() {
    Vector keys = all_cats.keys();
    for (int i = 0; i < keys.size(); i++) {
      Category cat = (Category) all_cats.get(keys.elementAt(i));
      if (cat.isLoaded()) cat.save(false);
    }
  }

  public static synchronized void setLocalAll() {
    Vector keys = all_cats.keys();
    for (int i = 0; i < keys.size(); i++) {
      ((Category) all_cats.get(keys.elementAt(i))).setLocal(true);
    }
  }

  public static synchronized void setCreatorAll(String hostPort) {
    Vector keys = all_cats.keys();
    for (int i = 0; i < keys.size(); i++) {
      ((Category) all_cats.get(keys.elementAt(i))).setCreator(hostPort);
    }
  }

  public static synchronized void setUpdateFrequencyAll(long ms) {
    Vector keys = all_cats.keys();
    for (int i = 0; i < keys.size(); i++) {
      ((Category) all_cats.get(keys.elementAt(i))).setFrequency(ms);
    }
  }

  /** the start page of each default profile: the search page if there is one, else the splash **/
  public static synchronized void setStartPageAll() {
    Vector keys = all_cats.keys();
    for (int i = 0; i < keys.size(); i++) {
      Category cat = (Category) all_cats.get(keys.elementAt(i));
      Profile p = cat.getProfile();
      if (p instanceof GenericProfile) {
        ((GenericProfile) p).setStartPage(cat.getSearchPage() != null ? "_search" : "_splash");
      }
    }
  }

  /**
   * Writes one guide record, as /Export lists it: "Key: value" lines, each value on one line,
   * and an empty line that ends the record.
   */
  public static void toGuideFormat(PrintStream ps, Category c) {
    ps.println("Name: " + oneLine(c.getName()));
    ps.println("ID: " + c.getID());
    ps.println("Description: " + oneLine(c.getDescription()));
    ps.println("Keywords: " + oneLine(WebUtil.getString(c.getKeywords())));
    ps.println("Parent: " + c.getParent());
    ps.println("Type: " + c.getType());
    ps.println("Creator: " + c.getCreator());
    ps.println();
  }

  private static String oneLine(String s) {
    return s.replace('\r', ' ').replace('\n', ' ');
  }

  /**
   * Writes the file /Export sends: for each id a record with its ID and Status (the
   * ImportHandler wire codes) and, when the category is sent, a File block (ChannelFile) per
   * file of categories/<id>/ and per source of the category. A version in values (the modify
   * time the asking server has) not older than ours answers not modified.
   */
  public static void export(String file, Vector ids, Hashtable values) {
    try {
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      for (int i = 0; i < ids.size(); i++) {
        String id = (String) ids.elementAt(i);
        Category c = getCat(id);
        String status = ImportHandler.STATUS_UPDATE;
        if (c == null || !c.isLoaded() || c.isPrivate()) {
          status = ImportHandler.STATUS_NOT_EXIST;
        } else {
          try {
            if (Long.parseLong((String) values.get(id)) >= c.getLastModifyTime()) {
              status = ImportHandler.STATUS_NOT_MODIFIED;
            }
          } catch (Exception e) {
            // no version: send it
          }
        }

        long start_of_this_object = raf.getFilePointer();
        raf.writeLong(start_of_this_object);
        raf.writeUTF(EXPORT_VERSION);
        WebUtil.writeRAF(raf, EXPORT_ID, id);
        WebUtil.writeRAF(raf, EXPORT_STATUS, status);
        if (status.equals(ImportHandler.STATUS_UPDATE)) {
          String[] files = catDir(id).list();
          for (int j = 0; files != null && j < files.length; j++) {
            if (new File(catDir(id), files[j]).isFile()) {
              WebUtil.writeRAF(raf, EXPORT_FILE,
                               new ChannelFile("categories/" + id + "/" + files[j]));
            }
          }
          Vector src = (Vector) c.getSourceIDs().clone();
          for (int j = 0; j < src.size(); j++) {
            WebUtil.writeRAF(raf, EXPORT_FILE, new ChannelFile("sources/" + src.elementAt(j)));
          }
        }
        long end_of_this_object = raf.getFilePointer();
        raf.seek(start_of_this_object);
        raf.writeLong(end_of_this_object - start_of_this_object);
        raf.seek(end_of_this_object);
      }
      raf.close();
    } catch (IOException e) {
      Log.error_log.println("Error exporting " + ids + " to " + file);
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
      new File(file).delete();
    }
  }

  /**
   * Merges DIR_DATA/admin/guide.txt into the registry: a category not here gets a placeholder
   * (not loaded, never saved) that lists it until it is fetched; a placeholder gets the guide's
   * fields; a loaded category is kept.
   */
  public static void mergeGuide() {
    File f = new File(WebContext.DIR_DATA + File.separator + "admin" + File.separator
                      + "guide.txt");
    if (!f.exists()) return;
    try {
      DataInputStream in = new DataInputStream(new FileInputStream(f));
      mergeGuide(in);
      in.close();
    } catch (IOException e) {
      Log.error_log.println("Error reading the category guide " + f);
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
    }
  }

  /**
   * Reads guide records: "Key: value" or "key=value" lines, keys in any case; an empty line
   * ends a record.
   */
  static synchronized void mergeGuide(DataInputStream in) throws IOException {
    Hashtable rec = new Hashtable();
    String line;
    while ((line = in.readLine()) != null) {
      if (line.length() == 0) {
        mergeGuideRecord(rec);
        rec = new Hashtable();
        continue;
      }
      int k = line.indexOf(": ");
      int skip = 2;
      if (k == -1) {
        k = line.indexOf('=');
        skip = 1;
      }
      if (k != -1) rec.put(line.substring(0, k).toLowerCase(), line.substring(k + skip));
    }
  }

  private static void mergeGuideRecord(Hashtable rec) {
    String id = guideValue(rec, "id");
    if (id.length() == 0 || catDir(id) == null) return;
    Category c = (Category) all_cats.get(id);
    if (c != null && c.isLoaded()) return;
    if (c == null) {
      c = new Category();
      c.setID(id);
    }
    c.setName(guideValue(rec, "name").length() > 0 ? guideValue(rec, "name") : id);
    try {
      c.setType(Integer.parseInt(guideValue(rec, "type").trim()));
    } catch (Exception e) {
      c.setType(2);
    }
    c.setDescription(guideValue(rec, "description"));
    Vector keywords = new Vector();
    StringTokenizer st = new StringTokenizer(guideValue(rec, "keywords"), ",");
    while (st.hasMoreTokens()) {
      String t = st.nextToken().trim();
      if (t.length() > 0) keywords.addElement(t);
    }
    c.setKeywords(keywords);
    c.setParent(guideValue(rec, "parent"));
    c.setCreator(guideValue(rec, "creator"));
    addCat(c);
  }

  private static String guideValue(Hashtable rec, String key) {
    String s = (String) rec.get(key);
    return s == null ? "" : s;
  }

  private static File categoriesDir() {
    return new File(WebContext.DIR_DATA + File.separator + "categories");
  }

  /**
   * The directory of a category, or null when the id leads anywhere but to a direct
   * subdirectory of the categories directory.
   */
  private static File catDir(String id) {
    File dir = new File(categoriesDir(), id);
    try {
      File parent = dir.getCanonicalFile().getParentFile();
      if (parent != null && parent.equals(categoriesDir().getCanonicalFile())) {
        return dir;
      }
    } catch (IOException e) {
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
    }
    return null;
  }

  /** a new profile of the class for the type, or null **/
  private static Profile newProfile(int type, String id) {
    try {
      Profile p = (Profile) Class.forName(profile_class_names[type]).newInstance();
      p.setCatID(id);
      return p;
    } catch (Exception e) {
      Log.error_log.println("Cannot create the profile of category " + id + " type " + type);
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
      return null;
    }
  }

  public synchronized String getID() {
    return id;
  }

  public synchronized void setID(String s) {
    id = s;
    if (profile != null) profile.setCatID(s);
  }

  public synchronized String getName() {
    return name;
  }

  public synchronized void setName(String s) {
    name = s;
  }

  public synchronized String getDescription() {
    return description;
  }

  public synchronized void setDescription(String s) {
    description = s;
  }

  public synchronized String getInstructions() {
    return instructions;
  }

  public synchronized void setInstructions(String s) {
    instructions = s;
  }

  public synchronized String getExample() {
    return example;
  }

  public synchronized void setExample(String s) {
    example = s;
  }

  public synchronized Vector getKeywords() {
    return keywords;
  }

  public synchronized void setKeywords(Vector v) {
    keywords = v;
  }

  /** the id of the parent folder, "" at the root **/
  public synchronized String getParent() {
    return parent;
  }

  public synchronized void setParent(String s) {
    parent = s;
  }

  public Vector getChildren() {
    Vector v = new Vector();
    Vector ids = getCategories(true);
    String myid = getID();
    for (int i = 0; i < ids.size(); i++) {
      Category cat = getCat((String) ids.elementAt(i), false);
      if (cat != null && cat.getParent().equals(myid)) v.addElement(cat.getID());
    }
    return v;
  }

  public synchronized boolean isFolder() {
    return type == TYPE_FOLDER;
  }

  public synchronized int getType() {
    return type;
  }

  /** a new type whose profile class differs gets a new default profile **/
  public synchronized void setType(int t) {
    String class_name = profile_class_names[t];
    type = t;
    if (profile != null && !profile.getClass().getName().equals(class_name)) {
      profile = null;
    }
  }

  public synchronized String getHTMLImage() {
    return image;
  }

  public synchronized String getHelpFile() {
    return help;
  }

  public synchronized String getSplashPage() {
    return splash;
  }

  /** null when the category has no search page **/
  public synchronized String getSearchPage() {
    if (type == 0 || type == 1 || searchTemplate.length() > 0) {
      return "/SearchPage?cat=" + id;
    }
    return null;
  }

  public synchronized String getSearchTemplate() {
    return searchTemplate;
  }

  public synchronized String getSearchFieldTemplate() {
    return fieldTemplate;
  }

  public synchronized String getCustomizeTemplate() {
    return customizeTemplate;
  }

  public synchronized Vector getSourceIDs() {
    return sources;
  }

  public synchronized void addSource(String id) {
    if (!sources.contains(id)) sources.addElement(id);
  }

  public synchronized void removeSource(String id) {
    sources.removeElement(id);
  }

  public synchronized void setSourceOrder(Vector v) {
    sources = reorder(sources, v);
  }

  public synchronized boolean isSourceSelected(String id) {
    return sources.contains(id);
  }

  /**
   * The ids a search can select: a general source's id, and id.key for each collection of an
   * Ultraseek source. Unknown sources are left out.
   */
  public String[] getEngineAndCollections() {
    Vector ids = (Vector) getSourceIDs().clone();
    Vector v = new Vector();
    for (int i = 0; i < ids.size(); i++) {
      String id = (String) ids.elementAt(i);
      SearchEngine engine = SearchEngine.getSource(id);
      if (engine == null) continue;
      if (engine.getType() == SearchEngine.TYPE_ULTRASEEK) {
        Item[] collections = engine.getCollections();
        for (int j = 0; j < collections.length; j++) {
          v.addElement(id + "." + collections[j].getKey());
        }
      } else {
        v.addElement(id);
      }
    }
    String[] result = new String[v.size()];
    v.copyInto(result);
    return result;
  }

  public synchronized Vector getRelatedCatIDs() {
    return related;
  }

  public synchronized void addRelatedCat(String id) {
    if (!related.contains(id)) related.addElement(id);
  }

  public synchronized void removeRelatedCat(String id) {
    related.removeElement(id);
  }

  public synchronized boolean isCatRelated(String id) {
    return related.contains(id);
  }

  public synchronized void setRelatedCatOrder(Vector v) {
    related = reorder(related, v);
  }

  /** the ids of list in the order of order; unknown ids are ignored, missing ones go last **/
  private static Vector reorder(Vector list, Vector order) {
    Vector v = new Vector();
    for (int i = 0; i < order.size(); i++) {
      Object o = order.elementAt(i);
      if (list.contains(o) && !v.contains(o)) v.addElement(o);
    }
    for (int i = 0; i < list.size(); i++) {
      if (!v.contains(list.elementAt(i))) v.addElement(list.elementAt(i));
    }
    return v;
  }

  /** the category's own default profile, always the same object **/
  public synchronized Profile getProfile() {
    if (profile == null) profile = newProfile(type, id);
    return profile;
  }

  /** a copy of the default profile for one user **/
  public synchronized Profile getClonedProfile() {
    Profile p = getProfile();
    return p == null ? null : (Profile) p.clone();
  }

  public synchronized String getCreator() {
    return creator;
  }

  public synchronized void setCreator(String s) {
    creator = s;
  }

  public synchronized boolean isLocal() {
    return (property & LOCAL) != 0;
  }

  public synchronized void setLocal(boolean b) {
    if (b) property |= LOCAL;
    else property &= ~LOCAL;
  }

  public synchronized boolean isPrivate() {
    return (property & PRIVATE) != 0;
  }

  public synchronized void setPrivate(boolean b) {
    if (b) property |= PRIVATE;
    else property &= ~PRIVATE;
  }

  public synchronized boolean isLoaded() {
    return loaded;
  }

  public synchronized void setLoaded(boolean b) {
    loaded = b;
  }

  public synchronized boolean isUpdating() {
    return updating;
  }

  public synchronized int getStatus() {
    return status;
  }

  public synchronized long getLastModifyTime() {
    return lastModifyTime;
  }

  public synchronized long getLastUpdateTime() {
    return lastUpdateTime;
  }

  public synchronized long getFrequency() {
    return frequency;
  }

  public synchronized void setFrequency(long ms) {
    frequency = ms;
  }

  public synchronized void setLastUpdateTime(long t) {
    lastUpdateTime = t;
  }

  public synchronized void setUpdating(boolean b) {
    updating = b;
    notifyAll();
  }

  /** 0 ok, 1 error, 2 does not exist at the creator **/
  public synchronized void setStatus(int s) {
    status = s;
  }

  /**
   * Fetches the category from its creator, unless it is local or made here; one update at a
   * time. With wait, returns when the update is over or after timeout ms.
   */
  public void updateFromCreator(boolean wait, int timeout) {
    String host = getCreator();
    if (isLocal() || host.length() == 0
        || host.equals(WebContext.getServerName() + ":" + WebContext.getPort())) {
      return;
    }
    synchronized (Category.class) {
      if (!isUpdating()) {
        Vector v = new Vector();
        v.addElement(getID());
        Log.channel_log.println("Updating from " + host + " " + v);
        new ChannelUpdateThread(host, v, true);
      }
    }
    long end = System.currentTimeMillis() + timeout;
    synchronized (this) {
      long left;
      while (wait && updating && (left = end - System.currentTimeMillis()) > 0) {
        try {
          wait(left);
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  public synchronized void read(RandomAccessFile raf) throws IOException {
    keywords = new Vector();
    sources = new Vector();
    related = new Vector();

    long start_of_this_object = raf.getFilePointer();
    long object_size = raf.readLong();
    String version = raf.readUTF();
    if (!version.equals(VERSION)) {
      raf.seek(start_of_this_object + object_size);
      return;
    }

    long cur_pos = raf.getFilePointer();
    while (cur_pos < start_of_this_object + object_size) {
      String attribute = raf.readUTF();
      long start_of_attribute = raf.getFilePointer();
      long attribute_size = raf.readLong();

      if (attribute.equals(ID)) {
        id = raf.readUTF();
      } else if (attribute.equals(NAME)) {
        name = raf.readUTF();
      } else if (attribute.equals(TYPE)) {
        type = raf.readInt();
      } else if (attribute.equals(DESCRIPTION)) {
        description = raf.readUTF();
      } else if (attribute.equals(INSTRUCTIONS)) {
        instructions = raf.readUTF();
      } else if (attribute.equals(EXAMPLE)) {
        example = raf.readUTF();
      } else if (attribute.equals(KEYWORDS)) {
        WebUtil.readRAFVector(raf, keywords);
      } else if (attribute.equals(PARENT)) {
        parent = raf.readUTF();
      } else if (attribute.equals(CREATOR)) {
        creator = raf.readUTF();
      } else if (attribute.equals(PROPERTY)) {
        property = raf.readInt();
      } else if (attribute.equals(IMAGE)) {
        image = raf.readUTF();
      } else if (attribute.equals(HELP)) {
        help = raf.readUTF();
      } else if (attribute.equals(SPLASH)) {
        splash = raf.readUTF();
      } else if (attribute.equals(SEARCH_TEMPLATE)) {
        searchTemplate = raf.readUTF();
      } else if (attribute.equals(FIELD_TEMPLATE)) {
        fieldTemplate = raf.readUTF();
      } else if (attribute.equals(CUSTOMIZE_TEMPLATE)) {
        customizeTemplate = raf.readUTF();
      } else if (attribute.equals(SOURCES)) {
        WebUtil.readRAFVector(raf, sources);
      } else if (attribute.equals(RELATED)) {
        WebUtil.readRAFVector(raf, related);
      } else if (attribute.equals(LAST_MODIFIED)) {
        lastModifyTime = raf.readLong();
      } else if (attribute.equals(LAST_UPDATED)) {
        lastUpdateTime = raf.readLong();
      } else if (attribute.equals(FREQUENCY)) {
        frequency = raf.readLong();
      } else if (attribute.equals(PROFILE)) {
        // the type is written before the profile
        profile = newProfile(type, id);
        if (profile != null) profile.read(raf);
      } else {
        Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + attribute + " size: " + attribute_size);
      }

      raf.seek(start_of_attribute + attribute_size);
      cur_pos = raf.getFilePointer();
    }
    if (profile != null) profile.setCatID(id);
  }

  public synchronized void save(RandomAccessFile raf) throws IOException {
    long start_of_this_object = raf.getFilePointer();
    raf.writeLong(start_of_this_object);
    raf.writeUTF(VERSION);

    WebUtil.writeRAF(raf, ID, id);
    WebUtil.writeRAF(raf, NAME, name);
    WebUtil.writeRAF(raf, TYPE, type);
    WebUtil.writeRAF(raf, DESCRIPTION, description);
    WebUtil.writeRAF(raf, INSTRUCTIONS, instructions);
    WebUtil.writeRAF(raf, EXAMPLE, example);
    WebUtil.writeRAF(raf, KEYWORDS, keywords);
    WebUtil.writeRAF(raf, PARENT, parent);
    WebUtil.writeRAF(raf, CREATOR, creator);
    WebUtil.writeRAF(raf, PROPERTY, property);
    WebUtil.writeRAF(raf, IMAGE, image);
    WebUtil.writeRAF(raf, HELP, help);
    WebUtil.writeRAF(raf, SPLASH, splash);
    WebUtil.writeRAF(raf, SEARCH_TEMPLATE, searchTemplate);
    WebUtil.writeRAF(raf, FIELD_TEMPLATE, fieldTemplate);
    WebUtil.writeRAF(raf, CUSTOMIZE_TEMPLATE, customizeTemplate);
    WebUtil.writeRAF(raf, SOURCES, sources);
    WebUtil.writeRAF(raf, RELATED, related);
    WebUtil.writeRAF(raf, LAST_MODIFIED, lastModifyTime);
    WebUtil.writeRAF(raf, LAST_UPDATED, lastUpdateTime);
    WebUtil.writeRAF(raf, FREQUENCY, frequency);
    Profile p = getProfile();
    if (p != null) WebUtil.writeRAF(raf, PROFILE, p);

    long end_of_this_object = raf.getFilePointer();
    raf.seek(start_of_this_object);
    raf.writeLong(end_of_this_object - start_of_this_object);
    raf.seek(end_of_this_object);
  }

  /**
   * Writes categories/<id>/properties.dat, the profile included. modified marks the definition
   * as changed now.
   */
  public synchronized void save(boolean modified) {
    if (modified) lastModifyTime = System.currentTimeMillis();
    try {
      File dir = catDir(id);
      if (dir == null || id.length() == 0) {
        throw new IOException("Invalid category ID: " + id);
      }
      dir.mkdirs();
      RandomAccessFile raf = new RandomAccessFile(new File(dir, "properties.dat"), "rw");
      save(raf);
      raf.setLength(raf.getFilePointer());
      raf.close();
    } catch (IOException e) {
      Log.error_log.println("Error saving category " + name + " [" + id + "]");
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
    }
  }
}
