package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.parser.Item;
import ixnotia.sa.util.HLPage;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.SyncObject;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

public class HLPageHandler implements RequestHandler, WebConstants {

    HTTPRequest req;
    HTTPResponse res;
    UserStatus user_status;
    UserProfile user_profile;

    public void service(HTTPRequest req, HTTPResponse res)
	    throws IOException {    
	this.req = req;
	this.res = res;
	user_status = req.getUserStatus();
	user_profile = user_status.getUserProfile();

	// check if this is a background document for HL
	if (req.getPath().equals("/HLPage")) 
	    sendHighlightPage();
	else
	    selectPage();
    }

    void sendHighlightPage() throws IOException {
	String doc_name;
	FileInputStream fis = null;
	File orig_doc = null;

	res.setExpires(-24*60*60*1000);	// 24 hours ago
	OutputStream o_stream = res.getOutputStream(); 
	PrintStream out = res.getPrintStream();

	//
	//  grab page, urlstring, and query string
	//

	// Constant time out 
	long start_time = System.currentTimeMillis();
	long time_out = 300000; // in milliseconds
	HLPage hl_page = HLPage.getHLPage(req.getUnEscapedParameter("pg"),
					  req.getParameter("qt"),
					  this.user_profile); 

	SyncObject sync_obj = hl_page.getProgressNotification();	
	
	String time_out_msg = "Timeout (" + (time_out/1000) +
	    " seconds) expires for highlighting " + 
	    WebUtil.htmlEscape(hl_page.getURLString()) + " [" +
	    WebUtil.htmlEscape(hl_page.getTermsString()) + "]";

	try {
	    // Send just the header information so the client knows a
	    // document is coming.
	    res.sendResponseLine();

	    // While the highlighted document is not there yet, we send a
	    // space character to the client, flush the output and check
	    // the returned error. If there is an error, we stop waiting
	    // since it probably means the client browser has shut down.
	    // We also check sync_obj.isDone() so the document is sent
	    // soon after the page is ready.

	    while (true) {
		try {
		    doc_name = hl_page.getHLDocName();
		    orig_doc = new File(WebContext.DIR_DATA + File.separator + "hldocs" +
					File.separator + doc_name);
		    fis = new FileInputStream(orig_doc);
		    break;
		} catch (FileNotFoundException fnfe) {
		    // Wait no longer than 10 seconds at a time and never
		    // past the time out, then try to open the document again.
		    long wait_time = time_out - 
			(System.currentTimeMillis() - start_time);
		    long min_time = 
			(wait_time < 10000) ? wait_time : 10000;

		    // a lost client connection shows up in checkError()
		    out.print(" ");  
		    out.flush();
		    if (!sync_obj.isDone() && min_time > 0 && !out.checkError()) {
			sync_obj.waitForNotify(min_time);
			continue;
		    }
		    break;
		}  // end of try/catch
	    } // end of while (true) 

	    res.setHeader("Content-Type", hl_page.getContentType());
	    res.flushHeaders();

	    byte[] buf = new byte[1024];
	    int	len;
	    
	    while (true) {
		if ((len = fis.read(buf)) == -1) {
		    o_stream.flush();
		    // Wait for more data, but not past the time out
		    long wait_time = time_out - 
			(System.currentTimeMillis() - start_time);
		    long min_time = 
			(wait_time < 10000) ? wait_time : 10000;
		    if (min_time > 0) {
			sync_obj.waitForNotify(min_time);
			wait_time = time_out - 
			    (System.currentTimeMillis() - start_time);
			min_time = 
			    (wait_time < 10000) ? wait_time : 10000;
		    }		    
		    if (sync_obj.isDone() || min_time <= 0) {
			while ((len = fis.read(buf)) != -1)
			    o_stream.write(buf, 0, len);
			o_stream.flush();
			if (!sync_obj.isDone())
			    out.println(time_out_msg);
			return;
		    }
		} else 
		    o_stream.write(buf, 0, len);
	    }   
	// A document that could not be opened ends up here as a
	// NullPointerException.
	} catch (NullPointerException npe) { 
	    // If highlighting is done the document should have been
	    // there; otherwise it is a time out.
	    res.flushHeaders();
	    if (sync_obj.isDone()) {
		out.println("I/O Error on " + orig_doc.getAbsolutePath());
	    } else
		out.println(time_out_msg);
	} finally {
	    // Log selected docs.	
	    if (fis != null)
		fis.close();
	    if (req.getParameter("preview")==null)
		setViewFlag(req, res);
	}
    }


