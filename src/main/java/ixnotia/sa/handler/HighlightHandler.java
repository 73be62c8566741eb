/*
 * Serves the highlighter frames as already-expired responses. The "/HighlightHome" path fills
 * highlight.htm with the page key and query terms, HTML-escaped and empty when missing; every
 * other path fills hl_frames_tmpl.htm with the request's parameter string as received.
 */
package ixnotia.sa.handler;

import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;

public class HighlightHandler implements RequestHandler, WebConstants {

    public void service(HTTPRequest req, HTTPResponse res) 
	throws IOException {
	res.setExpires(-24*60*60*1000);	// 24 hours ago

	if(req.getPath().equals("/HighlightHome")) {    
	    String [] names = {"$EXP_PAGE","$EXP_TERMS"};
	    String [] values = new String[names.length];

	    String page = req.getUnEscapedParameter("pg");
	    String terms = req.getUnEscapedParameter("qt");
	    // Both values are written into an HTML template, hence the escaping.
	    values[0] = (page==null)?"":WebUtil.htmlEscape(page);
	    values[1] = (terms==null)?"":WebUtil.htmlEscape(terms);

	    res.sendResponseFromTemplate("highlight.htm", names, values, 
				     req.getUserStatus().getUserProfile()); 
	} else {
	    String [] names = {"$EXP_PARAMS"};
	    String [] values = new String[names.length];

	    values[0] = req.getParamString();
	    
	    res.sendResponseFromTemplate("hl_frames_tmpl.htm", names, values);
	}

    }
}
