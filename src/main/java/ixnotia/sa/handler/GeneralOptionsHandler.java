/*
 * Serves and saves two per-user option pages, search options and highlight options, each in a user
 * and an admin variant. A request to a Do path copies form parameters into a UserProfile. It then
 * redirects to the matching page with update=1, adding closeme=1 when an "ok" parameter was sent,
 * and calls update on the profile. Any other path renders a template whose $EXP_ labels are filled
 * from the profile. Paths containing "/admin/" use the shared WebContext.defaultUserProfile and
 * all others use the requesting user's profile.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;

/**
 * Holds no instance state, and every helper is static; the LABEL_ fields are array indices shared
 * by both page builders, where 0 and 1 mean the update and close slots in each.
 */
public class GeneralOptionsHandler implements RequestHandler, WebConstants
{

    // Update Opener options when this page is closed
    private static int LABEL_UPDATE = 0;

    public GeneralOptionsHandler ()
    {
    }

    /**
     * Dispatches on the exact request path, so each Do path and page path is matched literally and
     * a path with extra characters falls through to the final default.
     */
    public void service (HTTPRequest req, HTTPResponse resp)
	throws IOException
    {
	UserProfile up;

	// expire now:
	resp.setExpires (-1*24*60*60*1000);

	// get the profile for this user:
	
	String path = req.getPath ();
	// The test looks for "/admin/" anywhere in the path, so every admin path below reads and
	// writes the default profile held by WebContext rather than the caller's own profile.
	if (path.indexOf ("/admin/") != -1)
	    up = WebContext.defaultUserProfile;
	else
	    up = req.getUserStatus ().getUserProfile ();

	// actions
	if (path.equals ("/DoSearchOptions")) {
	    // Each Do branch follows the same order: copy the parameters, redirect with update=1 so
	    // the reloaded page gets "1" for $EXP_UPDATE_OPENER, and then call update on the profile.
	    setSearchOptions (up, req);
	    // get off the redirect page (reload), but still update
	    // the open window from which this was invoked
	    if ((req.getParameter ("ok")) != null)
		resp.sendRedirect ("/SearchOptions?update=1&closeme=1");
	    else
		resp.sendRedirect ("/SearchOptions?update=1");
	    up.update ();
	}
	else if (path.equals ("/admin/DoSearchOptions")) {
	    setSearchOptions (up, req);
	    // get off the redirect page (reload)
	    if ((req.getParameter ("ok")) != null)
		resp.sendRedirect ("/admin/SearchOptions?update=1&closeme=1");
	    else
		resp.sendRedirect ("/admin/SearchOptions?update=1");
	    up.update ();
	} 
	else if (path.equals ("/DoHighlightOptions")) {
	    setHighlightOptions (up, req);
	    // get off the redirect page (reload)
	    if ((req.getParameter ("ok")) != null)
		resp.sendRedirect ("/HighlightOptions?update=1&closeme=1");
	    else
		resp.sendRedirect ("/HighlightOptions?update=1");
	    up.update ();
	}
	else if (path.equals ("/admin/DoHighlightOptions")) {
	    setHighlightOptions (up, req);
	    // get off the redirect page (reload)
	    if ((req.getParameter ("ok")) != null)
		resp.sendRedirect ("/admin/HighlightOptions?update=1&closeme=1");
	    else
		resp.sendRedirect ("/admin/HighlightOptions?update=1");
	    up.update ();
	}

	// pages
	else if (path.equals ("/HighlightOptions"))
	    sendHighlightOptions ("usr_op_highlight.htm", up, req, resp);
	else if (path.equals ("/admin/HighlightOptions"))
	    sendHighlightOptions ("admin_op_highlight.htm", up, req, resp);
	else if (path.equals ("/admin/SearchOptions"))
	    sendSearchOptions ("admin_op_search.htm", up, req, resp);
	else {
		// Every path not matched above, including /SearchOptions itself, renders the user search
		// options template.
		sendSearchOptions ("usr_op_search.htm", up, req, resp);
	}
    }

    /** 
     * helper to send the search options page
     */
    
