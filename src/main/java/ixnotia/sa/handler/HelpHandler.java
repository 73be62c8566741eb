/*
 * Serves the help page for the request's category by filling help_tmpl.htm. With no "page"
 * parameter, the category type chooses a JavaScript list of subtopic objects and a fallback help
 * document, and the category's own help file is used whenever it has one. With a "page" parameter,
 * and always for the "_guide" category, the "Web" category's name and help file are used instead
 * and the escaped page name goes to the template. Responses may be cached for 24 hours.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;

public class HelpHandler implements RequestHandler,WebConstants {
    public void service(HTTPRequest req, HTTPResponse res)
	throws IOException {
	res.setExpires(24*60*60*1000);	// 24 hours from now

	String cat_id = req.getCategoryID();
	String page = req.getParameter("page");

	Category cat = Category.getCat(cat_id);
	String help_page = cat.getHelpFile();

	// Build the sub topic list here.
	// The Results List and type-specific items for the distrib and
	// link categories are hardcoded.

	String[] names = {"$EXP_CHANNEL_HELP","$EXP_LEFT_FRAME","$EXP_CHANNEL",
	    "$EXP_DATA", "$EXP_PULLEDDOWN", "$EXP_HIGHLIGHTNUM", "$EXP_PAGE"};
	// Slots not set below stay null: 4 and 5 are set only when no page was asked for, 6 only when
	// one was, and 3 also stays null for a category type other than 0, 1 or 2.
	String[] values = new String[names.length];

	values[1] = "chanlist.htm"; 
	values[2] = cat.getName();
	// Forcing a page here sends the guide category down the "Web" branch below.
	if (cat.getID().equals("_guide")) page = "subscribe.htm";

	if (help_page.length() > 0) {
	    if (help_page.indexOf("/") != 0 &&
		help_page.indexOf("http://") != 0) {
		String help_url = "/categories/" + cat.getID() + "/" + 
		    help_page;
		help_page = help_url;
	    }
	}

	// Stays the document only when no page was asked for and the type matches no case.
	values[0] = "/blank.htm";

	// Build the help data from the category type only if no page
	// was requested.
	if (page == null) {
	    values[4] = "1";
	    values[5] = "-1";
	    switch (cat.getType()) {
	    case 0:
		values[3] = "sub2[0] = new subTopicObj(\"Using the Results List\", \"resultlist\" , 0 , \"/help/categories/result_list.htm\");";
		values[3] += "sub2[1] = new subTopicObj(\"Viewing results\", \"distribresults\" , 1 , \"/help/categories/distrib_results.htm\");";
		values[3] += "sub2[2] = new subTopicObj(\"Getting Help for another category\", \"otherchannel\" , 2 , \"/help/categories/Other_channel.htm\");";
		values[0] = (help_page.length()>0) ? help_page :
		    "/help/generic_distrib.htm"; 
		break;
	    case 1:
		values[3] = "sub2[0] = new subTopicObj(\"Viewing results\", \"searchresults\" , 0 , \"/help/categories/search_results.htm\");";
		values[3] += "sub2[1] = new subTopicObj(\"Getting Help for another category\", \"otherchannel\" , 1 , \"/help/categories/Other_channel.htm\");";
		values[0] = (help_page.length()>0) ? help_page :
		    "/help/generic_link.htm";
		break;
	    case 2:
		values[3] = "sub2[0] = new subTopicObj(\"Getting Help for another category\", \"otherchannel\" , 0 , \"/help/categories/Other_channel.htm\");";
		values[0] = (help_page.length()>0) ? help_page :
		    "/help/generic_content.htm";
	    } 
	} else { // a page was requested: use the Web category's help
	    Category web_cat = Category.getCat("Web");
	    String web_help_page = web_cat.getHelpFile();

	    values[2] = web_cat.getName();
	    values[3] = "sub2[0] = new subTopicObj(\"Using the Results List\", \"resultlist\" , 0 , \"/help/categories/result_list.htm\");";
	    values[3] += "sub2[1] = new subTopicObj(\"Viewing results\", \"distribresults\" , 1 , \"/help/categories/distrib_results.htm\");";
	    values[3] += "sub2[2] = new subTopicObj(\"Getting Help for another category\", \"otherchannel\" , 2 , \"/help/categories/Other_channel.htm\");";

	    values[0] = "/categories/" + web_cat.getID() +
		"/" + web_help_page;
	    values[6] = WebUtil.htmlEscape(page);
	} 

	res.sendResponseFromTemplate("help_tmpl.htm", names, values, 
				     req.getUserStatus().getUserProfile()); 
    }
}
