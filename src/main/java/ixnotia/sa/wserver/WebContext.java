/*
 * Holds the server's settings and shared state in static fields. initContext reads three
 * name=value files into one table, applies the command-line overrides last, and copies each known
 * name into its field, keeping the current value when a name is missing or can't be parsed. init
 * runs initContext, sets the proxy properties, creates the data directories, opens the logs once,
 * resets the search caches, loads the default profile and starts the update and clean threads
 * once. saveContext writes the settings that change at run time back to the data config, which is
 * read again on the next start. User statuses live in userCache behind synchronized methods.
 */
package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Cache;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

/**
 * The settings and shared state of the server. Program settings come from config/express.txt,
 * settings changed at run time from DIR_DATA/admin/config.txt, and the distributor's from
 * DIR_DATA/categories/distributor.txt; each file holds name=value lines and # comments, and a
 * later file overrides an earlier one.
 */
public class WebContext implements WebConstants
{
    public static final String ROOT = "web";
    /**
     * A relative path resolved against the working directory, so Data must sit in the parent of
     * the directory the server runs from.
     */
    public static final String DIR_DATA = ".." + File.separator + "Data";
    public static final String DIR_USER_PROFILE = "profiles";
    public static final String DIR_USER_AD_CACHE = "adcache";
    public static final String DIR_USER_LOG = "logs";
    /**
     * getUserStatus refuses this id, so no user can be given the default profile as their own.
     */
    public static final String DEFAULT_USER_PROFILE_ID = "_default";
    public static final String EXPRESS_VERSION = "1.0";

    private static final String PROGRAM_CONFIG = "config" + File.separator + "express.txt";
    private static final String DATA_CONFIG = DIR_DATA + File.separator + "admin"
        + File.separator + "config.txt";
    private static final String DISTRIBUTOR_CONFIG = DIR_DATA + File.separator + "categories"
        + File.separator + "distributor.txt";

    public static UserProfile defaultUserProfile;
    /**
     * Shared by the whole program, for example by WebUtil.randomFilename.
     */
    public static Random randomGenerator = new Random();

    public static String EXPRESS_ID = "";
    /**
     * Built once from system properties when the class loads.
     */
    public static String OS = System.getProperty("os.name") + " " + System.getProperty("os.version")
        + " " + System.getProperty("os.arch");
    public static String JVM = System.getProperty("java.vendor") + " "
        + System.getProperty("java.version");
    public static String server_ip = "127.0.0.1";

    public static String distributor_id = "";
    public static String distributorConfigURLPath = "";
    public static boolean hasDistributorLogo = false;
    public static String distributorLogoFilename = "";
    /**
     * ONE_WEEK and ONE_DAY come from WebConstants.
     */
    public static long distributorUpdateFrequency = ONE_WEEK;

    public static String channelGuide = "";
    public static long guideUpdateFrequency = ONE_DAY;
    public static String channelInfo = "";
    public static String reportURL = "";
    public static long statusReportFrequency = ONE_WEEK;
    public static long lastStatusReport = 0;
    public static long minimumTryInterval = 3600000;
    public static long update_sleep_time = 60000;
    public static long idle_time = 600000;
    public static String dbclkSiteName = "express";
    public static int adTimeout = 60;

    private static int port = 8080;
    private static int logLevel = Log.LOG_LEVEL_NORMAL;
    private static String serverName = "localhost";
    private static boolean lockDown = false;
    private static boolean externalAccess = false;
    private static boolean acceptNewUser = true;
    private static String proxyHost = "";
    private static String proxyPort = "";
    private static boolean enableUpdateCat = true;
    /**
     * These two timestamps are written to the data config by saveContext, so they survive a
     * restart.
     */
    private static long guideLastUpdate = 0;
    private static long distributorLastUpdate = 0;
    private static boolean adminSetDefaultCategories = false;

    // settings given on the command line, applied over the files at every start
    private static Hashtable overrides = new Hashtable();

