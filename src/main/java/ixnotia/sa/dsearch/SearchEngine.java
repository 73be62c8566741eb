/*
 * Describes one search source, keeps a name-sorted cache of sources and stores each source as a
 * file under the sources data directory. An instance holds the settings for building requests to
 * the source, and a TYPE_ULTRASEEK instance also holds the collections fetched from its server.
 * Instance setters enforce the type rules, save and read write and read a length-prefixed,
 * attribute-tagged record, and the static methods tie those records to the cache. reset must run
 * before getSource, getAllSourceIDs or addToSourceList, because it creates all_sources.
 * generateSources builds source files from a tagged text file.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.parser.GenericItem;
import ixnotia.sa.parser.Item;
import ixnotia.sa.parser.ResultParser;
import ixnotia.sa.parser.UltraseekParser;
import ixnotia.sa.util.HashQueue;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Vector;

/**
 * The class defines the methods relevant to a Search Engine source
 * The Engine can have different types, the further methods are currently
 * defined for the ultraseek type server
 *
 */

public class SearchEngine implements RAFSerializable {

  /**
   * read compares this string with the one stored at the start of each record and skips the whole
   * record when they differ.
   */
  static public String VERSION = "1.0";

  /****
   * These are the collection ultraseek servers know about
  ****/
  private Vector collections = new Vector();

  /**
   * getHostDoc appends this query string for TYPE_ULTRASEEK sources and keeps the literal $qt$
   * token unchanged.
   */
  private static String ultra_params = "qc=&qm=0&st=1&nh=20&lk=1&rf=0&rq=0&qt=$qt$";
  /**
   * Both getHostDoc and updateCollections use this path on the server held in url_str.
   */
  private static String ultra_doc = "/saquery.spy";

  /**
   * Bit flag in property, tested by isLocal and set or cleared by setLocal without touching other
   * bits.
   */
  private static int LOCAL    = 1;

  /** request methods and types of search engine **/
  public static int GET = 0;
  public static int POST = 1;
  /**
   * The type values are indexes into type_description, and generateSources turns a "Type:" text
   * back into its index.
   */
  public static int TYPE_ULTRASEEK = 0;
  public static int TYPE_GENERAL = 1;
  public static String[] type_description = {
                  "Ultraseek Server",
                  "Generic Source"
  };

  /**
   * Indexed by GET and POST, so toReportFormat and generateSources depend on GET being 0 and POST
   * being 1.
   */
  public static String[] method_str = new String[] {"GET", "POST"}; 

  /**
   * the serialized symbolic name of the attributes,
   **/
  private static String TYPE = "Engine type";
  /**
   * These names are the keys that save writes and read matches, so renaming one makes read skip
   * that value in files already written.
   */
  private static String PROPERTY = "Property";
  private static String ID = "ID";
  private static String NAME = "Description";
  private static String URL_STR = "URL";
  private static String METHOD = "Method";
  private static String POSTDATA = "Post data";
  private static String HOME = "Home";
  private static String RESULT_PARSER = "Parser";
  private static String INPUT_PARSER = "Input Parser";
  private static String DESCRIPTION = "Comment";
  private static String COLLECTION_ITEM = "Collection Item";

  /****
     * instance variables
  ****/
  private int type = TYPE_GENERAL;
  /**
   * New sources start with the LOCAL bit set.
   */
  private int property = LOCAL;
  private String id = "";
  private String name = "";
  private String url_str = "";
  private int method = GET;
  // if method is POST, the postData contains the string which
  // has to appear in the form of post data
  private String postData = "";
  // home url string
  private String home_url_str = "";
  private String parser = "";
  private String input_parser = "";
  private String description = "";

  /** id -> source sorted by name **/
  private static HashQueue all_sources;
  /**
   * Set only after loadAll finishes without an exception, and cleared again by reset.
   */
  private static boolean loadedAll = false;

  /**
   * reset creates a source with this ID when none is found, and removeFromSourceList refuses to
   * remove it.
   */
  static final String IXNOTIA_ID = "Ixnotia";
  private static final String IXNOTIA_NAME = "Ixnotia";

  private static final String IXNOTIA_URL = "http://www.ixnotia.com/Titles?qt=$qt$&col=WW&sv=SA&lk=noframes&nh=10&rf=0";
  private static final String IXNOTIA_HOME = "http://www.ixnotia.com/";

