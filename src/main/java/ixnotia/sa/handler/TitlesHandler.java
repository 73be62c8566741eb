package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * personalized search result page ("Titles").
 */
public class TitlesHandler implements RequestHandler, WebConstants {

  private long timeout, start_time;
  private HTTPRequest req;
  private HTTPResponse res;
  private UserStatus userStatus;
  private UserProfile user_profile;
  private GenericProfile profile;
  private PrintStream ps;
  private Category cat;
  private String catid, query_string, unescaped_query_str;
  private Hashtable reqParams;
  private int nh;
  private SearchResult sr;
  private Vector results;
  private int startIndex, endIndex;
  private Vector ads;
  private int firstAdIndex = -1;
  private boolean showSummary;
  private String previousPageCell;
  private String bigNum ="";

  /* indexes into the titles_top.htm template values */
  private static final int LABEL_PARAM = 0;
  private static final int LABEL_QUERY = 1;
  private static final int LABEL_RELATED_CATEGORY = 2;
  /* indexes into the res_ds_head.htm template values */
  private static final int LABEL_QUERY_STRING = 0;
  private static final int LABEL_PREVIEW = 1;
  private static final int LABEL_ESCAPED_QUERY = 2;

  public void service(HTTPRequest req, HTTPResponse res)
      throws IOException {
    this.req = req;
    this.res = res;
    userStatus = req.getUserStatus();
    user_profile = userStatus.getUserProfile();
    profile = (DSProfile)userStatus.getProfile(req);
    /* get the catid */
    catid = req.getCategoryID();
    cat = Category.getCat(catid, true);
    if (cat != null && !cat.isLoaded()) {
      // need to load it. Wait for it for 30 seconds.
      cat.updateFromCreator(true, 30000);
    }
    cat = Category.getCat(catid, true);  // re-read to get the updated status.
    if (cat != null && cat.isLoaded()) {  // not in updating mode
      ps = res.getPrintStream();
      start_time = System.currentTimeMillis();
      /* get query string encoded */
      query_string = req.getParameter("qt");
      if (query_string != null) {
        unescaped_query_str = WebUtil.unEscape(query_string);
      }
      /* We save the request parameter */
      reqParams = (Hashtable) (req.getParameters().clone());
      /* remove the express parameter that we should not save. */
      removeExpressParameters(reqParams);
      String save = req.getParameter("save");
      if (save != null && save.equals("1")) {  /* want to save it. */
	String save_name = req.getUnEscapedParameter("sname");
	if (save_name == null) {
	  save_name = unescaped_query_str;  /* just use the search string */
	}
	profile.addSavedSearch(save_name, "/Titles?" + WebUtil.toQueryParamString(reqParams));
	userStatus.save();  /* save the user specific info */
	// route to search page
	SearchPageHandler sp_handler = new SearchPageHandler();
	sp_handler.service(req, res);
	return;	 // done
      }
      String fm = req.getParameter("fm");
      if (req.getPath().equals("/TitlesTop")) {
	sendTitlesTopFrame();
	return;
      }
      if (fm == null) {
	if (query_string != null && query_string.length() != 0) { // search result is available
	  res.setExpires(ALWAYS_EXPIRE /* One day ago */);
	  res.flushHeaders();
	  // send out the frame page.
	  ps.println("<title>Express Search Result: " + WebUtil.htmlEscape(unescaped_query_str) +
		     "</title>");
	  ps.println("<FRAMESET ROWS=\"92,*\" border=0 FRAMEBORDER=\"NO\" FRAMESPACING=0>");
	  ps.println("<FRAME src=\"/TitlesTop?" +
		     WebUtil.htmlEscape(req.getParamString()) + "\" NAME=\"RESULT_TOP_FRAME\" " +
		     "SCROLLING=\"NO\" MARGINWIDTH=0 MARGINHEIGHT=0>");
	  ps.println("<FRAME src=\"/Titles?fm=1&" +
		     WebUtil.htmlEscape(req.getParamString()) + "\" NAME=\"RESULT_DOC_FRAME\" " +
		     "MARGINWIDTH=10 MARGINHEIGHT=0>");
	  ps.println("</FRAMESET>");
	} else {// no query (probably reload). send out the search page
	  SearchPageHandler sp_handler = new SearchPageHandler();
	  sp_handler.service(req, res);
	}
      } else {  // present a result document
	sendResultPage();
      }
    } else {  // bad catid or in updating mode
      if (cat == null) {  // bad catid
	res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
	return;
      } else if (cat.isUpdating()) { // in updating mode
	res.sendResponseFromTemplate("cat_notready.htm", null, null, user_profile);
	return;
      } else if (cat.getStatus() == 2) {
	res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
	return;
      } else { // unknown error
	res.sendResponseFromTemplate("cat_err.htm", null, null, user_profile);
	return;
      }
    }
  }

