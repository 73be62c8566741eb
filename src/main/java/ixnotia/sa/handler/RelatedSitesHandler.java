package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;
import java.util.Vector;

public class RelatedSitesHandler implements RequestHandler, WebConstants {

    private static int  LABEL_SELECTED = 0;
    private static int	LABEL_INIT = 1;
    private static int  LABEL_STARTPAGE_SELECTION = 2;
    private static int  LABEL_UPDATE = 3;
    private static int  LABEL_CLOSEME = 4;
    private static int  LABEL_CATEGORY = 5;
    private static int	LABEL_CATID = 6;
    private static int	LABEL_EXPAND = 7;

    public void service(HTTPRequest request, HTTPResponse response)
	throws IOException {
	boolean isAdmin = false;

	// never cache the result
	response.setExpires(ALWAYS_EXPIRE);

	String path = request.getPath();

	String gc_id = request.getUnEscapedParameter("catid");

	// if category id is not specified, use current category
	if (gc_id == null)
	    gc_id = request.getCategoryID();

	Category category = Category.getCat(gc_id);

	UserProfile super_sp;
	GenericProfile ch_sp;

	if (path.indexOf("/admin/") != -1) {
	    // this is for admin
	    super_sp = WebContext.defaultUserProfile;
	    ch_sp = (GenericProfile) category.getProfile();
	    isAdmin = true;
	} else {
	    // modify the profile of the current user
	    super_sp = request.getUserStatus().getUserProfile();
	    ch_sp = (GenericProfile) super_sp.getProfile(gc_id);
	}

	if (path.equals("/admin/DoRelatedSites")) {
	    changeRelatedSites(request, ch_sp, true);

	    if (request.getParameter("ok") != null)
		response.sendRedirect("/admin/RelatedSites?update=1&closeme=1&catid=" + gc_id);
	    else
		response.sendRedirect("/admin/RelatedSites?update=1&catid=" + gc_id);

	    category.save(true);
	    return;
	}
	else if (path.equals("/DoRelatedSites")) {
	    changeRelatedSites(request, ch_sp, false);

	    if (request.getParameter("ok") != null)
		response.sendRedirect("/RelatedSites?update=1&closeme=1&catid=" + gc_id);
	    else
		response.sendRedirect("/RelatedSites?update=1&catid=" + gc_id);

	    // save the modified state
	    super_sp.update();

	    return;
	}
	else if (path.equals("/admin/RelatedSites")) {
	    generateSitesPage("admin_op_sites.htm", request, response,
			      ch_sp, super_sp, true);
	    return;
	}

	generateSitesPage("usr_op_sites_tmpl.htm", request, response,
			  ch_sp, super_sp, isAdmin);
    }