  public SearchEngine() {
  }

  /**
   * generateSources accepts these prefixes only at the very start of a line, and toReportFormat
   * prints the same labels.
   */
  public static final String TAG_NAME="Name:";
  public static final String TAG_ID="ID:";
  public static final String TAG_TYPE="Type:";
  public static final String TAG_URL="URL:";
  public static final String TAG_METHOD="Method:";
  public static final String TAG_POST_DATA="Post Data:";
  public static final String TAG_HOME = "Home:";
  public static final String TAG_RESULT_PARSER = "Result Parser:";
  public static final String TAG_INPUT_PARSER = "Input Parser:";
  public static final String TAG_DESCRIPTION = "Description:";

  /**
   * Cleans sid with WebUtil.makeDirName and appends "-" plus the absolute value of a number from
   * the shared random generator, so two calls with the same sid usually give different IDs.
   */
  public static String getUniqueID(String sid) {
			String rndstr = String.valueOf(Math.abs(WebContext.randomGenerator.nextInt()));
			sid = WebUtil.makeDirName(sid);
			return sid + "-" + rndstr;
	}

  public synchronized String getID() {
    return id;
  }

  public synchronized void setID(String new_id) {
    id = new_id;
  }

  public synchronized String getHome() {
    return home_url_str;
  }

  public synchronized void setHome(String newhome) {
    home_url_str = newhome;
  }

  public synchronized String getParser() {
    return parser;
  }

  public synchronized void setParser(String parser) {
    // Ignored for TYPE_ULTRASEEK sources, as are setMethod, setPostData and setInputParser, so
    // setType must be called before these setters.
    if (type == TYPE_ULTRASEEK) return;
    this.parser = parser;
  }

  public synchronized int getMethod() {
    return method;
  }

  public synchronized void setMethod(int method) {
    if (type == TYPE_ULTRASEEK) return;
    this.method = method;
  }

  public synchronized int getType() {
    return type;
  }

  public synchronized void setType(int newtype) {
    type = newtype;
    // Switching to TYPE_ULTRASEEK clears the request settings that such a source doesn't use and
    // forces GET.
    if (type == TYPE_ULTRASEEK) {
      parser = "";
      input_parser = "";
      method = GET;
      postData = "";
    }
  }

  public synchronized String getPostData() {
    return postData;
  }

  public synchronized void setPostData(String postData) {
    if (type == TYPE_ULTRASEEK) return;
    // A null argument is stored as "", so getPostData never returns null after this setter.
    if (postData == null) {
      postData = "";
    }
    this.postData = postData;
  }

  /**
   * Get the http url which access the engine
   */
  public synchronized String getEngineURL() {
    return url_str;
  }

  /**
   * Set the http url which holds the the given Engine
   */
  public synchronized void setEngineURL(String url) {
    // For TYPE_ULTRASEEK only scheme, host and port are kept, and the collections are fetched
    // again only when that value changes. This can throw IllegalArgumentException from
    // updateCollections.
    if (type == TYPE_ULTRASEEK){
      String url_str_n = getURLHostPort(url);
      if (!url_str.equals(url_str_n)) {
        url_str = url_str_n;
        updateCollections();
      }
    } else {
      url_str = url;
    }
  }

  public synchronized String getInputParser() {
    return input_parser;
  }

  public synchronized void setInputParser(String parser) {
    if (type == TYPE_ULTRASEEK) return;
    input_parser = parser;
  }

  /**
   * For TYPE_ULTRASEEK the result is url_str followed by ultra_doc and ultra_params; other types
   * use the stored URL as it is.
   */
  public synchronized String getHostDoc() {
    if (type == TYPE_ULTRASEEK) {
      return url_str + ultra_doc + "?" + ultra_params;
    } else {
      return url_str;
    }
  }

  public synchronized String getName() {
    return name;
  }

  public synchronized void setName(String aName) {
    name = aName;
  }

  public synchronized String getDescription() {
    return description;
  }

  public synchronized void setDescription(String aDescription) {
    description = aDescription;
  }

  public synchronized boolean isLocal() {
    // Tests only the LOCAL bit, so other bits in property don't affect the result.
    return ((property & LOCAL) != 0);
  }