    /**
     * init replaces this with a new empty Cache.
     */
    private static Cache userCache = new Cache();
    /**
     * Keeps a second UpdateThread and CleanThread from starting when init runs again.
     */
    private static boolean threadsStarted = false;
    /**
     * Set once the file logs are open, so a later init keeps the same Log objects.
     */
    private static boolean logsOpen = false;

    static {
        // silent until init() opens the files
        if (Log.access_log == null) Log.access_log = new Log();
        // Each placeholder is created only when no log is set yet, so a log assigned before this
        // class loads is kept.
        if (Log.trace_log == null) Log.trace_log = new Log();
        if (Log.error_log == null) Log.error_log = new Log();
        if (Log.channel_log == null) Log.channel_log = new Log();
        if (Log.event_log == null) Log.event_log = new Log();
    }

    /* reads the settings; opens nothing */
    public static synchronized void initContext()
    {
        // put replaces the value of a name already present, so a later file overrides an earlier
        // one; putAll(overrides) runs last, so command-line values win over every file.
        Hashtable h = new Hashtable();
        readConfig(PROGRAM_CONFIG, h);
        readConfig(DATA_CONFIG, h);
        readConfig(DISTRIBUTOR_CONFIG, h);
        h.putAll(overrides);

        // Each default is the field's current value, so a name missing from every source keeps
        // what the field holds, including a value set at run time.
        EXPRESS_ID = get(h, "id", EXPRESS_ID);
        // Numbers go through the long get and are narrowed; text that isn't a number leaves the
        // field unchanged.
        port = (int) get(h, "port", port);
        logLevel = (int) get(h, "logLevel", logLevel);
        serverName = get(h, "serverName", serverName);
        // A boolean becomes true only for the exact text "true".
        lockDown = get(h, "lockDown", lockDown);
        externalAccess = get(h, "externalAccess", externalAccess);
        acceptNewUser = get(h, "acceptNewUser", acceptNewUser);
        proxyHost = get(h, "proxyHost", proxyHost);
        proxyPort = get(h, "proxyPort", proxyPort);
        enableUpdateCat = get(h, "enableUpdateCat", enableUpdateCat);
        guideLastUpdate = get(h, "guideLastUpdate", guideLastUpdate);
        distributorLastUpdate = get(h, "distributorLastUpdate", distributorLastUpdate);
        adminSetDefaultCategories = get(h, "adminSetDefaultCategories", adminSetDefaultCategories);
        lastStatusReport = get(h, "lastStatusReport", lastStatusReport);

        distributor_id = get(h, "distributor", distributor_id);
        distributorConfigURLPath = get(h, "distributorConfigURLPath", distributorConfigURLPath);
        distributorLogoFilename = get(h, "distributorLogo", distributorLogoFilename);
        // Derived rather than read: any non-empty logo filename turns the logo on.
        hasDistributorLogo = distributorLogoFilename.length() > 0;
        distributorUpdateFrequency = get(h, "distributorUpdateFrequency", distributorUpdateFrequency);
        channelGuide = get(h, "channelGuide", channelGuide);
        guideUpdateFrequency = get(h, "guideUpdateFrequency", guideUpdateFrequency);
        channelInfo = get(h, "channelInfo", channelInfo);
        reportURL = get(h, "reportURL", reportURL);
        statusReportFrequency = get(h, "statusReportFrequency", statusReportFrequency);
        minimumTryInterval = get(h, "minimumTryInterval", minimumTryInterval);
        update_sleep_time = get(h, "updateSleepTime", update_sleep_time);
        idle_time = get(h, "idleTime", idle_time);
        dbclkSiteName = get(h, "adSiteName", dbclkSiteName);
        adTimeout = (int) get(h, "adTimeout", adTimeout);

        try
        {
            // getLocalHost throws UnknownHostException, an IOException, when the host name can't
            // be resolved.
            server_ip = InetAddress.getLocalHost().getHostAddress();
        }
        catch (IOException e)
        {
            server_ip = "127.0.0.1";
        }
    }

