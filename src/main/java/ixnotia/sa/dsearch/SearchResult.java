package ixnotia.sa.dsearch;

import ixnotia.sa.handler.TitlesHandler;
import ixnotia.sa.parser.InputParser;
import ixnotia.sa.parser.Item;
import ixnotia.sa.parser.NextPageItem;
import ixnotia.sa.parser.ParseException;
import ixnotia.sa.parser.ResultParser;
import ixnotia.sa.parser.UltraseekParser;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.SyncObject;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The merged answers of the selected sources of a distributed-search category to one query.
 * Each engine is queried in its own thread; hits are merged by URL into one growing Vector whose
 * first getHitsViewed() items have been shown and keep their order. In relevance mode the rest
 * is sorted by rank before it is shown. "Next Page" items of the engines are followed while
 * fewer hits are at hand than the pages shown so far (plus one) need.
 */
public class SearchResult
{
    private static final int MAX_PAGES = 5;           // pages fetched of one engine
    private static final int ENGINE_TIMEOUT = 60000;  // connect and read limit of an engine
    private static final int RETRY_WAIT = 1000;       // between attempts to reach an engine
    private static final long POLL = 1000;            // longest single wait for news

    private String query_string;
    private String catID;
    private UserProfile user_profile;
    private GenericProfile profile;
    private Hashtable params;
    private int mode, timeout, min_engines;
    private long start_time;

    private Vector hits = new Vector();           // merged hits, the live result list
    private Hashtable hit_table = new Hashtable(); // lower-cased URL -> hit
    private Hashtable results = new Hashtable();   // attribute -> Vector of the other items
    private Vector engines = new Vector();         // EngineStatus, in the order started
    private Hashtable engine_table = new Hashtable(); // engine id -> EngineStatus
    private int hits_viewed, last_start_no, wanted;
    private volatile boolean stopped;
    private SyncObject sync = new SyncObject();

    /* runs under the UserStatus lock: copies what the search needs, starts nothing */
    public SearchResult(HTTPRequest req)
    {
        this(req.getParameter("qt"), req.getCategoryID(), req.getUserStatus().getUserProfile(),
             (GenericProfile) req.getUserStatus().getProfile(req),
             (Hashtable) req.getParameters().clone());
    }

    SearchResult(String qt, String catID, UserProfile up, GenericProfile profile, Hashtable params)
    {
        query_string = qt;
        this.catID = catID;
        user_profile = up;
        this.profile = profile;
        mode = up.getMode();
        timeout = up.getTimeout();
        min_engines = up.getMinNoOfEngines();
        start_time = System.currentTimeMillis();
        results.put(Item.TYPE_AD, new Vector());
        results.put(Item.TYPE_TOTAL_HITS, new Vector());

        // the parameters of the query itself, without those of the front end
        TitlesHandler.removeExpressParameters(params);
        params.remove("fm");
        params.remove("st");
        params.remove("hs");
        params.remove("rand");
        params.remove("sname");
        params.remove("col");
        this.params = params;
        if (profile != null && qt != null) {
            profile.setKeyword(WebUtil.unEscape(qt));
            profile.addRecentQuery("/Titles?" + WebUtil.toQueryParamString(params));
        }
    }

    /**
     * Queries the category's sources that the user selected (a new source as the category
     * selects it); an Ultraseek engine once, for its selected collections ("id.key").
     */
    public void start()
    {
        Category cat = Category.getCat(catID);
        if (cat != null && profile != null) {
            GenericProfile cat_profile = (GenericProfile) cat.getProfile();
            String paramQuery = WebUtil.toQueryParamString(params);
            Hashtable defaults = profile.getDefaultParams();
            Vector ids = cat.getSourceIDs();
            for (int i = 0; i < ids.size(); i++) {
                String id = (String) ids.elementAt(i);
                SearchEngine engine = SearchEngine.getSource(id);
                if (engine == null) continue;
                if (engine.getType() == SearchEngine.TYPE_ULTRASEEK) {
                    Vector cols = new Vector();
                    Item[] c = engine.getCollections();
                    for (int j = 0; j < c.length; j++) {
                        if (isSelected(id + "." + c[j].getKey(), cat_profile))
                            cols.addElement(c[j].getKey());
                    }
                    if (cols.size() > 0) addEngine(engine, cols, paramQuery, defaults);
                } else if (isSelected(id, cat_profile)) {
                    addEngine(engine, null, paramQuery, defaults);
                }
            }
        }
        synchronized (this) {
            for (int i = 0; i < engines.size(); i++)
                startWorker((EngineStatus) engines.elementAt(i));
            if (allDone()) sync.setDone(true);
        }
    }

