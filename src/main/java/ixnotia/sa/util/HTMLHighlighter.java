package ixnotia.sa.util;

import ixnotia.sa.dsearch.UserProfile;

public class HTMLHighlighter implements Runnable
{
    public HTMLHighlighter(UserProfile up) {}
    public HTMLHighlighter(HLPage page, UserProfile up) {}
    public String highlightString(String html, String query) { return html; }
    public int getTotalMatch() { return 0; }
    public void run() {}
}
