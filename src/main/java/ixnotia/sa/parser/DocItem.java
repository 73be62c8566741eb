/*
 * Models a search hit with a title, summary, date and per-source score and size lists, and renders
 * it as one row of HTML in the results page. The constructor trims long words from the title and
 * summary. highlight later rebuilds the highlighted copies from that trimmed text, and toHTML
 * prints those copies. merge folds in another hit with the same URL, ignoring case, and appends
 * each new source together with its score and size.
 */
package ixnotia.sa.parser;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Vector;

public class DocItem extends GenericItem {
  private String summary, date;
  private String hl_title, hl_summary;
  /**
   * score and size are meant to run parallel to sources, so entry i belongs to source i; merge and
   * toHTML both index them with the source index.
   */
  private Vector score = new Vector();
  private Vector size  = new Vector();
  /**
   * Maximum number of URL characters shown under the summary, passed to WebUtil.truncate.
   */
  final int LEN_URL_DISPLAY = 60;
  
  public DocItem(String url, String title, String text,
                 String sc, String sz, String date, String source) {
    // The URL becomes the key, which merge compares and which the checkbox and link carry.
    super(TYPE_HIT, url, title, source);
    //remove long string from title and summary to avoid
    //formating problems.
    value = hl_title = sanitise(title);
    summary = hl_summary = sanitise(text);
    // Score and size are stored even when null, so toHTML's null checks decide whether they are
    // shown.
    score.addElement(sc);
    size.addElement(sz);
    this.date = date;
  }

  public Object clone() {
    // The clone is built with null score, size and source, and its vectors are then replaced by
    // copies of this item's. Passing already sanitised text through the constructor again gives
    // the same strings, since the cut falls on the same character.
    DocItem dt = new DocItem(key, value, summary, null, null,
                             date, null);
    dt.rank = rank;
    // Vector.clone is shallow: the new vector shares its elements with this item's.
    dt.sources = (Vector) sources.clone();
    dt.score = (Vector) score.clone();
    dt.size = (Vector) size.clone();

    // These are copied after construction because the constructor resets them to the plain text.
    dt.hl_title = hl_title;
    dt.hl_summary = hl_summary;
    return dt;
  }
  
  public void merge(Item dt) {
    if (dt == null) return;
    
    // Only a DocItem whose key matches ignoring case is merged; anything else is ignored silently.
    if (dt instanceof DocItem && 
        key.equalsIgnoreCase((String) dt.getKey())) {
      Log.trace_log.println(Log.LOG_LEVEL_ALL,
                            "Merge doc item: old item: " + this + 
                            " with another item: " + dt);
      DocItem d = (DocItem) dt;
      Vector other_src = d.sources;
      int sz = other_src.size();
      for (int i = 0; i < sz; i++) {
        Object src = other_src.elementAt(i);
        // A source that is already present is skipped, so its rank, score and size are not counted
        // twice.
        if (! sources.contains(src)) {
          sources.addElement(src);
          // The other item's whole rank is added once for each new source. For example, rank 5
          // merged with an item of rank 3 that brings two new sources gives 11.
          rank += d.rank;

          score.addElement(d.score.elementAt(i));
          size.addElement( d.size.elementAt(i));
        }
      }
      Log.trace_log.println(Log.LOG_LEVEL_ALL, "After merge doc item: " + this);
    }
  }