  private String formatMessage(String msg){
    return formatMessage(msg, true);
  }

  private String formatMessage(String msg, boolean sumonly){
    StringBuffer t_msg = new StringBuffer();
    t_msg.append("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=2 border=0 width=619>");
    t_msg.append("<tr><td valign=top width=99><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>");
    t_msg.append("<td width=5><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>");
    t_msg.append("<td width=515 bgcolor=\"" + (sumonly ? "#ffffcc" : "#ffffff") + "\" align=left valign=top>");
    t_msg.append("<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">");
    t_msg.append(msg);
    t_msg.append("</font></td></table>");
    return t_msg.toString();
  }

  void sendSpacerRow(){
    sendSpacerRow(true);
  }

  void sendSpacerRow(boolean sgreen){
    ps.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=99>");
    ps.println("<tr><td bgcolor=\"" + (sgreen ? "#cccccc" : "#ffffff")  + "\" " + "width=99 height=5><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>");
    ps.println("</tr></table>");
  }

  /* Removing the express specific parameters. */
  public static void removeExpressParameters(Hashtable ht) {
    ht.remove("recent");
    ht.remove("x");
    ht.remove("y");
    ht.remove("sel");
    ht.remove("smode");
    ht.remove("sn");
    ht.remove("cat");
    ht.remove("save");
    ht.remove("setsrc");
  }

  void sendTitlesTopFrame() throws HTTPException {
    res.setExpires(ALWAYS_EXPIRE /* One day ago */);
    String param_str = WebUtil.toQueryParamString(reqParams);
    String[] keys = {"$EXP_PARAM", "$EXP_QUERY_STRING", "$EXP_RELATED_CATEGORY"};
    String[] values = new String[keys.length];
    /* get the query string truncated. */
    values[LABEL_QUERY] = WebUtil.htmlEscape(WebUtil.truncate(unescaped_query_str, 60));
    values[LABEL_PARAM] = param_str;
    /* build related names */
    Vector relatedcat = cat.getRelatedCatIDs();
    StringBuffer sb1 = new StringBuffer();
    // should use javascript to do the change without the round trip
    for (int i = 0; i < relatedcat.size(); i++) {
      String catid = (String)relatedcat.elementAt(i);
      Category dc = Category.getCat(catid);
      if (dc != null) {
	/* When changing categories, also change the source by using new cat */
	if (dc.getType() == 0) {
	  sb1.append("<option value=\"" + "/Titles?" +
		       param_str + "&cat=" + catid + "\">");
        } else if (dc.getType() == 1) {
          sb1.append("<option value=\"" + "/SearchLink?" +
                     param_str + "&cat=" + catid + "\">");
        } else {
	  sb1.append("<option value=\"" + "/Category?cat=" + catid + "\">");
        }
        // this will make it wrap at the &nbsp;
	sb1.append(WebUtil.htmlEscape(dc.getName()) + "&nbsp;&nbsp;");
      }
    }
    if (!user_profile.getBeginnerMode() && sb1.length() > 0) {
      String relatedList = "<font size=\"1\" face=\"MS Sans Serif, Arial, " +
	  "Helvetica\"><b>Repeat search with category:&nbsp;&nbsp;</b></font>" +
	"<select size=1 name=\"related\" onChange=\"changedRelated()\">" +
          // should use javascript to do the change without the round trip
	"<option value=\"\">" +
	WebUtil.htmlEscape(cat.getName()) + "&nbsp;&nbsp;" +
	sb1.toString() + "</select>";
      values[LABEL_RELATED_CATEGORY] = relatedList;
    } else {
      values[LABEL_RELATED_CATEGORY] = "";
    }
    /* send out the top frame */
    res.sendResponseFromTemplate("titles_top.htm", keys, values, user_profile);
  }

  void sendResultPage() throws HTTPException {
    startIndex = req.getStartNo();  /* figure out where to start. */
    /* get the timeout */
    timeout = user_profile.getTimeout();
    /* see if mode is set. If so, record in profile */
    String smode = req.getParameter("smode");
    if (smode != null) {
      if (smode.equals("1")) {  /* encyclopedia mode */
	user_profile.setMode(1);
      } else {
	user_profile.setMode(0);
      }
    } /* if smode null, use the one from user_profile */
    /* see if the source set is modified */
    checkSources();
    showSummary = req.showSummary();
    /* Figure out the first search Result */
    sr = userStatus.getSearchResult(req, true);  /* have SearchResult start the thread */
    if (req.getStartNo() != startIndex) {  /* userStatus has started a new query due to the first view. */
      res.sendRedirect("/Titles?fm=1&" + getDocParam(req.getStartNo()));/* send a redirect page. */
      return;
    }
    /* get the max number of items to show in this page */
    nh = user_profile.getNoHitsToShow(req);
    results = sr.getHitResults(startIndex, nh);
    ads = (Vector)sr.getResults().get("ad");
    /* Figure out where to stop. On the first page in speed mode, show up to nh
     * items; otherwise only the ones viewed already.
     */
    if (sr.isSpeedModeFirstPage()) {  /* we should send out everything */
      endIndex = startIndex + nh;  /* but there should be a limit */
      if (sr.isAllDone()) {  /* max we can get */
	endIndex = Math.min(endIndex, sr.getTotalHitNo());
      }
    } else {  /* just show the ones viewed already */
      endIndex = Math.min(sr.getHitsViewed(), startIndex + nh);
    }
    /* Compute the previous page first (this is needed in the top of the document and
     * at the bottom
     */
    previousPageCell = previousPage();
    sendHead();       /* send out the head of the document. */
    if (ps.checkError()) {
      return;
    }
    int sent = sendResultList();  /* send out the result list. */
    if (ps.checkError()) {
      return;
    }
    if (sent < nh) { /* There is no more results for various reasons */
      if (!sr.isAllDone()) {  /* still working on *sr*, advise to wait */
	int crypt = Math.abs(WebContext.randomGenerator.nextInt());
        Vector theEngines = sr.getStartedEngines();
        String done = "", undone = "";
        for (int i = 0; i < theEngines.size(); i++) {
          SearchEngine stmp = (SearchEngine)theEngines.elementAt(i);
          if (sr.getEngineStatus(stmp.getID()).getStatus() == 6) {
            done  += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + stmp.getName() + "<br>";
          } else {
            undone  += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + stmp.getName() + "<br>";
          }
        }
	if (WebContext.getLockDown() && !user_profile.isAdmin()) {  // don't offer to change the timeout
	  ps.println(formatMessage("Express has waited for " + (timeout/1000) +
				   " seconds for search engines to respond.<br>" +
				   "<table width=515 bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=10 border=0>" +
				   "<tr><td width=268 bgcolor=\"#ffffcc\"><font size=\"1\" face=\"Ms Sans Serif, " +
                                   "Arial, Helvetica\">These search engines responded, but found few " +
				   "(if&nbsp;any) results for your query:</font></td>" +
				   "<td width=267 bgcolor=\"#ffffcc\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">" +
				   "These search engines have not fully responded within the " +
				   (timeout/1000) +
				   " second time period:</font></td></tr>" +
                                   "<tr><td width=268 bgcolor=\"#ffffcc\" valign=top>" +
				   "<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">" + done + "</font></td>" +
				   "<td width=267 bgcolor=\"#ffffcc\" valign=top><font size=\"1\" face=\"Ms Sans Serif," +
                                   " Arial, Helvetica\">" + undone + "</font></td></tr></table><br>" + 
				   "You can:<br>" +
				   "<li><a href=\"/Titles?fm=1&rand=" + crypt + "&" +
				   WebUtil.htmlEscape(getDocParam(startIndex)) + "\">Wait longer</a> " +
				   "for results from the search engines that did not respond." +
				   "<br><li>Refine your search on the <a target=\"CONTENT_FRAME\" " +
				   "href=\"/SearchPage\">Search Page</a>.  You may need to add commas " +
				   "between words and phrases." +
                                   "<br>") + "<br><br>");

	} else {
	  ps.println(formatMessage("Express has waited for " + (timeout/1000) +
				   " seconds for search engines to respond.<br>" +
				   "<table width=515 bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=10 border=0>" +
				   "<tr><td width=268 bgcolor=\"#ffffcc\"><font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">" +
                                   "These search engines responded, but found few (if&nbsp;any) results for your query:" +
                                   "</font></td><td width=267 bgcolor=\"#ffffcc\"><font size=\"1\" face=\"Ms Sans Serif," +
                                   " Arial, Helvetica\">These search engines have not fully responded within the " +
				   (timeout/1000) +
				   " second time period:</font></td></tr>" +
                                   "<tr><td width=268 bgcolor=\"#ffffcc\" valign=top>" +
				   "<font size=\"1\" face=\"Ms Sans Serif, Arial, Helvetica\">" + done + "</font></td>" +
				   "<td width=267 bgcolor=\"#ffffcc\" valign=top><font size=\"1\" face=\"Ms Sans Serif," +
                                   " Arial, Helvetica\">" +
                                   undone + "</font></td></tr></table><br>" +
				   "You can:<br>" +
				   "<li><a href=\"/Titles?fm=1&rand=" + crypt +
                                   "&" + WebUtil.htmlEscape(getDocParam(startIndex)) + "\">Wait longer</a> " +
                                   "for results from the search engines that did not respond." +
				   "<br><li>Refine your search on the <a target=\"CONTENT_FRAME\" " +
				   "href=\"/SearchPage\">Search Page</a>.  You may need to add " +
				   "commas between words and phrases." +
				   "<br>" +
				   "<li><a href=\"javascript:displayDoc('Preference', " +
				   "'/SearchOptions', 570, 425);\">" + " Increase the time period</a>" +
				   " that Express waits for search results" +
				   "<br>") + "<br><br>");
	}
      } else {
	if (endIndex == sr.getTotalHitNo()) {  /* we got all the results */
	  if (endIndex == 0) {  // total result number is 0 (no hit at all)
	    res.sendFile(WebContext.ROOT + File.separator + "no_result.htm");
	  } else {
	    ps.println(formatMessage("No more results from selected sources.  " +
				     "Click on View Results"));
	  }
	} else { /* more results available */
	  ps.println(formatMessage("<a href=\"/Titles?fm=1&" + WebUtil.htmlEscape(getDocParam(endIndex)) +
				   "\">More results...</a>"));
	} 
      }
    } else { // still more items
      if (cat.getID().equals("Web")) {
        ps.println(formatMessage("Not finding what you want? Refine your search on the <a target=\"CONTENT_FRAME\" " +
                                 "href=\"/SearchPage\">Search Page</a>: add commas between search terms and phrases, " +
                                 "or add more search terms. See " +
                                 "<a href=\"javascript:displayDoc('mseekHelp', '/help', 530,500);\">Help</a>" +
                                 " for more details."));
        sendSpacerRow(false);
      }
    }
    // send the advertisements (format might be different from other advt)
    if ((ads.size() - 1 > 0 && firstAdIndex != -1) ||
        firstAdIndex == -1 && ads.size() > 0) {  // more than one ad or the first ad not shown
      ps.println(formatMessage("(An ad appears from each search engine that responded to your search.)", false));
      sendSpacerRow(false);
    }
    for (int i = 0; i < ads.size(); i++) {
      if (firstAdIndex == i) { // already shown
        continue;
      } else { // we need to show the rest
        sendAd((Item)ads.elementAt(i));
      }
    }
    sr.setHitsViewed(endIndex);
    if (sent > 0) {
      sr.setLastStartNo(startIndex);  /* record this so that for next page,
				       * we don't need to do backtracing
				       */
    }
    /* see if we need to warm up some components */
    sr.checkup(endIndex, nh);
  }

  private String getDocParam(int si) {
    return "qt=" + query_string + "&" +
      STARTNO + "=" + si +
      "&cat=" + cat.getID();
  }

  private String getDocParam(int si, boolean show_summary) {
    return "qt=" + query_string + "&" +
      STARTNO + "=" + si +
      "&cat=" + cat.getID() +
      "&" + HIDE_SUMMARY + "=" +
      (show_summary ? "1" : "0");
  }

  private String commaNumber(String inputStr) {
    int len = inputStr.length();
    if (len < 4) {
      return inputStr;
    }
    int groupNo = (len - 1) / 3;
    StringBuffer sb = new StringBuffer();
    int startPos = len;
    for (int i = 0; i < groupNo; i++) {
      sb.insert(0, inputStr.substring(startPos - 3, startPos));
      sb.insert(0, ",");
      startPos -= 3;
    }
    sb.insert(0, inputStr.substring(0, startPos));
    return sb.toString();
  }

  private void sendHead() throws HTTPException {
    String[] keys = {"$EXP_QUERY_STRING","$EXP_PREVIEW", "$EXP_ESCAPED_QUERY"};
    String[] values = new String[keys.length];
    values[LABEL_QUERY_STRING] = WebUtil.htmlEscape(unescaped_query_str);
    values[LABEL_PREVIEW] = user_profile.getPrefetchGraphics() ? "1" : "0";
    values[LABEL_ESCAPED_QUERY] = WebUtil.javascriptEscape(query_string);
    res.sendResponseFromTemplate("res_ds_head.htm", keys, values, req.getUserStatus().getUserProfile());
  }

  // send an ad
  private void sendAd(Item ad) {
    SearchEngine source = SearchEngine.getSource(ad.getMajorSource());
    String st = ad.toHTML(req);
    if (st.length() > 0) {
      ps.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=619>" +
		 "<tr><td align=center width=104> " + source.getName() +
		 " </td><td width=515 align=left>" +
		 st + "</td></tr></table><br>");
    }
  }
  /*
   * returns : the number of items actually sent.
   */
  private int sendResultList() {
    int i = startIndex;
    while (i < endIndex) {
      try {
	Item item = (Item) results.elementAt(i);
	if (i == startIndex) {  // send the first one and print the numbers
          int adno = ads.size();
          if (adno > 0) {
            int firstAdNo = Math.abs(WebContext.randomGenerator.nextInt()) % adno;
            Item firstAd = (Item)ads.elementAt(firstAdNo);
            firstAdIndex = firstAdNo;
	    sendAd(firstAd);
          }
	  sendRelatedChannels();
	  // figure out max hit no
	  bigNum = getMaxTotalHitsNo();
	  sendControlsLine(true);
	}
	ps.println(item.toHTML(req));
	i++;
	continue;
      } catch (ArrayIndexOutOfBoundsException ex) {
	/* No more items in *results* yet. While the search is still
	 * running and time remains, waitForNotify() and try again.
	 */
	if (sr.isAllDone()) {  /* no need to wait. */
	  break;
	} else {
	  long w_time = timeout - (System.currentTimeMillis() - start_time);
	  if (w_time > 0) {   /* still have time to go */
	    sr.waitForNotify(w_time);
	    continue;
	  } else {  // time out
	    break;
	  }
	}
      }
    }
    endIndex = i;  /* reset the end index for display purpose */
    if (endIndex > startIndex) { // if sent some items
      sendControlsLine(false);
    }
    ps.println("</form>");
    return endIndex - startIndex;
  }