    private static int LABEL_CLOSEME = 1;
    /**
     * Indices into the labels array of sendSearchOptions; each must equal the position of its
     * label there. For example, 9 is $EXP_HIDE_SUMMARY, so reordering either the labels or these
     * numbers puts values under the wrong label.
     */
    private static int LABEL_LOOKAHEAD = 2;
    private static int LABEL_SHOW_SUMMARY = 3;
    private static int LABEL_TIMEOUT = 4;
    private static int LABEL_NOSHOW_SUMMARY = 5;
    private static int LABEL_NOHIDE_SUMMARY = 6;
    private static int LABEL_RELEVANCE_MODE = 7;
    private static int LABEL_SIZE_SAVEDQUERY = 8;
    private static int LABEL_HIDE_SUMMARY = 9;
    private static int LABEL_SPEED_MODE = 10;
    private static int LABEL_SIZE_RECENT = 11;
    private static int LABEL_PREFETCH_DISABLED = 12;
    private static int LABEL_PREFETCH_ENABLED = 13;
    private static int LABEL_SHOWSCORE = 14;
    private static int LABEL_EXPERT = 15;

    /**
     * Fills one value per label from the profile and hands both arrays to the template. The
     * timeout is kept in milliseconds but shown in seconds, so 30000 is shown as "30";
     * setSearchOptions multiplies it back.
     */
    private static void sendSearchOptions (String page, 
					   UserProfile up,
					   HTTPRequest req, 
					   HTTPResponse resp)
	throws HTTPException
    {
	// labels and values for replacing in template
	String labels[] = { "$EXP_UPDATE_OPENER",
			    "$EXP_CLOSEME",
			    "$EXP_LOOKAHEAD",
			    "$EXP_SHOW_SUMMARY",
			    "$EXP_TIMEOUT",
			    "$EXP_NOSHOW_SUMMARY",
			    "$EXP_NOHIDE_SUMMARY",
			    "$EXP_RELEVANCE_MODE",
			    "$EXP_SIZE_SAVEDQUERY",
			    "$EXP_HIDE_SUMMARY",
			    "$EXP_SPEED_MODE",
			    "$EXP_SIZE_RECENT",
			    "$EXP_PREFETCH_DISABLED",
			    "$EXP_PREFETCH_ENABLED",
			    "$EXP_SHOWSCORE",
			    "$EXP_EXPERT",
	};
	// values is sized from labels, and every one of its 16 slots is assigned below before the
	// response is sent.
	String values[] = new String [labels.length];

	// update the opener if this page was submitted
	if (req.getParameter ("update") != null)
	    values [LABEL_UPDATE] = "1";
	else
	    values [LABEL_UPDATE] = "0";
	// close the window
	if (req.getParameter ("closeme") != null)
	    values [LABEL_CLOSEME] = "1";
	else
	    values [LABEL_CLOSEME] = "0";

	// Lookahead
	values [LABEL_LOOKAHEAD] = String.valueOf (up.getLookAhead ());

	// Show summary in results page
	if (up.getShowSummary () == true) {
	    // Each show/hide and relevance/speed and prefetch pair is set to opposite states, so
	    // exactly one of the two is "checked".
	    values [LABEL_SHOW_SUMMARY] = "checked";
	    values [LABEL_HIDE_SUMMARY] = "unchecked";
	} else {
	    values [LABEL_SHOW_SUMMARY] = "unchecked";
	    values [LABEL_HIDE_SUMMARY] = "checked";
	}

	// Timeout
	values [LABEL_TIMEOUT] = String.valueOf (up.getTimeout ()/1000);
	
	// # results to show summary
	values [LABEL_NOSHOW_SUMMARY] = 
	    String.valueOf (up.getNoDocsShowSummary ());

	// # results to hide summary
	values [LABEL_NOHIDE_SUMMARY] = 
	    String.valueOf (up.getNoDocsHideSummary ());

	// show score
	if (up.getShowScore ())
	    values [LABEL_SHOWSCORE] = "checked";
	else
	    values [LABEL_SHOWSCORE] = "unchecked";

	// expert mode
	if (up.getBeginnerMode ())
	    values [LABEL_EXPERT] = "unchecked";
	else
	    values [LABEL_EXPERT] = "checked";

	// search mode
	if (up.getMode () == 0) {
	    // Mode 0 selects relevance, and any other mode value selects speed.
	    values [LABEL_RELEVANCE_MODE] = "checked";
	    values [LABEL_SPEED_MODE] = "unchecked";
	} else {
	    values [LABEL_RELEVANCE_MODE] = "unchecked";
	    values [LABEL_SPEED_MODE] = "checked";
	}

	// saved query size
	values [LABEL_SIZE_SAVEDQUERY] = 
	    String.valueOf (up.getMaxSavedQuerySize ());

	// recent searches size
	values [LABEL_SIZE_RECENT] = 
	    String.valueOf (up.getMaxRecentQuerySize ());

	// prefetch inlined graphics
	if (up.getPrefetchGraphics ()) {
	    values [LABEL_PREFETCH_ENABLED] = "checked";
	    values [LABEL_PREFETCH_DISABLED] = "unchecked";
	} else {
	    values [LABEL_PREFETCH_ENABLED] = "unchecked";
	    values [LABEL_PREFETCH_DISABLED] = "checked";
	}
	
	// send the results
	resp.sendResponseFromTemplate (page, labels, values, up);
    }

