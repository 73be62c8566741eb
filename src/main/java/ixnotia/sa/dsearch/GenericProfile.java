package ixnotia.sa.dsearch;

import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.WebUtil;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Profile of content and folder categories, and the base of DSProfile and SLProfile: selected
 * sources, default engine parameters, saved searches, recent queries and the sites toolbar.
 *
 * Sites: the own table holds the NamedSites of this profile. A user's profile refers to the
 * category's sites by name only (callers look a name up here first, then in the category's
 * profile), so a user's copy starts without the category's table. The site order lists the
 * selected sites; non-selected sites are the category sites the user took out.
 *
 * Every mutator marks the owner's file modified after leaving the lock (see Profile.modified).
 * The Vector and Hashtable getters return copies.
 */
public class GenericProfile extends Profile {
    private static final String SELECTED_SOURCES = "Selected Sources";
    private static final String DESELECTED_SOURCES = "Deselected Sources";
    private static final String DEFAULT_PARAMS = "Default Params";
    private static final String SAVED_SEARCHES = "Saved Searches";
    private static final String MAX_SAVED_SEARCHES = "Max Saved Searches";
    private static final String RECENT_QUERIES = "Recent Queries";
    private static final String RECENT_QUERY_SIZE = "Recent Query Size";
    private static final String SHOW_RECENT = "Show Recent Queries";
    private static final String EXPANDED = "Expanded";
    private static final String KEYWORD = "Keyword";
    private static final String SITE = "Site";
    private static final String SITE_ORDER = "Site Order";
    private static final String NON_SELECTED_SITES = "Non Selected Sites";
    private static final String START_PAGE = "Start Page";
    private static final String CURRENT_SELECTION = "Current Selection";
    private static final String SITE_START_INDEX = "Site Start Index";

    private Vector selected_sources = new Vector();
    private Vector deselected_sources = new Vector();
    // name -> escaped value, or a Vector of them for a repeated name; the table is only ever
    // replaced, so copies may share the values
    private Hashtable default_params = new Hashtable();
    // oldest first; the two vectors run in parallel
    private Vector saved_names = new Vector();
    private Vector saved_urls = new Vector();
    private int max_saved = 10;
    // oldest first
    private Vector recent_queries = new Vector();
    private int recent_size = 20;
    private boolean show_recent = false;
    private boolean expanded = false;
    private String keyword = "";

    private Vector sites = new Vector();
    private Vector site_order = new Vector();
    private Vector non_selected_sites = new Vector();
    // ChannelHandler.validateSites makes it "_splash" where the category has no search page
    private String start_page = "_search";
    private String current_selection = "";
    private int site_start_index = 0;

    // ---- sources: engine ids, or engineId.collectionKey for Ultraseek collections

    public synchronized boolean isSourceSelected(String id) {
        return selected_sources.contains(id);
    }

    /* neither selected nor deselected yet: callers fall back to the category's choice */
    public synchronized boolean isNewSource(String id) {
        return !selected_sources.contains(id) && !deselected_sources.contains(id);
    }

    public void selectSource(String id) {
        boolean changed;
        synchronized (this) {
            changed = move(id, selected_sources, deselected_sources);
        }
        if (changed) modified();
    }

    public void deSelectSource(String id) {
        boolean changed;
        synchronized (this) {
            changed = move(id, deselected_sources, selected_sources);
        }
        if (changed) modified();
    }

    public synchronized Vector getSelectedSources() {
        return (Vector) selected_sources.clone();
    }

    public void resetSelectedSources(Vector ids) {
        synchronized (this) {
            selected_sources = (Vector) ids.clone();
            for (int i = 0; i < ids.size(); i++)
                deselected_sources.removeElement(ids.elementAt(i));
        }
        modified();
    }

    public synchronized Hashtable getDefaultParams() {
        return (Hashtable) default_params.clone();
    }

    public void setDefaultParams(Hashtable h) {
        synchronized (this) {
            default_params = (Hashtable) h.clone();
        }
        modified();
    }

