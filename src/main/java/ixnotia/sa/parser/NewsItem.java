/*
 * Models a news-group hit with a subject, group, author and date, rendered as one HTML results row
 * without scores or summary. The subject is the item's value. highlight rebuilds hl_subject from
 * it, and toHTML prints hl_subject as the link text. When summaries are on, the row shows up to
 * three source names and a line with group, author and date. Otherwise group, date and sources sit
 * in one compact row.
 */
package ixnotia.sa.parser;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;

import java.util.Vector;

public class NewsItem extends GenericItem {
  private String date, author, group;
  private String hl_subject;
    
  public NewsItem(
    String url, String subject, String group, String author, String date, Object source) {
    // The URL becomes the key and the subject becomes the value.
    super(TYPE_HIT, url, subject, source);
    this.date = date;
    this.author = author;
    this.group = group;
    // Until highlight runs, the link text is the raw subject, which toHTML prints without
    // escaping.
    hl_subject = subject;
  }

  public Object clone() {
    // A null source is passed, then sources is replaced by a copy; status bits are not copied.
    NewsItem ni = new NewsItem(key, value,
                                group, author, date, null);
    ni.rank = rank;
    ni.sources = (Vector) sources.clone();
    ni.hl_subject = hl_subject;
    return ni;
  }

  public void highlight(String query, UserProfile up) {
    // value is a String field, so the instanceof test holds whenever value is non-null.
    if (value != null && value instanceof String)
      hl_subject = new HTMLHighlighter(up).highlightString(
        value, query);
  }
  
  public String toHTML(HTTPRequest req) {
    StringBuffer buf = new StringBuffer();
    buf.append("<table  bgcolor=\"#ffffff\" cellspacing=0 cellpadding=0 border=0 width=619>");

    //Column 1: Fixed width 99
    buf.append("<tr><td bgcolor=\"#cccccc\" width=99 valign=top align=right>");

    buf.append("<table celspacing=0 cellpadding=0 border=0 width=\"100%\">\r\n");
    buf.append("<tr><td align=right valign=top>");
    buf.append("<input type=checkbox name=select value=\"" +
               WebUtil.htmlEscape(WebUtil.escape(key)) + "\"");
    if (getStatus(Item.STATUS_SELECTED))
      buf.append(" checked ");
    else buf.append(" unchecked ");
    buf.append("onclick=\"selectDoc(this.checked, this.value)\";>");
    buf.append("</td></tr>");

    if (req.showSummary()) {
      int sz0 = Math.min(3, sources.size());
      for (int i = 0; i < sz0; i++) {
        buf.append("<tr><td align=right><font size=\"-1\">");
        // Sources must be Strings here, or the cast throws and toHTML fails.
        String src = (String) sources.elementAt(i);
        SearchEngine se = SearchEngine.getSource(src);
        if (se != null)
          buf.append(WebUtil.htmlEscape(se.getName()));
        else buf.append(WebUtil.htmlEscape(src));
        //Don't display score for news group search
        buf.append("</font></td></tr>");
      }
    }
    buf.append("</table>");

    //Column 2: Fixed width 5
    buf.append("</td>");
    buf.append("<td valign=top align=left width=5>&nbsp;");
    buf.append("</td>");

    //Column 3: Variable with (from 515 on)
    buf.append("<td valign=top align=left width=515>");

    if (req.showSummary()) {
      buf.append("<font size=\"+1\"><b>");
    } else {
      // Without summaries, column three holds a nested table with title (230), group (160), date
      // (66) and sources (140) cells; it is closed in the branch below.
      buf.append("<table cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr>" +
                 "<td width=230>");
    }

    if (getStatus(Item.STATUS_VIEWED))
      buf.append("<img src=\"/images/checkmark.gif\" width=14 height=16  " +
                 "alt=\"Checked because you've viewed this result\" border=0>");

    buf.append("<b><a target=\"_parent\" href=\"/View?pg=" + 
               WebUtil.escape(key) + "&qt=" +
               WebUtil.htmlEscape(String.valueOf(req.getParameter("qt"))) + "\">" +
               hl_subject + "</a></b>\r\n");
    
    if (req.showSummary()) {
      buf.append("<br>");
      buf.append("</b></font>");
    }

    if (! req.showSummary()) {
      buf.append("</td><td width=160>" + WebUtil.htmlEscape(group) + "</td>");
      buf.append("<td width=66>&nbsp;" + WebUtil.htmlEscape(date) + "</td>");
      buf.append("<td width=140>&nbsp;"); 
             
      // Up to three source names are printed in brackets, separated by " - ".
      int sz0 = Math.min(3, sources.size());
      buf.append("[");
      for (int i = 0; i < sz0; i++) {
        SearchEngine se = SearchEngine.getSource(sources.elementAt(i));
        if (i != 0) buf.append(" - ");
        if (se != null)
          buf.append(WebUtil.htmlEscape(se.getName()));
        else buf.append(WebUtil.htmlEscape((String)sources.elementAt(i)));
      }
      buf.append("]");
      buf.append("</td></tr></table>");
    } else {
      // With summaries on, group, author and date follow the title in their own small table.
      buf.append("<table cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr>");
      buf.append("<td width=160>" + WebUtil.htmlEscape(group) + "</td>");
      buf.append("<td width=140>" + WebUtil.htmlEscape(author) + "</td>");
      buf.append("<td width=66>" + WebUtil.htmlEscape(date) + "</td> ");
      buf.append("</tr></table>");
    }

    buf.append("</td></tr>");

    buf.append("</table>");

    if (req.showSummary()) {
      buf.append("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=99>");
      buf.append("<tr><td bgcolor=\"#cccccc\" width=99><img src=\"/images/dot_clear.gif\" width=1 height=10>");
      buf.append( "</td></tr></table>");
    }
    
    return new String(buf);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append(attr + "\t: [");
    sb.append(value);
    sb.append("]");
    
    sb.append("\t [");
    sb.append(group);
    sb.append("] \t");
    sb.append(author);
    sb.append(" \t [");
    sb.append(date);
    sb.append("]");
    return sb.toString();
  }
}
