/*
 * Renders the navigation frame that lists the user's categories, and on "/UpdateAll" instead puts
 * every category from Category.getCategories(true) into the UpdateThread queue and prints a short
 * confirmation. For a normal request it copies the profile's category list, makes sure the current
 * category is in it and puts the "_guide" entry last. It then builds one table row per resolvable
 * category and fills the "navframe_tmpl.htm" template with those rows and a first-time flag. The
 * current category is queued for update only after the page has been sent.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.UpdateThread;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

public class NavigationHandler implements RequestHandler, WebConstants {
    
    /**
     * Indexes into both labels and value_array, so they must match the order of the labels array.
     */
    private static final int LABEL_FAVORITES = 0;
    private static final int LABEL_FIRSTTIME = 1;

    public void service(HTTPRequest req, HTTPResponse resp) throws IOException {
	int i, idx;

	Category cat;
	String catid;

	// never cache this page
	resp.setExpires(ALWAYS_EXPIRE);

	// This branch returns early, so it neither renders the frame nor touches the user's first-time
	// flag.
	if (req.getPath().equals("/UpdateAll")) {
	    Vector catids = Category.getCategories(true);
	    for (i = 0; i < catids.size(); i++) {
		UpdateThread.addCatToUpdate((String) catids.elementAt(i));
	    }
	    resp.flushHeaders();
	    PrintStream out = resp.getPrintStream();
	    out.println("All categories are put in update queue."
			+ "<p>" + "<a href=\"/\">Back to Express Home</a>");
	    return;
	}

        // the user's profile is taken from the user status
        UserProfile up = req.getUserStatus().getUserProfile();

	String[] labels = {
	    "$EXP_FAVORITES",
            "$EXP_FIRSTTIME"
	};

	String[] value_array = new String[labels.length];
        
        // The flag is reported as "1" only on the first visit and is cleared at once, so every
        // later request gets "0".
        if ( up.getFirstTime() ) {
            value_array[LABEL_FIRSTTIME] = "1";
            up.setFirstTime(false);
        }
        else 
            value_array[LABEL_FIRSTTIME] = "0";
            
	// Headers are flushed before any body is built or sent, and both exits send a body only after
	// this point.
	resp.flushHeaders();
	StringBuffer javascript = new StringBuffer();
	catid = req.getCategoryID();

	// the current category is always listed; the guide category goes last
	Vector v = (Vector) up.getCategoryList().clone();
	if (!v.contains(catid))
	    v.insertElementAt(catid, 0);
	// Removing and then appending puts "_guide" last exactly once, whether or not the profile
	// listed it. When catid is "_guide", it also moves from the front to the end.
	v.removeElement("_guide");
	v.addElement("_guide");

	// get index to scroll to
	int scrollIndex = v.indexOf(catid) - 4; // we want to scroll to this index
	if (scrollIndex < 0) scrollIndex = 0;

	for (idx = 0 ; idx < v.size(); idx ++) {
	    cat = Category.getCat((String)v.elementAt(idx), true);
	    // IDs that do not resolve to a category produce no row, but they still count toward idx
	    // and scrollIndex.
	    if (cat == null) continue;

	    javascript.append("<tr><td width=14><img src=\"/images/dot_clear.gif\" width=1 height=1></td>");
	    // The current category is drawn on a #ffcc00 background with a black link, and all others
	    // get a white link. "_guide" uses one centred cell spanning three columns instead of the
	    // 4/102/2 spacer, label and spacer cells.
	    if (cat.getID().equals(catid)) {
		if (cat.getID().equals("_guide")) {
		    javascript.append("<td colspan=3 bgcolor = \"#ffcc00\" align=center>");
		    // output this anchor after the above <TD> is established.
		    if (idx == scrollIndex)
			javascript.append("<a name=\"" + catid + "\"></a>");

		    javascript.append("<a class=\"BLACK\" style=\"color: black\" href=\""
				       + "/Category?cat="
				       + cat.getID()
				       + "\""
				       + " target=CONTENT_FRAME onclick=\"listCategory('"
				       + cat.getID()
				       + "');\"><font color=\"#000000\" "+
						" size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>"
				       +cat.getName()+"</b></font></a></td>");
		} else {
		    javascript.append("<td width=4 bgcolor = \"#ffcc00\"><img src=\"/images/dot_clear.gif\" width=1 height=1></td>");
		    javascript.append("<td width=102 bgcolor = \"#ffcc00\">");
		    // output this anchor after the above <TD> is established.
		    if (idx == scrollIndex)
			javascript.append("<a name=\"" + catid + "\"></a>");

		    javascript.append("<a class=\"BLACK\" style=\"color: black\" href=\""
				       + "/Category?cat="
				       + cat.getID()
				       + "\""
				       + " target=CONTENT_FRAME onclick=\"listCategory('"
				       + cat.getID()
				       + "');\"><font  color=\"#000000\""+
				       " size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>"
				       +cat.getName()+"</b></font></a></td>");
		    javascript.append("<td width=2 bgcolor = \"#ffcc00\"><img src=\"/images/dot_clear.gif\" width=1 height=1></td>");
		}
	    }  else {
		if (cat.getID().equals("_guide")) {
		    javascript.append("<td colspan=3 align=center>");
		    // output this anchor after the above <TD> is established.
		    if (idx == scrollIndex)
			javascript.append("<a name=\"" + catid + "\"></a>");

		    javascript.append("<a class=\"WHITE\" style=\"color: white\" href=\""
				       + "/Category?cat="
				       + cat.getID()
				       + "\""
				       + " target=CONTENT_FRAME onclick=\"listCategory('"
				       + cat.getID()
				       + "');\"><font color=\"#ffffff\" "+
						" size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>"
				       +cat.getName()+"</b></font></a></td>");
		} else {
		    javascript.append("<td width=4><img src=\"/images/dot_clear.gif\" width=1 height=1></td>");
		    javascript.append("<td width=102>");
		    // output this anchor after the above <TD> is established.
		    if (idx == scrollIndex)
			javascript.append("<a name=\"" + catid + "\"></a>");
		    javascript.append("<a class=\"WHITE\" style=\"color: white\" href=\""   
				       + "/Category?cat="
				       + cat.getID()
				       + "\""
				       + " target=CONTENT_FRAME onclick=\"listCategory('"
				       + cat.getID()
				       + "');\"><font color=\"#ffffff\"  size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\"><b>"
				       +cat.getName()+"</b></font></a></td>");
		    javascript.append("<td width=2><img src=\"/images/dot_clear.gif\" width=1 height=1></td>");
		}
	    }
	    javascript.append("</tr>\r\n");
	    // A 3-pixel spacer row follows every category row.
	    javascript.append("<tr><td colspan=4 height=3><img src=\"/images/dot_clear.gif\" width=1 height=1></td>\r\n");
	}
	value_array[LABEL_FAVORITES] = javascript.toString();

	resp.sendResponseFromTemplate("navframe_tmpl.htm", labels, value_array, up);

	// This runs only after the template response has been written.
	UpdateThread.addCatToUpdate(catid);
    }
}