    // ---- saved searches and recent queries

    public void addSavedSearch(String name, String url) {
        synchronized (this) {
            putSavedSearch(name, url);
        }
        modified(true);
    }

    /* renames in place; without oldName the search is added as the newest */
    public void replaceSavedSearch(String oldName, String newName, String url) {
        synchronized (this) {
            int i = saved_names.indexOf(oldName);
            if (i < 0) {
                putSavedSearch(newName, url);
            } else {
                saved_names.setElementAt(newName, i);
                saved_urls.setElementAt(url, i);
                // names stay unique: another entry of the new name goes
                int j = saved_names.indexOf(newName);
                if (j == i) j = saved_names.indexOf(newName, i + 1);
                if (j >= 0) {
                    saved_names.removeElementAt(j);
                    saved_urls.removeElementAt(j);
                }
            }
        }
        modified(true);
    }

    public void removeSavedSearch(String name) {
        synchronized (this) {
            int i = saved_names.indexOf(name);
            if (i < 0) return;
            saved_names.removeElementAt(i);
            saved_urls.removeElementAt(i);
        }
        modified(true);
    }

    public synchronized Vector getSavedSearchNames() {
        return (Vector) saved_names.clone();
    }

    public synchronized String getSavedSearchURL(String name) {
        int i = saved_names.indexOf(name);
        return i < 0 ? null : (String) saved_urls.elementAt(i);
    }

    public void setMaxSavedSearchSize(int n) {
        synchronized (this) {
            if (n < 0) n = 0;
            if (n == max_saved) return;
            max_saved = n;
            trimSavedSearches();
        }
        modified(true);
    }

    /* appended as the newest; an equal earlier entry moves up */
    public void addRecentQuery(String url) {
        synchronized (this) {
            recent_queries.removeElement(url);
            recent_queries.addElement(url);
            while (recent_queries.size() > recent_size)
                recent_queries.removeElementAt(0);
        }
        modified();
    }

    public synchronized Vector getRecentQuery() {
        return (Vector) recent_queries.clone();
    }

    public void setRecentQuerySize(int n) {
        synchronized (this) {
            if (n < 0) n = 0;
            if (n == recent_size) return;
            recent_size = n;
            while (recent_queries.size() > recent_size)
                recent_queries.removeElementAt(0);
        }
        modified();
    }

    public synchronized boolean getShowRecentQuery() {
        return show_recent;
    }

    public void setShowRecentQuery(boolean b) {
        synchronized (this) {
            if (show_recent == b) return;
            show_recent = b;
        }
        modified();
    }