    /**
     *  helper to send the highlight options page
     */

    private static int LABEL_BOLD = 2;
    /**
     * Indices for the labels array of sendHighlightOptions. They overlap numerically with the
     * search indices, but they are used only with the highlight arrays.
     */
    private static int LABEL_RAISEFONT = 3;
    private static int LABEL_CHANGE_COLOR = 4;
    private static int LABEL_BLINK = 5;
    private static int LABEL_COLOR_CHOICES = 6;

    /**
     * Paired by index with colorNames. The loop indexes colorNames using the length of
     * colorValues, so both arrays must keep the same length and order.
     */
    private static final String colorValues[] = { "000000", 
						  "008000", 
						  "00FF00", 
						  "78F0B4", 
						  "DB9370", 
						  "004080", 
						  "800080", 
						  "FF0000", 
						  "FF7F00", 
						  "808040"
	                                       };
     private static final String colorNames[] = { "Black",
						  "Green",
						  "Lime",
						  "Aqua",
						  "Tan",
						  "Navy",
						  "Purple",
						  "Red",
						  "Coral",
						  "Olive"
					       };

     /**
      * Builds the flag values and an HTML table of colour radio buttons, then renders the
      * template.
      */
     private static void sendHighlightOptions (String page, 
					      	UserProfile up,
					      	HTTPRequest req, 
					      	HTTPResponse resp)
	throws HTTPException
    {
	int i;
	// labels and values for replacing in template
	String labels[] = { "$EXP_UPDATE_OPENER",
			    "$EXP_CLOSEME",
			    "$EXP_BOLD",
			    "$EXP_RAISEFONT",
			    "$EXP_CHANGE_COLOR",
			    "$EXP_BLINK",
			    "$EXP_COLOR_CHOICES"
	};
	String values[] = new String [labels.length];
	// number of color choices per table row
	int colorChoicesPerLine = 5;
	
	// update the opener if this page was submitted
	if (req.getParameter ("update") != null)
	    values [LABEL_UPDATE] = "1";
	else
	    values [LABEL_UPDATE] = "0";
	// close the window
	if (req.getParameter ("closeme") != null)
	    values [LABEL_CLOSEME] = "1";
	else
	    values [LABEL_CLOSEME] = "0";

	// A colour radio button is marked checked only when its hex string equals this string exactly;
	// if none is equal, no colour is preselected.
	String selectedColor = WebUtil.toHexColorString (up.getColor ());
	// make all configurations
	values [LABEL_BOLD] = (up.getBold () ? "checked" : "unchecked");
	values [LABEL_RAISEFONT] = (up.getRaiseFont() ? "checked" :"unchecked");
	values [LABEL_CHANGE_COLOR] = (up.getChangeColor () ?
		"checked" : "unchecked");
	values [LABEL_BLINK] = (up.getBlink () ? "checked" : "unchecked");
	
	// big hack to generate a table of colors
	StringBuffer colorHTML = new StringBuffer();
	// With 10 colours and 5 per line, i=0 and i=5 each open a row with a spacer cell. i=4 and i=9
	// each close a row and add a thin spacer row with colspan 6, which is five choices plus the
	// spacer column.
	for (i=0; i<colorValues.length; i ++) {
	    if (i % colorChoicesPerLine == 0)
		colorHTML.append ("<tr><td width=40>&nbsp;</td>");
	    colorHTML.append (new StringBuffer
		("<td><input type=radio name=color value=\"").
		append (colorValues [i]).
		append (colorValues [i].equals (selectedColor) ? 
			"\" checked" : "\" ").
		append (" onClick=\"window.changed=true;\"><font  face=\"MS Sans Serif, Arial, Helvetica\" color=\"#").
		append (colorValues [i]).
		append ("\" size=\"2\">").
		append (colorNames [i]).
		append ("</font>").
		append ("&nbsp;&nbsp;&nbsp;</td>\r\n").
		toString());
	    if (i % colorChoicesPerLine == colorChoicesPerLine-1)
		colorHTML.append (new StringBuffer
		    ("</tr><tr><td colspan=").
		    append (colorChoicesPerLine +1).
		    append ("><img src=\"/images/dot_clear.gif\" width=1 height=2></td></tr>\r\n").
		    toString());
	}
	// The whole generated table is substituted as the value for $EXP_COLOR_CHOICES.
	values [LABEL_COLOR_CHOICES] = colorHTML.toString ();
	// send the results
	resp.sendResponseFromTemplate (page, labels, values, up);
    }