  public synchronized void setLocal(boolean local) {
    if (local) {
      property |= LOCAL;
    } else {
      property &= (~LOCAL);
    }
  }

  /**
   * Returns collections set
   */
  public synchronized Item[] getCollections(){
    // Copies the references into a new array, so resizing the array doesn't change the stored
    // list, but each Item is the one held here.
    Item[] items = new Item[collections.size()];
    collections.copyInto(items);
    return items;
  }

  /**
   * Update collections set
   */
  public synchronized void updateCollections() throws IllegalArgumentException {
    // Non-TYPE_ULTRASEEK sources keep their collection list unchanged and make no network request.
    if (type != TYPE_ULTRASEEK) return;

    DataInputStream dis = null;
    try {
      /** build parser **/
      ResultParser parser = new UltraseekParser();

      /*** attempt to get document ****/
      URL url_collections = new URL(url_str+ultra_doc+"?qt=test");
      // Requests the search page with a fixed test query, and the collection items are taken from
      // that response.
      dis = new DataInputStream(url_collections.openStream());

      /**** attempt to parse the information returned from the source ****/

      /** set up the parser **/
      parser.setSourceID(getID());
      parser.setDocURL(url_collections);

      /***** search for the collections from the source ****/
      String s;
      // The list is replaced before any line is read, so a failure part way through keeps the
      // items collected up to that point.
      collections = new Vector();
      while ((s = dis.readLine()) != null) {
        Item[] items = parser.parse(s);
        if (items != null) {
          for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            // Only items whose attribute is "collection" are kept, and other parsed items are
            // dropped.
            if (item.getAttribute().equals("collection")) {
              collections.addElement(item);
            }
          }
          // Stops reading once the parser reports it is done, even if the response has more lines.
          if (parser.endOfParsing()) break; // documents done
        }
      }
      dis.close();
    } catch (Exception e) {
      try { if (dis != null) dis.close(); } catch (IOException e1) {}
      Log.error_log.println("Get collections list for "+name);
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
      // Every failure, whether in the URL, the connection or the parsing, is logged and reported
      // to the caller as IllegalArgumentException naming the host.
      throw new IllegalArgumentException("Error connecting host "+url_str);
    }
  }

  /**
   * Update collections set
   */
  public synchronized void updateCollections(Vector collections) {
    // A null argument leaves an empty list. A non-null one is stored as the same Vector object, so
    // later changes to it by the caller show up here.
    if (type != TYPE_ULTRASEEK) return;
    if (collections != null) {
      this.collections = collections;
    } else {
      this.collections = new Vector();
    }
  }

  /**
   * Appends the collection as a query parameter, so ("a?qt=x", "web") gives "a?qt=x&col=web". The
   * url must already contain a "?".
   */
  public static String mergeUltraseekCollection(String url, String col) {
    return url + "&col=" + col;
  }

  /**
   * Type, method, post data and collections are not included in this text.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("IDENTIFIER: ["+id+"]\r\n");
    sb.append("Property: ["+property+"]\r\n");
    sb.append("NAME: ["+name+"]\r\n");
    sb.append("PARSER: ["+parser+"]\r\n");
    sb.append("INPUT PARSER: ["+input_parser+"]\r\n");
    sb.append("HOME: ["+home_url_str+"]\r\n");
    sb.append("URL: ["+url_str+"]\r\n");
    sb.append("DESCRIPTION: ["+description+"]\r\n");
    return sb.toString();

  }

  /**
   * Collections are cleared first because the record only holds them as COLLECTION_ITEM
   * attributes. The other fields keep their current values unless an attribute sets them.
   */
  public synchronized void read(RandomAccessFile raf) throws IOException {
    collections = new Vector();

    long start_of_this_object = raf.getFilePointer();
    long object_size = raf.readLong();
    String version = raf.readUTF();
    // With an unknown version, the file pointer moves to the end of this record, so the next
    // record can still be read.
    if (!version.equals(VERSION)) {
      raf.seek(start_of_this_object + object_size);
      return;
    }

    long cur_pos = raf.getFilePointer();

    /*** version 1.0 ***/
    while (cur_pos < start_of_this_object + object_size) {
      /**** read the attribute and the size of the attribute ****/
      String attribute = raf.readUTF();
      // Each attribute's size is counted from the position of its size long. After the value is
      // handled, the pointer moves to that position plus the size, so unknown or partly read
      // attributes are skipped exactly.
      long start_of_attribute = raf.getFilePointer();
      long attribute_size = raf.readLong();

      /** process according to the attribute name **/
      if (attribute.equals(TYPE)) {
        type = raf.readInt();
      } else if (attribute.equals(PROPERTY)) {
        property = raf.readInt();
      } else if (attribute.equals(ID)) {
        id = raf.readUTF();
      } else if (attribute.equals(NAME)) {
        name = raf.readUTF();
      } else if (attribute.equals(URL_STR)) {
        url_str = raf.readUTF();
      } else if (attribute.equals(METHOD)) {
        method = raf.readInt();
      } else if (attribute.equals(POSTDATA)) {
        postData = raf.readUTF();
      } else if (attribute.equals(HOME)) {
        home_url_str = raf.readUTF();
      } else if (attribute.equals(RESULT_PARSER)) {
        parser = raf.readUTF();
      } else if (attribute.equals(INPUT_PARSER)) {
        input_parser = raf.readUTF();
      } else if (attribute.equals(DESCRIPTION)) {
        description = raf.readUTF();
      } else if (attribute.equals(COLLECTION_ITEM)) {
        // GenericItem.read reads the item's own data. Each COLLECTION_ITEM attribute adds one
        // item, in file order.
        GenericItem item = new GenericItem();
        item.read(raf);
        collections.addElement(item);
      } else {
        // An unknown attribute is logged and then skipped using its stored size.
        Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: "+attribute+" size: "+attribute_size);
      }

      /** insur that the file position is correct **/
      raf.seek(start_of_attribute+attribute_size);

      /** update the pointer **/
      cur_pos = raf.getFilePointer();
    }
  }

  /**
   * Writes a long for the total length, then VERSION and each attribute through WebUtil.writeRAF,
   * and afterwards goes back and fills in the length. The length is counted from the start of that
   * long, matching what read expects.
   */
  public synchronized void save(RandomAccessFile raf) throws IOException {
    long start_of_this_object = raf.getFilePointer();

    /***** write the version at the beginning ****/
    // placeholder for the object's length
    raf.writeLong(start_of_this_object);
    // The long written just above is only a placeholder and is overwritten once the end position
    // is known.
    raf.writeUTF(VERSION);

    /****  save the attribute properties and their values in the disk ****/
    WebUtil.writeRAF(raf, ID, id);
    WebUtil.writeRAF(raf, TYPE, type);
    WebUtil.writeRAF(raf, NAME, name);
    WebUtil.writeRAF(raf, DESCRIPTION, description);
    WebUtil.writeRAF(raf, PROPERTY, property);
    WebUtil.writeRAF(raf, RESULT_PARSER, parser);
    WebUtil.writeRAF(raf, INPUT_PARSER, input_parser);
    WebUtil.writeRAF(raf, URL_STR, url_str);
    WebUtil.writeRAF(raf, HOME, home_url_str);
    WebUtil.writeRAF(raf, METHOD, method);
    WebUtil.writeRAF(raf, POSTDATA, postData);

    // save collections
    int N = collections.size();
    // Each collection element is cast to GenericItem, matching what read creates.
    for (int i = 0; i < N; i++) {
      GenericItem item = (GenericItem) collections.elementAt(i);
      WebUtil.writeRAF(raf, COLLECTION_ITEM, item);
    }

    // update length
    long end_of_this_object = raf.getFilePointer();

    // Example: a record starting at 0 and ending at 250 gets 250 written at offset 0, and the
    // pointer then goes back to 250.
    raf.seek(start_of_this_object);
    raf.writeLong(end_of_this_object - start_of_this_object);

    // reset the file pointer
    raf.seek(end_of_this_object);
  }

  /**
   * Returns null when the file can't be opened or read, and closes the file in both cases.
   */
  public static SearchEngine read(String fileName) {
    RandomAccessFile raf = null;
    SearchEngine engine = null;
    try {
      raf = new RandomAccessFile(fileName,"r");
      engine = new SearchEngine();
      engine.read(raf);
      raf.close();
    } catch (Exception e) {
      try { if (raf != null) raf.close(); } catch (IOException e1) {}
      Log.error_log.println("Error reading "+fileName);
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
      return null;
    }
    return engine;
  }

  /**
    * Save the source on disk in the sources directory
    */
  public synchronized void save() {
    RandomAccessFile raf = null;
    try {
      // sourceFile rejects IDs that resolve outside the sources directory, and that case is
      // reported through the same IOException path.
      File file = sourceFile(id);
      if (file == null) {
        throw new IOException("Invalid source ID: "+id);
      }
      raf = new RandomAccessFile(file,"rw");
      save(raf);
      raf.close();
      System.out.println("saved source "+"ID: "+id+" Name: ["+name+"]");
    } catch (IOException e) {
      try { if (raf != null) raf.close(); } catch (IOException e1) {}
      Log.error_log.println("Error saving source "+name);
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
      System.out.println("error saving source "+"ID: "+id+" Name: ["+name+"]");
    }
  }

  /**
   * Two sources are equal exactly when their url_str values are equal. ID, name and type are not
   * compared.
   */
  public boolean equals(Object o) {
    if (!(o instanceof SearchEngine)) return false;
    SearchEngine engine = (SearchEngine) o;
    return (url_str.equals(engine.url_str));
  }

  public static String getURLHostPort(String url) {
    // parse the URL, obtain only the host address
    String host = url;
    if (host.indexOf("http://")!=0) {
      host = "http://" + host;
    }
    int p = 0;
    if ((p = host.indexOf("/", "http://".length())) != -1) {
      host = host.substring(0,p);
    }
    return host;
  }

  /**
   * Loads every source file on the first call, so the IDs come out in the name order that
   * addToSourceList keeps.
   */
  public static synchronized String[] getAllSourceIDs(){
    loadAll();
    String[] sources = new String[all_sources.size()];
    all_sources.keys().copyInto(sources);
    return sources;
  }

  public static synchronized SearchEngine getSource(Object id) {
    // The cast means any non-String ID throws ClassCastException. A null or empty ID returns null
    // without checking the disk.
    if (id == null || ((String)id).length() == 0) return null;
    // the searching engine is already in memory
    SearchEngine engine = (SearchEngine) all_sources.get(id);
    if (engine == null) {
      // look if the search engine is on disk
      File file = sourceFile((String)id);
      // A source missing from memory is loaded from its file and cached. A file that fails to read
      // gives null and is not cached.
      if (file != null) {
        engine = SearchEngine.read(file.getPath());
      }
      if (engine != null) {
        addToSourceList(engine);
      }
    }
    return engine;
  }

  /**
   * all_sources is sorted according to the name of engine rather than id.
   * When this method is called, the engine is inserted the hash table at
   * a position where it can be retrieved from the table
   */
  public static synchronized void addToSourceList(SearchEngine engine) {
    // Removing the ID first keeps one entry per ID. The engine is then placed before the first
    // cached source whose name sorts after its name, so equal names keep their insertion order.
    // For example, with names A and C, a source named B goes to position 1.
    String id = engine.getID();
    all_sources.remove(id);
    Vector keys = all_sources.keys();
    int insert_place = 0;
    int sz = keys.size();
    for (insert_place = 0; insert_place < sz; insert_place++) {
      SearchEngine cur = (SearchEngine) all_sources.get(keys.elementAt(insert_place));
      if (cur.getName().compareTo(engine.name) > 0) break; // found the place for it
    }
    all_sources.addAt(id, engine, insert_place);
  }

  public static synchronized boolean removeFromSourceList(String ID) {
    // The Ixnotia entry cannot be removed. For any other id this returns true even if nothing was
    // cached or on disk.
    if (ID.equals(IXNOTIA_ID)) return false; // can't modify ixnotia data
    // The cache entry and the file are removed independently, so either one may be absent.
    all_sources.remove(ID);
    File file = sourceFile(ID);
    if (file != null) {
      file.delete();
    }
    return true;
  }

  /**
   * Returns the file only when its canonical parent is the canonical sources directory. An ID such
   * as "../x" or "a/b" resolves elsewhere and gives null, as does a canonicalization error.
   */
  private static File sourceFile(String id) {
    File dir = new File(WebContext.DIR_DATA+File.separator+"sources");
    File file = new File(WebContext.DIR_DATA+File.separator+"sources" + File.separator+id);
    try {
      File parent = file.getCanonicalFile().getParentFile();
      if (parent != null && parent.equals(dir.getCanonicalFile())) {
        return file;
      }
    } catch (IOException e) {
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
    }
    return null;
  }

  /**
   * Clears the cache and the loaded flag, then loads the IXNOTIA_ID source from disk if present.
   * If it isn't, builds that source, saves it and caches it. setType comes before setEngineURL so
   * the full query URL is kept.
   */
  public static synchronized void reset() {
    all_sources = new HashQueue();
    loadedAll = false;

    // always add ixnotia as a source
    SearchEngine engine = getSource(IXNOTIA_ID);
    if (engine == null) {
      engine = new SearchEngine();
      engine.setID(IXNOTIA_ID);
      engine.setType(TYPE_GENERAL);
      engine.setName(IXNOTIA_NAME);
      engine.setEngineURL(IXNOTIA_URL);
      engine.setMethod(GET);
      engine.setHome(IXNOTIA_HOME);
      engine.setDescription("Search the World Wide Web for sites, URLs, titles, and links, plus company information on over 11,000 companies and over 500,000 recommended Ixnotia Select Sites.");
      engine.save();
      addToSourceList(engine);
    }
  }

  /**
   * Each file name in the sources directory is treated as an ID and loaded through getSource,
   * which caches it. Unreadable files are skipped.
   */
  private static void loadAll() {
    if (loadedAll) return;
    try {
      File f = new File(WebContext.DIR_DATA+File.separator+"sources");
      String[] files = f.list();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          getSource(files[i]);
        }
      }
      loadedAll = true;
    } catch (Exception e) {
      Log.error_log.println("Exception when loading all sources");
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
    }
  }

  /**
   * Housekeeping methods
   */
  public static void main(String[] args) {
    // Only -generate is accepted. An optional second argument replaces the default sources.txt
    // path under the data directory.
    try {
      String op = "";
      try {
        op = args[0];
      } catch (Exception e) {
        System.out.println("Usage:");
        System.out.println("jview ixnotia.sa.dsearch.SearchEngine -generate ");
        System.exit(0);
      }

      if (op.equals("-generate")){
        String textFile = WebContext.DIR_DATA+File.separator+"sources.txt";
        try{ textFile = args[1]; }catch(Exception ee){}
        generateSources(textFile);
      } else {
        System.out.println("Invalid options");
        System.out.println("Usage:");
        System.out.println("jview ixnotia.sa.dsearch.SearchEngine -generate ");
      }
    } catch (Exception e) { e.printStackTrace(); }
    System.exit(0);
  }

  /**
   * Prints the same tags that generateSources reads, followed by a blank line, so this output can
   * be read back as a source text file. Type and method must be 0 or 1 here.
   */
  public static void toReportFormat(PrintStream out, SearchEngine engine) {
    if (engine == null) return;
    out.println("Name: \t\t"+engine.getName());
    out.println("ID: \t\t"+engine.getID());
    out.println("Type: \t\t"+type_description[engine.getType()]);
    out.println("URL: \t\t"+engine.getEngineURL());
    out.println("Method: \t"+method_str[engine.getMethod()]);
    if (engine.getMethod() == POST) {
      out.println("Post Data: \t"+engine.getPostData());
    }
    out.println("Home: \t\t"+engine.getHome());
    out.println("Result Parser: \t"+engine.getParser());
    out.println("Input Parser: \t"+engine.getInputParser());
    out.println("Description: \t"+engine.getDescription());
    out.println();
  }

  public final static String srcReportFile = "src_rep.txt";

  /**
   * Reads the text file line by line into pending values. A blank line ends a record, which is
   * saved only when both an ID and a name were given. The final record is saved only if a blank
   * line follows it. Each record starts over with the defaults TYPE_GENERAL and GET.
   */
  static void generateSources(String textFile) throws IOException{
    WebContext.init();

    DataInputStream dis = null;
    try {
      dis = new DataInputStream(new FileInputStream(textFile));
      String s = null;

      String home = "";
      String postdata = "";
      String url = "";
      String inputparser = "";
      String parser = "";
      String name = "";
      String description = "";
      String id = "";
      int type = TYPE_GENERAL;
      int method = GET;

      int index;
      while((s = dis.readLine())!=null){
        // A record without an ID or name is discarded silently at its closing blank line.
        if (s.length() == 0) {
          // check
          if (id.length()==0 || name.length() == 0) {
            // reset the value
            home = "";
            postdata = "";
            url = "";
            inputparser = "";
            parser = "";
            name = "";
            description = "";
            id = "";
            type = TYPE_GENERAL;
            method = GET;
            continue;
          }

          // Persist the engine object
          SearchEngine engine = new SearchEngine();
          // The type is set right after ID and name, because the later setters are ignored once
          // the type is TYPE_ULTRASEEK.
          engine.setID(id);
          engine.setName(name);
          engine.setType(type);
          try {
            engine.setEngineURL(url);
            engine.setParser(parser);
            engine.setInputParser(inputparser);
            engine.setMethod(method);
            engine.setPostData(postdata);
            engine.setHome(home);
            engine.setDescription(description);
            engine.save();
          } catch (IllegalArgumentException e) {
            // an Ultraseek host that does not answer: this source is left out, the next one read
            System.out.println(e.getMessage()+", source "+"ID: "+id+" Name: ["+name+"] not saved");
          }

          // reset the value
          home = "";
          postdata = "";
          url = "";
          inputparser = "";
          parser = "";
          name = "";
          description = "";
          id = "";
          type = TYPE_GENERAL;
          method = GET;
          continue;
        }

        // parse the line
        if ((index = s.indexOf(TAG_ID)) == 0) {
          // take the ID
          id = s.substring(index+TAG_ID.length()).trim();
          continue;
        }
        if ((index = s.indexOf(TAG_NAME)) == 0) {
          name = s.substring(index+TAG_NAME.length()).trim();
          continue;
        }
        if ((index = s.indexOf(TAG_DESCRIPTION)) == 0) {
          description = s.substring(index+TAG_DESCRIPTION.length()).trim();
          continue;
        }
        if ((index = s.indexOf(TAG_METHOD)) == 0) {
          // get the method string
          String mstr = s.substring(index+TAG_METHOD.length()).trim();
          // determine method type
          int i=0;
          while (i < method_str.length && !method_str[i].equals(mstr)) i++;
          // The method text must equal "GET" or "POST" exactly. Otherwise the line is reported and
          // the previous method value stays.
          if (i == method_str.length) {
            System.out.println("Invalid method: "+mstr);
            continue;
          }
          method = i;
          continue;
        }
        if ((index = s.indexOf(TAG_TYPE)) == 0) {
          // get the type
          String typestr = s.substring(index+TAG_TYPE.length()).trim();
          int i = 0;
          while (i < type_description.length && !type_description[i].equals(typestr)) i++;
          // The type text must equal one of the type_description entries exactly. An unknown type
          // is reported and leaves the previous type in place.
          if (i == type_description.length) {
            System.out.println("Invalid type: "+typestr);
            continue;
          }
          type = i;
          continue;
        }
        if ((index = s.indexOf(TAG_RESULT_PARSER)) == 0) {
          // get the result parser
          parser = s.substring(index+TAG_RESULT_PARSER.length()).trim();
          continue;
        }
        if ((index = s.indexOf(TAG_INPUT_PARSER)) == 0) {
          // get the input parser
          inputparser = s.substring(index+TAG_INPUT_PARSER.length()).trim();
          continue;
        }
        if ((index = s.indexOf(TAG_HOME)) == 0) {
          // get the home url
          home = s.substring(index+TAG_HOME.length()).trim();
          continue;
        }
        if ((index = s.indexOf(TAG_POST_DATA)) == 0) {
          // get the post data
          postdata = s.substring(index+TAG_POST_DATA.length()).trim();
          continue;
        }
        if ((index = s.indexOf(TAG_URL)) == 0) {
          // get the engine url
          url = s.substring(index+TAG_URL.length()).trim();
          continue;
        }

        System.out.println("Ignored: "+s);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Closing here also covers the case where reading stopped with an IOException that was
      // caught above.
      if (dis != null) dis.close();
    }
  }
}