    public synchronized boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean b) {
        synchronized (this) {
            if (expanded == b) return;
            expanded = b;
        }
        modified();
    }

    /* the last query text, for the ads */
    public synchronized String getKeyword() {
        return keyword;
    }

    public void setKeyword(String s) {
        synchronized (this) {
            if (s == null || s.equals(keyword)) return;
            keyword = s;
        }
        modified();
    }

    // ---- sites

    /* only the own table: null if this profile has no site of that name */
    public synchronized NamedSite getNamedSite(String name) {
        int i = sites.indexOf(new NamedSite(name, null, null));
        return i < 0 ? null : (NamedSite) sites.elementAt(i);
    }

    /* replaces a site of the same name; the order is left to selectSiteAt */
    public void addSite(String name, String url, String desc) {
        synchronized (this) {
            NamedSite site = new NamedSite(name, url, desc);
            int i = sites.indexOf(site);
            if (i < 0)
                sites.addElement(site);
            else
                sites.setElementAt(site, i);
        }
        modified();
    }

    /* from the own table, the order and the non-selected list */
    public void removeSite(String name) {
        synchronized (this) {
            boolean changed = sites.removeElement(new NamedSite(name, null, null));
            if (site_order.removeElement(name)) changed = true;
            if (non_selected_sites.removeElement(name)) changed = true;
            if (!changed) return;
        }
        modified();
    }

    public void selectSite(String name) {
        boolean changed;
        synchronized (this) {
            changed = move(name, site_order, non_selected_sites);
        }
        if (changed) modified();
    }

    public void selectSiteAt(String name, int idx) {
        synchronized (this) {
            site_order.removeElement(name);
            non_selected_sites.removeElement(name);
            if (idx < 0) idx = 0;
            if (idx > site_order.size()) idx = site_order.size();
            site_order.insertElementAt(name, idx);
        }
        modified();
    }

    /* listed as non-selected so that a category site is not selected again */
    public void deSelectSite(String name) {
        boolean changed;
        synchronized (this) {
            changed = move(name, non_selected_sites, site_order);
        }
        if (changed) modified();
    }

    public synchronized Vector getSiteOrder() {
        return (Vector) site_order.clone();
    }

    public void resetSiteOrder(Vector names) {
        synchronized (this) {
            site_order = (Vector) names.clone();
        }
        modified();
    }

    public synchronized Vector getNonSelectedSites() {
        return (Vector) non_selected_sites.clone();
    }

    /* the NamedSites of the own table */
    public synchronized Vector getSites() {
        return (Vector) sites.clone();
    }

    /* "_search", "_splash" or a site name */
    public synchronized String getStartPage() {
        return start_page;
    }

    public void setStartPage(String s) {
        synchronized (this) {
            if (s.equals(start_page)) return;
            start_page = s;
        }
        modified();
    }

    public synchronized String getCurrentSelection() {
        return current_selection;
    }

    public void setCurrentSelection(String s) {
        synchronized (this) {
            if (s.equals(current_selection)) return;
            current_selection = s;
        }
        modified();
    }

    public synchronized int getSiteStartIndex() {
        return site_start_index;
    }

    public void setSiteStartIndex(int i) {
        synchronized (this) {
            if (i == site_start_index) return;
            site_start_index = i;
        }
        modified();
    }

    // ---- helpers (callers hold the lock)

    /* removes s from "from" and appends it to "to" if absent; true if either changed */
    private static boolean move(Object s, Vector to, Vector from) {
        boolean changed = from.removeElement(s);
        if (!to.contains(s)) {
            to.addElement(s);
            changed = true;
        }
        return changed;
    }

    private void putSavedSearch(String name, String url) {
        int i = saved_names.indexOf(name);
        if (i >= 0) {
            saved_names.removeElementAt(i);
            saved_urls.removeElementAt(i);
        }
        saved_names.addElement(name);
        saved_urls.addElement(url);
        trimSavedSearches();
    }

    private void trimSavedSearches() {
        while (saved_names.size() > max_saved) {
            saved_names.removeElementAt(0);
            saved_urls.removeElementAt(0);
        }
    }

    private static Vector readVector(RandomAccessFile raf) throws IOException {
        Vector v = new Vector();
        WebUtil.readRAFVector(raf, v);
        return v;
    }

    // ---- persistence

    protected void saveFields(RandomAccessFile raf) throws IOException {
        WebUtil.writeRAF(raf, SELECTED_SOURCES, selected_sources);
        WebUtil.writeRAF(raf, DESELECTED_SOURCES, deselected_sources);
        // the values are escaped, so the query string form reads back into the same table
        WebUtil.writeRAF(raf, DEFAULT_PARAMS, WebUtil.toQueryParamString(default_params));
        Vector saved = new Vector();
        for (int i = 0; i < saved_names.size(); i++) {
            saved.addElement(saved_names.elementAt(i));
            saved.addElement(saved_urls.elementAt(i));
        }
        WebUtil.writeRAF(raf, SAVED_SEARCHES, saved);
        WebUtil.writeRAF(raf, MAX_SAVED_SEARCHES, max_saved);
        WebUtil.writeRAF(raf, RECENT_QUERIES, recent_queries);
        WebUtil.writeRAF(raf, RECENT_QUERY_SIZE, recent_size);
        WebUtil.writeRAF(raf, SHOW_RECENT, show_recent ? 1 : 0);
        WebUtil.writeRAF(raf, EXPANDED, expanded ? 1 : 0);
        WebUtil.writeRAF(raf, KEYWORD, keyword);
        for (int i = 0; i < sites.size(); i++)
            WebUtil.writeRAF(raf, SITE, (NamedSite) sites.elementAt(i));
        WebUtil.writeRAF(raf, SITE_ORDER, site_order);
        WebUtil.writeRAF(raf, NON_SELECTED_SITES, non_selected_sites);
        WebUtil.writeRAF(raf, START_PAGE, start_page);
        WebUtil.writeRAF(raf, CURRENT_SELECTION, current_selection);
        WebUtil.writeRAF(raf, SITE_START_INDEX, site_start_index);
    }

    protected boolean readField(RandomAccessFile raf, String tag) throws IOException {
        if (tag.equals(SELECTED_SOURCES)) {
            selected_sources = readVector(raf);
        } else if (tag.equals(DESELECTED_SOURCES)) {
            deselected_sources = readVector(raf);
        } else if (tag.equals(DEFAULT_PARAMS)) {
            Hashtable h = new Hashtable();
            WebUtil.parseNameValuePairs(h, raf.readUTF(), "&", "=");
            default_params = h;
        } else if (tag.equals(SAVED_SEARCHES)) {
            Vector saved = readVector(raf);
            saved_names = new Vector();
            saved_urls = new Vector();
            for (int i = 0; i + 1 < saved.size(); i += 2) {
                saved_names.addElement(saved.elementAt(i));
                saved_urls.addElement(saved.elementAt(i + 1));
            }
        } else if (tag.equals(MAX_SAVED_SEARCHES)) {
            max_saved = raf.readInt();
        } else if (tag.equals(RECENT_QUERIES)) {
            recent_queries = readVector(raf);
        } else if (tag.equals(RECENT_QUERY_SIZE)) {
            recent_size = raf.readInt();
        } else if (tag.equals(SHOW_RECENT)) {
            show_recent = raf.readInt() != 0;
        } else if (tag.equals(EXPANDED)) {
            expanded = raf.readInt() != 0;
        } else if (tag.equals(KEYWORD)) {
            keyword = raf.readUTF();
        } else if (tag.equals(SITE)) {
            NamedSite site = new NamedSite();
            site.read(raf);
            sites.addElement(site);
        } else if (tag.equals(SITE_ORDER)) {
            site_order = readVector(raf);
        } else if (tag.equals(NON_SELECTED_SITES)) {
            non_selected_sites = readVector(raf);
        } else if (tag.equals(START_PAGE)) {
            start_page = raf.readUTF();
        } else if (tag.equals(CURRENT_SELECTION)) {
            current_selection = raf.readUTF();
        } else if (tag.equals(SITE_START_INDEX)) {
            site_start_index = raf.readInt();
        } else {
            return false;
        }
        return true;
    }

    /* each own site is a tag of its own, so the table is emptied before they are read */
    public synchronized void read(RandomAccessFile raf) throws IOException {
        sites = new Vector();
        super.read(raf);
    }

    /* the category's own sites stay behind: the copy refers to them by name */
    public synchronized Object clone() {
        GenericProfile p = (GenericProfile) super.clone();
        p.selected_sources = (Vector) selected_sources.clone();
        p.deselected_sources = (Vector) deselected_sources.clone();
        p.default_params = (Hashtable) default_params.clone();
        p.saved_names = (Vector) saved_names.clone();
        p.saved_urls = (Vector) saved_urls.clone();
        p.recent_queries = (Vector) recent_queries.clone();
        p.sites = new Vector();
        p.site_order = (Vector) site_order.clone();
        p.non_selected_sites = (Vector) non_selected_sites.clone();
        return p;
    }
}
