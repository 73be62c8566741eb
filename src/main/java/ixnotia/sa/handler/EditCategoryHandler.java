/*
 * Serves the category administration form and applies its submissions. service stores the request,
 * the response and the selected catid in fields, which every other method reads, so it must run
 * first. A plain request fills the admin_cat.htm template with the category's values and option
 * lists. A post to /admin/DoEditCategory runs modifyCategory and then redirects back to the form
 * with the result code, the possibly changed catid and update=1. The redirected request then shows
 * the outcome.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;
import java.util.Vector;

/*
Category administration: /admin/?catid=&code=&update=&closeme= shows a category,
/admin/DoEditCategory adds, modifies or removes it. code=0 success, -2 removing a built-in
category, -3 no name.
*/

public class EditCategoryHandler implements RequestHandler, WebConstants {
	HTTPRequest req;
	HTTPResponse res;
	/**
	 * This can be replaced during the request: modifyCategory sets it to a new ID or to "", and
	 * sendEditCategoryPage clears it for an unknown ID, so the redirect and the page follow the
	 * changed value.
	 */
	String select_id;	// parameter catid: the selected category ID

	private static final String[] TYPES = {
		"Distributed Search", "Search Link", "Content", "Folder" };

	/**
	 * Indexes into explicate_content; each must match the position of its placeholder in
	 * explicate_str in sendEditCategoryPage.
	 */
	private static final int LABEL_CATEGORY		= 0;
	private static final int LABEL_INFO			= 1;
	private static final int LABEL_UPDATE		= 2;
	private static final int LABEL_CLOSEME		= 3;
	private static final int LABEL_CURRENT_ID	= 4;
	private static final int LABEL_NAME			= 5;
	private static final int LABEL_TYPES		= 6;
	private static final int LABEL_DESCRIPTION	= 7;
	private static final int LABEL_FOLDERS		= 8;
	private static final int LABEL_KEYWORDS		= 9;
	private static final int LABEL_INSTRUCTIONS	= 10;
	private static final int LABEL_EXAMPLE		= 11;
	private static final int LABEL_PRIVATE		= 12;
	private static final int LABEL_LOCAL		= 13;
	private static final int LABEL_FREQUENCY	= 14;
	private static final int LABEL_DIALOGS		= 15;
	private static final int LABEL_ADDREMOVE	= 16;

	static final int SUCCESS = 0;
	static final int ERROR_CANNOT_REMOVE = -2;
	static final int ERROR_NO_NAME = -3;

	/**
	 * OPTIONs of the loaded categories by name, without the guide and home categories; catid is
	 * always listed and SELECTED.
	 */
	public static String getHTMLCategorySelection(String catid) {
		StringBuffer buf = new StringBuffer();
		Vector ids = Category.getCategories(true);
		for (int i=0; i<ids.size(); i++) {
			String id = (String) ids.elementAt(i);
			Category cat = Category.getCat(id, false);
			if (cat == null)
				continue;
			boolean selected = id.equals(catid);
			// The selected ID is kept even when it is unloaded, _guide or _home, so the form can
			// still show what is being edited.
			if (!selected && (!cat.isLoaded() || id.equals("_guide") || id.equals("_home")))
				continue;
			buf.append("<OPTION ");
			if (selected)
				buf.append("SELECTED ");
			buf.append("VALUE=\"").append(id).append("\">").
				append(WebUtil.htmlEscape(cat.getName())).append("&nbsp;&nbsp;&nbsp;\r\n");
		}
		return buf.toString();
	}

	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		this.req = req;
		this.res = res;

		select_id = req.getUnEscapedParameter("catid");
		if (select_id == null)
			select_id = "";