    static void generateSitesPage(String inputFileName,
				  HTTPRequest request,
				  HTTPResponse response,
				  GenericProfile ch_sp,
				  UserProfile super_sp,
				  boolean isAdmin) throws IOException {
	String catid = ch_sp.getCatID();
	Category category = Category.getCat(catid);
	GenericProfile adm_sp = isAdmin ? null : (GenericProfile) category.getProfile();

	String[] labels = {
	    "$EXP_SELECTED",
	    "$EXP_INIT",
	    "$EXP_START_SELECTION",
	    "$EXP_UPDATE_OPENER",
	    "$EXP_CLOSEME",
	    "$EXP_CATEGORY",
	    "$EXP_ID",
	    "$EXP_EXPAND"
	};

	String[] value_array = new String[labels.length];

	if (isAdmin) {
	    value_array[LABEL_CATEGORY] =
		EditCategoryHandler.getHTMLCategorySelection(catid);
	} else {
	    value_array[LABEL_CATEGORY] =
		ChannelOptionsHandler.getHTMLSubscribedChannels(super_sp,
								catid);
	}

	if (request.getParameter("update") != null)
	    value_array[LABEL_UPDATE] = "1";
	else
	    value_array[LABEL_UPDATE] = "0";

	if (request.getParameter("closeme") != null)
	    value_array[LABEL_CLOSEME] = "1";
	else
	    value_array[LABEL_CLOSEME] = "0";

	value_array[LABEL_CATID] = catid;

	// validate the sites and start page
	ChannelHandler.validateSites(ch_sp, adm_sp);

	// no expand property for category types 2 and 3
	if (category.getType() == 2
	    || category.getType() == 3)
	    value_array[LABEL_EXPAND] = "";
	else
	    value_array[LABEL_EXPAND] = "<tr><td align=right>" +
	    	"<input type=checkbox name=expand value=\"1\" " +
		(ch_sp.isExpanded() ? "checked" : "unchecked") + ">&nbsp;&nbsp;" +
		"</td><td colspan=2><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">" +
	    	" Show Web Sites toolbar</td></tr>";

	// get the list of related sites
	StringBuffer dbuffer		= new StringBuffer();
	StringBuffer initBuffer		= new StringBuffer();
	StringBuffer spSelectBuffer	= new StringBuffer();

	Vector sites;
	int i, idx = 0;
	boolean fromAdmin;

	boolean hasSearchPage = (category.getSearchPage() == null) ? false : true;

	String start = ch_sp.getStartPage();

	// there might be three pages needed to be shown
	if (hasSearchPage)
	    spSelectBuffer.
                append("<OPTION " + (start.equals("_search") ? "SELECTED" : "") +
		" value=\"" + WebUtil.htmlEscape("_search") +"\"> "+
		"Search Page &nbsp;&nbsp;");

        spSelectBuffer.
	    append("<OPTION " + (start.equals("_splash") ? "SELECTED" : "") +
	    " value=\"" + WebUtil.htmlEscape("_splash") +"\"> "+
	    "Start Page &nbsp;&nbsp;");

	// now the custom related sites start page
	sites = ch_sp.getSiteOrder();
	for (i = 0; i < sites.size(); i++) {
	    String name = (String) sites.elementAt(i);

	    // fall back to the admin profile for sites the user profile lacks
	    NamedSite site = ch_sp.getNamedSite(name);
	    if (site == null) {
		if (adm_sp != null) {
		    site = adm_sp.getNamedSite(name);
		    fromAdmin = true;
		} else
		    continue;
	    } else
		fromAdmin =false;

	    if (site != null) {
		dbuffer.append("<OPTION value=\"" +
			       WebUtil.htmlEscape(name) + "\"");

		dbuffer.append(">");

		// mark the site from admin
                if (fromAdmin && ! isAdmin)
                    dbuffer.append("*");

		dbuffer.append(WebUtil.htmlEscape(name) + "&nbsp;&nbsp;");

		spSelectBuffer.
                    append("<OPTION " +
			   (start.equals(name) ? "SELECTED" : "") +
			   " value=\""+ WebUtil.htmlEscape(name) +"\"> "+
			   WebUtil.htmlEscape(name) + "&nbsp;&nbsp;");

		// write out javascripts for selected
		initBuffer.append("sitenames[" + idx + "]='" +
				  WebUtil.javascriptEscape(site.name) + "';");
		initBuffer.append("urls[" + idx + "]='" +
				  WebUtil.javascriptEscape(site.url) + "';");
		initBuffer.append("descriptions[" + idx + "]='" +
				  WebUtil.javascriptEscape(site.description) + "';");

		idx++;
	    }
	}

	value_array[LABEL_SELECTED] = dbuffer.toString();
	value_array[LABEL_INIT] = initBuffer.toString();
	value_array[LABEL_STARTPAGE_SELECTION] = spSelectBuffer.toString();

	response.sendResponseFromTemplate(inputFileName, labels, value_array, super_sp);
    }

