/*
 * Serves the page that lists a user's saved searches for one category and applies add, rename and
 * remove edits to that list. service resolves the category from the catid parameter or the
 * request's category ID. For the /DoSavedSearch path it runs modifySavedSearch, redirects back to
 * /SavedSearch and saves the user status; any other path renders the list through
 * sendSavedSearchPage. The request, response, profile and category are kept in instance fields
 * that service sets first, so both helpers depend on service having run on the same instance.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class SavedSearchHandler implements RequestHandler, WebConstants {
    /**
     * Request-scoped state, overwritten at the start of each service call and read by both helper
     * methods.
     */
    private UserStatus userStatus;
    private UserProfile user_profile;
    private HTTPRequest req;
    private HTTPResponse res;
    private Category cat;
    private String cat_id;
    private GenericProfile profile;
    
    /**
     * Never assigned, so it holds 0, the index of the first label ($EXP_CAT_DESCRIPTION).
     */
    private static int LABEL_CAT_DESCRIPTION;
    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
	this.req = req;
	this.res = res;
	// The expiry passed is minus one day in milliseconds: -1000*60*60*24 = -86,400,000.
	res.setExpires(-1000*60*60*24);
	userStatus = req.getUserStatus();
	user_profile = userStatus.getUserProfile();
	// An explicit catid parameter takes precedence over the category ID the request carries.
	if((cat_id = req.getUnEscapedParameter("catid")) == null)
	    cat_id = req.getCategoryID();
	cat = Category.getCat(cat_id);
	if (cat == null) {
	    res.sendResponseFromTemplate("cat_notexist.htm", null, null, null);
	    return;
	}
	profile = (GenericProfile)user_profile.getProfile(cat_id);
	if(req.getPath().equals("/DoSavedSearch")){
	    modifySavedSearch();
	    if(req.getParameter("ok") != null)
		res.sendRedirect("/SavedSearch?update=1&closeme=1&catid="+WebUtil.escape(cat_id));
	    else
		res.sendRedirect("/SavedSearch?update=1&catid="+WebUtil.escape(cat_id));
	    // Persists the change made by modifySavedSearch; the redirect is issued before the save.
	    userStatus.save();
	} else
	    sendSavedSearchPage();
	
    }
    
    /**
     * Indices into the labels array built in sendSavedSearchPage; each must match that array's
     * order, with index 0 taken by LABEL_CAT_DESCRIPTION.
     */
    private static int LABEL_SAVEDSEARCH = 1;
    private static int LABEL_CATEGORY = 2;
    private static int LABEL_UPDATE = 3;
    private static int LABEL_CLOSEME = 4;
    private static int LABEL_CATID = 5;
    private static int LABEL_INIT_VAR = 6;
    private static int LABEL_TOTAL = 7;
    private static int LABEL_FIELD_TEMPLATE = 8;
    
    void sendSavedSearchPage() throws HTTPException{
	// Only DS and SL profiles have a saved-search list; any other profile gets no_savedsearch.htm
	// showing just the channel list.
	if((profile instanceof DSProfile) || (profile instanceof SLProfile)){
	    String labels[] = {"$EXP_CAT_DESCRIPTION",     //LABEL_CAT_DESCRIPTION
			       "$EXP_SAVEDSEARCH",         //LABEL_SAVEDSEARCH
			       "$EXP_CATEGORY",            //LABEL_CATEGORY
			       "$EXP_UPDATE_OPENER",       //LABEL_UPDATE
			       "$EXP_CLOSEME",             //LABEL_CLOSEME
			       "$EXP_ID",                  //LABEL_CATID
			       "$EXP_INIT_VAR",            //LABEL_INIT_VAR
			       "$EXP_TOTAL",               //LABEL_TOTAL
			       "$EXP_INCLUDE_FIELD_TEMPLATE" //LABEL_FIELD_TEMPLATE
	    };
	    String values[] = new String[labels.length];
	    
            // update and closeme become "1" or "0" by presence alone, matching the flags the
            // redirects in service add.
            if(req.getParameter("update") != null)
		values[LABEL_UPDATE] = "1";
	    else
		values[LABEL_UPDATE] = "0";
	    if(req.getParameter("closeme") != null)
		values[LABEL_CLOSEME] = "1";
	    else
		values[LABEL_CLOSEME] = "0";
	    values[LABEL_CATID] = WebUtil.htmlEscape(cat_id);
	    
	    values[LABEL_CAT_DESCRIPTION]= WebUtil.htmlEscape(cat.getName());
	    values[LABEL_CATEGORY] = ChannelOptionsHandler.getHTMLSubscribedChannels(user_profile, cat_id);
	    String searchFieldTemplate = cat.getSearchFieldTemplate();
	    // A category-specific field template is included from DIR_DATA/categories/<id>/<template>;
	    // an empty template name falls back to the shared field_qt_tmpl.htm.
	    if(searchFieldTemplate.length() > 0)
		values[LABEL_FIELD_TEMPLATE] = 
		    "$EXP_FILE_INCLUDE \""+WebContext.DIR_DATA+File.separator+ "categories" 
			+ File.separator + cat.getID() + File.separator + searchFieldTemplate+"\"";
	    else
		values[LABEL_FIELD_TEMPLATE] = "$EXP_INCLUDE \"field_qt_tmpl.htm\"";
	    StringBuffer options = new StringBuffer();
	    Vector savedSearchNames = profile.getSavedSearchNames();
	    int size = savedSearchNames.size();
	    values[LABEL_TOTAL] = String.valueOf(size);
	    
	    Vector jsVarNames = new Vector();
	    StringBuffer initScripts = new StringBuffer();
	    // Walks the list from last to first, so the last saved search is listed first and
	    // SELECTED; the JavaScript index size-i-1 counts in display order, e.g. with 3 names
	    // i=2,1,0 get indexes 0,1,2.
	    for(int i=size-1; i>=0; i--){
		String name = (String)savedSearchNames.elementAt(i);
		String savedSearchURL = profile.getSavedSearchURL(name);
		options.append("<OPTION value=\"" + WebUtil.htmlEscape(name) + "\"");
		if(i== size-1)
		    options.append(" SELECTED");
		options.append(">" + WebUtil.htmlEscape(name) + "&nbsp;&nbsp;&nbsp;\r\n");
		SearchPageHandler.initJavascriptVar(initScripts, jsVarNames, size - i -1, savedSearchURL);
	    }
	    values[LABEL_SAVEDSEARCH] = options.toString();
	    
	    // Each variable name gathered into jsVarNames by initJavascriptVar is declared as an empty
	    // object ahead of the init scripts that use it.
	    StringBuffer varDecls = new StringBuffer();
	    for(int i=0; i < jsVarNames.size(); i++){
		String name  = (String)jsVarNames.elementAt(i);
		varDecls.append("var "+name+" = new Object();\r\n");
	    }
	    values[LABEL_INIT_VAR] =varDecls.toString()+"\r\n"+ 
		initScripts.toString();
	    
	    res.sendResponseFromTemplate("usr_sq.htm", labels, values, user_profile);
	}else{
	    String labels[] = {
		"$EXP_CATEGORY",
	    };
	    String values[] = new String[labels.length];
            
	    values[0] = ChannelOptionsHandler.getHTMLSubscribedChannels(user_profile, cat_id);
	    res.sendResponseFromTemplate("no_savedsearch.htm", labels, values, user_profile);
	}
    }
    
    void modifySavedSearch(){
	// The clone is edited so removing control keys leaves the request's own table untouched;
	// whatever remains, sname included, becomes the stored query string.
	Hashtable h = (Hashtable)req.getParameters().clone(); 
	h.remove("catid");
	h.remove("cat");
	h.remove("remove");
	h.remove("modify");
	h.remove("add");
	h.remove("sq");
	h.remove("ok");
	String sq = req.getUnEscapedParameter("sq");
	// ok counts as modify, so the action is remove if remove is present, else modify if modify or
	// ok is present, else add.
	boolean removeFlag = (req.getParameter("remove") == null)? false:true;
	boolean modifyFlag = (req.getParameter("modify") == null &&
			      req.getParameter("ok") == null)? false:true;
	boolean addFlag = (!removeFlag && !modifyFlag);
	
	if(removeFlag){
	    if(sq != null)
		profile.removeSavedSearch(sq);
	    // Removal needs only sq, the name of the existing entry, and returns before any URL is
	    // built.
	    return;
	}
	// Stays empty for a category type other than 0 or 1.
	String searchUrl = "";
	// category type 0 is searched through /Titles, type 1 through /SearchLink
	if(cat.getType() == 0)
	    searchUrl = "/Titles?"+WebUtil.toQueryParamString(h);
	else if(cat.getType() == 1)
	    searchUrl= "/SearchLink?"+WebUtil.toQueryParamString(h);
	String sname = req.getUnEscapedParameter("sname");
	// Without a non-empty sname nothing is added or replaced; replace treats sq as the old name
	// and sname as the new one.
	if(sname != null && sname.length() > 0){
	    if(modifyFlag)
		profile.replaceSavedSearch(sq, sname, searchUrl);
	    else if(addFlag)
		profile.addSavedSearch(sname, searchUrl);
	}
    }
}
