package ixnotia.sa.dsearch;

import ixnotia.sa.util.NamedSite;

import java.util.Hashtable;
import java.util.Vector;

public class GenericProfile extends Profile
{
    public boolean isSourceSelected(String id) { return false; }
    public boolean isNewSource(String id) { return false; }
    public void selectSource(String id) {}
    public void deSelectSource(String id) {}
    public Vector getSelectedSources() { return new Vector(); }
    public void resetSelectedSources(Vector ids) {}
    public Hashtable getDefaultParams() { return new Hashtable(); }
    public void setDefaultParams(Hashtable h) {}
    public void addSavedSearch(String name, String url) {}
    public void replaceSavedSearch(String oldName, String newName, String url) {}
    public void removeSavedSearch(String name) {}
    public Vector getSavedSearchNames() { return new Vector(); }
    public String getSavedSearchURL(String name) { return null; }
    public void setMaxSavedSearchSize(int n) {}
    public void addRecentQuery(String url) {}
    public Vector getRecentQuery() { return new Vector(); }
    public void setRecentQuerySize(int n) {}
    public boolean getShowRecentQuery() { return false; }
    public void setShowRecentQuery(boolean b) {}
    public boolean isExpanded() { return false; }
    public void setExpanded(boolean b) {}
    public String getKeyword() { return null; }
    public void setKeyword(String s) {}
    public NamedSite getNamedSite(String name) { return null; }
    public void addSite(String name, String url, String desc) {}
    public void removeSite(String name) {}
    public void selectSite(String name) {}
    public void selectSiteAt(String name, int idx) {}
    public void deSelectSite(String name) {}
    public Vector getSiteOrder() { return new Vector(); }
    public void resetSiteOrder(Vector names) {}
    public Vector getNonSelectedSites() { return new Vector(); }
    public Vector getSites() { return new Vector(); }
    public String getStartPage() { return ""; }
    public void setStartPage(String s) {}
    public String getCurrentSelection() { return ""; }
    public void setCurrentSelection(String s) {}
    public int getSiteStartIndex() { return 0; }
    public void setSiteStartIndex(int i) {}
}