    private boolean isSelected(String id, GenericProfile cat_profile)
    {
        return profile.isSourceSelected(id) ||
            (profile.isNewSource(id) && cat_profile != null && cat_profile.isSourceSelected(id));
    }

    /* adds an engine to query; cols are the collection keys of an Ultraseek engine */
    synchronized EngineStatus addEngine(SearchEngine engine, Vector cols, String paramQuery,
                                        Hashtable defaults)
    {
        EngineStatus es = new EngineStatus(engine, cols, paramQuery, defaults);
        engines.addElement(es);
        engine_table.put(engine.getID(), es);
        return es;
    }

    /* aborts every query and wakes the waiting pages; returns at once */
    public void stop()
    {
        Vector v;
        synchronized (this) {
            stopped = true;
            v = (Vector) engines.clone();
        }
        for (int i = 0; i < v.size(); i++) {
            URLConnection c = ((EngineStatus) v.elementAt(i)).conn;
            if (c instanceof HttpURLConnection) ((HttpURLConnection) c).disconnect();
        }
        sync.setDone(true);
        sync.notifyChange();
    }

    public String getQueryString()
    {
        return query_string;
    }

    public synchronized int getLastStartNo()
    {
        return last_start_no;
    }

    public synchronized void setLastStartNo(int n)
    {
        last_start_no = n;
    }

    /**
     * The live Vector of all merged hits (index 0 is the first hit). Hits up to start + n that
     * have not been shown yet are first made ready: next pages are fetched and the call waits,
     * at most the user's timeout, until they are there (in relevance mode also until the user's
     * minimum number of engines has answered, or all have), then they are ranked and released.
     * The streamed first page of speed mode returns at once.
     */
    public Vector getHitResults(int start, int n)
    {
        int need = start + n;
        want(need);
        if (isSpeedModeFirstPage() || need <= getHitsViewed()) return hits;
        long end = System.currentTimeMillis() + timeout;
        long min_end = start_time + timeout;
        while (true) {
            long now = System.currentTimeMillis();
            long left;
            synchronized (this) {
                if (allDone()) break;
                if (hits.size() < need) {
                    left = end - now;
                } else if (mode == UserProfile.MODE_RELEVANCE
                           && answered() < Math.min(min_engines, engines.size())) {
                    left = Math.min(end, min_end) - now;
                } else {
                    break;
                }
            }
            if (left <= 0) break;
            waitForNotify(left);
        }
        synchronized (this) {
            if (mode == UserProfile.MODE_RELEVANCE) rankTail();
            hits_viewed = Math.max(hits_viewed, Math.min(hits.size(), need));
        }
        return hits;
    }

    /* stable sort of the hits not yet shown, highest rank first */
    private void rankTail()
    {
        for (int i = hits_viewed + 1; i < hits.size(); i++) {
            Item item = (Item) hits.elementAt(i);
            int j = i;
            while (j > hits_viewed && ((Item) hits.elementAt(j - 1)).getRank() < item.getRank()) {
                hits.setElementAt(hits.elementAt(j - 1), j);
                j--;
            }
            hits.setElementAt(item, j);
        }
    }

    public int getTotalHitNo()
    {
        return hits.size();
    }

    public synchronized int getHitsViewed()
    {
        return hits_viewed;
    }

    /* never lowers the number and never passes the hits at hand */
    public synchronized void setHitsViewed(int n)
    {
        hits_viewed = Math.max(hits_viewed, Math.min(n, hits.size()));
    }

    /* the hit of that URL, the same object as in the result list; null if none */
    public synchronized Item getHitItem(String key)
    {
        if (key == null) return null;
        return (Item) hit_table.get(key.toLowerCase());
    }

    /* attribute -> Vector of the items other than hits; "ad" and the totals always exist */
    public Hashtable getResults()
    {
        return results;
    }

    public synchronized boolean isSpeedModeFirstPage()
    {
        return mode == UserProfile.MODE_SPEED && hits_viewed == 0;
    }

    /* no engine at work and none with a next page left to fetch */
    public synchronized boolean isAllDone()
    {
        return allDone();
    }

