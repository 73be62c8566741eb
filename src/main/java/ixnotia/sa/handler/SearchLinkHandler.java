/*
 * Runs a link-style search for a category against one of its search sources and renders the result
 * frames. service makes sure the category is loaded and turns the request parameters into a query
 * string. It then either saves the query as a named search, renders the document frame
 * (/SearchLink) that points at the source's own URL, or renders the top bar with a source picker,
 * related categories and an event log entry. The chosen source is written back to the user's SL
 * profile as the preferred source, so a later request without a col parameter reuses it.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.InputParser;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class SearchLinkHandler implements  RequestHandler, WebConstants{
    
    public void service(HTTPRequest request, HTTPResponse response) throws IOException{
	UserStatus userStatus = request.getUserStatus();
	UserProfile userProfile = userStatus.getUserProfile();
	String categoryID = request.getCategoryID();
	Category cat = Category.getCat(categoryID, true);
	// A category not yet loaded is updated with a 30*1000 = 30,000 argument and then looked up
	// again, so its state after the update is checked.
	if(!(cat.isLoaded()))
	    cat.updateFromCreator(true, 30*1000);
	Category category = Category.getCat(categoryID, true);
	// Error pages are chosen in this order: missing category, update still running, status 2, then
	// a generic error page.
	if(category == null || !(category.isLoaded())) {
	    if(category == null)
		response.sendResponseFromTemplate("cat_notexist.htm",
						  null, null, userProfile);
	    else if(category.isUpdating())
		response.sendResponseFromTemplate("cat_notready.htm", 
						  null, null, userProfile);
	    else if(category.getStatus() == 2)
		response.sendResponseFromTemplate("cat_notexist.htm",
						  null, null, userProfile);
	    else
		response.sendResponseFromTemplate("cat_err.htm", null, null, userProfile);
	    return;
	}
	SLProfile profile = (SLProfile)userStatus.getProfile(request);
	Hashtable hashtable = (Hashtable)request.getParameters().clone();
	// qt becomes the profile's keyword before the parameter table is trimmed.
	String qt = (String)hashtable.get("qt");
	if(qt != null)
	    profile.setKeyword(WebUtil.unEscape(qt));
	// Drops navigation and control parameters (col, cat, the save and recent flags, x and y,
	// setsrc) so paramQuery holds only the query itself.
	hashtable.remove("col");
	hashtable.remove("cat");
	hashtable.remove("recent");
	hashtable.remove("save");
	hashtable.remove("x");
	hashtable.remove("y");
	hashtable.remove("setsrc");
	
	// rawName stays null when neither sname nor qt is given, which the beginner-mode text checks;
	// name falls back to "No Name" for saving and logging.
	String rawName = request.getParameter("sname");
	if(rawName == null)
	    rawName = request.getParameter("qt");
	String name = rawName;
	if(name == null)
	    name = "No Name";
	String paramQuery = WebUtil.toQueryParamString(hashtable);
		
	String saveFlag = request.getParameter("save");
	boolean isSaveRequest = (saveFlag != null && saveFlag.equals("1"));
	// Saving stores the query under its name, persists the user status and hands the request to
	// SearchPageHandler instead of running the search.
	if(isSaveRequest){
	    profile.addSavedSearch(WebUtil.unEscape(name), "/SearchLink?"+paramQuery);
	    userStatus.save();
	    new SearchPageHandler().service(request, response);
	    return;
	}
	Vector sourceIDs = category.getSourceIDs();
	Vector sources = new Vector();
	int size = sourceIDs.size();
	// Source IDs that do not resolve to a SearchEngine are skipped, so sources can be shorter than
	// sourceIDs.
	for(int i=0; i<size; i++){
	    SearchEngine source = SearchEngine.getSource((String)sourceIDs.elementAt(i));
	    if(source != null)
		sources.addElement(source);
	}

	String path = request.getPath();
	// Only the /SearchLinkTop path adds the query to the recent list.
	if(path.equals("/SearchLinkTop"))
	    profile.addRecentQuery("/SearchLink?"+paramQuery);

	// With no usable source, the /SearchLink frame shows /blank.htm and every other path gets
	// no_sources.htm.
	if(sources.size() == 0)
	    if(path.equals("/SearchLink")){
		response.setExpires(-1000*60*60*24);
		String labels[] = {
		    "$EXP_TOP_PARAM",  //LABEL_TOP_PARAM
		    "$EXP_DOC_URL" // LABEL_DOC_URL
		};
		String values[] = new String[labels.length];
		values[LABEL_TOP_PARAM] = request.getParamString();
		values[LABEL_DOC_URL] = "/blank.htm";
		response.sendResponseFromTemplate("res_sl_tmpl.htm", labels,
						  values, userProfile);
	    } else
		response.sendResponseFromTemplate("no_sources.htm", null,
						  null, userProfile);
	else{
	    // Source choice: the col parameter, else the preferred source; an ID not listed for this
	    // category is replaced by "", and if that yields no engine the first usable source is
	    // taken.
	    String colID = request.getUnEscapedParameter("col");
	    if(colID == null)
		colID = profile.getPreferredSource();
	    if(!sourceIDs.contains(colID))
		colID = "";
	    SearchEngine source = SearchEngine.getSource(colID);
	    if(source == null){ 
		source = (SearchEngine)sources.elementAt(0);
		colID = source.getID();
	    }
	    profile.setPreferredSource(colID);
	    paramQuery = WebUtil.toQueryParamString(hashtable);
	    Hashtable defaultParams = profile.getDefaultParams();
	    if(path.equals("/SearchLink")){
		response.setExpires(-1000*60*60*24);
		String labels[] = {
		    "$EXP_TOP_PARAM",  //LABEL_TOP_PARAM
		    "$EXP_DOC_URL" // LABEL_DOC_URL
		};
		String values[] = new String[labels.length];
		values[LABEL_TOP_PARAM] = request.getParamString();
		String targetURL ="";
		boolean isErrorURL = false;
		String parsedParam = paramQuery;
		String inputParser = source.getInputParser();
		// A source may name an InputParser class that rewrites the query; if loading or parsing
		// throws, the error is logged and the unparsed query is used.
		if(inputParser.length() > 0){
		    try{
			InputParser parser = (InputParser)Class.forName(inputParser).newInstance();
			parsedParam = parser.parse(paramQuery);
		    }catch(Exception e){
			Log.error_log.println("Error instantiating parser "+inputParser);
			Log.error_log.print(Log.LOG_LEVEL_ALL, e);
		    }
		}
		// A null parse result means the query cannot be sent to this source, so the frame shows
		// /no_result_sl.htm.
		if(parsedParam == null)
		    targetURL = "/no_result_sl.htm";
		else{
		    // For GET the parsed values fill the host document URL and defaultParams are applied
		    // after them; for POST the same filling is applied to the post data, which goes
		    // through /Post with doc and data escaped.
		    Hashtable params = new Hashtable();
		    WebUtil.parseNameValuePairs(params, parsedParam, "&", "=");
		    // a "$" left in the result marks a placeholder that the query did not fill
		    if(source.getMethod() == SearchEngine.GET) {
			targetURL = WebUtil.toQueryParamString(
			    WebUtil.toQueryParamString(source.getHostDoc(), params), defaultParams);
			if(targetURL.indexOf("$") != -1)
			    isErrorURL = true;
		    } else {
			String dataString = WebUtil.toQueryParamString(
			    WebUtil.toQueryParamString(source.getPostData(), params), defaultParams);
			targetURL = "/Post?doc="+WebUtil.escape(source.getHostDoc()) +
			    "&data=" + WebUtil.escape(dataString);
			if(dataString.indexOf("$") != -1)
			    isErrorURL = true;
		    }
		}
		if(isErrorURL){
		    // Redirect to main search page with the same query string
		    response.sendRedirect(category.getSearchPage()+"&"+paramQuery);
		    return;
		}
		values[LABEL_DOC_URL] = targetURL;
		response.sendResponseFromTemplate("res_sl_tmpl.htm", labels, values, userProfile);
		return;
	    }
	    // Every other path renders the top bar; only the PARAM and ALTERNATIVES values are filled
	    // here.
	    response.setExpires(-1000*60*60*24);
	    String[] labels = {"$EXP_PARAM",
			       "$EXP_ALTERNATIVES", 
			       "$EXP_RELATED_CATEGORY", 
			       "$EXP_DOC_URL",
			       "$EXP_RELOAD"};
	    String[] values = new String[labels.length];
	    values[LABEL_PARAM] = paramQuery;
	    
	    // build alternatives HTML string
	    StringBuffer alternatives = new StringBuffer();
	    alternatives.append("<select size=1 name=\"alternatives\" onChange=\"changeSource()\">");
	    // Each option reloads /SearchLink with the same query plus that source's col, and the
	    // current source is marked selected.
	    for(int i=0; i<sources.size(); i++){
		SearchEngine se = (SearchEngine)sources.elementAt(i);
		String id = se.getID();
		if(id.equals(colID))
		    alternatives.append("<option selected ");
		else
		    alternatives.append("<option ");
		alternatives.append("value=\"" + "/SearchLink?" + paramQuery+"&col=" +
				    id+"\">");
		alternatives.append(WebUtil.htmlEscape(se.getName())+"&nbsp;&nbsp;");
	    }
	    alternatives.append("</select>");
	    // Non-beginners get the source picker; beginners see only the searched-for text, or a
	    // non-breaking space when neither sname nor qt was given.
	    if(!userProfile.getBeginnerMode())
		values[LABEL_ALTERNATIVES] =
		    "<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>Repeat search with Source:"
		    +"&nbsp;&nbsp;</b></font>"+alternatives.toString();
	    else{
		String info = "&nbsp;";
		if(rawName != null){
		    info = "<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>You searched for: </b>";
		    info += WebUtil.htmlEscape(WebUtil.unEscape(rawName))+"</font>";
		}
		values[LABEL_ALTERNATIVES] = info;
	    }
	    Vector relatedCatIDs= category.getRelatedCatIDs();
	    StringBuffer relatedCats = new StringBuffer();
	    // Related categories that no longer resolve are skipped; each option links to /Titles,
	    // /SearchLink or, for other types, the plain /Category page.
	    for(int i=0; i<relatedCatIDs.size(); i++){
		String id = (String)relatedCatIDs.elementAt(i);
		Category cat2 = Category.getCat(id);
		if(cat2 == null)
		    continue;
		// category type 0 is searched through /Titles, type 1 through /SearchLink
		if(cat2.getType() == 0)
		    relatedCats.append("<option value=\"" + 
				       "/Titles?" + paramQuery + "&cat="+id+"\">");
		else if(cat2.getType() == 1)
		    relatedCats.append("<option value=\"" + 
				       "/SearchLink?" + paramQuery + "&cat="+id+"\">");
		else {
		    relatedCats.append("<option value=\"" + 
				       "/Category?cat="+id+"\">");
		}
		String catName = WebUtil.htmlEscape(cat2.getName());
		relatedCats.append(catName+"&nbsp;&nbsp;");
	    }
	    // The related picker is added only for non-beginners with at least one related option; its
	    // first, blank-valued entry names the current category.
	    if(!userProfile.getBeginnerMode() && relatedCats.length() > 0){
		relatedCats.insert(0, "<select size=1 name=\"related\" onChange=\"changedRelated()\">" + 
				   "<option value=\"\">"+WebUtil.htmlEscape(category.getName())+"&nbsp;&nbsp;");
		relatedCats.append("</select>");
		values[LABEL_ALTERNATIVES] += "&nbsp;"
		    +"<font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>or with category:&nbsp;&nbsp;</b></font>"
		    +relatedCats.toString();
	    }
	    
	    response.sendResponseFromTemplate("res_sl_top.htm", labels, values, userProfile);
	    // Event log line: user ID, FINDER, category ID and name, NewQuery, then the query name and
	    // the source name in brackets.
	    Log.event_log.println(userProfile.getUserId()+", "+
				  "FINDER" +", "+
				  category.getID()+", "+category.getName()+", "+
				  "NewQuery" +", "+ "["+
				  WebUtil.unEscape(name)+ "]"+", " 
				  + "["+SearchEngine.getSource(colID).getName()+ "]");
	}
    }
    /**
     * Indices into the two-entry labels arrays used for the /SearchLink document frame.
     */
    private static final int LABEL_TOP_PARAM = 0;
    private static final int LABEL_DOC_URL = 1;    
    
    /**
     * Indices into the top-bar labels array.
     */
    private static final int LABEL_PARAM = 0;
    private static final int LABEL_ALTERNATIVES = 1;
    private static final int LABEL_RELATED_CATEGORY = 2;    
    
}
