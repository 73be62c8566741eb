package ixnotia.sa.dsearch;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

public class Category
{
    public static String[] profile_class_names = {
        "ixnotia.sa.dsearch.DSProfile", "ixnotia.sa.dsearch.SLProfile",
        "ixnotia.sa.dsearch.GenericProfile", "ixnotia.sa.dsearch.GenericProfile" };

    public Category() {}
    public static Category getCat(String id) { return null; }
    public static Category getCat(String id, boolean load) { return null; }
    public static Vector getCategories(boolean b) { return new Vector(); }
    public static void addCat(Category c) {}
    public static Vector getRootCategories() { return new Vector(); }
    public static String getDefaultCatID() { return "_guide"; }
    public static Category read(String path) { return null; }
    public static void saveAll() {}
    public static void setLocalAll() {}
    public static void setCreatorAll(String hostPort) {}
    public static void setUpdateFrequencyAll(long ms) {}
    public static void setStartPageAll() {}
    public static void toGuideFormat(PrintStream ps, Category c) {}
    public static void export(String file, Vector ids, Hashtable values) {}
    public static void mergeGuide() {}
    public static void reset() {}

    public String getID() { return ""; }
    public void setID(String s) {}
    public String getName() { return ""; }
    public void setName(String s) {}
    public String getDescription() { return ""; }
    public String getInstructions() { return ""; }
    public String getExample() { return ""; }
    public Vector getKeywords() { return new Vector(); }
    public String getParent() { return ""; }
    public Vector getChildren() { return new Vector(); }
    public boolean isFolder() { return false; }
    public int getType() { return 0; }
    public void setType(int t) {}
    public String getHTMLImage() { return ""; }
    public String getHelpFile() { return ""; }
    public String getSplashPage() { return ""; }
    public String getSearchPage() { return null; }
    public String getSearchTemplate() { return null; }
    public String getSearchFieldTemplate() { return ""; }
    public String getCustomizeTemplate() { return null; }
    public Vector getSourceIDs() { return new Vector(); }
    public void addSource(String id) {}
    public void removeSource(String id) {}
    public void setSourceOrder(Vector v) {}
    public boolean isSourceSelected(String id) { return false; }
    public String[] getEngineAndCollections() { return new String[0]; }
    public Vector getRelatedCatIDs() { return new Vector(); }
    public void addRelatedCat(String id) {}
    public void removeRelatedCat(String id) {}
    public boolean isCatRelated(String id) { return false; }
    public void setRelatedCatOrder(Vector v) {}
    public Profile getProfile() { return null; }
    public Profile getClonedProfile() { return null; }
    public String getCreator() { return ""; }
    public void setCreator(String s) {}
    public boolean isLocal() { return true; }
    public boolean isPrivate() { return false; }
    public boolean isLoaded() { return true; }
    public void setLoaded(boolean b) {}
    public boolean isUpdating() { return false; }
    public int getStatus() { return 0; }
    public long getLastModifyTime() { return 0; }
    public long getLastUpdateTime() { return 0; }
    public long getFrequency() { return 0; }
    public void updateFromCreator(boolean wait, int timeout) {}
    public void save(boolean modified) {}
}