    private boolean allDone()
    {
        if (stopped) return true;
        for (int i = 0; i < engines.size(); i++) {
            EngineStatus es = (EngineStatus) engines.elementAt(i);
            if (es.running || es.hasNextPage()) return false;
        }
        return true;
    }

    /* engines that have finished their first answer, well or not */
    private int answered()
    {
        int n = 0;
        for (int i = 0; i < engines.size(); i++) {
            EngineStatus es = (EngineStatus) engines.elementAt(i);
            if (es.answered || es.url == null) n++;
        }
        return n;
    }

    /* the SearchEngines queried, in the order started */
    public synchronized Vector getStartedEngines()
    {
        Vector v = new Vector();
        for (int i = 0; i < engines.size(); i++)
            v.addElement(((EngineStatus) engines.elementAt(i)).engine);
        return v;
    }

    public synchronized EngineStatus getEngineStatus(String id)
    {
        return (EngineStatus) engine_table.get(id);
    }

    /* waits for news (hits, an engine finishing) at most ms; at once when all is done */
    public void waitForNotify(long ms)
    {
        if (ms <= 0) return;
        // a short wait, as news that comes between the caller's look and this wait is missed
        sync.waitForNotify(Math.min(ms, POLL));
    }

    /* after a page up to endIndex was shown: fetches ahead what the next page needs */
    public void checkup(int endIndex, int nh)
    {
        want(endIndex + nh);
    }

    /* at least n hits are asked for: engines idle with a next page fetch it */
    private synchronized void want(int n)
    {
        if (n > wanted) wanted = n;
        if (hits.size() >= wanted) return;
        for (int i = 0; i < engines.size(); i++) {
            EngineStatus es = (EngineStatus) engines.elementAt(i);
            if (!es.running && es.hasNextPage()) {
                es.followNextPage();
                startWorker(es);
            }
        }
    }

    private void startWorker(EngineStatus es)
    {
        if (stopped || es.url == null) return;
        es.running = true;
        sync.setDone(false);
        new Thread(es).start();
    }

    /**
     * Takes one parsed item of an engine: a hit is merged into the hit of the same URL or
     * highlighted and appended; a "Next Page" is kept for the engine; any other item is merged
     * into the equal one of its attribute or added.
     */
    synchronized void add(EngineStatus es, Item item)
    {
        String attr = (String) item.getAttribute();
        if (attr.equals(Item.TYPE_HIT)) {
            String key = ((String) item.getKey()).toLowerCase();
            Item old = (Item) hit_table.get(key);
            if (old != null) {
                old.merge(item);
            } else {
                item.highlight(query_string, user_profile);
                hit_table.put(key, item);
                hits.addElement(item);
            }
        } else if (attr.equals(Item.TYPE_NEXTPAGE)) {
            es.next_page = item;
        } else {
            Vector v = (Vector) results.get(attr);
            if (v == null) {
                v = new Vector();
                results.put(attr, v);
            }
            int k = v.indexOf(item);
            if (k == -1) v.addElement(item);
            else ((Item) v.elementAt(k)).merge(item);
        }
    }

    /**
     * The query of one engine and its progress. getStatus() is DONE (6) once the engine has
     * answered what was asked of it.
     */
    public class EngineStatus implements Runnable
    {
        static final int INIT = 0, CONNECTING = 1, SENDING = 2, RECEIVING = 3, DONE = 6, ERROR = 7;

        SearchEngine engine;
        String url;        // the page to fetch
        String post_data;  // its form body, null for GET
        Item next_page;    // the engine's last "Next Page", not yet followed
        int pages;         // pages fetched
        volatile int status = INIT;
        boolean running;
        boolean answered;  // the first page has come
        volatile URLConnection conn;