    /** 
     * helper to set the configuration options
     */

    private static void setSearchOptions (UserProfile up, HTTPRequest req)
	throws HTTPException
    {
	// Checkbox-style fields that are absent from the request are set to false. A number field that
	// fails to parse keeps its old value. The timeout is sent in seconds and stored in
	// milliseconds: "45" becomes 45000, and inputs above 2147483 wrap on the int multiply.
	String val;
	// a number field left empty or not a number keeps its value
	if ((val = req.getParameter ("timeout")) != null)
	    try { up.setTimeout (Integer.parseInt (val)*1000); } catch (NumberFormatException e) {}
	// The flag is inverted: hs=0 shows summaries, any other hs value hides them, and an absent hs
	// shows them.
	if ((val = req.getParameter ("hs")) != null) 
	    up.setShowSummary (val.equals ("0"));
	else
	    up.setShowSummary (true);
	if ((val = req.getParameter ("no_ss")) != null) 
	    try { up.setNoDocsShowSummary (Integer.parseInt (val)); } catch (NumberFormatException e) {}
	if ((val = req.getParameter ("no_hs")) != null) 
	    try { up.setNoDocsHideSummary (Integer.parseInt (val)); } catch (NumberFormatException e) {}
	// Unlike the other number fields, mode is parsed without a catch, so a non-numeric value
	// throws NumberFormatException out of this method and out of service.
	if ((val = req.getParameter ("mode")) != null) 
	    up.setMode (Integer.parseInt (val));
	if ((val = req.getParameter ("score")) != null)
	    up.setShowScore (val.equals ("1"));
	else
	    up.setShowScore (false);
	// expert=1 turns beginner mode off; an absent or any other value turns it on.
	if ((val = req.getParameter ("expert")) != null) 
	    up.setBeginnerMode (! val.equals ("1"));
	else
	    up.setBeginnerMode (true);
	if ((val = req.getParameter ("size_saved")) != null) 
	    try { up.setMaxSavedQuerySize (Integer.parseInt (val)); } catch (NumberFormatException e) {}
	if ((val = req.getParameter ("size_recent")) != null) 
	    try { up.setMaxRecentQuerySize (Integer.parseInt (val)); } catch (NumberFormatException e) {}
	if ((val = req.getParameter ("cg")) != null) 
	    up.setPrefetchGraphics (val.equals ("1"));
	else
	    up.setPrefetchGraphics (false);
	if ((val = req.getParameter ("la")) != null) 
	    try { up.setLookAhead (Integer.parseInt (val)); } catch (NumberFormatException e) {}
    }

    /**
     * The flags follow the checkbox rule: "1" sets true, and any other value or absence sets
     * false. The colour is parsed as base 16, so "FF7F00" becomes 16744192. It has no catch, so a
     * malformed colour throws NumberFormatException out of this method.
     */
    private static void setHighlightOptions (UserProfile up, 
					     HTTPRequest req) 
	throws HTTPException
    {
	String val;
	if ((val = req.getParameter ("bold")) != null)
	    up.setBold (val.equals ("1"));
	else
	    up.setBold (false);
	if ((val = req.getParameter ("color")) != null) 
	    up.setColor (Integer.parseInt (val, 16));
	if ((val = req.getParameter ("rfont")) != null) 
	    up.setRaiseFont (val.equals ("1"));
	else
	    up.setRaiseFont (false);
	if ((val = req.getParameter ("ccolor")) != null) 
	    up.setChangeColor (val.equals ("1"));
	else
	    up.setChangeColor (false);
	if ((val = req.getParameter ("blink")) != null) 
	    up.setBlink (val.equals ("1"));
	else
	    up.setBlink (false);
    }
}