    // return a list of selected items to lift
    String changeRelatedSites(HTTPRequest request, GenericProfile ch_sp,
			      boolean isAdmin) {
	Category category = Category.getCat(ch_sp.getCatID());
	GenericProfile adm_sp = isAdmin ? null : (GenericProfile) category.getProfile();

        String tmp = request.getUnEscapedParameter("start");
	if (tmp != null)
	    ch_sp.setStartPage(tmp);

	// This is the order of the sites according to the user
	// Initialize the new site list
	Vector newSites = request.getUnEscapedParameterVector("seq");

	if (newSites != null)
            ch_sp.resetSiteOrder(newSites);

	// this considers whether Search/Splash page is
	// currently the start page
	String expand = request.getUnEscapedParameter("expand");

	tmp = ch_sp.getCurrentSelection();
	if (ch_sp.getStartPage().equals("_search")
	    && tmp.equals("_search"))
	    ch_sp.setExpanded(expand != null && expand.equals("1"));
	else
	    ch_sp.setExpanded(true);

	// work on a copy of the site order
	Vector sc = (Vector) ch_sp.getSiteOrder().clone();

	boolean upMove = (request.getParameter("upOp") != null);
	boolean dnMove = (request.getParameter("downOp") != null);
	// if a move operation is taking place...
	StringBuffer dsl = new StringBuffer();
	Vector selected = request.getUnEscapedParameterVector("sel");
	if (upMove) {
	    if (selected != null) {
		for (int i = 0; i < selected.size(); i++) {
		    String name = (String) selected.elementAt(i);
		    int loc = sc.indexOf(name);
		    dsl.append("&dsl="+name);
		    // a selected neighbour stays above, so a selected block keeps its order
		    if (loc > 0 && !selected.contains(sc.elementAt(loc - 1))) {
			sc.removeElementAt(loc);
			sc.insertElementAt(name, loc - 1);
		    }
		} // for (each chosen item)

		ch_sp.resetSiteOrder(sc);
	    }  // if (selection is not null)
	}
	if (dnMove) {
	    if (selected != null) {
		for (int i = selected.size() - 1; i >= 0; i--) {
		    String name = (String) selected.elementAt(i);
		    int loc = sc.indexOf(name);
		    dsl.append("&dsl="+name);
		    if ((loc >= 0) && (loc < (sc.size() - 1)) && !selected.contains(sc.elementAt(loc + 1))) {
			sc.removeElementAt(loc);
			sc.insertElementAt(name, loc + 1);
		    }
		} // for (each chosen item)

		ch_sp.resetSiteOrder(sc);
	    }  // if (selection is not null)
	}

      	String site_name = request.getUnEscapedParameter("sitename").trim();
	String site_url = request.getUnEscapedParameter("url").trim();
	String site_description = request.getUnEscapedParameter("description").trim();

	boolean isAdd = (request.getParameter("addOp") != null);
	boolean isRemove = (request.getParameter("removeOp") != null);
	boolean isApply = (request.getParameter("apply") != null
			   || request.getParameter("ok") != null);

	String opS = ((selected == null) || (selected.size() == 0)) ? null : (String) selected.elementAt(0);

	if (isRemove && opS != null) {
	    // removal of the selected site was asked for
	    if (isAdmin) {
		ch_sp.removeSite(opS);
	    } else
		ch_sp.deSelectSite(opS);
	}
	if (isAdd && site_name.length() > 0 && site_url.length() > 0) {
	    ch_sp.addSite(site_name, site_url, site_description);
	    // the newly added site should be the current selected one
	    ch_sp.selectSiteAt(site_name, 0);
	}
	if (isApply && opS != null
	    && site_name.length() > 0  && site_url.length() > 0) {

	    // Get the index of the site
	    int idx;
	    idx = ch_sp.getSiteOrder().indexOf(opS);

	    // the site is not in the list
	    if (idx == -1) {
		ch_sp.addSite(site_name, site_url, site_description);
		// the newly added site should be the current selected one
		ch_sp.selectSiteAt(site_name, 0);
	    } else {
		// get the highlighted entry
		NamedSite site = ch_sp.getNamedSite(opS);

		if (site == null) {
		    if (adm_sp != null)
			site = adm_sp.getNamedSite(opS);

		    if (site == null) {
			// the site is unknown; add it as a new one
			ch_sp.addSite(site_name, site_url, site_description);
			// the newly added site should be the current selected one
			ch_sp.selectSiteAt(site_name, 0);
		    } else if (!(site.name.equals(site_name)
			    && site.url.equals(site_url)
			    && site.description.equals(site_description))) {
			// the entry has been modified, but it is not
			// specific to this user.  We should add this
			// instead
			ch_sp.removeSite(opS);
			ch_sp.deSelectSite(opS);

			ch_sp.addSite(site_name, site_url, site_description);
			// the newly added site should be the current selected one
			ch_sp.selectSiteAt(site_name, idx);
		    }
		      // else, the entry is unchanged --- do nothing
		} else {
		    // the site is found. set it to the new value
		    ch_sp.removeSite(opS);
		    ch_sp.addSite(site_name, site_url, site_description);
		    // retains the old place
		    ch_sp.selectSiteAt(site_name, idx);
		} // (site == null)
	    } // (idx == -1)
	}
	return dsl.toString();
    }

}
