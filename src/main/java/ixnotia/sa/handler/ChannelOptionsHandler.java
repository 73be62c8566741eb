/*
 * Shows the per-category options pages and applies what they submit. service reads the category
 * from the "catid" parameter, or the request's default. Paths containing "/admin/" edit the
 * category's own profile on behalf of the default user profile; other paths edit the requesting
 * user's profile for that category. The two DoCategoryOptions paths run changeOptions, redirect
 * back to the matching options page, and then persist either the category or the user profile.
 * Every other path renders a template through sendOptionsPage, which fills a fixed label/value
 * array from the profile, the category's sources and the request flags.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.DSProfile;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.Profile;
import ixnotia.sa.dsearch.SLProfile;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.parser.Item;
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

public class ChannelOptionsHandler implements RequestHandler, WebConstants {
    //Category is the first label
    private static int LABEL_CATEGORY;

    public void service(HTTPRequest req, HTTPResponse res) throws IOException {       
        // Always expiring makes the browser fetch the page again after each change, so the
        // redirect back shows the new state.
        res.setExpires(ALWAYS_EXPIRE);

        String path = req.getPath();                
        String category_id = req.getUnEscapedParameter("catid"); //category_id
        if(category_id == null) category_id = req.getCategoryID(); //default
                
        // A missing category stops here with an error page, so the later code can assume category
        // is non-null.
        Category category = Category.getCat(category_id, true);        
        if (category == null) {
            res.sendResponseFromTemplate("cat_notexist.htm", null, null, null);
            return;
        }
        UserProfile owner_profile;
        Profile profile;        

        // A substring test, so both "/admin/CategoryOptions" and "/admin/DoCategoryOptions" take
        // this branch.
        if(path.indexOf("/admin/") != -1) {
            owner_profile = WebContext.defaultUserProfile;
            profile = category.getProfile();            
        }
        else { 
            owner_profile = req.getUserStatus().getUserProfile();
            profile = owner_profile.getProfile(category_id);
        }

        if(path.equals("/admin/DoCategoryOptions")) {     
            changeOptions(req, profile);
            //Close this window if user clicked OK, otherwise leave it open. Return to same page.
            if(req.getParameter("ok") != null) {                    
                res.sendRedirect("/admin/CategoryOptions?update=1&closeme=1&catid=" + category_id);
            }
            else {                    
                res.sendRedirect("/admin/CategoryOptions?update=1&catid=" + category_id);                 
            }                        
            // The configuration file is written after the redirect has been queued, so the write
            // still happens within this request.
            category.save(true); //write out configuration file
        }
        else if(path.equals("/DoCategoryOptions")) {
            changeOptions(req, profile);
            //Close this window if user clicked OK, otherwise leave it open. Return to same page.
            if(req.getParameter("ok") != null) {                                
                res.sendRedirect("/CategoryOptions?update=1&closeme=1&catid=" + category_id);
            }
            else {
                res.sendRedirect("/CategoryOptions?update=1&catid=" + category_id);
            }                    
            // Persists the user's profile, the counterpart of category.save in the admin branch.
            owner_profile.update();
        }
        else if(path.equals("/admin/CategoryOptions")) {                        
            sendOptionsPage("admin_op_config.htm", profile, req, res, owner_profile, true);            
        }
        else {
            // Any other path, including "/CategoryOptions", gets the user template without admin
            // controls.
            sendOptionsPage("usr_op_config_tmpl.htm", profile, req, res, owner_profile, false);
        }
    }

    /**
     * Indexes into the labels array in sendOptionsPage; each must match the position of its $EXP_
     * label there. LABEL_CATEGORY is left at the default 0, so it names the first slot.
     */
    private static int LABEL_COLLECTION_SELECTION = 1; 
    private static int LABEL_DEFAULT_PARAMS = 2; 
    private static int LABEL_CUSTOMIZE = 3;
    private static int LABEL_DEFAULT_SELECTION = 4; 
    private static int LABEL_CHANNEL_CONFIG = 5; 
    private static int LABEL_UPDATE = 6;
    private static int LABEL_CLOSEME = 7;
    private static int LABEL_ID = 8;
    
    /**
     * Builds one value per label, then hands both arrays to the template. Collection inputs are
     * named "col", so changeOptions can read back exactly what this page offers.
     */
    static void sendOptionsPage(String template, Profile source, HTTPRequest req, HTTPResponse res, UserProfile owner, boolean is_admin) throws IOException {
        String[] labels = {"$EXP_CATEGORY","$EXP_COLLECTION_SELECTION","$EXP_DEFAULT_PARAMS","$EXP_CUSTOMIZE","$EXP_DEFAULT_SELECTION","$EXP_CHANNEL_CONFIG","$EXP_UPDATE_OPENER","$EXP_CLOSEME", "$EXP_ID"};
        String[] values = new String[labels.length]; //values for labels
        
        //Initialize label id        
        String id = source.getCatID();
        // Set before the source loop, which reuses id for source ids.
        values[LABEL_ID] = id;

        //Should we update the opener?
        if(req.getParameter("update") != null)
            values[LABEL_UPDATE] = "1";
        else
            values[LABEL_UPDATE] = "0";
      
        //Should I close myself?
        if(req.getParameter("closeme") != null)
            values[LABEL_CLOSEME] = "1";
        else
            values[LABEL_CLOSEME] = "0";

        //Initialize the category tree
        if(is_admin) {
            // Admins choose from the full category tree; users only from the channels they have.
            values[LABEL_CATEGORY] = EditCategoryHandler.getHTMLCategorySelection(id);
        }
        else {
            values[LABEL_CATEGORY] = getHTMLSubscribedChannels(owner, id);
        }        
        
        //Cast profile to a GenericProfile
        GenericProfile gsource = (GenericProfile)source;        
        Category my_category = Category.getCat(id, true);        
        // For admin pages gsource is this same category profile, so the "new source" fallbacks
        // below are skipped and only the profile's own selection counts.
        GenericProfile default_source = (GenericProfile)my_category.getProfile();
        
        //Initialize Collection Selection
        StringBuffer default_sources = new StringBuffer();
        StringBuffer default_selection = new StringBuffer();
        String default_preferred = null;
        
        if(source instanceof SLProfile) { 
            default_preferred = ((SLProfile)gsource).getPreferredSource(); //preferred source Id
        }
        Vector col_ids = my_category.getSourceIDs();
        SearchEngine engine;                
        // An SLProfile keeps a single preferred source, hence radio buttons; other profiles allow
        // several, hence checkboxes.
        String input_type = (gsource instanceof SLProfile) ? "radio": "checkbox";

        //For each engine/collection pair in the category
        for(int x = 0; x < col_ids.size(); x++) {            
            // From here on id holds a source id, not the category id.
            id = (String)col_ids.elementAt(x);
            engine = SearchEngine.getSource(id);
            // Source ids that no longer resolve to an engine are skipped, not rendered.
            if(engine == null) //a mismatch, happens if category still points to a col that was deleted
                continue;
            String source_desc = engine.getDescription();
            // This engine type lists one input per collection, each with value
            // "engineId.collectionKey", so engine "e1" with collection key "docs" gives "e1.docs".
            if(engine.getType() == SearchEngine.TYPE_ULTRASEEK) {
                default_sources.append("<tr><td valign=top>&#160;</td><td valign=top><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">" + "<b>"+ WebUtil.htmlEscape(engine.getName()) + "</b>" + "<br>" +
                                      ((source_desc.length() > 0) ? WebUtil.htmlEscape(source_desc)+"<br>" : "") ); 
                Item  source_items[] = engine.getCollections();
                int items_len = source_items.length;
                for (int y=0; y < items_len; y++) {                                                                         
                    String iid = id + "." + source_items[y].getKey();
                    default_sources.append("<input type=" + input_type + " name=col value=" + iid);
                    // Checked if this profile selects it, or if it is new to this profile while
                    // the category's default profile selects it.
                    if(gsource.isSourceSelected(iid) ||                                    
                       (gsource.isNewSource(iid) && default_source != gsource && default_source.isSourceSelected(iid))) { //new sources in ds have to be checked explicitly
                        default_sources.append(" checked");
                    }
                    else {  
                        default_sources.append(" unchecked");                                                                     
                    }
                    default_sources.append("  onClick=\"window.changed=true;\">&#160;");
                    gsource.isNewSource(iid);
                    default_sources.append(WebUtil.htmlEscape((String)source_items[y].getValue())+"\r\n<br>");

                    // default_preferred is set only for an SLProfile, so the option list is built
                    // only for that profile type.
                    if(default_preferred != null) {              
                        default_selection.append("<OPTION value=\"" + iid + "\"" + ((default_preferred.equals(iid)) ? " SELECTED": "") + "> " + WebUtil.htmlEscape((String)source_items[y].getValue()) + "&nbsp;&nbsp;");
                    }                    
                }
                default_sources.append("</font></td></tr>");
            }
            else {
                //We have to look at each subtype to decide on the "checked" attribute 
                default_sources.append("<tr><td valign=top><input type=" + input_type + "  name=col value=" + id);
                if(gsource instanceof DSProfile) {
                    if((gsource.isSourceSelected(id) || (gsource.isNewSource(id)&& default_source != gsource && default_source.isSourceSelected(id)) )) { 
                        default_sources.append(" checked");                        
                    }
                    else {
                        default_sources.append(" unchecked");
                    }
                }
                else if(gsource instanceof SLProfile) {
                    // Checked when it is the preferred source, or when no preference has been
                    // stored (empty string) and this is the first entry of col_ids.
                    if(id.equals(default_preferred) || (default_preferred.length() == 0 && x == 0)) {
                        default_sources.append(" checked");
                    }
                }
                default_sources.append("   onClick=\"window.changed=true;\">&#160;</td><td valign=top><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">");
                gsource.isNewSource(id);
                default_sources.append("<b>" + WebUtil.htmlEscape(engine.getName()) + "</b>");
                
                default_sources.append("<br>" + WebUtil.htmlEscape(engine.getDescription()) + "\r\n");
                if(default_preferred != null) {
                    default_selection.append("<OPTION value=\"" + id + "\"" + ((default_preferred.equals(id)) ? " SELECTED": "") + "> " + WebUtil.htmlEscape(engine.getName()) + "&nbsp;&nbsp;");
                }
                default_sources.append("</font></td></tr>");
            }
        }

        //Now put everything into a table if needed
        if(default_sources.length() > 0) {
            values[LABEL_COLLECTION_SELECTION] = "<table cellspacing=0 cellpadding=0>"+default_sources.toString() + "</table>"; 
        }
        else {

            values[LABEL_COLLECTION_SELECTION] = "<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">" + "No sources have been configured for this category." +"</font>";
        }
        
        //Initialize custom params, customize, and default selection
        values[LABEL_DEFAULT_PARAMS] = initDefaultParams(gsource);
        values[LABEL_CUSTOMIZE] = initCustomize(my_category); 
        values[LABEL_DEFAULT_SELECTION] = default_selection.toString();

        
        // DSProfile and SLProfile share the same include; every other profile type gets the
        // content include.
        if(gsource instanceof DSProfile) values[LABEL_CHANNEL_CONFIG] = "$EXP_INCLUDE \"op_ds.htm\"";
        else if(gsource instanceof SLProfile) values[LABEL_CHANNEL_CONFIG] = "$EXP_INCLUDE \"op_ds.htm\"";
        else values[LABEL_CHANNEL_CONFIG] = "$EXP_INCLUDE \"op_content.htm\"";

        res.sendResponseFromTemplate(template, labels, values, owner);
    }

    /**
     * Turns the saved default parameters into JavaScript globals. For example, key "lang" with
     * value "en" yields window['lang']='en'; on its own line. The line order follows the
     * Hashtable's enumeration order.
     */
    static String initDefaultParams(GenericProfile my_ds) { 
        StringBuffer js = new StringBuffer();
        Hashtable defaults = my_ds.getDefaultParams();
        Object key, data;
        Enumeration keys = defaults.keys();
        while(keys.hasMoreElements()) {
            key = keys.nextElement();
            data = defaults.get(key);
            if(data instanceof Vector) data = ((Vector)data).elementAt(0); //a repeated field gives its first value
            // Keys and values are unescaped and then JavaScript-escaped; empty keys are dropped.
            if( ((String)key).length() > 0 ) js.append("window[\'" + WebUtil.javascriptEscape(WebUtil.unEscape((String)key)) + "\']=\'" + WebUtil.javascriptEscape(WebUtil.unEscape(((String)data))) + "\';\r\n");
        }        
        return js.toString();
    }
    
    /**
     * Returns an include directive for the category's customize template, with the path built as
     * DIR_DATA/categories/<category id>/<template>. Returns "" when no template is set.
     */
    static String initCustomize(Category my_cat) {        
        String str = my_cat.getCustomizeTemplate();
        if(str == null || str.length() <= 0) {
            return "";
        }
        return "$EXP_FILE_INCLUDE \"" + WebContext.DIR_DATA+File.separator+"categories"+File.separator+my_cat.getID()+ File.separator + str +"\"\r\n";
    }

    static void changeOptions(HTTPRequest req, Profile p) {
        // A shallow copy, so the removals below don't alter the request's own parameter table.
        Hashtable default_params = (Hashtable)req.getParameters().clone();

        Category category = Category.getCat(p.getCatID(), true);        
        String source_ids[] = category.getEngineAndCollections();

        GenericProfile gp = (GenericProfile)p;
        // No checked "col" boxes means no parameter at all, which is treated as an empty
        // selection.
        Vector selected_ids = req.getParameterVector("col");
        if(selected_ids == null) {
            selected_ids = new Vector();
        }

        // For a DSProfile, every engine and collection id of the category is selected or
        // deselected by whether it appears among the submitted "col" values.
        if(gp instanceof DSProfile) {
            for(int x = 0; x < source_ids.length; x++) {
                String source_id = source_ids[x];
                if(selected_ids.contains(source_id)) {
                    gp.selectSource(source_id);
                }
                else { 
                    gp.deSelectSource(source_id);
                }
            }
        }
        else if(gp instanceof SLProfile) {            
            // For an SLProfile, the first submitted value becomes preferred; an empty submission
            // leaves the preference unchanged.
            if(selected_ids.size() > 0) {
                ((SLProfile)gp).setPreferredSource((String)selected_ids.elementAt(0));
            }
        }

        // Strips the page's control fields, so only the remaining form fields are stored as
        // default parameters.
        default_params.remove("col");
        default_params.remove("def");
        default_params.remove("catid");
        default_params.remove("cat");
        default_params.remove("update");        
        default_params.remove("closeme");
        default_params.remove("ok");

        gp.setDefaultParams(default_params);        
    }
   
       
   /**
    * Builds OPTION tags for the user's categories, marking the one equal to cat as SELECTED.
    */
   static String getHTMLSubscribedChannels(UserProfile up, String cat) {
      StringBuffer tree = new StringBuffer();
      Vector cats;
      // Cloned so inserting the root category doesn't change the user's stored list.
      cats = (Vector)up.getCategoryList().clone();
      String root_cat = up.getCategoryID();
      if( !cats.contains(root_cat)){
        // The user's root category is always offered, placed first when it wasn't already listed.
        cats.insertElementAt(root_cat, 0);
      }
      String id;
      Category category_node;
      int size = cats.size();
        for (int x = 0; x < size; x++) {
            id = (String) cats.elementAt(x);
            category_node = Category.getCat(id, true);
            // Ids with no matching category produce no option.
            if (category_node != null) {
               tree.append("<OPTION ");
               if (category_node.getID().equals(cat))
                  tree.append(" SELECTED ");
               tree.append(" VALUE=\""+category_node.getID() + "\" >" + 
                           WebUtil.htmlEscape(category_node.getName()) + "&nbsp;&nbsp;&nbsp;\r\n");
            }
        }
        return tree.toString();    
   }
}
