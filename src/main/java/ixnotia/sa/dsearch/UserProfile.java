/*
 * Keeps one user's search and display settings, demographic fields, subscribed and unsubscribed
 * categories, and a Profile per category, and stores them in a file named after the user id under
 * baseDir. init loads that file, or when allowed seeds the settings from
 * WebContext.defaultUserProfile and writes a new file. Setters only raise the modified flag;
 * update() later rewrites the file, regenerates the user's static HTML home page while updateHome
 * is set, and saves the account record from UserInfo when it changed. save and read share a layout
 * of named, length-prefixed records, so read can skip records it does not know or cannot use.
 * Instance methods lock on the object, and the static cleanUp, run from main, removes users whose
 * profile files have not been touched for 120 days.
 */
package ixnotia.sa.dsearch;

import ixnotia.sa.util.HashQueue;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.RAFSerializable;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserProfile implements RAFSerializable {
    /**
     * read rejects a file whose stored version string differs from this value, and init then
     * treats the user as having no saved file.
     */
    public static String VERSION = "1.0";
    private String userid;

    /**
     * Both queues use category ids as key and value, and their keys come back in queue order. That
     * order is the subscription order written by save and used to lay out the home page.
     */
    private HashQueue   selected = new HashQueue(); 
    private HashQueue   not_selected = new HashQueue(); 

    /**
     * Falls back through the subscribed list and then the default category when setCategoryID gets
     * an id that does not resolve.
     */
    private String  cat_id = "";   // last selected cat_id 
    private String  last_nav_id = ""; // last selected ranker, nav, slot
    
    /**
     * Maps a category id to that user's Profile for the category. getProfile fills it lazily, and
     * read rebuilds it from the file.
     */
    private Hashtable   profiles = new Hashtable();

    // Search settings
    private static int BOLD = 1;
    private static int RAISE_FONT = 2;
    private static int CHANGE_COLOR = 4;
    private static int BLINK = 8;

    /**
     * Bit set of the highlight flags above, tested and toggled by the bold, raise-font,
     * change-color and blink accessors. The default 1 | 4 gives bold plus color change.
     */
    private int highlight_setting = BOLD | CHANGE_COLOR;
    private int color = 0xff0000;  // red
    private int timeout  = 10000;  // ten seconds
    private int min_no_engines = 1; 
    private int no_showSummary = 10;
    private int no_hideSummary = 20;
    private int look_ahead = 2;

    public static final int MODE_RELEVANCE = 0;
    public static final int MODE_SPEED = 1;

    private int mode = MODE_SPEED;
    
    // Display setting
    private static int PROP_SHOW_SCORE = 1;
    private static int PROP_PREFETCH_GRAPHICS = 2;
    private static int PROP_SHOW_SUMMARY = 4;
    private static int PROP_HIDE_HIGHLIGHTER = 8;
    private static int PROP_ENABLE_HINT = 16;
    private static int PROP_BEGINNER_MODE = 32;
    
    /**
     * Counts calls to setEnableHint(false). save does not write it, so it starts at zero in each
     * new object.
     */
    int cnt_selected_doc;
    /**
     * Number of setEnableHint(false) calls needed before the hint flag is actually cleared.
     */
    static int MIN_SELECTED_DOC_COUNT = 5;


    /**
     * Bit set of the PROP_* display flags. The default turns on summary, graphics prefetch, hints
     * and beginner mode, which gives 4 | 2 | 16 | 32 = 54, and leaves score display and hidden
     * highlighter off.
     */
    int properties =  PROP_SHOW_SUMMARY | PROP_PREFETCH_GRAPHICS |
                      PROP_ENABLE_HINT | PROP_BEGINNER_MODE;

    int size_savedQuery = 10;
    int size_recentQuery = 20;

    private String emailAddr = "";
    private String zipcode = "";
    private String industry = "";
    private String occupation = "";
    private String gender = "";
    private String married = "";
    private String age = "";
    private String education = "";
    private String browser = "";

    private static final int PREF_FIRST_TIME = 1;
    private static final int PREF_NOTIFY = 2;

    /**
     * Stored and read as a long, although only the two low bits defined above are used.
     */
    private long prefs = PREF_FIRST_TIME | PREF_NOTIFY;

    UserInfo info;

    /**
     * These strings are the record names in the saved file. Renaming one makes files written
     * earlier fall into read's "Ignore tag" branch for that field.
     */
    private static String LOOK_AHEAD = "Look ahead";
    private static String LAST_CAT_ID = "Last category ID";
    private static String PROFILE = "CatProfile";
    private static String LAST_NAV_ID = "Last Nav ID";
    
    private static String EMAILADDRESS = "EmailAddress"; 
    private static String ZIPCODE = "ZipCode"; 
    private static String INDUSTRY = "Industry";
    private static String OCCUPATION = "Occupation"; 
    private static String GENDER = "Gender";
    private static String MARRIED = "Married";
    private static String PREFERENCE = "Preference";
    private static String AGE = "Age";
    private static String EDUCATION = "Education";
    
    private static String HIGHLIGHT_SETTING = "Highlight setting";
    private static String COLOR = "Color";
    private static String SELECTED_CAT = "Selected Category";
    private static String NON_SELECTED_CAT = "Not Selected Category";
    private static String SAVED_QUERY_SIZE = "Saved query size";
    private static String RECENT_QUERY_SIZE = "Recent query size";
    private static String TIMEOUT = "Timeout";
    private static String MIN_NO_ENGINES = "Min of engines";
    private static String NUM_SHOW_SUMMARY = "ShowSM Num Docs";
    private static String NUM_HIDE_SUMMARY = "HideSM Num Docs";
    private static String SEARCH_MODE = "Search mode";
    private static String PROPERTIES = "Properties";
    private static String BROWSER = "browser";

    /**
     * modified covers this object's own file, and infoModified covers the UserInfo record.
     * update() clears each one separately after its own save.
     */
    private boolean modified = false;
    private boolean infoModified = false;

    /**
     * The profile file and the generated home page both live in this directory, and isInBaseDir
     * checks every path built from the user id against it.
     */
    private String baseDir = WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_PROFILE;
    
    private String imageName;
    private String adStr;
    private Thread fetchThread;
    
    /**
     * Starts true, so the first update() after construction renders the home page. Setters that
     * change something shown on that page raise it again.
     */
    private boolean updateHome = true;
    
    public UserProfile() {        
    }

    public UserProfile(String baseDir) {
        this.baseDir = baseDir;
    }
    /**
     * Null until init has loaded or created the account record, or when init ran with useUserData
     * false.
     */
    public synchronized UserInfo getUserInfo() {
        return info;

    }
    public synchronized boolean isAdmin() {
        if (info == null) return false;
        return info.isAdmin();
    }

    /**
     * Needs info to be set. It only raises infoModified, so the users file is written by the next
     * update().
     */
    public synchronized void setAdmin(boolean isAdmin){
        info.setAdmin(isAdmin);
        infoModified = true;

    }

    public String getFirstName() {
        return info.getFirstName();
    }
    /**
     * The name is shown on the home page, so this sets updateHome as well as infoModified.
     */
    public synchronized void setFirstName(String fname) {
        info.setFirstName(fname);
        infoModified = true;
        setUpdateHome(true); // username in home page is changed
    }

    public synchronized boolean getUpdateHome() {
	return updateHome;
    }

    public synchronized void setUpdateHome(boolean update) {
	updateHome = update;
    }

    public String getLastName() {
        return info.getLastName();
    }
    public synchronized void setLastName(String lname) {
        info.setLastName(lname);
        infoModified = true;
        setUpdateHome(true); // username in home page is changed
    }

    public String getPassword() {
        return info.getPassword();
    }
    public synchronized void setPassword(String password) {
        info.setPassword(password);
        infoModified = true;
    }

    public synchronized String getBrowser() {
        return browser;
    }

    /**
     * A null value is ignored. The value is stored and logged only when it differs from the
     * current one, which also skips the write for an unchanged browser string.
     */
    public synchronized void setBrowser(String v) {
    	if (v == null)
    		return;
        if (browser != null && !v.equals(browser)) {
	    	browser = v;
	    	setModified();
	    	if (Log.event_log != null) Log.event_log.println(userid + ", " + "BROWSER" + ", " + browser);
	   	}
    }

    public synchronized String getEducation() {
        return education;
    }
    public synchronized void setEducation(String edu) {
        education = edu;
        setModified();
    }

    public synchronized String getAge() {
        return age;
    }
    public synchronized void setAge(String a) {
        age = a;
        setModified();
    }
    public synchronized String getMarried() {
        return married;
    }
    public synchronized void setMarried(String marry) {
        married = marry;
        setModified();
    }

    public synchronized boolean getShowScore() {
        if ((properties & PROP_SHOW_SCORE) == 0) return false;
        return true;
    }
    public synchronized void setShowScore( boolean showScore) {
        if (showScore) {
            properties |= PROP_SHOW_SCORE;
        } else {
            properties &= ~PROP_SHOW_SCORE;
        }
        setModified();
    }

    public synchronized boolean getNotify() {
        if ((prefs & PREF_NOTIFY) == 0) return false;
        return true;
    }

    public synchronized void setNotify(boolean v) {
        if (v) {
            prefs |= PREF_NOTIFY;
        } else {
            prefs &= ~PREF_NOTIFY;
        }
        setModified();
    }
    public synchronized String getGender() {
        return gender;
    }
    public synchronized void setGender(String g) {
        gender = g;
        setModified();
    }
    
    public synchronized boolean getFirstTime() {
        if ((prefs & PREF_FIRST_TIME) == 0) return false;
        return true;
    }

    /**
     * Unlike the other setters, this calls update() at once. The flag change, the file write and
     * the home page refresh all happen before it returns.
     */
    public synchronized void setFirstTime(boolean v) {
        if (v) {
            prefs |= PREF_FIRST_TIME;
        } else {
            prefs &= ~PREF_FIRST_TIME;
        }
        setModified();
        setUpdateHome(true); // first-time flag is shown on the home page
        update();
    }
    public synchronized String getOccupation() {
        return occupation;
    }
    public synchronized void setOccupation(String o) {
        occupation = o;
        setModified();
    }
    public synchronized String getIndustry() {
        return industry;
    }
    public synchronized void setIndustry(String ind) {
        industry = ind;
        setModified();
    }
    public synchronized String getZipCode() {
        return zipcode;
    }
    public synchronized void setZipCode(String zc) {
        zipcode = zc;
        setModified();
    }
    public synchronized String getEmailAddress() {
        return emailAddr;
    }
    public synchronized void setEmailAddress(String ea) {
        emailAddr = ea;
        setModified();
    }
    public synchronized String getUserId() {
        return userid;
    }

    public synchronized boolean getBold() {
        if ((highlight_setting & BOLD) == 0) return false;
        return true;
    }

    public synchronized void setBold(boolean v) {
        if (v) {
            highlight_setting |= BOLD;
        } else {
            highlight_setting &= ~BOLD;
        }
        setModified();
    }

    public synchronized boolean getRaiseFont() {
        if ((highlight_setting & RAISE_FONT) == 0) return false;
        return true;
    }

    public synchronized void setRaiseFont(boolean v) {
        if (v) {
            highlight_setting |= RAISE_FONT;
        } else {
            highlight_setting &= ~RAISE_FONT;
        }
        setModified();
    }
    public synchronized boolean getChangeColor() {
        if ((highlight_setting & CHANGE_COLOR) == 0) return false;
        return true;
    }

    public synchronized void setChangeColor(boolean v) {
        if (v) {
            highlight_setting |= CHANGE_COLOR;
        } else {
            highlight_setting &= ~CHANGE_COLOR;
        }
        setModified();
    }
    public synchronized boolean getBlink() {
        if ((highlight_setting & BLINK) == 0) return false;
        return true;
    }

    public synchronized void setBlink(boolean v) {
        if (v) {
            highlight_setting |= BLINK;
        } else {
            highlight_setting &= ~BLINK;
        }
        setModified();
    }
    
 
    public synchronized int getColor() {
        return color;
    }

    public synchronized void setColor(int v) {
        if (color == v) return;
        color = v;
        setModified();
    }

    public synchronized int getLookAhead() {
        return look_ahead;
    }

    public synchronized void setLookAhead(int v) {
        if (look_ahead == v) return;
        look_ahead = v;
        setModified();
    }

    public synchronized boolean getHideHighlighter() {
        if ((properties & PROP_HIDE_HIGHLIGHTER) == 0) return false;
        return true;
    }

    public synchronized void setHideHighlighter(boolean v) {
        if (v) {
            properties |= PROP_HIDE_HIGHLIGHTER;
        } else {
           properties &= ~PROP_HIDE_HIGHLIGHTER;
        }
        setModified();
    }
    
    synchronized void setModified() {
        modified  = true;
    } 

    public synchronized int getTimeout() {
        return timeout;
    }

    public synchronized void setTimeout(int v) {
        if (timeout == v) return;
        timeout = v;
        setModified();
    }

    public synchronized int getMinNoOfEngines() 
    {
        return min_no_engines;
    }

    public synchronized void setMinNoOfEngines(int v)
    {
        if (min_no_engines == v) return;
        min_no_engines = v;
        setModified();
    }

    public synchronized boolean getPrefetchGraphics() {
        if ((properties & PROP_PREFETCH_GRAPHICS) == 0) return false;
        return true;
    }

    public synchronized void setPrefetchGraphics(boolean v) {
        if (v) {
            properties |= PROP_PREFETCH_GRAPHICS;
        } else { 
            properties &= ~PROP_PREFETCH_GRAPHICS;
        }
        setModified();
    }
    
    public synchronized boolean getBeginnerMode() {
        if ((properties & PROP_BEGINNER_MODE) == 0) return false;
        return true;
    }

    public synchronized void setBeginnerMode(boolean v) {
        if (v) {
            properties |= PROP_BEGINNER_MODE;
        } else { 
            properties &= ~PROP_BEGINNER_MODE;
        }
        setModified();
    }

    public synchronized boolean getEnableHint() {
        if ((properties & PROP_ENABLE_HINT) == 0) return false;
        return true;
    }

    /**
     * Turning hints on takes effect at once. Turning them off only counts the request until
     * MIN_SELECTED_DOC_COUNT is reached: from zero, the fifth false call makes the count 5 and
     * clears the flag, and the first four leave it set.
     */
    public synchronized void setEnableHint(boolean v) {
        if (v) {
            properties |= PROP_ENABLE_HINT;
        } else {
             cnt_selected_doc ++;
             if (cnt_selected_doc >= MIN_SELECTED_DOC_COUNT)
                properties &= ~PROP_ENABLE_HINT;
        }
        setModified();
    }

    public synchronized boolean getShowSummary() {
        if ((properties & PROP_SHOW_SUMMARY) == 0) return false;
        return true;
    }

    public synchronized void setShowSummary(boolean v) {
        if (v) {
            properties |= PROP_SHOW_SUMMARY;
        } else {
            properties &= ~PROP_SHOW_SUMMARY;
        }
        setModified();
    }

    public synchronized int getNoDocsShowSummary() {
        return no_showSummary;
    }

    public synchronized void setNoDocsShowSummary(int v) {
        if (no_showSummary == v) return;
        no_showSummary = v;
        setModified();
    }

    public synchronized int getNoDocsHideSummary() {
        return no_hideSummary;
    }

    public synchronized void setNoDocsHideSummary(int v) {
        if (no_hideSummary == v) return;
        no_hideSummary = v;
        setModified();
    }

    public synchronized String getLastSlotNavID() {
        return last_nav_id;
    }

    /**
     * v must be non-null, since equals is called on it. An unchanged value does not mark the
     * profile modified.
     */
    public synchronized void setLastSlotNavID(String v) {
        if (v.equals(last_nav_id)) return;
        last_nav_id = v;
        setModified();
    }

    /**
     * The request's own summary choice decides here, not the stored PROP_SHOW_SUMMARY flag. For
     * example, a request asking for summaries gets no_showSummary (default 10), and one without
     * gets no_hideSummary (default 20).
     */
    public synchronized int getNoHitsToShow(HTTPRequest r) {
        if (r.showSummary()) return this.no_showSummary;
        return this.no_hideSummary;
    }

    /**
     * Same choice as the request version, but driven by the stored summary flag.
     */
    public synchronized int getNoHitsToShow() {
        if (this.getShowSummary()) {
            return this.no_showSummary;
        } else {
            return this.no_hideSummary;
        }
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized void setMode(int v) {
        if (mode == v) return;
        mode = v;
        setModified();
    }

    public synchronized int getMaxSavedQuerySize() {
        return size_savedQuery;
    }

    public synchronized void setMaxSavedQuerySize(int v) {
        // Negative sizes are clamped to zero. The new size is then pushed into every
        // GenericProfile already cached, while profiles created later get it from getProfile.
        if (v < 0) v = 0;
        if (size_savedQuery == v) return;
        setModified();
        size_savedQuery = v;

        // change all the profiles
        for (Enumeration e = profiles.keys(); e.hasMoreElements();) {
            Object obj = e.nextElement();
            Profile prof = (Profile)profiles.get(obj);
            // Only GenericProfile instances carry query history sizes; other Profile types in the
            // map are left alone.
            if (prof instanceof GenericProfile) {
                ((GenericProfile)prof).setMaxSavedSearchSize(v);
            }
        }
    }

    public synchronized int getMaxRecentQuerySize() {
        return size_recentQuery;
    }

    public synchronized void setMaxRecentQuerySize(int v) {
        // Same clamping and propagation as the saved-query size, applied to the recent-query size.
        if (v < 0) v = 0;
        if (size_recentQuery == v) return;
        setModified();
        size_recentQuery = v;


        // change all the profiles
        for (Enumeration e = profiles.keys(); e.hasMoreElements();) {
            Object obj = e.nextElement();
            Profile prof = (Profile)profiles.get(obj);
            if (prof instanceof GenericProfile) {
                ((GenericProfile)prof).setRecentQuerySize(v);
            }
        }
    }

    public synchronized String getCategoryID() {
        return cat_id;
    }

    /**
     * The id is checked without holding the lock, and only the final assignment is synchronized.
     * Returns the category id in effect after the call.
     */
    public String setCategoryID(String v) {
        // check if v is a valid cat_id
        Category cat = null;
        if (v != null) {
            cat = Category.getCat(v, false);
        }
        // An unknown or null id falls back to the current cat_id. If that is empty, it falls back
        // to the first subscribed category.
        if (v == null || cat == null) { // invalid cat_id
            v = getCategoryID();

            // if v is still empty, choose the first one
            if (v.length() == 0) {
                Vector cat_ids = getCategoryList();
                if (cat_ids.size() > 0)
                    v = (String)cat_ids.elementAt(0);
            }
        }

	// When even the fallback does not resolve, the default category id is used. If that is null,
	// the null check below leaves cat_id unchanged.
	if (Category.getCat(v, false) == null) { // invalid cat_id
	    v = Category.getDefaultCatID();
	}

        synchronized(this) {
            // An equal id leaves the modified flag untouched, so repeated calls with the current
            // category cause no file write.
            if (v != null && !v.equals(cat_id)) {
			    cat_id = v;
			    setModified();
            }
            return cat_id;
        }
    }

    // catId: if null, use the default category id (the last selected)
    public Profile getProfile(String catId) {
        // The Category lookup runs outside the lock. Unknown ids return null without touching the
        // profiles map.
        if (catId == null) 
            catId = getCategoryID();
        Category cat = Category.getCat(catId, true);

        if (cat == null) return null;

        synchronized(this) {
            // A cached profile is reused only while its class name still matches the profile class
            // registered for the category's current type. Otherwise it is rebuilt from the
            // category's template.
            Profile prof = (Profile)profiles.get(catId);
            if (prof != null ) {
                String prof_class_name = prof.getClass().getName();
                String cat_class_name = Category.profile_class_names[cat.getType()];
                if (prof_class_name.equals(cat_class_name)) {
                    return prof;
                }
                Log.trace_log.println("Userprofile:getProfile: Category type has changed. Old: "
                                + prof_class_name + " New: " + cat_class_name);
            }
            // now need to create the profile
            prof = cat.getClonedProfile();
            // The new profile is a clone of the category's template. It gets default sources, a
            // back link to this object, and this user's query history sizes before it is cached
            // and the object is marked modified.
            checkDefaults(cat, prof);
            prof.setUserProfile(this);
            if (prof instanceof GenericProfile) {
                ((GenericProfile)prof).setRecentQuerySize(size_recentQuery);
                ((GenericProfile)prof).setMaxSavedSearchSize(size_savedQuery);
            }
            profiles.put(catId, prof);
            setModified();
            return prof;
        }
    }
    /**
     * Resets the maps, queues and flags, then loads the file named by userid. Returns true if the
     * file was read, or if createNew allowed a fresh profile to be built and written; returns
     * false if loading failed and createNew is false.
     */
    public synchronized boolean init(String userid, boolean createNew, boolean useUserData){
        RandomAccessFile raf = null;
        boolean result = false;
        this.userid = userid;
        modified = false;
        infoModified = false;

        // read adds to the existing maps and queues, so they must be emptied here first, or a
        // second init would merge two users' data.
        profiles = new Hashtable();

        selected = new HashQueue();
        not_selected = new HashQueue();

        try {
            if (useUserData) {
                // With useUserData, a missing account record is turned into an IOException. That
                // sends control into the creation path below, even when a profile file exists.
                info = UserInfo.getUserInfo(this.userid);
                if (info == null) {
                  throw new IOException(userid + " not found in users file. Assume new.");
                }
            }
            File f = new File(baseDir + File.separator
                                      + userid);
            // Rejects ids whose path would resolve outside baseDir. This also goes through the
            // creation path, where update() refuses the same path again.
            if (!isInBaseDir(f)) {
                throw new IOException("Invalid user id " + userid);
            }
            raf = new RandomAccessFile(f, "r");
            read(raf);
            result = true;

        } catch (IOException ioexp) {
            // Any load failure lands here, including a version mismatch raised by read.
            if (createNew) {
                if(Log.trace_log != null) Log.trace_log.println(Log.LOG_LEVEL_ALL, "Create default user profile " + this.userid);
                if (useUserData) {
                    // copy all initial from the default User Profile
                    UserProfile dup = WebContext.defaultUserProfile;

                    // Only search and display settings and the category queues are copied from the
                    // default profile. The queues are cloned so the two objects do not share them,
                    // while demographic fields and per-category profiles are not copied.
                    highlight_setting = dup.highlight_setting;

                    color = dup.color;
                    selected = (HashQueue)dup.selected.clone();  
                    not_selected = (HashQueue)dup.not_selected.clone();

                    look_ahead = dup.look_ahead;  	
                    timeout  = dup.timeout;
                    min_no_engines = dup.min_no_engines;
                    no_showSummary = dup.no_showSummary;
                    no_hideSummary = dup.no_hideSummary;

                    mode = dup.mode;

                    size_savedQuery = dup.size_savedQuery;
                    size_recentQuery = dup.size_recentQuery;

                    prefs = dup.prefs;
                    properties = dup.properties;

                    info = UserInfo.getUserInfo(this.userid);
                    if (info == null) {
                        // A blank account is created for an unknown user. When the users list is
                        // still empty, this first account is made administrator.
                        info = new UserInfo("", "", this.userid, false, "");
                        infoModified = true;
                        // if it is the first time anyone logs into the system, he is the administrator
                        if (UserInfo.getAllUsers().size() == 0) info.setAdmin(true);
                    } 
                }
                // Forces update() to write the new file. update() also saves the account when
                // infoModified is set and, with updateHome still true, renders the home page.
                modified = true;
                result = true;
                update(); // create a default file for the user

            } 
        } finally {
            try {
                if (raf != null) raf.close();
            } catch (IOException ioexp) {
            }
        }
        return result;
    } 
    

    /**
     * These indices must match the positions of the placeholders in the templateParams array in
     * updateStaticHomePage.
     */
    private static int LABEL_HOME_UPDATE_TIME = 0;
    private static int LABEL_SUBSCRIBED_CATEGORIES = 1;
    private static int LABEL_PORT = 2;
    private static int LABEL_USER_ID = 3;
    private static int LABEL_USERNAME = 4;
    private static int LABEL_IMAGE = 5;
    private static int LABEL_FIRSTTIME = 6;

    public synchronized void update() {
        // The profile file is rewritten only when something changed. On failure, modified stays
        // true, so the next call tries again.
        if (modified) {
            Log.trace_log.println(Log.LOG_LEVEL_ALL, "Saving user profile " + userid);
            RandomAccessFile raf = null;
        	try {
    	        File pf = new File(baseDir + File.separator
        	                      + userid);
                if (!isInBaseDir(pf)) {
                    throw new IOException("Invalid user id " + userid);
                }
    	        raf = new RandomAccessFile(pf, "rw");
                save(raf);
	            modified = false;
        	} catch (IOException ioexp) {
                if (Log.error_log != null) {
                    Log.error_log.println("Error saving UserProfile " + userid + " " + ioexp.getMessage());
                    Log.error_log.print(Log.LOG_LEVEL_ALL, ioexp);
                }
            } finally {
                try {
                   if (raf != null) raf.close();
  	            }  catch (IOException ioexp) {
		        }
        	}
         Log.trace_log.println(Log.LOG_LEVEL_ALL, "End of saving user profile " + userid);
	   }
	   
	   // The home page is regenerated independently of the file write. It is skipped entirely once
	   // a render has succeeded and nothing has raised updateHome since.
	   if (updateHome)
	       updateStaticHomePage();
        
        // The account record is written through UserInfo, which also rewrites the shared users
        // data file.
        if (info != null && infoModified) {
            UserInfo.updateUser(info);
            UserInfo.saveUserDataFile();
            infoModified = false;
        }
    }

    public synchronized void clearSubscribedList() {
        Vector keys = selected.keys();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String)keys.elementAt(i);
            not_selected.add(key, key);
        }
        selected = new HashQueue();
        setModified();
        updateHome = true;
    }

    public synchronized void setSubscribedList(Vector v) {
        selected.setOrder(v);
        setModified();
        updateHome = true;
    }

    public synchronized Vector getCategoryList() {
        return selected.keys();
    }

    public synchronized boolean isSubscribed(String key) {
        return selected.contains(key);
    }
    
    public synchronized boolean isNewCategory(String key) {
           if(!selected.contains(key) &&
              !not_selected.contains(key)) {
                return true;
             } else {
                return false;
             }
    }

    public void subscribeCategory(String key) {
        subscribeCategoryAt(key, selected.size());
    }

    public void subscribeCategoryAt(String key, int index) {
        Category cat = Category.getCat(key, true);    
        if (cat != null && !cat.isFolder()) {
            synchronized(this) {
                selected.addAt(key, key, index);
                not_selected.remove(key);
                updateHome = true;
            }
            if (!cat.isLoaded()) {
                cat.updateFromCreator(false, 0);
            }
        }
        setModified();
    }

    public synchronized void unSubscribeCategory(String key) {

        if (!selected.remove(key)) {
            not_selected.remove(key);
        }
      
        setModified();
        updateHome = true;
    }
    public String toString() {
        return "CAT: " + cat_id + " PROFILES: " + profiles;
    }

    public void updateStaticHomePage() {
        // The port is read before taking the lock. The default profile never gets a home page, and
        // its id is returned on early.
        int port = WebContext.getPort();
		synchronized (this) {
			if (userid.equals(WebContext.DEFAULT_USER_PROFILE_ID)) return;
            if(Log.trace_log != null) Log.trace_log.println( "Update home page for " + userid);
			File f = new File(baseDir + File.separator
								+ userid + ".htm");
			// The page path is built from the user id, so it gets the same directory check as the
			// profile file.
			if (!isInBaseDir(f)) {
                if (Log.error_log != null) {
                    Log.error_log.println("Error updating home page for " + userid + " invalid user id");
                }
				return;
			}
			
			FileOutputStream out = null;
			try {
				HTTPResponse res = new HTTPResponse();
				// The response is pointed at the file instead of a socket. Its headers are marked
				// as already flushed, so only the template body is written.
				res.setHeadersFlushed(true);
				res.setUserAgent("");
				out = new FileOutputStream(f);
				res.setOutputStream(out);

				String update_time = new Date(System.currentTimeMillis()).toString();
				String home_dir = WebContext.DIR_DATA + File.separator + "categories"  
								  + File.separator + "_home";
				String tmpl = home_dir + File.separator + "user_home_tmpl.htm";

				// get category/saved search string
				StringBuffer catText = new StringBuffer("");
				StringBuffer catName = new StringBuffer("");

				// The key list is cloned before editing, so moving "_guide" does not change the
				// subscription queue. "_guide" is appended even if the user never subscribed to
				// it.
				Vector cats = (Vector)selected.keys().clone();
				cats.removeElement("_guide");
				cats.addElement("_guide"); // the guide category always goes last

				// Builds two layouts in one pass. catName is a three-column grid of category
				// links, and catText is one row per category with its saved searches. Categories
				// that no longer resolve are skipped in both.
				int cat_length = cats.size();
				int max_col = 3;
				int current_col = 0;
				boolean doSaved = false;
				for (int i = 0; i < cat_length; i++) {
					String catID = (String)cats.elementAt(i);

					Category cat = Category.getCat(catID, true);
					if (cat == null) continue;

					String catLink =  
						"<strong><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\"><a " +
						"href=\"http://localhost:" +
						port + "/?cat=" + catID + 
						"&uid=" + userid +
						"\">" + WebUtil.htmlEscape(cat.getName()) + "</a></font></strong>" ;
					// A row opens at column 0 and closes after column 2. With 4 categories,
					// columns run 0,1,2,0, so the first row closes and the fourth link starts a
					// second row.
					if (current_col == 0) catName.append("<tr>");

					catName.append("<td align=left>");
					catName.append(catLink);                
					catName.append("</td>");

					if (current_col == max_col - 1) {
						catName.append("</tr>\r\n");
					}
					current_col = (current_col + 1) % max_col;

					// add cat to the first table cell
					catText.append("<tr><td valign=\"top\"  align=left width=\"125\">");
					catText.append(catLink).append("</td>");
					catText.append("<td  align=left valign=\"top\" width=\"405\">");

					// add searches to the second table cell
					
					GenericProfile prof =  (GenericProfile)getProfile(catID);
					// getProfile may create and cache a profile here, which marks the object
					// modified. update() already saved the file before this runs, so such a
					// profile is written by the next update().
					Vector saved = prof.getSavedSearchNames();
					// Saved searches are listed from last to first. Names whose URL lookup returns
					// null are left out and do not count toward doSaved.
					for (int k = saved.size() - 1;  k >=0;  k--) {
						String name = (String)saved.elementAt(k);
						String url = prof.getSavedSearchURL(name);
						if (url == null) 
						   continue;

						doSaved = true;
						String link =
						"<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\"><a href=\"http://localhost:" +
						port + "/?cat=" + catID + "&uid=" + userid + "&catpg=" +
						WebUtil.escape(url + "&cat=" + catID) +
						"\">" + WebUtil.htmlEscape(name) + "</a>&nbsp;&nbsp;</font>" ;

						catText.append(link);
					}

                    catText.append("<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\">&nbsp;</font>");

					catText.append("</td></tr>\r\n");
				}
				// Each placeholder is replaced by the value at the same index in templateValues,
				// indexed by the LABEL_* constants.
				String[] templateParams = new String[]{
					"$EXP_HOME_UPDATE_TIME",  // 0
					"$EXP_SUBSCRIBED_CATEGORIES",      // 1
					"$EXP_PORT",                         //2
					"$EXP_USER_ID",                         //3
					"$EXP_USERNAME",
					"$EXP_IMAGE_LABEL",
					"$EXP_FIRSTTIME"

				};
				String[] templateValues = new String[templateParams.length];

				templateValues[LABEL_HOME_UPDATE_TIME] = update_time;  // 0
				templateValues[LABEL_PORT] = String.valueOf(port); 
				templateValues[LABEL_USER_ID] = userid; 

				// With both names empty the result is a single space of length 1, and the user id
				// is shown instead.
				templateValues[LABEL_USERNAME] = getFirstName() + " " + getLastName();

				if (templateValues[LABEL_USERNAME].length() == 1) {
					templateValues[LABEL_USERNAME] = userid;
				}

				if (getFirstTime()) {
					templateValues[LABEL_FIRSTTIME] = "1"  ;
				} else {
					templateValues[LABEL_FIRSTTIME] = "0";
				}

				StringBuffer catData = new StringBuffer();
				StringBuffer catSavedData = new StringBuffer();
				catSavedData.append("<table cellpadding=\"4\" cellspacing=\"0\" width=\"546\" border=0>");
				catSavedData.append(catText.toString()).append("</table>");
				catData.append("<table cellpadding=\"4\" cellspacing=\"0\" width=\"546\" border=0>");
				catData.append(catName.toString()).append("</table>");

				// With any saved search the full two-column table is used; otherwise only the
				// category grid is used. "&nbsp;" is used when no category resolved at all.
				if (doSaved) {
					templateValues[LABEL_IMAGE] = "../categories/_home/start_page_catsave_tab.gif";
					templateValues[LABEL_SUBSCRIBED_CATEGORIES] = catSavedData.toString();
				} else {
					templateValues[LABEL_IMAGE] = "../categories/_home/start_page_cat_tab.gif";
					if (catText.length() > 0) {
						templateValues[LABEL_SUBSCRIBED_CATEGORIES] = catData.toString();
					} else {
						templateValues[LABEL_SUBSCRIBED_CATEGORIES] = "&nbsp;";

					}
				}

				// The template is filled and written through the file stream. The stream is closed
				// here before any copy of the file is made.
				res.sendResponseFromTemplateFile(tmpl, templateParams,
									 templateValues, this);
				out.close();
				// When there is only one registered user, the page is also copied to home.html in
				// the same directory.
				if (UserInfo.getAllUsers().size() == 1) {
					WebUtil.copyFile(baseDir + File.separator
										+ userid + ".htm", 
									  baseDir + File.separator
										+ "home.html"
									 );
				}
				// Cleared only after a successful render. On any exception the partial file is
				// deleted below and updateHome stays set, so the next update() tries again.
				updateHome = false;
				return;
			} catch (Exception exp) {
			   try { if (out != null) out.close();}
			       catch (Exception ignore) {}

                if (Log.error_log != null) {
                    Log.error_log.println("Error updating home page for " + userid + " " + exp.getMessage());
                    Log.error_log.print(Log.LOG_LEVEL_ALL, exp);
                }
				f.delete();        
				return;
			}
		}
    }

    //--------------------------------------------------
    // Handling Profile 
    //--------------------------------------------------

    public synchronized void save(RandomAccessFile raf) throws IOException {
        // Layout: a long size, the version, then named records. The size placeholder is filled in
        // at the end with the byte count measured from pos, including the size field itself.
        long pos = raf.getFilePointer();

        raf.writeLong(pos); // put a placeholder for size

        raf.writeUTF(VERSION);

        // Each setting is written by WebUtil.writeRAF under its record name. read expects every
        // record as a UTF name followed by a long length counted from the start of that length
        // field.
        WebUtil.writeRAF(raf, LOOK_AHEAD, look_ahead);
        WebUtil.writeRAF(raf, HIGHLIGHT_SETTING, highlight_setting);
        WebUtil.writeRAF(raf, COLOR, color);
     
        WebUtil.writeRAF(raf, LAST_CAT_ID, cat_id);
       
        WebUtil.writeRAF(raf, SAVED_QUERY_SIZE, size_savedQuery);
        WebUtil.writeRAF(raf, RECENT_QUERY_SIZE, size_recentQuery);
        WebUtil.writeRAF(raf, TIMEOUT, timeout);
        WebUtil.writeRAF(raf, MIN_NO_ENGINES, min_no_engines);
        WebUtil.writeRAF(raf, NUM_SHOW_SUMMARY, no_showSummary);
        WebUtil.writeRAF(raf, NUM_HIDE_SUMMARY, no_hideSummary);

        WebUtil.writeRAF(raf, SEARCH_MODE, mode);
     
        WebUtil.writeRAF(raf, LAST_NAV_ID, last_nav_id);

        WebUtil.writeRAF(raf, PROPERTIES, properties);

        WebUtil.writeRAF(raf, EMAILADDRESS, emailAddr);
        WebUtil.writeRAF(raf, ZIPCODE, zipcode);
        WebUtil.writeRAF(raf, INDUSTRY, industry);
        WebUtil.writeRAF(raf, OCCUPATION, occupation);
        WebUtil.writeRAF(raf, GENDER, gender);
        WebUtil.writeRAF(raf, MARRIED, married);
        WebUtil.writeRAF(raf, AGE, age);
        WebUtil.writeRAF(raf, EDUCATION, education);
        WebUtil.writeRAF(raf, BROWSER, browser);
        
        WebUtil.writeRAF(raf, PREFERENCE, prefs);

        // Each profile record is written by hand in the same shape: the PROFILE name, a length
        // placeholder, the category id, the category type (-1 if the category no longer exists),
        // and the profile's own data.
        for (Enumeration e = profiles.keys(); e.hasMoreElements(); ) {
            Object obj = e.nextElement();
            Profile prof = (Profile)profiles.get(obj);
             

            raf.writeUTF(PROFILE);
            long p = raf.getFilePointer();
            raf.writeLong(p); // put a placeholder

            raf.writeUTF((String)obj); // cat_id   (Profile)
            Category cat = Category.getCat((String)obj); 
            raf.writeInt(cat == null? -1: cat.getType());

            // The type written before the profile data lets read drop profiles whose category has
            // since changed type.
            prof.save(raf);

            // write the size
            long q = raf.getFilePointer();
            // Backpatches the record length as q - p, measured from the length field. That matches
            // read's seek to tagPos + len.
            raf.seek(p);
            raf.writeLong(q - p);
            // return to the end pos
            raf.seek(q);
        }

        // The category queues are written after the profiles, in queue order, so read rebuilds
        // them in the same order.
        Vector v = selected.keys();
        Vector v1 = not_selected.keys();
        WebUtil.writeRAF(raf, SELECTED_CAT, v);
        WebUtil.writeRAF(raf, NON_SELECTED_CAT, v1);

        // final setting in the file
        long q = raf.getFilePointer();
        // Backpatches the outer size, then leaves the pointer at the end of everything written.
        raf.seek(pos);
        raf.writeLong(q - pos);

        raf.seek(q);
    }

    public synchronized void read(RandomAccessFile raf) throws IOException {
        long p = raf.getFilePointer();
        // The size counts from p, so p + size is the end of this profile's data. On a version
        // mismatch the pointer is moved there before the IOException is thrown.
        long size = raf.readLong();
        String ver = raf.readUTF();
        if (!ver.equals(VERSION)) {
            raf.seek(p + size);
            throw new IOException("Incompatible version");
        }
        long pos = raf.getFilePointer();
        // Records are read until the end recorded in the size header. Record order does not
        // matter, because each record is matched by name.
        while (pos < p + size) {
            String name = raf.readUTF();
            long tagPos = raf.getFilePointer();
            // len is counted from tagPos, the start of this length field. After the branch below,
            // the seek to tagPos + len lands on the next record however much the branch consumed.
            long len = raf.readLong();
            if (name.equals(LOOK_AHEAD)) {
                look_ahead =raf.readInt();
            } else if (name.equals(HIGHLIGHT_SETTING)) {
                highlight_setting =raf.readInt();
            } else if (name.equals(COLOR)) {
                color =raf.readInt();
            } else if(name.equals(EMAILADDRESS)) {
                 emailAddr = raf.readUTF();
            }  else if(name.equals(ZIPCODE)) {
                 zipcode = raf.readUTF();
            }  else if(name.equals(INDUSTRY)) {
                 industry = raf.readUTF();
            }  else if(name.equals(OCCUPATION)) {
                 occupation = raf.readUTF();
            }  else if(name.equals(GENDER)) {
                gender = raf.readUTF();    
            }  else if (name.equals(MARRIED)) {
                married = raf.readUTF();
            }  else if (name.equals(AGE)) {
                age = raf.readUTF();
            } else if(name.equals(EDUCATION)) {
                education = raf.readUTF();
            } else if(name.equals(BROWSER)) {
            	browser = raf.readUTF();
            } else if (name.equals(LAST_CAT_ID)) {
                cat_id = raf.readUTF();
            } else if (name.equals(LAST_NAV_ID)) {
                last_nav_id = raf.readUTF();

            } else if (name.equals(SELECTED_CAT)) {
                // Ids are appended to the queue that init emptied, keeping file order.
                Vector v = new Vector();
                WebUtil.readRAFVector(raf, v);
                for (int i = 0; i < v.size(); i++) {
                    selected.add(v.elementAt(i), v.elementAt(i));
                }
            } else if (name.equals(NON_SELECTED_CAT)) {
                Vector v = new Vector();
                WebUtil.readRAFVector(raf, v);
                for (int i = 0; i < v.size(); i++) {
                    not_selected.add(v.elementAt(i), v.elementAt(i));
                }
             } else if (name.equals(SAVED_QUERY_SIZE)) {
                size_savedQuery = raf.readInt();
             } else if (name.equals(RECENT_QUERY_SIZE)) {
                size_recentQuery = raf.readInt();
             } else if (name.equals(TIMEOUT)) {
                    timeout = raf.readInt();
             } else if (name.equals(MIN_NO_ENGINES)) {
                 min_no_engines = raf.readInt();
             } else if (name.equals(NUM_SHOW_SUMMARY)) {
                   no_showSummary = raf.readInt();
             } else if (name.equals(NUM_HIDE_SUMMARY)) {
                   no_hideSummary = raf.readInt();
             } else if (name.equals(SEARCH_MODE)) {
                mode = raf.readInt();  

             } else if (name.equals(PROPERTIES)) {
                    properties = raf.readInt();  

             } else if (name.equals(PREFERENCE)) {
                    prefs = raf.readLong();
            } else if (name.equals(PROFILE)) {
             
                // This local cat_id shadows the field, so profile records never change the last
                // selected category.
                String cat_id = raf.readUTF();
                int type = raf.readInt();
                // A profile is kept only if its category still exists with the saved type.
                // Otherwise the record is skipped by the seek below.
                Category cat = Category.getCat(cat_id, true);
                if (cat == null) {
                    Log.trace_log.println(Log.LOG_LEVEL_ALL, "Category: " + cat_id + " does not exist anymore, skip its profile.");
                } else if (cat.getType() != type) {
                    Log.trace_log.println(Log.LOG_LEVEL_ALL, "Category: " + cat_id + " changed type. skip its profile.");
                } else {
                    // The category's template is cloned and then overwritten from the file, so the
                    // profile's class always follows the category's current type.
                    Profile prof = cat.getClonedProfile();
                    if ( prof != null) {
                        prof.read(raf);
                        prof.setUserProfile(this);
                        profiles.put(cat_id, prof);
                    } else {
                        Log.trace_log.println("null profile for " + cat.getID() + " " + cat.getName());
                    }
                }
            } else {
                Log.trace_log.println(Log.LOG_LEVEL_ALL, "Ignore tag: " + name + " size: " + len);
            }
            // Unknown records and skipped profiles are both passed over by this seek.
            raf.seek(tagPos + len);
            pos = raf.getFilePointer();
        }
    }
    // true if the file lies inside the profile directory
    private boolean isInBaseDir(File f) {
        try {
            // Canonical paths resolve "..", "." and links before comparing. The trailing separator
            // stops a sibling such as base "/d/users" matching "/d/users2/x".
            String base = new File(baseDir + File.separator).getCanonicalPath();
            if (!base.endsWith(File.separator)) base += File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    // make sure there are selected sources or preferred source
    private void checkDefaults(Category cat, Profile prof) {
        // A profile of this type needs one preferred source. When it has none, the category's
        // first source id is used, and a category with no sources leaves it empty through the
        // caught exception.
        if (prof instanceof SLProfile) {
            SLProfile slprof = (SLProfile)prof;
            String v =  slprof.getPreferredSource();
            if (v.length() == 0) {
                try {
                    v = (String)cat.getSourceIDs().elementAt(0);
                    slprof.setPreferredSource(v);
                } catch (Exception e) {
                // no sources
                }
            }
        } else {
            // Every other profile is cast to GenericProfile. An empty source selection is reset to
            // all of the category's source ids.
            GenericProfile gprof = (GenericProfile)prof;
            Vector v = gprof.getSelectedSources();
            if (v.size() == 0) {
                gprof.resetSelectedSources(cat.getSourceIDs());
            }
        }
    }
    
    /**
     * Getter for property  ad.
     * @return Value of property  ad.
     */
    public synchronized String getAd() {
        return adStr;
    }
    
    /**
     * Setter for property ad.
     * @param ad New value of property ad.
     */
    public synchronized void putAd(String ad, String img) {
        // Stores the ad text and its image name together under the lock.
        adStr = ad;
        imageName = img;
    }
    
    public synchronized boolean isFetchingAd() {
        // A stored thread reference means a fetch is in progress. The fetcher is expected to clear
        // it with setFetchingAd(null).
        if (fetchThread == null) return false;
        return true;
    }
    
    public synchronized void setFetchingAd(Thread  t ) {
        fetchThread = t;
    }
    
    /**
     * Static and synchronized, so it locks on the class, not on any profile instance. Each removal
     * goes through UserInfo, and the users data file is written once after the loop.
     */
    public synchronized static void cleanUp() {
    	
		long time = System.currentTimeMillis();
		
        File dir = new File(WebContext.DIR_DATA + File.separator
                            + WebContext.DIR_USER_PROFILE);
        // A missing profile directory, or one that cannot be listed, ends the pass with nothing
        // removed and the users file not saved.
        if (dir.isDirectory() == false) return;
        String[] files=dir.list();  //stores the list of all files/ dirs in the adir.
        String dirname=dir.getPath()+File.separator;
        if (files == null) return;

        for (int i=0; i<files.length; i++) {
            // the default profile is kept with the users' but belongs to none
            if (files[i].equals(WebContext.DEFAULT_USER_PROFILE_ID)) continue;
            // Every entry in the directory except the default profile is checked, including
            // generated home page files.
            File f = new File(dirname + files[i]);
            // The limit is 120 days in milliseconds: 120 × 24 × 3600 × 1000 = 10368000000. An
            // entry is removed when its last-modified time is older than that.
            if ((time - f.lastModified()) > 10368000000L) {      // more than 120 days
	            // remove the user
    	        UserInfo.removeUser(files[i], true);
      }

    }
	UserInfo.saveUserDataFile();
}
   
   /**
    * Sets up the WebContext paths that cleanUp relies on, then runs one cleanup pass.
    */
   public static void main(String[] arg) {
        WebContext.initContext();
        cleanUp();
    }
}
