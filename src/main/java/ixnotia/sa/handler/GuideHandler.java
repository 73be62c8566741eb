/*
 * Serves the category guide pages: editing a profile's subscribed categories, browsing category
 * folders and searching categories by key words. service() stores the request, response and
 * profile in fields, then routes by path: subscription forms go through setSubscribed and end in a
 * redirect, /CategorySearch builds a category table through sendOutCategories, and other paths
 * render the subscribe page from a template. Paths starting with /admin/ work on the default
 * profile instead of the caller's. The other methods read the fields that service sets, so they
 * need service to have run for the current request first.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HTMLHighlighter;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

public class GuideHandler implements RequestHandler, WebConstants {

	/**
	 * Request and response of the call being served, stored by service for the page-building
	 * methods.
	 */
	HTTPRequest req;
	HTTPResponse res;
	UserProfile user_profile;
	/**
	 * Set for /admin/ paths; it prefixes redirects with /admin and marks the default categories as
	 * set once a profile is saved.
	 */
	boolean isAdmin = false;
	/**
	 * Set only from the "qt" parameter; while it stays null, sendOutCategories browses rather than
	 * searches.
	 */
	String query_string;
	
	/**
	 * Folder being browsed; null means the root, which also selects the plain Home header row.
	 */
	Category folder_cat;
	/**
	 * Set when allcat=1 asks for every non-folder category in one flat list.
	 */
	boolean allCatMode = false;
	
	private static String homeLink = "<a href=\"/CategorySearch\"><img src=\"/images/folder.gif\" width=16 height=16 border=0></a><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">&nbsp;<a href=\"/CategorySearch\"><b>Home</b></a></font>";
	

	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		this.req = req;
		this.res = res;
		// Expire, never cache
		res.setExpires(-1000*3600*24);
		String p = req.getPath();
		// indexOf(...) == 0 is a starts-with test, so "/admin/Guide" counts as an admin path.
		if (p.indexOf("/admin/") == 0) {
			user_profile = WebContext.defaultUserProfile;
			isAdmin = true;
		} else {
			user_profile = req.getUserStatus().getUserProfile();
		}

		// Also a starts-with test, so "/admin/Subscribe" does not match here, because "/Subscribe"
		// sits at index 6 in it.
		if (p.indexOf("/Subscribe") == 0) {
			setSubscribed(user_profile, req);
			res.sendRedirect("/Navigation");
			
		} else if (p.indexOf("/CategorySearch") == 0) {
			// A query searches the whole list from Category.getCategories(true), folders included,
			// and returns before the browse modes.
			query_string = req.getParameter("qt");
			if (query_string != null) {
				sendOutCategories(Category.getCategories(true), query_string);
				return;
			}
			String allcat = req.getUnEscapedParameter("allcat");
			if (allcat != null && allcat.equals("1")) {
				allCatMode = true;
				sendOutCategories(getCatsOnly(), query_string);
			} else {
				// A missing "f" gives null, and sendSubCategories then lists the root categories.
				sendSubCategories(req.getUnEscapedParameter("f"));
			}

		} else if (p.indexOf("/DoGuide") != -1) {
			// params holds the "&dsl=" pairs of the moved categories, so that the reloaded page
			// keeps them selected.
			String params = setSubscribed(user_profile, req);
			String prefix = isAdmin ? "/admin" : "";
			// With "ok" the page is told to close itself, and the selection string is dropped.
			if (req.getParameter("ok") != null) {
				res.sendRedirect(prefix+"/Guide?update=1&closeme=1");
				return;
			} else {
				res.sendRedirect(prefix+"/Guide?update=1"+params);
				return;
			}
			
		} else if (p.equals("/admin/Guide")) {
			sendSubscribePage("admin_nav.htm");
		} else {		
			sendSubscribePage("usr_nav_tmpl.htm");
		}
	}

	// Expanders
	private static int LABEL_UPDATE = 0;
	/**
	 * Each LABEL_ index picks the slot in sendSubscribePage's labels array, so these values must
	 * follow that array's order; LABEL_NO_TOTAL fills $EXP_TOTAL_AVAILABLE and LABEL_NO_SELECTED
	 * fills $EXP_TOTAL_SELECTED.
	 */
	private static int LABEL_CLOSEME = 1;	
	private static int LABEL_SELECTED = 2;	
	private static int LABEL_NON_SELECTED = 3; 
	private static int LABEL_NO_TOTAL = 4;
	private static int LABEL_NO_SELECTED = 5;
	
	/**
	 * sends out the subscribe page from the given template, filling in its expanders
	 */
	void sendSubscribePage(String template) throws HTTPException {
		String labels[] = { "$EXP_UPDATE_OPENER", "$EXP_CLOSEME", 
		 "$EXP_SELECTED", "$EXP_NON_SELECTED", "$EXP_TOTAL_AVAILABLE", 
		 "$EXP_TOTAL_SELECTED" };
		String fields[] = new String[labels.length];

		if (req.getParameter("update") != null) {
			fields[LABEL_UPDATE] = "1";
		} else {
			fields[LABEL_UPDATE] = "0";
		}
		
		if (req.getParameter("closeme") != null) {
			fields[LABEL_CLOSEME] = "1";
		} else {
			fields[LABEL_CLOSEME] = "0";
		}
		
		// The first option list shows the subscribed categories in the profile's order; entries
		// named by "dsl" are pre-selected, so a category can be moved up or down again without
		// being picked again.
		StringBuffer sb = new StringBuffer();
		Vector subl = user_profile.getCategoryList();
		Vector dsl = req.getUnEscapedParameterVector("dsl");
		int size = subl.size();
		int nc = 0;
		for (int i=0; i <size; i++) {
			String catname = (String)subl.elementAt(i);
			Category cat = Category.getCat(catname, true);
			// Unknown categories and the reserved _guide and _home entries are left out of both
			// the list and the count nc.
			if ( cat == null || catname.equals("_guide") || catname.equals("_home")) continue;
			sb.append("<OPTION VALUE=\""+cat.getID()+"\"");
			if (dsl != null && dsl.contains(catname)) {
				sb.append(" SELECTED");
			}
			sb.append(">"+WebUtil.htmlEscape(cat.getName())+"&nbsp;\r\n");
			nc ++;
		} 
		fields[LABEL_NO_SELECTED] = String.valueOf(nc);
		fields[LABEL_SELECTED] = sb.toString();

		sb.setLength(0);
		// The second option list holds every category that is not a folder, not reserved and not
		// yet subscribed; nc becomes the total available.
		Vector all = Category.getCategories(true);
		size = all.size();
		nc = 0;
		for (int i=0; i<size; i++) {
			String catname = (String)all.elementAt(i);
			Category cat = Category.getCat(catname, false);
			if (cat == null || cat.isFolder() ||  catname.equals("_guide") || catname.equals("_home") || 
				this.user_profile.isSubscribed(catname)) continue;
			sb.append("<OPTION VALUE=\""+catname+"\" >"+WebUtil.htmlEscape(cat.getName())+"&nbsp;\r\n");
			nc ++;
		}
		fields[LABEL_NO_TOTAL] = String.valueOf(nc);
		fields[LABEL_NON_SELECTED] = sb.toString();

		res.sendResponseFromTemplate(template, labels, fields, user_profile);
	}


	/**
	 * Applies the form's changes in a fixed order: the "seq" ordering, then the additions from
	 * "nsl", then the removals from "sl", then the up or down moves of "sl". It then resets the
	 * nav ID and saves the profile with update(). Returns "&dsl=name" for each moved entry, or ""
	 * when nothing moved.
	 */
	String setSubscribed(UserProfile user, HTTPRequest req) {
		Vector nsl = null;
		Vector sl = null;

		// take over the category order if one is passed
		sl = req.getParameterVector("seq");
		if (sl != null) {
			user.setSubscribedList(sl);
		}
		
		boolean doAdd = (req.getParameter("addOp") != null);
		boolean doRemove = (req.getParameter("removeOp") != null);

		// Add categories
		if (doAdd) {
			nsl = req.getParameterVector("nsl");
			if (nsl != null) {
				int size = nsl.size();
				for (int i=0; i<size; i++) {
					String sub = (String)nsl.elementAt(i);
					user.subscribeCategory(sub);
					Category cat = Category.getCat(sub, false);
					// an unknown category is not subscribed, so nothing is logged
					if (cat != null)
						Log.event_log.println(user.getUserId()+", SUBSCRIBE"+", "+cat.getID()+", "+cat.getName());
				}
			}
		}
		sl = req.getParameterVector("sl");

		// Delete categories
		if (doRemove && sl != null) {
			for (int i=sl.size()-1; i>=0; i--) {
				String sub = (String)sl.elementAt(i);
				// _guide is never unsubscribed, even when it is selected.
				if (sub.equals("_guide"))
					continue;
				user.unSubscribeCategory(sub);
				Category cat = Category.getCat(sub, false);
				// a category removed meanwhile leaves the list unlogged
				if (cat != null)
					Log.event_log.println(user.getUserId()+", UNSUBSCRIBE"+", "+cat.getID()+", "+cat.getName());
			}
		}
		
		boolean doUp = (req.getParameter("upOp") != null);
		boolean doDown = (req.getParameter("downOp") != null);

		// The moves work on a copy of the current list, which is stored back with
		// setSubscribedList once the loop ends.
		Vector tmpsl = (Vector)user.getCategoryList().clone();
		StringBuffer dsl = new StringBuffer();
		if (doUp && sl != null) {
			for (int i=0; i<sl.size(); i++) {
				String sn = (String)sl.elementAt(i);
				int ind = tmpsl.indexOf(sn);
				dsl.append("&dsl="+sn);
				
				// a selected neighbour stays above, so a selected block keeps its order
				if (ind > 0 && !sl.contains(tmpsl.elementAt(ind-1))) {
					tmpsl.removeElementAt(ind);
					tmpsl.insertElementAt(sn, ind-1);
				}
			}
			user.setSubscribedList(tmpsl);
		}

		
		if (doDown && sl != null) {
			// The loop walks "sl" from its end so that the lowest selected item moves first.
			// Example: [a,b,c,d] with a and b selected becomes [a,c,b,d], then [c,a,b,d].
			for (int i=sl.size()-1; i>=0; i--) {
				String sn = (String)sl.elementAt(i);				
				int ind = tmpsl.indexOf(sn);
				
				dsl.append("&dsl="+sn);
				if (ind >= 0 && ind < tmpsl.size()-1 && !sl.contains(tmpsl.elementAt(ind+1))) {
					tmpsl.removeElementAt(ind);
					tmpsl.insertElementAt(sn, ind+1);
				}
			}
			user.setSubscribedList(tmpsl);
		}

		// Make sure navid is reset
		user.setLastSlotNavID("");

		// Save profile
		user.update();

		if (isAdmin)
			WebContext.setAdminSetDefaultCategories(true);

		return dsl.toString();
	}

	/**
	 * An unknown folder id makes folder_cat null, so the root categories are listed instead.
	 */
	void sendSubCategories(String folder) throws HTTPException {
		if (folder != null) {
			 folder_cat = Category.getCat(folder, false);
		}

		Vector vecallfolders;
		if (folder_cat != null) {
			vecallfolders = folder_cat.getChildren();
		} else {
			vecallfolders = Category.getRootCategories();
		}
		sendOutCategories(vecallfolders, query_string);
	}

	
	/**
	 * Writes the header template and a table, then a header row for the mode: all categories,
	 * folder trail, search text or Home. Entry rows are buffered in sb because the hint row
	 * printed before them depends on whether any folder or category was found.
	 */
	void sendOutCategories(Vector allfolders, String qs) throws HTTPException {
		res.sendResponseFromTemplate("srch_cat_head.htm", null, null, user_profile);
		PrintStream out = res.getPrintStream();
		boolean category_full = false;
		boolean folder_found = false;
		
		out.println("<table bgcolor=\"#ffffff\"  cellspacing=0 cellpadding=0 border=0 width=\"100%\">");
		
		int nc = 0;
		StringBuffer navbuf = new StringBuffer();
		if (qs == null) {
			if (allCatMode) {
				out.println("<tr><td  width=23 colspan=2>&nbsp;</td><td><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><b>All Categories</b></font></td><td align=right>"+
					homeLink+"</td></tr>");
			} else if (folder_cat != null) {
				Category cat;
				// build nav links
				cat = Category.getCat(folder_cat.getParent(), false);
				// Climbs the parent chain until getCat returns null, inserting at the front so the
				// trail reads from the root down. Folder c under b under a gives " a > b >".
				while (cat != null) {
					navbuf.insert(0, " <a href=\"/CategorySearch?f="+cat.getID()+"\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><b>"+
						cat.getName()+"</b></font></a> &gt;");
						
					cat = Category.getCat(cat.getParent(), false);
				}
				out.println("<tr><td  width=23 colspan=2>&nbsp;</td><td>"+homeLink+" &gt; "+
					navbuf+"<img src=\"/images/folder-open.gif\" width=16 height=16 border=0><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">&nbsp;<b>"+folder_cat.getName()+
					"</b></font> </td><td align=right><a href=\"/CategorySearch?allcat=1\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">List All Categories</font></a></td></tr>");

			} else {
				// No links to back up to.
				out.println("<tr><td  width=23 colspan=2>&nbsp;</td><td><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><img src=\"/images/folder-open.gif\" width=16 height=16 border=0> <b>Home</b></font></td><td align=right><a href=\"/CategorySearch?allcat=1\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">List All Categories</font></a></tr>");
			}
		} else {
			out.println("<tr><td  width=23 colspan=2>&nbsp;</td><td>"+
				homeLink+" &gt; <font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><b>"+
				WebUtil.htmlEscape(WebUtil.unEscape(qs))+"</b></font></td><td align=right><a href=\"/CategorySearch?allcat=1\"><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">List All Categories</font></a></td></tr>");
		}

		Category cat;
		int matched = 0;		
		// getTotalMatch is read after each highlightString call, and the three counts are added to
		// decide whether the entry matches.
		HTMLHighlighter hilit = new HTMLHighlighter(user_profile);
		
		// list the given folders and categories
		StringBuffer sb = new StringBuffer();
		int size = allfolders.size();
		for (int i = 0; i < size; i++) {
			String idname = (String)allfolders.elementAt(i);

			cat = Category.getCat(idname, true);
			if (cat == null || cat.getID().equals("_guide") || 
				cat.getID().equals("_home")) continue;
			matched = 0;
			String catname = cat.getName();
			String catdesc = cat.getDescription();
			String keywords = WebUtil.getString(cat.getKeywords());
			if (qs != null) {
				catname = hilit.highlightString(catname, qs); matched += hilit.getTotalMatch();
				catdesc = hilit.highlightString(catdesc, qs); matched += hilit.getTotalMatch();
				keywords = hilit.highlightString(keywords, qs); matched += hilit.getTotalMatch();
			}

			// Skip entries that don't match a non-empty query
			if ((qs != null && qs.length() > 0) && matched == 0)
				 continue;
			if (cat.isFolder()) {
				folder_found = true;
				sb.append("<tr><td width=18 valign=top align=center>");
				sb.append("<a href=\"/CategorySearch?f="+cat.getID()+"\">"+
					"<img src=\"/images/folder.gif\" width=16 height=16 border=0></a>"+
					"</td>");
				sb.append("<td valign=top align=left width=5>&nbsp;</td><td colspan=2 valign=top align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><b><a href=\"/CategorySearch?f="+
					cat.getID()+"\">"+
					catname+"</a></b><br>"+
					(catdesc.length() == 0 ? "" : catdesc+"<br>")+"</font></td></tr>");
				
			} else {
				category_full = true;
				sb.append("<tr><td  width=18 valign=top align=center>");
				// A subscribe checkbox appears only when lock-down is off or the profile is an
				// admin; its checked state mirrors the current subscription.
				if (!WebContext.getLockDown() || user_profile.isAdmin()) {
					sb.append("<input type=checkbox name=select value=\""+cat.getID()+"\" "+
						(user_profile.isSubscribed(cat.getID()) ? "checked " : "unchecked ")+
						"onclick=\"submitMe(this.checked, '"+cat.getID()+"');\""+
						"  ></td>");
				} else
					sb.append("&nbsp;</td>");				
				sb.append("<td valign=top align=left width=5>&nbsp;</td><td colspan=2 valign=top align=left><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><b><a href=\"javascript:gotoCategory('"+
					cat.getID()+"');\">"+
					catname+"</a></b><br>"+
					(catdesc.length() == 0 ? "" : catdesc+"<br>")+"</font></td></tr>");
			}
			sb.append("<tr><td colspan=3 height=4><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td></tr>");
			// nc counts only the rows actually listed, which the summary line reports.
			nc++;
		}
		sendSpacerRow(out);
		if (qs != null) 
			out.println("<tr><td  width=23 colspan=2></td><td colspan=2><font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">There are <b>"+nc+"</b> categories/folders matching one or more of the key words.</font></td></tr>");
		else if (allCatMode) 
			out.println("<tr><td  width=23 colspan=2></td><td colspan=2><font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">There are <b>"+nc+"</b> categories.</font></td></tr>");

		// If any plain category is listed, the checkbox hint is shown; if only folders are listed,
		// the folder hint; if nothing is listed, the search tips.
		if (category_full) {
			out.println("<tr><td  width=23 colspan=2></td><td colspan=2><font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">Select check boxes to add categories, or click a category name to try it without adding it.</font></td></tr>");
		} else if (folder_found) {
			out.println("<tr><td  width=23 colspan=2></td><td colspan=2><font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">Click a folder to open it and display the categories that it contains.</font></td></tr>");
		} else {
			out.println("<tr><td  width=23 colspan=2></td><td colspan=2><font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\"><br>Try one of the following:<UL><li>Modify your search text and try searching again. To get more results, use commas to separate key words. For example, type <b>stocks, finance</b> instead of <b>stocks finance</b>.</li><li>Browse the available categories by clicking the <a href=\"/CategorySearch\">Home</a> link.</li></UL></font></td></tr>");
		}
		out.println(sb);	// append categories
		
		sendSpacerRow(out);
		sendSpacerRow(out);
		
		if (!WebContext.getLockDown() || user_profile.isAdmin()) {
			out.println("<tr><td  width=23 colspan=2>&nbsp;</td><td colspan=2><font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">You can reorder your Categories list in the <a href=\"javascript:displayDoc('Preference', '/Guide',570,425);\">Preferences dialog box</a>.</font></td>");
			out.println("</tr>");
		}

		// Only the Home view, with no query, no folder and not all-categories mode, shows the
		// guide's last update time.
		if (qs == null && folder_cat == null && allCatMode == false) {  // Home page
			out.println("<tr><td  width=23 colspan=2>&nbsp;</td><td colspan=2><font size=\"1\" face=\"MS Sans Serif, Arial, Helvetica\">Last updated: "+new Date(WebContext.getGuideLastUpdate())+"</font></td>");
			out.println("</tr>");
		}
		out.println("</table>");
		
		res.sendResponseFromTemplate("srch_cat_footer.htm", null, null, user_profile);

	 }

	void sendSpacerRow(PrintStream out) {
		out.println("<tr><td colspan=4 height=4><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td></tr>");
	}
	
	/**
	 * Filters the full category list down to entries that are not folders; names that getCat does
	 * not resolve are dropped.
	 */
	static Vector getCatsOnly() {
		Vector catonly = new Vector();
		Vector allcats = Category.getCategories(true);
		int size = allcats.size();
		for (int i=0; i<size; i++) {
			String catname = (String)allcats.elementAt(i);
			Category cat = Category.getCat(catname);
			if (cat != null && !cat.isFolder()) {
				catonly.addElement(catname);
			}
		}
		return catonly;
	}
}