  private String previousPage() {
    StringBuffer sb = new StringBuffer();
    sb.append("<table cellspacing=0 cellpadding=0 border=0 width=515><tr>");
    /* back to previous page: window back by nh from startIndex. */
    sb.append("<td align=right>");
    if (startIndex > 0) {
      int tstartIndex = Math.max(startIndex - nh, 0);
      sb.append("<a href=\"/Titles?fm=1&" + WebUtil.htmlEscape(getDocParam(tstartIndex)) + "\">");
      sb.append("<img src=\"/images/prev.gif\" border=0  width=61 height=16 alt=\"previous\"></a>");
    } else {
      sb.append("<img src=\"/images/dot_clear.gif\" border=0  width=61 height=16>");
    }
    sb.append("</td>\r\n");
    sb.append("<td align=center>&nbsp;" + (startIndex + 1));
    return sb.toString();
  }

  private String nextPage(int pre) {
    StringBuffer sb = new StringBuffer();
    try {
      int bigNumValue = Integer.parseInt(bigNum);
      if (pre >= bigNumValue) {
        bigNum ="";
      }
    } catch (Exception e) {
      bigNum = "";  // if cannot parse as int, set to blank
    }
    
    sb.append(" - ");
    sb.append(String.valueOf(pre) +
      ((bigNum.length() > 0) && !bigNum.equals("0") ?
	 " of about " + commaNumber(bigNum) : "&nbsp;") + "</td>\r\n");
    sb.append("<td align=left>&nbsp;");
    if (sr.isAllDone() && pre >= sr.getTotalHitNo()) {
      /* everything is loaded and we got everything, don't show anything. */
      sb.append("&nbsp;");
    } else {
      sb.append("<a href=\"/Titles?fm=1&" + WebUtil.htmlEscape(getDocParam(pre)) + "\">");
      sb.append("<img src=\"/images/next.gif\" border=0  width=61 height=16 alt=\"next\"></a>");
    }
    /* show/hide summary  */
    if (user_profile.getShowSummary()) {
      sb.append("</td><td width=200 align=right><a href=\"/Titles?fm=1&" +
		WebUtil.htmlEscape(getDocParam(startIndex, showSummary)) + "\">" +
		"Hide Summaries</a></td>");
    } else {
      sb.append("</td><td width=200 align=right><a href=\"/Titles?fm=1&" +
		WebUtil.htmlEscape(getDocParam(startIndex, showSummary)) + "\">" +
		"Show Summaries</a></td>");
    }
    sb.append("</tr></table>\r\n");
    return sb.toString();
  }