		if (req.getPath().equals("/admin/DoEditCategory")) {
			int code = modifyCategory();
			StringBuffer sb = new StringBuffer("/admin/?code=").append(code).
				append("&catid=").append(WebUtil.escape(select_id)).append("&update=1");
			// With ok present the redirect adds closeme=1, which the page hands to its template as
			// "1".
			if (req.getParameter("ok") != null)
				sb.append("&closeme=1");
			res.sendRedirect(sb.toString());
		} else {
			sendEditCategoryPage();
		}
	}

	void sendEditCategoryPage() throws IOException {
		String[] explicate_str = {	"$EXP_CATEGORY", "$EXP_INFO", "$EXP_UPDATE_OPENER",
									"$EXP_CLOSEME", "$EXP_CURRENT_ID", "$EXP_NAME",
									"$EXP_TYPES", "$EXP_DESCRIPTION", "$EXP_FOLDERS",
									"$EXP_KEYWORDS", "$EXP_INSTRUCTIONS", "$EXP_EXAMPLE",
									"$EXP_PRIVATE", "$EXP_LOCAL", "$EXP_FREQUENCY",
									"$EXP_DIALOGS", "$EXP_ADDREMOVE" };
		String[] explicate_content = new String[explicate_str.length];

		// These flags are set by the redirect from a save and passed to the template as "1" or
		// "0".
		explicate_content[LABEL_UPDATE] = req.getParameter("update") != null ? "1" : "0";
		explicate_content[LABEL_CLOSEME] = req.getParameter("closeme") != null ? "1" : "0";

		explicate_content[LABEL_INFO] = "";
		String code_str = req.getUnEscapedParameter("code");
		// Code 0, or any code other than -2 and -3, leaves the info line empty.
		if (code_str != null) {
			int code = Integer.parseInt(code_str);
			if (code == ERROR_CANNOT_REMOVE)
				explicate_content[LABEL_INFO] = "Sorry, this category can not be removed.";
			else if (code == ERROR_NO_NAME)
				explicate_content[LABEL_INFO] = "Please give the category a name.";
		}

		Category cat = Category.getCat(select_id, true);
		// For an unknown ID the form behaves as NEW: it selects no existing option, uses empty
		// fields, and excludes no folder from the parent list.
		if (cat == null)
			select_id = "";

		explicate_content[LABEL_CATEGORY] = "<OPTION VALUE=\"\">~ NEW ~\r\n"
			+ getHTMLCategorySelection(select_id);
		// A new category gets "" here, so the (top) entry is the one shown.
		explicate_content[LABEL_FOLDERS] = getFolders(cat == null ? "" : cat.getParent());

		if (cat != null) {
			explicate_content[LABEL_CURRENT_ID]		= "ID: " + WebUtil.htmlEscape(select_id);
			explicate_content[LABEL_NAME]			= WebUtil.htmlEscape(cat.getName());
			explicate_content[LABEL_TYPES]			= getTypes(cat.getType());
			explicate_content[LABEL_DESCRIPTION]	= WebUtil.htmlEscape(cat.getDescription());
			explicate_content[LABEL_KEYWORDS]		= WebUtil.htmlEscape(WebUtil.getString(cat.getKeywords()));
			explicate_content[LABEL_INSTRUCTIONS]	= WebUtil.htmlEscape(cat.getInstructions());
			explicate_content[LABEL_EXAMPLE]		= WebUtil.htmlEscape(cat.getExample());
			explicate_content[LABEL_PRIVATE]		= cat.isPrivate() ? "CHECKED" : "";
			explicate_content[LABEL_LOCAL]			= cat.isLocal() ? "CHECKED" : "";
			// The frequency is stored in ONE_DAY units and shown as whole days; modifyCategory
			// multiplies the entered number back by ONE_DAY.
			explicate_content[LABEL_FREQUENCY]		= String.valueOf(cat.getFrequency() / ONE_DAY);
			// The dialog links carry the catid, so they appear only for an existing category.
			explicate_content[LABEL_DIALOGS]		= getDialogs();
			explicate_content[LABEL_ADDREMOVE]		= "<input type=submit name=remove value=\" Remove \" onclick=\"removeMe();\">&nbsp;&nbsp;";
		} else {
			explicate_content[LABEL_CURRENT_ID]		= "";
			explicate_content[LABEL_NAME]			= "";
			explicate_content[LABEL_TYPES]			= getTypes(0);
			explicate_content[LABEL_DESCRIPTION]	= "";
			explicate_content[LABEL_KEYWORDS]		= "";
			explicate_content[LABEL_INSTRUCTIONS]	= "";
			explicate_content[LABEL_EXAMPLE]		= "";
			explicate_content[LABEL_PRIVATE]		= "";
			explicate_content[LABEL_LOCAL]			= "CHECKED";
			explicate_content[LABEL_FREQUENCY]		= String.valueOf(ONE_WEEK / ONE_DAY);
			explicate_content[LABEL_DIALOGS]		= "";
			explicate_content[LABEL_ADDREMOVE]		= "<input type=submit name=add value=\"  Add  \" onclick=\"dosubmit=true;\">&nbsp;&nbsp;";
		}

		res.setExpires(ALWAYS_EXPIRE); // Expire immediately.
		res.sendResponseFromTemplate("admin_cat.htm", explicate_str, explicate_content);
	}

	String getTypes(int selected_type) {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<TYPES.length; i++) {
			// Each option's value is its index in TYPES. A type outside 0 to 3 leaves no option
			// marked SELECTED.
			buf.append(i == selected_type ? "<OPTION SELECTED" : "<OPTION ");
			buf.append(" VALUE=\"").append(i).append("\" >").append(TYPES[i]).append("&nbsp;&nbsp;");
		}
		return buf.toString();
	}

	/* the root and every folder the selected category may go into */
	String getFolders(String parent) {
		StringBuffer buf = new StringBuffer("<OPTION VALUE=\"\">(top)\r\n");
		Vector ids = Category.getCategories(true);
		for (int i=0; i<ids.size(); i++) {
			String id = (String) ids.elementAt(i);
			Category cat = Category.getCat(id, false);
			// Skipping the category itself and every folder below it keeps the form from offering
			// a parent that would form a cycle.
			if (cat == null || !cat.isFolder() || isInside(id, select_id))
				continue;
			buf.append(id.equals(parent) ? "<OPTION SELECTED" : "<OPTION ");
			buf.append(" VALUE=\"").append(id).append("\">").
				append(WebUtil.htmlEscape(cat.getName())).append("\r\n");
		}
		return buf.toString();
	}

	/* whether folder is catid or lies inside it, which would make a loop of parents */
	static boolean isInside(String folder, String catid) {
		// An empty catid means a new category, which nothing can lie inside.
		if (catid.length() == 0)
			return false;
		Vector seen = new Vector();
		Category cat = Category.getCat(folder, false);
		// The loop walks up the parents from folder. For example, with catid A, and folder C whose
		// parent is B, whose parent is A, it visits C, then B, then A and returns true. The seen
		// list ends the walk if the stored parents already loop.
		while (cat != null && !seen.contains(cat.getID())) {
			if (cat.getID().equals(catid))
				return true;
			seen.addElement(cat.getID());
			cat = Category.getCat(cat.getParent(), false);
		}
		return false;
	}

	String getDialogs() {
		String[][] dialogs = {
			{ "/admin/SelectSources", "Sources", "catSources" },
			{ "/admin/RelatedCategory", "Related Categories", "catRelated" },
			{ "/admin/CategoryOptions", "Options", "catOptions" },
			{ "/admin/RelatedSites", "Sites", "catSites" } };
		StringBuffer buf = new StringBuffer();
		String esc = WebUtil.escape(select_id);
		for (int i=0; i<dialogs.length; i++) {
			// Each link calls displayDoc with a window name, the dialog URL with the escaped
			// catid, and a size of 560 by 460.
			buf.append("<a href=\"javascript:displayDoc('").append(dialogs[i][2]).
				append("','").append(dialogs[i][0]).append("?catid=").append(esc).
				append("',560,460);\">").append(dialogs[i][1]).append("</a>&nbsp;&nbsp;\r\n");
		}
		return buf.toString();
	}

	int modifyCategory() {
		// Removal is checked first and needs no name. On success the catid is cleared, so the
		// redirect shows the empty NEW form.
		if (req.getParameter("remove") != null) {
			if (!Category.removeCat(select_id))
				return ERROR_CANNOT_REMOVE;
			select_id = "";
			return SUCCESS;
		}

		String name = req.getUnEscapedParameter("name");
		if (name == null || name.trim().length() == 0)
			return ERROR_NO_NAME;

		Category cat = Category.getCat(select_id, true);
		// Pressing Add creates a new category with a fresh ID from the form values, even when an
		// existing one is selected. An unknown catid does the same.
		if (req.getParameter("add") != null || cat == null) {
			cat = new Category();
			cat.setID(SearchEngine.getUniqueID(name.trim()));
			cat.setCreator(WebContext.getServerName() + ":" + WebContext.getPort());
			cat.setLoaded(true);
			// The catid switches to the new ID so the redirect selects the category that was just
			// created.
			select_id = cat.getID();
		}

		cat.setName(name.trim());
		try {
			// A missing or non-numeric type leaves the category's current type unchanged.
			cat.setType(Integer.parseInt(req.getParameter("type")));
		} catch (Exception e) {
			// keep the type
		}
		cat.setDescription(getField("desc"));
		cat.setInstructions(getField("instr"));
		cat.setExample(getField("example"));
		String[] terms = WebUtil.parseTerms(req.getParameter("keywords"));
		Vector keywords = new Vector();
		for (int i=0; i<terms.length; i++)
			keywords.addElement(terms[i]);
		cat.setKeywords(keywords);
		String parent = getField("parent");
		// A parent that would create a cycle is ignored, and the old parent stays.
		if (!isInside(parent, select_id))
			cat.setParent(parent);
		cat.setPrivate(req.getParameter("private") != null);
		cat.setLocal(req.getParameter("local") != null);
		try {
			// Example: an entry of "3" stores 3 * ONE_DAY. Non-numeric input keeps the current
			// frequency.
			cat.setFrequency(Long.parseLong(getField("freq").trim()) * ONE_DAY);
		} catch (NumberFormatException e) {
			// keep the frequency
		}

		cat.save(true);
		Category.addCat(cat);
		// A ReportThread is started only for categories that are not private.
		if (!cat.isPrivate())
			new ReportThread(cat);
		return SUCCESS;
	}

	String getField(String name) {
		// A missing field becomes "", so the setters never receive null.
		String s = req.getUnEscapedParameter(name);
		return s == null ? "" : s;
	}
}
