/*
 * Builds either the search page or, for the "/Splash" path, the splash page for the request's
 * category, by filling an HTML template's placeholder keys with generated HTML and script values.
 * service copies the request, response, user status, user profile, category and category profile
 * into instance fields, and getSwitchUserString and sendDefaultSplashPage read those fields, so
 * they only work after service has set them. For the search page, service applies the "expand" and
 * "srecent" parameters to the profile and then builds each value. The values cover the search
 * form, saved and recent queries, and the source checkboxes from getCollections. It then picks a
 * template file, sends it and writes an event log line.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserInfo;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SearchPageHandler implements RequestHandler, WebConstants {

  /**
   * Indexes into the keys and vals arrays built in service. Each number must equal the position of
   * its "$EXP_" key in that array, e.g. LABEL_HISTORY is 0 because "$EXP_HISTORY" is listed first.
   */
  private static int LABEL_SERIAL_NO = 1,
		     LABEL_COLLECTIONS = 2,
		     LABEL_ACTION = 3,
		     LABEL_RECENT_QUERY = 4,
		     LABEL_INIT_RECENT_QUERY = 5,
		     LABEL_TOTAL_RECENT = 6,
		     LABEL_RESULT_PAGE_TABS = 7,
		     LABEL_RECENT_RESULT_TAB = 8,
		     LABEL_FIELD_TEMPLATE = 9,
		     LABEL_INFO = 10,
		     LABEL_USER = 11,
		     LABEL_EXPANDED = 12,
		     LABEL_HISTORY = 0;

  /**
   * Per-request state, overwritten at the start of every service call and read by the helper
   * methods.
   */
  private UserStatus userStatus;
  private UserProfile user_profile;
  private String cat_id;
  private Category cat;
  private GenericProfile profile;
  private HTTPRequest req;
  private HTTPResponse res;

  /**
   * Returns the unescaped value of "sname=" or, if that tag is absent, "qt=", running to the next
   * '&' or the end. For "/Titles?qt=java&sn=3" the result is "java". A string with neither tag is
   * returned whole, unescaped.
   */
  private String getQueryName(String qt) {
    String tag = "sname=";
    int i = qt.indexOf(tag);
    if (i == -1) {
      tag = "qt=";
      i = qt.indexOf(tag);
    }
    if (i == -1)
      return qt;
    int j = qt.indexOf("&", i);
    if (j == -1)
      j = qt.length();
    return WebUtil.unEscape(qt.substring(i + tag.length(), j));
  }

  /**
   * Accepts a non-empty run of letters, digits, '_' and '$' that does not start with a digit, so
   * "_q" passes and "2a" fails. Query parameter names are written out as script variable names
   * only if they pass this check.
   */
  private static boolean isScriptIdentifier(String s) {
    if (s.length() == 0)
      return false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$'))
	return false;
      if (i == 0 && Character.isDigit(c))
	return false;
    }
    return true;
  }

  /**
   * Escapes the five characters that could end or break a quoted HTML attribute, so a"b&c becomes
   * a&quot;b&amp;c.
   */
  private static String attributeEscape(String s) {
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
	case '&': out.append("&amp;"); break;
	case '"': out.append("&quot;"); break;
	case '\'': out.append("&#39;"); break;
	case '<': out.append("&lt;"); break;
	case '>': out.append("&gt;"); break;
	default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Parses the query part of a recent-query URL and appends one script assignment per parameter
   * into slot num of an array named after the parameter. For "/Titles?qt=java&sn=3" and num 0 it
   * writes qt[0] = 'java'; and sn[0] = '3';. New names are added to var_names so service can
   * declare each array once. The order of lines follows Hashtable enumeration, which is not the
   * URL's order.
   */
  static void initJavascriptVar(
				StringBuffer sb, Vector var_names, int num,
				String qt) {
    // Only the text after '?' holds the parameters; a string without '?' is parsed whole.
    int i = qt.indexOf("?");
    if (i != -1)
      qt = qt.substring(i + 1);
    Hashtable pairs = new Hashtable();
    WebUtil.parseNameValuePairs(pairs, qt, "&", "=");
    Enumeration keys = pairs.keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      // Skipping names that are not identifiers keeps arbitrary URL text out of the generated
      // script.
      if (!isScriptIdentifier((String)key))
	continue;
      if (!var_names.contains(key))
	var_names.addElement(key);
      sb.append(key + "[" + num + "] = '" +
	WebUtil.javascriptEscape(WebUtil.unEscape((String)pairs.get(key)))
						  + "';\r\n");
    }
    sb.append("\r\n");
  }

  public void service(HTTPRequest req, HTTPResponse res) throws IOException {
    this.req = req;
    this.res = res;
    // Marks the page as always expired, since it reflects per-user state such as recent queries
    // and selections.
    res.setExpires(ALWAYS_EXPIRE);

    String req_uri = req.getPath();
    userStatus = req.getUserStatus();
    user_profile = userStatus.getUserProfile();
    cat_id = req.getCategoryID();
    cat = Category.getCat(cat_id);
    profile = (GenericProfile) user_profile.getProfile(cat_id);

    // The splash page returns before the expand and recent-query parameters are applied, so those
    // parameters have no effect on "/Splash".
    if (req_uri.equals("/Splash")) {
      sendDefaultSplashPage();
      return;
    }

    String expanded = req.getParameter("expand");
    // The parameter changes the stored profile only when present; any value other than "1" turns
    // the setting off.
    if (expanded != null) {
      profile.setExpanded(expanded.equals("1"));
    }
    String show_recentQ = req.getUnEscapedParameter("srecent");
    if (show_recentQ != null) {
      profile.setShowRecentQuery(show_recentQ.equals("1"));
    }

    String[] keys = new String [] {
      "$EXP_HISTORY",
      "$EXP_SERIAL_NO",
      "$EXP_COLLECTIONS",
      "$EXP_ACTION",
      "$EXP_RECENT_QUERY",
      "$EXP_INIT_RECENT_QUERY",
      "$EXP_TOTAL_RECENT",
      "$EXP_RESULT_PAGE_TABS",
      "$EXP_RECENT_RESULT_TAB",
      "$EXP_INCLUDE_FIELD_TEMPLATE",
      "$EXP_INFO",
      "$EXP_USER",
      "$EXP_EXPANDED"
    };
    // Entries left unset stay null. Only the first two category-type branches below set the
    // serial-number entry.
    String[] vals = new String [keys.length];

    vals[LABEL_USER] = getSwitchUserString();
    vals[LABEL_EXPANDED] = profile.isExpanded()? "1" : "0";

    String field_template = cat.getSearchFieldTemplate();
    // A category-specific field template is included as a file from that category's data
    // directory; otherwise the shared default template is included.
    if (field_template.length() > 0) {
      vals[LABEL_FIELD_TEMPLATE] = "$EXP_FILE_INCLUDE \"" + WebContext.DIR_DATA + File.separator + "categories" + File.separator + cat.getID() + File.separator + field_template + "\"";
    }
    else
      vals[LABEL_FIELD_TEMPLATE] = "$EXP_INCLUDE \"field_qt_tmpl.htm\"";

    SearchResult sr = userStatus.getSearchResult(cat_id);

    // Without a result for this category the two tabs are plain images. With one, they link to the
    // titles and view pages for the same query string. String.valueOf turns a null query string
    // into "null".
    if (sr == null)
      vals[LABEL_RESULT_PAGE_TABS] =
	"<img src=\"/images/tabs/tab_list_off.gif\"  alt=\"results\" width=70 height=24 border=0>" +
	"<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"pages\" width=68 height=24 border=0>";
    else
      vals[LABEL_RESULT_PAGE_TABS] =  "<a href=\"/Titles?qt=" + attributeEscape(String.valueOf(sr.getQueryString())) + "\">"
	+ "<img src=\"/images/tabs/tab_list_off.gif\"  alt=\"results\" width=70 height=24 border=0></a>"
	+ "<a href=\"/View?qt=" + attributeEscape(String.valueOf(sr.getQueryString()))  + "\">" +
	"<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"pages\" width=68 height=24 border=0></a>";

    int cat_type = cat.getType();
    // Type 0 posts to /Titles with a fresh serial number in a hidden field. Type 1 posts to
    // /SearchLink with no serial. Any other type posts to "/".
    if (cat_type == 0) {
      vals[LABEL_ACTION] = "/Titles";
      vals[LABEL_SERIAL_NO] =
	"<input type=hidden name=\"sn\" value=\""
	+ userStatus.getNewSerialNo(cat_id) + "\">";
    }
    else if (cat_type == 1) {
      vals[LABEL_ACTION] = "/SearchLink";
      vals[LABEL_SERIAL_NO] = "";
    }
    else {
      vals[LABEL_ACTION] = "/";
    }

    // History items
    StringBuffer history_sb = new StringBuffer();

    Vector qnames = profile.getSavedSearchNames();

    // Walks the saved names in reverse of their stored order and skips names whose URL lookup
    // returns null.
    for (int i = qnames.size() - 1; i >= 0; i--) {
      String name = (String) qnames.elementAt(i);
      String url = profile.getSavedSearchURL(name);
      if (url != null) {
	// The URL is script-escaped because it sits inside a quoted script string, and the name is
	// HTML-escaped as link text.
	history_sb.append("<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\"><a href=\"javascript:redoSavedSearch('" + WebUtil.javascriptEscape(url) + "');\" "
	+ "onclick=\"redoSavedSearch('" + WebUtil.javascriptEscape(url) +
	"'); return false;\">" +
	WebUtil.htmlEscape(name) + "</a></font><br>\r\n");
      }
    }

      // With no usable saved search the placeholder is empty, so no "Saved queries" header box
      // appears.
      if (history_sb.length() == 0) {
	vals[LABEL_HISTORY] = "";
      }
      else {
	StringBuffer history = new StringBuffer(
       "<table bgcolor=\"#ffffff\" width=\"100%\" cellspacing=0 cellpadding=0 border=0><tr><td bgcolor=\"#cccccc\" height=25>");
	history.append("&nbsp;</td><td bgcolor=\"#cccccc\" align=left>");
	history.append("&nbsp;&nbsp;<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\"><b>");
	history.append("Saved queries</b></font>&nbsp;&nbsp;</td><td  bgcolor=\"#cccccc\">");

	// Under lockdown a non-admin gets a transparent spacer of the same width instead of the edit
	// link, so the header layout does not shift.
	if (WebContext.getLockDown() && !user_profile.isAdmin())
          history.append("<img src=\"/images/dot_clear.gif\" width=36 height=23 border=0>");
	else {
	    history.append("<a href=\"javascript:displayDoc('Preference', '/SavedSearch',570,425);\">");
	    history.append("<img src=\"/images/edit_btn.gif\" alt=\"edit\" width=36 height=18 border=0>");
	    history.append("</a>");
	}

	history.append("</td></tr><tr><td width=10>");
	history.append("<img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td colspan=2>"
			+ history_sb.toString() + "</td></tr></table>");

	vals[LABEL_HISTORY] = history.toString() + "<br>";
      }


    // The default recent-result tab is an unlinked image. It is replaced by a link to the last
    // element of the recent-query list when that list is not empty.
    vals[LABEL_RECENT_RESULT_TAB] = "<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"results\" width=68 height=24 border=0>";

    Vector qts = profile.getRecentQuery();
    int size = qts.size();

    if (size > 0) {
      Object loc = qts.elementAt(size - 1);
      vals[LABEL_RECENT_RESULT_TAB] = "<a href=\"" + attributeEscape(String.valueOf(loc)) + "\">"
	+ "<img src=\"/images/tabs/tab_view_off.gif\"  alt=\"results\" width=68 height=24 border=0></a>";
    }

    vals[LABEL_TOTAL_RECENT] = String.valueOf(size);

    vals[LABEL_INIT_RECENT_QUERY] = "";

    StringBuffer sb = new StringBuffer();
    StringBuffer init_sb = new StringBuffer();
    Vector var_names = new Vector();

    // Options are built from the last stored query to the first, and num = size - i - 1 keeps
    // option index and array slot equal. With size 3, i=2 goes to slot 0, i=1 to slot 1 and i=0 to
    // slot 2.
    for (int i = size - 1; i >= 0; i--) {
      String query = (String) qts.elementAt(i);
      sb.append("<OPTION  value=\"\"> " + WebUtil.htmlEscape(WebUtil.truncate(getQueryName(query), 50)));
      initJavascriptVar(init_sb, var_names, size - i - 1, query);
    }

    // The option list is built even when the recent-query selector is collapsed, but only the
    // expanded form uses it.
    if (!profile.getShowRecentQuery())
      vals[LABEL_RECENT_QUERY] = "<a href=\"javascript:switchRecentQueryMode('1');\">" +
"<img src=\"/images/horiz.gif\" width=13 height=11 border=0></a>";
    else
      vals[LABEL_RECENT_QUERY] = "<table cellspacing=0 cellpadding=0 border=0 width=\"100%\"><tr><td width=10 valign=center align=right>" +
"<a href=\"javascript:switchRecentQueryMode('0');\">" +
"<img src=\"/images/vert.gif\" width=13 height=11 border=0></a>" +
"</td><td width=100 valign=center align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\"><b>Recent queries:&nbsp;&nbsp;</b></font></td><td width=428 valign=top>" +
"<SELECT name=recent onChange=\"selectRecentQuery(this.options.selectedIndex);\">" + sb.toString() + "<OPTION value=\"\">"
       + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
       + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</SELECT></td></tr></table>";

    StringBuffer decl_sb = new StringBuffer();

    // Declarations must come before the slot assignments, which is why decl_sb is placed ahead of
    // init_sb below. Slot size is set to '' to match the trailing blank option, whose index equals
    // size.
    for (int i = 0; i < var_names.size(); i++) {
      String var_name = (String) var_names.elementAt(i);
      decl_sb.append("var " + var_name + " = new Object();\r\n");
      decl_sb.append(var_name + "[" + size + "] = '';\r\n");
    }

    vals[LABEL_INIT_RECENT_QUERY] =
      decl_sb.toString() + "\r\n" + init_sb.toString();

    vals[LABEL_COLLECTIONS] = getCollections(user_profile, cat);

    // Without a category search template, the built-in template is chosen by profile type from the
    // root template directory. A configured name is looked up in the category's data directory.
    String template = cat.getSearchTemplate();
    if (template == null || template.length() == 0) {
      if (profile instanceof SLProfile)
        template = "sl_tmpl.htm";
      else
        template = "ds_tmpl.htm";
      template = WebContext.ROOT + File.separator + "template" + File.separator + template;
    }
    else
      template = WebContext.DIR_DATA + File.separator
	   + "categories" + File.separator
	   + cat_id + File.separator
	   + template;

    // Same lockdown rule as the edit button: non-admins under lockdown get a spacer instead of the
    // category-options link.
    if (WebContext.getLockDown() && !user_profile.isAdmin())
      vals[LABEL_INFO] = "<img src=\"/images/dot_clear.gif\" width=36 height=23 border=0>";
    else {
      vals[LABEL_INFO] = "<a href=\"javascript:displayDoc('Preference', '/CategoryOptions',570,425);\">"
	+ "<img src=\"/images/info_btn.gif\" alt=\"info\" width=36 height=23 border=0></a>";
    }

    res.sendResponseFromTemplateFile(template, keys, vals, user_profile);

    // The event line is written only after the response was sent, since a failure while sending
    // throws IOException before reaching it.
    Log.event_log.println(user_profile.getUserId() + ", " + "FINDER" + ", " + cat.getID() + ", " + cat.getName() + ", " + "SearchPage");
  }

    /**
     * Builds the source-selection HTML by the type of the user's profile for this category. A
     * DSProfile gets a table of checkboxes plus search-mode radios, an SLProfile gets one radio
     * per general source, and any other type gets an empty string. Source ids that
     * SearchEngine.getSource does not resolve are skipped.
     */
    String getCollections(UserProfile user_profile, Category cat) {
	// Collections
	GenericProfile cprofile = (GenericProfile)user_profile.getProfile(cat.getID());
	StringBuffer html_sb = new StringBuffer();
	Vector srcs = cat.getSourceIDs();
	int src_size = srcs.size();

	if (cprofile instanceof DSProfile) {
	  DSProfile dsUser_profile = (DSProfile) cprofile;
	  DSProfile dsCategory_profile = (DSProfile) cat.getProfile();

	  html_sb.append("<table cellspacing=0 cellpadding=0 border=0 width=225>");
	  // The spacer row fixes four column widths of 20, 5, 25 and 175, which add up to the table
	  // width of 225.
	  html_sb.append("<tr><td width=20 height=1 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
		       + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
		       + "<td width=25 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
		       + "<td width=175 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
		       + "</tr>");

	  for (int sz = 0; sz < src_size; sz++) {
	    String engine_id = (String) srcs.elementAt(sz);
	    SearchEngine engine = SearchEngine.getSource(engine_id);
	    if (engine == null)
	      continue;

	    html_sb.append("<tr>");

	    int engine_type = engine.getType();

	    // An engine of this type gets one checkbox per collection, with the value engine_id + "."
	    // + key. The nested rows go inside a single cell of the engine's row, and that cell is
	    // added only when the engine returned at least one collection.
	    if (engine_type == SearchEngine.TYPE_ULTRASEEK) {
	      Item[] ss = engine.getCollections();
	      int ss_size = ss.length;

	      StringBuffer uc = new StringBuffer();
	      for (int i = 0; i < ss_size; i++) {
		String c_id = engine_id + "." + ss[i].getKey();
		String title = (String) ss[i].getValue();
		uc.append("<tr>");

		// new sources fall back to the category's default selection
		if (dsUser_profile.isSourceSelected(c_id) ||
		    (dsUser_profile.isNewSource(c_id) && dsCategory_profile.isSourceSelected(c_id)))
		  uc.append("<td>&nbsp;</td>"
	    		    + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td>"
			    + "<input type=checkbox name=sel value=\"" + c_id + "\" checked>" +
			    "<img src=\"/images/dot_clear.gif\" width=5 height=1 border=0></td>");
		else
		  uc.append("<td>&nbsp;</td>"
		    + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>"
		    + "<td ><input type=checkbox name=sel value=\"" + c_id + "\" unchecked" + ">" +
		    "<img src=\"/images/dot_clear.gif\" width=5 height=1 border=0></td>");

		dsUser_profile.isNewSource(c_id);
	        uc.append(
		"<td  width=175 align=left><font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\" >"
	        + WebUtil.htmlEscape(title) + "</font></td></tr>");

	      }

	      if (uc.length() > 0)
		html_sb.append("<td align=right><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td  colspan=2 align=left><font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\" ><b>"
	    	            + WebUtil.htmlEscape(engine.getName()) + "</font></b>" + uc + "</td>");

	    } // end ULTRASEEK
	    else if (engine_type == SearchEngine.TYPE_GENERAL) {

	      // A source is checked if the user selected it, or if it is new to the user and the
	      // category's default profile selects it.
	      if (dsUser_profile.isSourceSelected(engine_id) ||
		   (dsUser_profile.isNewSource(engine_id) && dsCategory_profile.isSourceSelected(engine_id)))
		html_sb.append("<td width=20 align=right><input type=checkbox name=sel value=\""
	            + engine_id + "\" checked" + "></td>"
	    	    + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td  colspan=2  width=200 align=left >");
	      else
		html_sb.append("<td width=20 align=right><input type=checkbox name=sel value=\""
	            + engine_id + "\" unchecked"
	            + "></td><td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td  colspan=2  width=200 align=left  >");

	      dsUser_profile.isNewSource(engine_id);

	      html_sb.append("<font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\" >"
	          + WebUtil.htmlEscape(engine.getName()) + "</font></td>");

	    } // end GENERAL

	    // Engines of any other type still produce an empty table row here.
	    html_sb.append("</tr>");

	  }

	  // Mode 0 pre-checks "Relevance" (value 0); every other mode pre-checks "Speed" (value 1).
	  if (user_profile.getMode() == 0)
	    html_sb.append("<tr><td width=225 colspan=4 align=left><font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\" ><b><br>Search mode:</b></font></td></tr>"
	    + "<tr><td  width=20 align=right><input type=radio name=smode value=\"1\"></td>"
	    + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td width=200 colspan=2 align=left><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >Speed</font></td></tr>"
	    + "<tr><td  width=20 align=right><input type=radio name=smode value=\"0\" checked></td>"
	    + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td width=200 colspan=2 align=left><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >Relevance</font></td></tr>");
	  else
	    html_sb.append("<tr><td width=225 colspan=4 align=left><font size=\"1\"  face=\"MS Sans Serif, Arial, Helvetica\" ><b><br>Search mode:</b></font></td></tr>"
	    + "<tr><td  width=20 align=right><input type=radio name=smode value=\"1\" checked></td>"
	    + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td width=200 colspan=2 align=left><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >Speed</font></td></tr>"
	    + "<tr><td  width=20 align=right><input type=radio name=smode value=\"0\"></td>"
	    + "<td width=5 ><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td><td width=200 colspan=2 align=left><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" >Relevance</font></td></tr>");

	  html_sb.append("</table>");
	}
       else if (cprofile instanceof SLProfile) {
	  SLProfile sl_up = (SLProfile) cprofile;
	  String preferred = sl_up.getPreferredSource();
	  // The buffer is replaced, so this branch's output stands alone.
	  html_sb = new StringBuffer();
	  for (int sz = 0; sz < src_size; sz++) {
	    String engine_id = (String) srcs.elementAt(sz);
	    SearchEngine engine = SearchEngine.getSource(engine_id);
	    if (engine == null)
	      continue;
	    int engine_type = engine.getType();
	    if (engine_type == SearchEngine.TYPE_GENERAL) {
	      // sz is the position in the category's full source list, not among the radios shown. So
	      // the "<br>" is skipped, and the no-preference default applies, only when the first
	      // listed source is a known general engine.
	      if (sz > 0)
	        html_sb.append("<br>");

	      // without a preferred source the first one is checked
	      if (engine_id.equals(preferred) || (preferred.length() == 0 && sz == 0))
	        html_sb.append("<input type=radio name=col value=\"" + engine_id
		+ "\" checked" + "> ");
	      else
	        html_sb.append("<input type=radio name=col value=\"" + engine_id
		+ "\" "  + "> ");

	      sl_up.isNewSource(engine_id);

	      html_sb.append(" <font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\" color=\"#000000\" >"
	        + WebUtil.htmlEscape(engine.getName()) + "</font>");

		}
	   }
	}

	return html_sb.toString();
    }

  /**
   * Shows the user's full name, or the user id when both name parts are empty, because "" + " " +
   * "" has length 1. Returns an empty string under lockdown for non-admins, or when new users are
   * not accepted and exactly one user exists.
   */
  String getSwitchUserString() {
    String user_id = user_profile.getUserId();
    String user_nm = user_profile.getFirstName() + " " + user_profile.getLastName();
    user_nm = (user_nm.length() == 1)? user_id : user_nm;

    if ((WebContext.getLockDown() && !user_profile.isAdmin()) ||
	  (!WebContext.getAcceptNewUser() && UserInfo.getAllUsers().size() == 1))
      return "";
    else
      return "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"1\">Current user: <b>" + WebUtil.htmlEscape(user_nm) + "</b> - <a target=\"_top\" href=\"/login/Welcome\">Switch&nbsp;user</a></font>";
  }

  /**
   * Fills the splash template with the switch-user string and a list of sites in the profile's
   * site order. A named site is taken from the user's category profile first, then from the
   * category's own profile, and names found in neither are skipped.
   */
  void sendDefaultSplashPage() throws IOException {
    String[] keys = new String[] {
	   "$EXP_USER",
	   "$EXP_SITES" };

   String[] vals = new String[keys.length];
   vals[0] = getSwitchUserString();

    StringBuffer sb = new StringBuffer();

    GenericProfile cprofile = (GenericProfile) cat.getProfile();
    Vector order = profile.getSiteOrder();
    for (int i = 0; i < order.size(); i++) {
      String name = (String) order.elementAt(i);
      NamedSite site = profile.getNamedSite(name);
      if (site == null && cprofile != null)
        site = cprofile.getNamedSite(name);
      if (site == null)
        continue;

      // A spacer row goes between entries but not before the first.
      if (sb.length() > 0)
	sb.append("<tr><td colspan=2 height=2><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td></tr>");

      // gotoSite receives max(i - 2, 0) and i + 1, so i=0 gives '0','1' and i=3 gives '1','4'.
      sb.append("<tr><td valign=top align=right width=15>&#149;<img  src=\"/images/dot_clear.gif\" width=5 height=1 border=0></td><td width=220 align=left><a href=\"javascript:gotoSite('"
		+ (((i - 2) >= 0)? (i - 2) : 0) + "','" + (i + 1) +
		"');\"><font face=\"MS Sans Serif\" size=\"1\">"
		+ WebUtil.htmlEscape(site.name) + "</font></a><br><font face=\"MS Sans Serif\" size=\"1\">"
		+ WebUtil.htmlEscape(site.description) + "</font></td></tr>");
    }

    vals[1] = sb.toString();
    // An empty list becomes an explanatory message with a link to add sites; otherwise the rows
    // are wrapped in a 235-wide table.
    if (vals[1].length() == 0) {
      vals[1] = "<font face=\"MS Sans Serif\" size=\"1\">This category does not contain any Web sites. You can <a href=\"javascript:displayDoc('Preference', '/RelatedSites?edit=1',570,425);\">add your favorite web sites to this category</a>, or select a different category.</font>";
    }
    else {
      vals[1] = "<table cellspacing=0 cellpadding=0 border=0 width=\"235\">" + vals[1] + "</table>";
    }
   res.sendResponseFromTemplate("splash.htm", keys, vals, user_profile);
  }

}