   /* the largest total hit count reported by the engines, digits only */
   private String getMaxTotalHitsNo(){
     Vector totalhitsno = (Vector)sr.getResults().get("total number of hits");
     String bigNum = "";
     for (int i = 0; i < totalhitsno.size(); i++) {
       Item item = (Item) totalhitsno.elementAt(i);
       String output = item.toHTML(req);
       output = parseComma(output);
       if (output.length() > bigNum.length()) {
         bigNum = output;
       } else if (output.length() == bigNum.length()) {
         if (output.compareTo(bigNum) > 0) {
           bigNum = output;
         }
       }
     }
     return bigNum;
  }

   private String parseComma(String inputStr){
     StringBuffer buff = new StringBuffer();
     for (int i = 0; i < inputStr.length(); i++) {
       if (inputStr.charAt(i) >= '0' && inputStr.charAt(i) <= '9') {
         buff.append(inputStr.charAt(i));
       }
     }
     return buff.toString();
  }

  /*
   * Sends View and (next|previous), summary stuff, etc.
   */
  private void sendControlsLine(boolean onfirst) {
    if (endIndex > startIndex) {
      sendSpacerRow();

      ps.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=619><tr>"+
		 "<td bgcolor=\"#cccccc\" valign=center align=center width=99>");
      ps.println("<a target=\"CONTENT_FRAME\" href=\"/View?qt=" +
		 WebUtil.htmlEscape(query_string) + "\"><img " +
		 "src=\"/images/view_results.gif\"  alt=\"pages\" width=75 height=23 border=0></a></td>");

      ps.println("</td><td width=5>&nbsp;</td>");
      ps.println("<td width=515 align=left valign=center>");
      if (onfirst && sr.isSpeedModeFirstPage()) {  // we are in a waiting mode
	ps.println("&nbsp;");
      } else {
	ps.println(previousPageCell);   // previous page cell may take some time to construct.
	ps.println(nextPage(endIndex));
      }
      ps.println("</td></tr></table>");
      sendSpacerRow();
    }
  }

  private void checkSources() {
    String set = req.getParameter("setsrc");
    if (set == null) {  // nothing to do
      return;
    }
    /* let's figure out the selected list */
    String[] sourceList = cat.getEngineAndCollections();
    Vector sel_sources = req.getParameterVector("sel");
    if (sel_sources == null) {
      sel_sources = new Vector();
    }
    /* select the chosen sources, deselect the rest */
    for (int i = 0; i < sourceList.length; i++) {
      String source = sourceList[i];
      if (sel_sources.contains(source)) {  // selected
	profile.selectSource(source);
      } else {
	profile.deSelectSource(source);
      }
    }
  }
  
  private void sendRelatedChannels() {
    Vector cats = Category.getCategories(false);
    String [] words = WebUtil.parseTerms(unescaped_query_str);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < cats.size(); i++) {
      String tcatid = (String)cats.elementAt(i);
      /* don't show if it's the current category, "_guide" or "_home" */
      if (catid.equals(tcatid) || tcatid.equals("_guide") || tcatid.equals("_home")) {
	continue;
      }
      Category tcat = Category.getCat(tcatid, false);
      if (tcat != null) {
	if (tcat.isFolder()) {
	  continue;    /* don't show folder in related channel */
	}
	Vector keywords = tcat.getKeywords();
	int k = 0;
	for (k = 0; k < words.length; k++) {
	  if (keywords.contains(words[k])) {
	    break;
	  }
	}
	if (k < words.length) { /* found one match in keywords */
	  sb.append("<a href=\"javascript:gotoCategory('" + tcat.getID() + "');\">");
	  sb.append(WebUtil.htmlEscape(tcat.getName()));
	  sb.append("</a>&nbsp;&nbsp;&nbsp;");
	}
      }
    }
    if (sb.length() > 0) {
      /* print out a line */
      ps.println("<table width=619><tr><td width=109><img src=\"/images/dot_clear.gif\" width=1 " +
		 "height=1 border=0></td><td width=510><font size=\"1\" face=\"Ms Sans Serif, Arial,"+
                 " Helvetica\"><b>See also: </b>" + sb.toString() + "</font></td></tr></table>");
    }      
  }
}