    static void setViewFlag(HTTPRequest req, HTTPResponse res) {
	UserProfile user_profile = req.getUserStatus().getUserProfile();
	String cat_id = req.getCategoryID();
	String key = req.getUnEscapedParameter("pg");
     	if (res.getPrintStream().checkError())
	    return;
	SearchResult sr = req.getUserStatus().getSearchResult(req, false);
	Item item = (sr==null) ? null : sr.getHitItem(key);
	if (item != null) {
	    item.setStatus(2L);
	    item.clearStatus(1L);
	    Object[] srcs = item.getSources();
	    StringBuffer src_buf = new StringBuffer();
	    for (int i=0 ; i<srcs.length ; i++) {
		if (i>0) src_buf.append(", ");
		src_buf.append(SearchEngine.getSource((String)srcs[i]).getName());
	    }

	    // Log event
	    Log.event_log.println
		(user_profile.getUserId() + ", " +
		 "FINDER" + ", " +
		 Category.getCat(cat_id).getID() + ", " +
		 Category.getCat(cat_id).getName() + ", " +
		 "ViewDocument" + ", " +
		 "[" + WebUtil.unEscape(sr.getQueryString()) + "]" + ", " + 
		 key + ", " + "[" + src_buf + "]");
	}
    }

    void selectPage() throws IOException {
	res.setExpires(-24*60*60*1000);	// 24 hours ago
	// Select a single page.  Do the actual selection part
	//  by calling HLPage.getHLPage()

	SearchResult sr = user_status.getSearchResult(req, false);

	String query_str = req.getParameter("qt");
	String page = req.getUnEscapedParameter("pg");
	String opt = req.getParameter("op");
	if (page==null || sr==null) {
	    res.flushHeaders();
	    res.getPrintStream().println("incorrect parameters");
	    return;
	}

	Item item = sr.getHitItem(page);
	if (item!=null) {
	    if (opt==null || opt.equals("1")) {
		Vector selected_docs = user_status.getSelectedDocuments
		    (req.getCategoryID(), true); 
		int num_selected_docs = selected_docs.size();
		
		item.setStatus(1L);
		
		user_profile.setEnableHint(false);
		
		if (num_selected_docs < user_profile.getLookAhead()) {
		    
		    HLPage.getHLPage(page, query_str, user_profile); 
		    if (user_profile.getPrefetchGraphics()) {
			sendHighlightPage();
		    } else {
			res.flushHeaders();
			res.getPrintStream().println("ok");
		    }
		} else {
		    res.flushHeaders();
		    res.getPrintStream().println("ok");
		}
	    } else if (opt.equals("0")) {
		item.clearStatus(1L);
		res.flushHeaders();
		res.getPrintStream().println("ok");
	    } else if (opt.equals("2")) {
		HLPage.getHLPage(page, query_str, user_profile);
		if (user_profile.getPrefetchGraphics()) {
		    sendHighlightPage();
		} else {
		    res.flushHeaders();
		    res.getPrintStream().println("ok");
		}
	    }
	} else {
	    // Page not found in result list
	    Log.trace_log.println("Select a page not in result list - Ignored [" 
				  + page + "]");
	    HLPage.getHLPage(page, query_str, user_profile);
	    res.flushHeaders();
	    res.getPrintStream().println("ok - page not in result list");
	}
    }
}
