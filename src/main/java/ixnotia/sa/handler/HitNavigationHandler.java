/*
 * Builds the hit-navigation frame from hit_frame_tmpl.htm: a numbered OPTION list of titles,
 * parallel JavaScript arrays pgs (document keys) and srcs (major sources), and the index of the
 * current document. The list holds the user's selected documents for the category, or every hit of
 * the search result when none are selected or the "all" parameter is present. A requested page is
 * handed to HLPage and, if other documents are already selected, given status 1 first; the
 * selected list is then read again so it includes that page. service() sets the fields that
 * getAllHits() reads and fills.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.util.Vector;

public class HitNavigationHandler 
    implements RequestHandler, WebConstants {

    private UserStatus status;
    private UserProfile user_profile;
    private HTTPRequest req;
    int total_docs, current;
    private StringBuffer str_buf_docs = new StringBuffer();
    private StringBuffer str_buf_titles = new StringBuffer();
    private StringBuffer str_buf_srcs = new StringBuffer();
    private String query_string, page;
    private SearchResult sr;

    /**
     * Maximum length passed to WebUtil.cutString for titles; service() replaces it with 25 for
     * Internet Explorer and 22 otherwise.
     */
    private int title_len = 20;

    /**
     * Indexes into names and values; each must match the position of its placeholder in names.
     */
    private static final int LABEL_TOTAL		= 0;
    private static final int LABEL_CURRENT		= 1;
    private static final int LABEL_INIT_DOCS		= 2;
    private static final int LABEL_QUERY_STRING		= 3;
    private static final int LABEL_TITLES		= 4;
    private static final int LABEL_LOOKAHEAD		= 5;
    private static final int LABEL_PREVIEW		= 6;
    private static final int LABEL_HIDE_HIGHLIGHTER	= 7;

    private static final String [] names = {
	"$EXP_TOTAL",
	"$EXP_CURRENT",
	"$EXP_INIT_DOCS",
	"$EXP_QUERY_STRING",
	"$EXP_TITLES",
	"$EXP_LOOKAHEAD",
	"$EXP_PREVIEW",
	"$EXP_HIDE_HIGHLIGHTER"
    };

    private String [] values = new String[names.length];


    /**
     * Lists every hit from 0 to the total count. current starts at the result's last start number
     * and becomes the index of the last hit whose key equals page. Array indexes come from
     * total_docs, which is incremented once per hit, so on a fresh instance it ends equal to the
     * hit count.
     */
    private void getAllHits() {
	int total_hit_num = sr.getTotalHitNo(); 
	Vector hit_result_list = sr.getHitResults(0, total_hit_num);
	Item temp_item;
	current = sr.getLastStartNo();

	for (int i=0;i<total_hit_num;i++) {
	    temp_item = (Item)hit_result_list.elementAt(i);
	    if (page!=null && temp_item.getKey().equals(page)) {
		current = i;
	    }
	    // Here the number is cut together with the title, so it counts towards title_len, unlike
	    // the selected-documents list in service().
	    str_buf_titles.append("<OPTION> " + 
				  WebUtil.htmlEscape(WebUtil.cutString(""+(total_docs+1)+
					  ". "+(String)temp_item.getValue(),
					  title_len)) + "\r\n");
	    // Keys are escaped for use in JavaScript string literals.
	    str_buf_docs.append("pgs[" + total_docs + 
				"] = '" +
				WebUtil.javascriptEscape(
                                   (String)temp_item.getKey()) +
				"';\r\n");
	    str_buf_srcs.append("srcs[" + total_docs + 
				"] = '" +
				temp_item.getMajorSource()
				+ "';\r\n");

	    total_docs++; 
	}
    }

    public void service(HTTPRequest req, HTTPResponse response) 
	throws IOException {

	this.req  = req;

	status = req.getUserStatus();
	user_profile = status.getUserProfile();

	query_string = req.getParameter("qt");
	page = req.getUnEscapedParameter("pg");
	// Only the presence of "all" matters, not its value.
	int disp_all = (req.getParameter("all") == null) ? 0 : 1;

	sr = status.getSearchResult(req, false);

	Vector selected_docs = status.getSelectedDocuments(req.getCategoryID(),
							   true);
	if (page!=null) {
	    // Mark the page selected only if there are already
	    // selected documents.
	    if (selected_docs.size() > 0) {
		// Without a search result nothing is marked, but HLPage is still called below.
		Item item = (sr==null)?null:sr.getHitItem(page);
		if (item!=null) item.setStatus(1L);
	    }
	    HLPage.getHLPage(page, query_string, user_profile);
	}

	// get selectedDocs again for the added page
	selected_docs = status.getSelectedDocuments(req.getCategoryID(),true);

	if (req.isInternetExplorer()) title_len = 25;
	else title_len = 22;

	int total_docs_new = selected_docs.size(); 
	// Example: with 3 selected documents and no "all", the else branch lists those 3; with none
	// selected and no search result, the else branch runs with 0 and leaves every list empty.
	if (sr != null && (total_docs_new == 0 || disp_all == 1)) {
	    getAllHits();
	} else {
	    total_docs = total_docs_new;
	    // The first entry stays current when page is missing or not among the selected documents.
	    current = 0;
	    Item temp_item;
	    for (int i=0;i<total_docs;i++) {
		temp_item = (Item)selected_docs.elementAt(i);
		if (page!=null && page.equals(temp_item.getKey()))
		    current=i;
		// Only the title is cut here; the number is prefixed afterwards.
		str_buf_titles.append("<OPTION> " + 
					WebUtil.htmlEscape(""+(i+1)+
					       ". "+WebUtil.cutString((String)temp_item.getValue(),
					       title_len)) + "\r\n");

		// Keys are escaped for use in JavaScript string literals.
		str_buf_docs.append("pgs[" + i + 
				    "] = '" + 
				    WebUtil.javascriptEscape(
                                        (String)temp_item.getKey()) +
				    "';\r\n");
		str_buf_srcs.append("srcs[" + i + 
			    "] = '" + 
			    temp_item.getMajorSource() + 
			    "';\r\n");
	    } 
	}

	values[LABEL_TOTAL] = String.valueOf(total_docs);
	values[LABEL_CURRENT] = String.valueOf(current);
	values[LABEL_INIT_DOCS] = str_buf_docs.toString() + 
	    str_buf_srcs.toString();
	values[LABEL_TITLES] = str_buf_titles.toString();
	values[LABEL_HIDE_HIGHLIGHTER] = 
	    user_profile.getHideHighlighter() ? "1" : "0";

	// Null when the request has no "qt" parameter.
	values[LABEL_QUERY_STRING] = query_string; 
	values[LABEL_LOOKAHEAD] = String.valueOf(user_profile.getLookAhead());
	values[LABEL_PREVIEW] = user_profile.getPrefetchGraphics() ? "1" : "0";

	response.setExpires(-24*60*60*1000);	// 24 hours ago
	response.sendResponseFromTemplate("hit_frame_tmpl.htm", names, 
					  values, user_profile);
    }
}
