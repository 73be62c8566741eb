package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.util.Vector;

/**
 * Shows a category channel: the site list, splash page, search page or a selected site
 */

public class ChannelHandler implements RequestHandler, WebConstants {

  /**
   * Per-request state is kept in fields that service sets and sendChannelFrameset reads, so one
   * instance serves one request at a time.
   */
  private UserProfile user_profile;
  private GenericProfile profile;
  private GenericProfile defProfile;
  private Category cat;
  HTTPRequest req;
  HTTPResponse res;
  String selected_id;
  String catid;
  private static final int LABEL_SITE_URL = 0;
  private static final int LABEL_CONTENT_URL = 1;

  /** Sends the page for the current channel selection
   * @param req User's request
   * @param res Response to user
   * @exception IOException if an exception occurs
   */
  public void service(HTTPRequest req, HTTPResponse res) throws IOException {
    this.req = req;
    this.res = res;
    user_profile = req.getUserStatus().getUserProfile();
    catid = req.getCategoryID();
    cat = Category.getCat(catid, true);
    if (cat != null && !cat.isLoaded()) {
	cat.updateFromCreator(true, 30000);
    }
    // The category is looked up again after the update, so the check below sees the current entry.
    cat = Category.getCat(catid, true);
    // Not-loaded cases: missing or status 2 show cat_notexist, updating shows cat_notready, and
    // anything else shows cat_err.
    if(cat==null || !cat.isLoaded()) {
      if (cat==null) {
  	      res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
      } else if (cat.isUpdating()) {
  	      res.sendResponseFromTemplate("cat_notready.htm", null, null, user_profile);
      } else if (cat.getStatus() == 2) {
          res.sendResponseFromTemplate("cat_notexist.htm", null, null, user_profile);
      } else {
          res.sendResponseFromTemplate("cat_err.htm", null, null, user_profile);
      }
      return;
    }

    // get profile
    profile = (GenericProfile)user_profile.getProfile(catid);
    defProfile = (GenericProfile)cat.getProfile();

    // "1" expands, any other value collapses, and no parameter leaves the setting as it is.
    String param = req.getParameter("expand");
    if(null!=param) {
      profile.setExpanded(param.equals("1"));
    }
    
    param = req.getUnEscapedParameter("in");
    // A non-numeric "in" keeps the stored index. An out-of-range one is reset to 0 by
    // validateSites, which validateSelection calls below.
    int startIndex = profile.getSiteStartIndex();
    try{
      if (param!=null)
	startIndex = Integer.parseInt(param);
    }catch(NumberFormatException nfe){
      // Ignore
    }
    profile.setSiteStartIndex(startIndex);

    selected_id = req.getUnEscapedParameter("sl");
    // validate selection
    selected_id = validateSelection(selected_id, profile, defProfile);

    // set sitelist current selection
    profile.setCurrentSelection(selected_id);

    // fm=0 asks for the site-list frame alone; sendChannelFrameset builds that frame's URL with
    // fm=0.
    param = req.getParameter("fm");
    if(null!=param && param.equals("0")) {
      // show current topic
      res.setExpires(-24*60*60*1000);
      res.flushHeaders();
      res.sendResponseFromTemplate("sites.htm", null, null, user_profile);
    } else if(selected_id.equals("_splash")) {
      // show splash page
      String splash_page = cat.getSplashPage();
      if(splash_page.length()==0){
	      splash_page = "/Splash";
      } else if(splash_page.indexOf("/")==0) {
	      splash_page = splash_page + "?" + req.getParamString();
      } else if(splash_page.indexOf("http://")!=0) {
	      splash_page = "/categories/" + cat.getID() + "/" + splash_page;
      }
      res.sendRedirect(splash_page);
    } else if(selected_id.equals("_search")) {
      // show search page
      new SearchPageHandler().service(req, res);
    } else {
      // a site selection: show it if the requested id is valid,
      // otherwise redirect to the validated selection
      String sl = req.getUnEscapedParameter("sl");
      // An absent or replaced sl is redirected, so the URL always names the site actually shown.
      if(sl!=null && sl.equals(selected_id)) {
	      // frameset
          sendChannelFrameset();
      }
      else {
   	      res.sendRedirect("/Category" + 
	        "?cat=" + catid + 
	        "&sl=" + WebUtil.escape(selected_id));
      }
    }
  }

