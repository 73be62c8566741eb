package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Hashtable;
import java.util.Vector;

public class SearchResult
{
    public SearchResult(HTTPRequest req) {}
    public void start() {}
    public void stop() {}
    public String getQueryString() { return null; }
    public int getLastStartNo() { return 0; }
    public void setLastStartNo(int n) {}
    public Vector getHitResults(int start, int n) { return new Vector(); }
    public int getTotalHitNo() { return 0; }
    public int getHitsViewed() { return 0; }
    public void setHitsViewed(int n) {}
    public Item getHitItem(String key) { return null; }
    public Hashtable getResults() { return new Hashtable(); }
    public boolean isSpeedModeFirstPage() { return false; }
    public boolean isAllDone() { return true; }
    public Vector getStartedEngines() { return new Vector(); }
    public EngineStatus getEngineStatus(String id) { return null; }
    public void waitForNotify(long ms) {}
    public void checkup(int endIndex, int nh) {}

    public static class EngineStatus
    {
        public int getStatus() { return 0; }
    }
}