    private static void readConfig(String file, Hashtable h)
    {
        try
        {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                // Only the first '=' splits, so a value may contain '='. Example: "  port = 9090 "
                // gives port mapped to "9090". Blank lines, lines starting with '#' and lines
                // without '=' are skipped.
                int k = line.indexOf('=');
                if (line.length() == 0 || line.charAt(0) == '#' || k == -1) continue;
                h.put(line.substring(0, k).trim(), line.substring(k + 1).trim());
            }
            in.close();
        }
        catch (IOException e)
        {
            // a missing file keeps the defaults
        }
    }

    private static String get(Hashtable h, String name, String def)
    {
        // Every value in the table is a String, whether it came from the files or from
        // updateContext arguments.
        String s = (String) h.get(name);
        return s == null ? def : s;
    }

    private static long get(Hashtable h, String name, long def)
    {
        try
        {
            // The default is passed as text and parsed back, so a missing name returns def, and a
            // value like "abc" fails to parse and also returns def.
            return Long.parseLong(get(h, name, String.valueOf(def)));
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    private static boolean get(Hashtable h, String name, boolean def)
    {
        // The comparison with "true" is case-sensitive, so "TRUE" or "yes" give false even when
        // def is true; a missing name gives def.
        return get(h, name, String.valueOf(def)).equals("true");
    }

    /* name=value arguments override the configuration files */
    public static void updateContext(String[] args) throws IOException
    {
        Hashtable h = new Hashtable();
        for (int i = 0; i < args.length; i++)
        {
            // Each argument splits at its first '=', so "port=9090" maps port to "9090". An
            // argument without '=' throws before overrides is touched, which leaves the previous
            // overrides in place.
            int k = args[i].indexOf('=');
            if (k == -1)
                throw new IOException("Invalid argument " + args[i] + ", name=value expected");
            h.put(args[i].substring(0, k), args[i].substring(k + 1));
        }
        // The new table replaces the earlier overrides rather than merging with them.
        overrides = h;
        // initContext applies the arguments, then saveContext writes the run-time settings and
        // removes their names from overrides. A port given here is thereby stored in config.txt,
        // and from then on the file decides it.
        initContext();
        saveContext();
    }

    /* the HTTP proxy for every java.net connection */
    public static synchronized void setSystemProperties()
    {
        // http.proxyHost and http.proxyPort are the standard properties that java.net connections
        // read; the port defaults to "80" when only a host is set.
        Properties p = System.getProperties();
        if (proxyHost.length() > 0)
        {
            p.put("http.proxyHost", proxyHost);
            p.put("http.proxyPort", proxyPort.length() > 0 ? proxyPort : "80");
        }
        else
        {
            // With no host, both properties are removed, so a proxy set by an earlier call stops
            // applying.
            p.remove("http.proxyHost");
            p.remove("http.proxyPort");
        }
    }

    public static void init() throws IOException
    {
        // Settings are read first, because the proxy, log level and port used below come from
        // them.
        initContext();
        setSystemProperties();

        String[] dirs = { "admin", "categories", "sources", "hldocs", "export",
                          DIR_USER_PROFILE, DIR_USER_AD_CACHE, DIR_USER_LOG };
        // mkdirs also creates DIR_DATA itself when it is missing.
        for (int i = 0; i < dirs.length; i++)
            new File(DIR_DATA + File.separator + dirs[i]).mkdirs();

        String logDir = DIR_DATA + File.separator + DIR_USER_LOG + File.separator;
        // The file logs are opened only on the first init; event_log gets extra constructor flags.
        if (!logsOpen)
        {
            Log.access_log = new Log(logDir + "access_log.txt");
            Log.trace_log = new Log(logDir + "trace_log.txt");
            Log.error_log = new Log(logDir + "error_log.txt");
            Log.channel_log = new Log(logDir + "channel_log.txt");
            Log.event_log = new Log(logDir + "event_log.txt", false, true);
            logsOpen = true;
        }
        // Runs after the logs exist, so the level reaches the file logs and not the placeholders.
        setLogLevel(logLevel);

        HLPage.initCache();
        SearchEngine.reset();
        Category.reset();

        defaultUserProfile = new UserProfile();
        defaultUserProfile.init(DEFAULT_USER_PROFILE_ID, true, false);
        // A new empty cache replaces the old one, so statuses cached before this call are no
        // longer found.
        userCache = new Cache();

        // init itself isn't synchronized, so the class lock makes the check and the set of
        // threadsStarted one step.
        synchronized (WebContext.class)
        {
            if (!threadsStarted)
            {
                threadsStarted = true;
                new UpdateThread().start();
                new CleanThread().start();
            }
        }
        WebServer.setActiveTimestamp();
        Log.access_log.println("Server started on port " + port);
    }

    /* saves the users and settings before a restart */
    public static void cleanUp()
    {
        // Passes the largest long to adjustSize where checkCaches passes QUERY_SESSION_TIME, then
        // updates the default profile and writes the settings.
        userCache.adjustSize(Long.MAX_VALUE);
        if (defaultUserProfile != null) defaultUserProfile.update();
        saveContext();
    }

    /* the nightly clean-up: highlighted pages, exports and ad images */
    public static void clearCaches()
    {
        HLPage.initCache();
        String[] dirs = { "hldocs", "export", DIR_USER_AD_CACHE };
        for (int i = 0; i < dirs.length; i++)
        {
            File dir = new File(DIR_DATA + File.separator + dirs[i]);
            // list returns null for a missing or unreadable directory, which is then skipped. Only
            // entries directly inside are deleted, and File.delete fails quietly on a non-empty
            // subdirectory.
            String[] files = dir.list();
            if (files == null) continue;
            for (int j = 0; j < files.length; j++)
                new File(dir, files[j]).delete();
        }
    }

    /* saves the cached users and drops those idle for a session */
    public static void checkCaches()
    {
        userCache.adjustSize(QUERY_SESSION_TIME);
        // Also trims the highlighted-page cache held by HLPage.
        HLPage.ajustCacheSize();
    }

    /**
     * Writes the settings that change at run time. From then on the file holds them, so a
     * command-line value of one of them is dropped.
     */
    public static synchronized void saveContext()
    {
        // names and values are parallel arrays, so an entry added to one must go at the same index
        // in the other. enableUpdateCat, the distributor settings and the remaining fields aren't
        // written, so they come only from the other files and the overrides.
        String[] names = { "port", "serverName", "logLevel", "lockDown", "externalAccess",
                           "acceptNewUser", "proxyHost", "proxyPort", "lastStatusReport",
                           "guideLastUpdate", "distributorLastUpdate", "adminSetDefaultCategories" };
        Object[] values = { Integer.valueOf(port), serverName, Integer.valueOf(logLevel),
                            Boolean.valueOf(lockDown), Boolean.valueOf(externalAccess),
                            Boolean.valueOf(acceptNewUser), proxyHost, proxyPort,
                            Long.valueOf(lastStatusReport), Long.valueOf(guideLastUpdate),
                            Long.valueOf(distributorLastUpdate),
                            Boolean.valueOf(adminSetDefaultCategories) };
        try
        {
            new File(DATA_CONFIG).getParentFile().mkdirs();
            // The whole file is rewritten on each call, so lines added to it by hand are lost.
            PrintStream out = new PrintStream(new FileOutputStream(DATA_CONFIG));
            out.println("# settings saved by the server");
            for (int i = 0; i < names.length; i++)
            {
                out.println(names[i] + "=" + values[i]);
                // Removing each saved name from overrides makes the file the source of that
                // setting from now on.
                overrides.remove(names[i]);
            }
            out.close();
        }
        catch (IOException e)
        {
            // A failure is only logged; the settings stay in memory.
            Log.error_log.println("Error saving " + DATA_CONFIG + " " + e.getMessage());
        }
    }

    public static synchronized int getPort()
    {
        return port;
    }

    public static synchronized void setPort(int p)
    {
        // This and the other plain setters change memory only; the value is written at the next
        // saveContext.
        port = p;
    }

    public static synchronized int getLogLevel()
    {
        return logLevel;
    }

    public static synchronized void setLogLevel(int level)
    {
        // event_log isn't included, so its level is not changed here. The static block keeps every
        // log non-null even before init.
        logLevel = level;
        Log.access_log.setLevel(level);
        Log.trace_log.setLevel(level);
        Log.error_log.setLevel(level);
        Log.channel_log.setLevel(level);
    }

    public static synchronized String getServerName()
    {
        return serverName;
    }

    public static synchronized void setServerName(String name)
    {
        serverName = name;
    }

    public static synchronized boolean getLockDown()
    {
        return lockDown;
    }

    public static synchronized void setLockDown(boolean b)
    {
        lockDown = b;
    }

    public static synchronized boolean getExternalAccess()
    {
        return externalAccess;
    }

    public static synchronized void setExternalAccess(boolean b)
    {
        externalAccess = b;
    }

    public static synchronized boolean getAcceptNewUser()
    {
        return acceptNewUser;
    }

    public static synchronized void setAcceptNewUser(boolean b)
    {
        acceptNewUser = b;
    }

    public static synchronized String getHTTPProxyHost()
    {
        return proxyHost;
    }

    public static synchronized void setHTTPProxyHost(String host)
    {
        proxyHost = host;
    }

    public static synchronized String getHTTPProxyPort()
    {
        return proxyPort;
    }

    public static synchronized void setHTTPProxyPort(String p)
    {
        proxyPort = p;
    }

    public static synchronized boolean getEnableUpdateCat()
    {
        return enableUpdateCat;
    }

    public static synchronized long getGuideLastUpdate()
    {
        return guideLastUpdate;
    }

    public static synchronized void setGuideLastUpdate()
    {
        // Saved at once, so the time of the last update survives a restart.
        guideLastUpdate = System.currentTimeMillis();
        saveContext();
    }

    public static synchronized long getDistributorLastUpdate()
    {
        return distributorLastUpdate;
    }

    public static synchronized void setDistributorLastUpdate()
    {
        distributorLastUpdate = System.currentTimeMillis();
        saveContext();
    }

    public static synchronized void setAdminSetDefaultCategories(boolean b)
    {
        // Saved at once, like the update timestamps.
        adminSetDefaultCategories = b;
        saveContext();
    }

    public static String guessContentType(String path)
    {
        // Suffixes are matched without regard to case; anything unknown is sent as
        // application/octet-stream, and path must not be null.
        String p = path.toLowerCase();
        if (p.endsWith(".htm") || p.endsWith(".html")) return "text/html";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".txt")) return "text/plain";
        if (p.endsWith(".js")) return "application/x-javascript";
        if (p.endsWith(".css")) return "text/css";
        return "application/octet-stream";
    }

    /**
     * The status of a user: from the cache, else (when load is set) read from the user's
     * profile, which create makes for an unknown user. Null for an invalid name, or an unknown
     * one without create.
     */
    public static synchronized UserStatus getUserStatus(String uid, boolean load, boolean create)
    {
        // The default profile's id is refused, so it can't be loaded or cached as a user.
        if (!WebUtil.isValidUserName(uid) || uid.equals(DEFAULT_USER_PROFILE_ID)) return null;
        UserStatus us = (UserStatus) userCache.get(uid);
        // With load false only the cache is consulted, so a user who isn't cached gives null.
        if (us != null || !load) return us;
        UserProfile up = new UserProfile();
        // A failed init returns null without caching anything, so the next call tries again.
        if (!up.init(uid, create, true)) return null;
        us = new UserStatus(up);
        // The method is synchronized, so two requests for the same new user can't both build and
        // cache a status.
        userCache.put(uid, us);
        return us;
    }

    public static synchronized void removeUserStatus(String uid)
    {
        // Only drops the cache entry; nothing is saved here.
        userCache.remove(uid);
    }
}