  void sendChannelFrameset() throws HTTPException {
    res.setExpires(-24*60*60*1000);
    String keys[] = {"$EXP_FINDER_TOP", "$EXP_FINDER_CONTENT"};
    String values[] = new String[keys.length];

    values[LABEL_SITE_URL] = "/Category" + "?fm=0" +
      "&sl=" + WebUtil.escape(selected_id);

    // The user's own sites take precedence over the default profile's.
    NamedSite namedsite = profile.getNamedSite(selected_id);
    if (namedsite == null) {
      // Add selection from default profile
      namedsite = defProfile.getNamedSite(selected_id);
    }
    if(namedsite != null)
    	values[LABEL_CONTENT_URL] = namedsite.url;
    else 
        values[LABEL_CONTENT_URL] = "/nolinks.htm";

    res.sendResponseFromTemplate("channel_tmpl.htm", keys, values, user_profile);
  }

  /**
   * Prunes the profile first. A null or unknown id gives the start page; "_search" counts only
   * when the category has a search page.
   */
  static String validateSelection(String selected_id, GenericProfile profile, GenericProfile defProfile) {
    
    Category cat = Category.getCat(profile.getCatID(), true);
    // validate sitelist selection
    validateSites(profile, defProfile);
    
    // start page selection
    if (selected_id == null)
      return profile.getStartPage();

    if(selected_id.equals("_search")) {
      if(cat.getSearchPage()!=null)
        return selected_id;
    }
    
    if(selected_id.equals("_splash"))
      return selected_id;

    NamedSite namedsite = profile.getNamedSite(selected_id);
    if (namedsite == null && defProfile != null)
	    namedsite = defProfile.getNamedSite(selected_id);
    // unknown site: fall back to the start page
    if (namedsite == null)
      selected_id = profile.getStartPage();
    return selected_id;
  }


  /**
   * Returns true only if a site was removed or the start page replaced; selecting default sites
   * does not count.
   */
  static boolean validateSites(GenericProfile profile, GenericProfile defProfile) {
    boolean changed = false;
    Category cat = Category.getCat(profile.getCatID(), true);
    // Now validate site selection
    Vector order = (Vector)profile.getSiteOrder().clone();
    Vector non = (Vector)profile.getNonSelectedSites().clone();
    // remove any non-existing sites
    for(int i=0; i<order.size(); i++) {
      String id = (String)order.elementAt(i);
      NamedSite ns = profile.getNamedSite(id);
      if(ns==null && defProfile!=null)
	      ns = defProfile.getNamedSite(id);
      // site not found in default profile or in user custom sites
      if(ns==null) {
        profile.removeSite(id);
        changed = true;
      }
    }
    // remove any non-existing sites
    for(int i=0; i<non.size(); i++) {
      String id = (String)non.elementAt(i);
      NamedSite ns = profile.getNamedSite(id);
      if(ns==null && defProfile!=null)
	      ns = defProfile.getNamedSite(id);
      // site not found in default profile or in user custom sites
      if(ns==null) {
        profile.removeSite(id);
        changed = true;
      }
    }

    // default profile may have different sites;
    // select existing ones the user has not deselected
    if(defProfile!=null) {
      // Default sites are selected unless listed as deselected in the snapshot taken above.
      Vector defSites = defProfile.getSiteOrder();
      for(int i=0; i<defSites.size(); i++) {
	      String id = (String)defSites.elementAt(i);
	      if(defProfile.getNamedSite(id)!=null && !non.contains(id)) 
	      profile.selectSite(id);
      }
    }
    
    // validate start position
    Vector order_final = profile.getSiteOrder();
    int startInd = profile.getSiteStartIndex();
    // The index must lie in [0, size): with 5 sites, 5 becomes 0, and with no sites any index
    // does.
    if(startInd < 0 || startInd >= order_final.size())
      profile.setSiteStartIndex(0);

    // start page selection
    String startPage = profile.getStartPage();
    if(startPage.equals("_search")) {
      if(cat.getSearchPage()!=null)
        return changed;
    }
    
    if(startPage.equals("_splash"))
      return changed;
    
    NamedSite namedsite = profile.getNamedSite(startPage);
    if (namedsite == null && defProfile != null)
      namedsite = defProfile.getNamedSite(startPage);
    // start page site no longer exists
    if (namedsite==null) {
      // update start page
      String r;
      // The replacement start page is "_search" when the category has one, otherwise "_splash".
      if(cat.getSearchPage()!=null) r = "_search";
      else r = "_splash";
      profile.setStartPage(r);
      changed = true;
    }

    return changed;
  }
}