        /*
         * The request: the query parameters (through the engine's input parser if it names
         * one) and then the profile's default parameters fill the $name$ places of the URL, or
         * of the post data for POST; an Ultraseek engine gets a col parameter per collection.
         * A place left unfilled, or an input parser that rejects the query, is an error.
         */
        EngineStatus(SearchEngine engine, Vector cols, String paramQuery, Hashtable defaults)
        {
            this.engine = engine;
            String query = paramQuery;
            String input_parser = engine.getInputParser();
            if (input_parser.length() > 0) {
                try {
                    query = ((InputParser) Class.forName(input_parser).newInstance()).parse(paramQuery);
                } catch (Exception e) {
                    Log.error_log.println("Error instantiating parser " + input_parser);
                    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
                }
            }
            if (query == null) {
                status = ERROR;
                return;
            }
            Hashtable qp = new Hashtable();
            WebUtil.parseNameValuePairs(qp, query, "&", "=");
            String u, data = null;
            if (engine.getMethod() == SearchEngine.POST) {
                u = engine.getHostDoc();
                data = WebUtil.toQueryParamString(
                    WebUtil.toQueryParamString(engine.getPostData(), qp), defaults);
            } else {
                u = WebUtil.toQueryParamString(
                    WebUtil.toQueryParamString(engine.getHostDoc(), qp), defaults);
                for (int i = 0; cols != null && i < cols.size(); i++)
                    u = SearchEngine.mergeUltraseekCollection(u, (String) cols.elementAt(i));
            }
            if (u.indexOf('$') != -1 || (data != null && data.indexOf('$') != -1)) {
                Log.error_log.println("Unfilled parameter in the query of " + engine.getName() + ": " + u
                                      + (data == null ? "" : " " + data));
                status = ERROR;
                return;
            }
            url = u;
            post_data = data;
        }

        public int getStatus()
        {
            return status;
        }

        boolean hasNextPage()
        {
            return next_page != null && pages < MAX_PAGES && status == DONE;
        }

        /* makes the kept "Next Page" the page to fetch: POST when it carries post data */
        void followNextPage()
        {
            url = (String) next_page.getValue();
            post_data = null;
            if (next_page instanceof NextPageItem) {
                String d = ((NextPageItem) next_page).getPostData();
                if (d != null && d.length() > 0) post_data = d;
            }
            next_page = null;
        }

        /* fetches pages until none is wanted, then ends */
        public void run()
        {
            while (true) {
                try {
                    fetch();
                    status = DONE;
                } catch (Exception e) {
                    if (!stopped) {
                        Log.error_log.println("Error querying " + engine.getName() + ": " + url);
                        Log.error_log.print(Log.LOG_LEVEL_ALL, e);
                    }
                    status = ERROR;
                }
                synchronized (SearchResult.this) {
                    answered = true;
                    if (stopped || !hasNextPage() || hits.size() >= wanted) {
                        running = false;
                        if (allDone()) sync.setDone(true);
                        break;
                    }
                    followNextPage();
                }
                sync.notifyChange();
            }
            sync.notifyChange();
        }

        /*
         * One page, parsed line by line. An engine that refuses the connection is tried again
         * until a little after the user's timeout, so that the page that waited that long still
         * finds it at work and lists it as not answering.
         */
        private void fetch() throws Exception
        {
            URL u = new URL(url);
            InputStream in = null;
            while (in == null) {
                status = CONNECTING;
                conn = u.openConnection();
                conn.setConnectTimeout(ENGINE_TIMEOUT);
                conn.setReadTimeout(ENGINE_TIMEOUT);
                try {
                    if (post_data != null) {
                        conn.setDoOutput(true);
                        PrintStream os = new PrintStream(conn.getOutputStream());
                        status = SENDING;
                        os.print(post_data);
                        os.close();
                    }
                    in = conn.getInputStream();
                } catch (ConnectException e) {
                    if (stopped || System.currentTimeMillis() - start_time > timeout + RETRY_WAIT)
                        throw e;
                    Thread.sleep(RETRY_WAIT);
                }
            }
            status = RECEIVING;
            pages++;
            ResultParser parser;
            String name = engine.getParser();
            if (engine.getType() == SearchEngine.TYPE_ULTRASEEK || name.length() == 0)
                parser = new UltraseekParser();
            else
                parser = (ResultParser) Class.forName(name).newInstance();
            parser.setSourceID(engine.getID());
            parser.setDocURL(u);
            DataInputStream dis = new DataInputStream(in);
            String line;
            try {
                while (!stopped && (line = dis.readLine()) != null) {
                    Item[] items;
                    try {
                        items = parser.parse(line);
                    } catch (ParseException e) {
                        Log.error_log.println(e.getMessage());
                        continue;
                    }
                    if (items == null) continue;
                    for (int i = 0; i < items.length; i++)
                        add(this, items[i]);
                    sync.notifyChange();
                    if (parser.endOfParsing()) break;
                }
            } finally {
                dis.close();
            }
        }
    }
}