  //we need to check if there is any single word in title/summary
  //that is too long.
  private String sanitise(String str) {
    // Copies characters up to and including the 31st consecutive non-space character of a word,
    // then appends "..." and drops the rest of the string. Only ' ' resets the count, so tabs and
    // newlines do not. For example, "A " followed by a 40-letter word gives "A " plus the first 31
    // letters plus "...". Null input returns null.
    if (str == null) return str;
    int count = 0;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < str.length(); i++) {
      sb.append(str.charAt(i));
      if (str.charAt(i) == ' ') {
        count = 0;
      } else count++;
      if (count > 30) {
        sb.append("...");
        break;
      }
    }
    return sb.toString();
  }
  
  /**
   * Highlighting starts from value and summary, which hold plain sanitised text, so repeated calls
   * do not stack markup on earlier highlighting.
   */
  public void highlight(String query, UserProfile up) {
    if (value != null)
      hl_title = new HTMLHighlighter(up).highlightString(
        value, query);
    if (summary != null)
      hl_summary = new HTMLHighlighter(up).highlightString(summary, query);
  }
  
  /**
   * Builds a three-column table. Column one holds the select checkbox and, when summaries are on,
   * up to three source names with scores. Column two is a 5-pixel spacer. Column three holds the
   * title link and then either the summary block or a bracketed source list. Any exception is
   * logged and yields an empty string.
   */
  public String toHTML(HTTPRequest req) {
    try {
      StringBuffer buf = new StringBuffer();
      UserProfile up = req.getUserStatus().getUserProfile();
      buf.append("<table  bgcolor=\"#ffffff\" cellspacing=0 cellpadding=0 border=0 width=619>");

      //Column 1: Fixed width 99
      buf.append("<tr><td bgcolor=\"#cccccc\" width=99 valign=top align=right>");
      buf.append("<table cellspacing=0 cellpadding=0 border=0 width=\"100%\">\r\n");
      buf.append("<tr><td align=right valign=center>");
      if (up.getEnableHint()) 
        buf.append("<img src=\"/images/check_the_ones.gif\" width=78 height=11 border=0>");
      buf.append("</td><td align=right valign=center>");
      // The key is URL-escaped first and then HTML-escaped, so it can sit inside the quoted value
      // attribute.
      buf.append("<input type=checkbox name=select value=\"" 
                 + WebUtil.htmlEscape(WebUtil.escape(key)) + "\"");
      if (getStatus(Item.STATUS_SELECTED))
        buf.append(" checked ");
      else buf.append(" unchecked ");
      buf.append("onclick=\"selectDoc(this.checked, this.value)\";>");
      buf.append("</td></tr>");

      if (req.showSummary()) {
        // At most three sources are listed, and score is read at the same index i.
        int sz0 = Math.min(3, sources.size());
        for (int i = 0; i < sz0; i++) {
          buf.append("<tr><td colspan=2 align=right><font size=\"-1\">");
          SearchEngine se = SearchEngine.getSource(sources.elementAt(i));
          if (se != null)
            buf.append(WebUtil.htmlEscape(se.getName()));
          else buf.append(WebUtil.htmlEscape((String) sources.elementAt(i)));
          
          if (up.getShowScore() && score.elementAt(i) != null)
            buf.append("<br><b>" + WebUtil.htmlEscape((String) score.elementAt(i)) + "</b>");
          buf.append("</font></td></tr>");
        }
      }
      buf.append("</table>"); //End of Column 1.
      //Column 2: Fixed width 5
      buf.append("</td>");
      buf.append("<td valign=top align=left width=5>&nbsp;");
      buf.append("</td>");

      //Column 3: Variable with (from 515 on)
      buf.append("<td valign=top align=left width=515>");
      //Put hit title and summary here.

      if (req.showSummary()) {
        buf.append("<font size=\"+1\"><b>");
      }

      if (getStatus(Item.STATUS_VIEWED))
        buf.append("<img src=\"/images/checkmark.gif\" width=14 height=16 " + 
                   "alt=\"Checked because you've viewed this result\" border=0>");
      // The title is not escaped here because hl_title may carry highlighter markup.
      // String.valueOf turns a missing "qt" parameter into the text "null".
      buf.append("<b><a target=\"_parent\" href=\"/View?pg=" + 
                 WebUtil.escape(key) + "&qt=" +
                 WebUtil.htmlEscape(String.valueOf(req.getParameter("qt"))) + "\">" +
                 (hl_title == null ? "No title" : hl_title) + "</a></b>\r\n");
      
      if (req.showSummary()) {
        buf.append("<br>");
        buf.append("</b></font>");
      }

      if (req.showSummary()) {
        if (hl_summary != null)
          buf.append(hl_summary + "<br>");
        else buf.append("No summary.<br>");
        buf.append("<font size=\"-1\">");

        buf.append("<font size=\"-1\"><i>");
        buf.append(WebUtil.htmlEscape(WebUtil.truncate(key, LEN_URL_DISPLAY)) + "&nbsp; ");
        
        //Display Size if available 
        for(int i = 0; i < sources.size(); i++) {
          // Only the first non-null size among the sources is shown, and the loop stops there.
          String val = (String) size.elementAt(i);
          if (val != null) {
            buf.append(" - &nbsp;Size " + WebUtil.htmlEscape(val) + " ");
            break;
          }
        }
        
        if (date != null)
          buf.append(" - &nbsp;" + WebUtil.htmlEscape(date) + " ");
        
        buf.append("</font>\r\n");
        buf.append("</i></font>\r\n");
      } else {
        int sz0 = Math.min(3, sources.size());
        buf.append("[");
        for (int i = 0; i < sz0; i++) {
          SearchEngine se = SearchEngine.getSource(sources.elementAt(i));
          if (i != 0) buf.append(" - ");
          if (se != null)
            buf.append(WebUtil.htmlEscape(se.getName()));
          else buf.append(WebUtil.htmlEscape((String)sources.elementAt(i)));
          if (score.elementAt(i) != null && up.getShowScore())
            buf.append("&nbsp;&nbsp;<b>" + WebUtil.htmlEscape((String) score.elementAt(i)) + "</b>");
        }
        buf.append("]");
      }
      
      buf.append("</td></tr>");

      buf.append("</table>"); //End of table if two columns
     
      // When summaries are shown, a 10-pixel gray spacer strip follows each row under column one.
      if (req.showSummary()) {
        buf.append("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=99>");
        buf.append("<tr><td bgcolor=\"#cccccc\" width=99><img src=\"/images/dot_clear.gif\" width=1 height=10>");
        buf.append( "</td></tr></table>");
      }
      return new String(buf);
      
    } catch (Exception e) {
      Log.error_log.println("DocItem::toHTML exception " + e.getMessage());
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);
    }
    return "";
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("Hit\r\nTitle\t: [");
    sb.append(value);
    sb.append("]\r\n");
    sb.append("Summary\t");
    sb.append(": [");
    sb.append(summary);
    sb.append("]\r\n");
    sb.append("URL\t");
    sb.append(": [");
    sb.append(key);
    sb.append("]");
    return sb.toString();
  }
}
