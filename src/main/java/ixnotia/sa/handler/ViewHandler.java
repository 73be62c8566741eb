/*
 * Writes a two-row frameset page for viewing documents. A request for "/View" first needs the
 * user's stored search result. With none, or with zero hits, it redirects to "/SearchPage".
 * Otherwise the top frame loads "/DocPageTop" with the same query string and the lower frame
 * starts on "/loading.htm". Any other path gets a frameset whose top frame loads "/HitNavigation"
 * with the query string and whose lower frame shows "/blank.htm". In both branches the headers are
 * flushed before any body text is printed.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.IOException;
import java.io.PrintStream;

public class ViewHandler implements RequestHandler, WebConstants {
  
  public void service(HTTPRequest req, HTTPResponse res) throws IOException {
    PrintStream out = res.getPrintStream();
   
    if (req.getPath().equals("/View")) {//It's a link of search results
      //get search result
      SearchResult result = req.getUserStatus().getSearchResult(req, false);
      if (result == null || result.getTotalHitNo() == 0) {
        res.sendRedirect("/SearchPage");
        return;
      }

      // The expiry has to be set before flushHeaders, because headers can no longer change once
      // they are sent; the product here is -86,400,000.
      res.setExpires(-1000 * 60 * 24 * 60);
      res.flushHeaders(); 

      out.println("<title>Express: View selected documents</title>");
      out.println("<FRAMESET ROWS=\"92,*\"  BORDER=0 FRAMESPACING=0 FRAMEBORDER=NO>");
      out.println("<FRAME src=\"" + "/DocPageTop" + "?" + req.getParamString() + "\" NAME=\"RESULT_TOP_FRAME\" SCROLLING=\"NO\" MARGINWIDTH=0 MARGINHEIGHT=0>");
      out.println("<FRAME src=\"/loading.htm\" NAME=\"RESULT_DOC_FRAME\" MARGINWIDTH=10 MARGINHEIGHT=0>");      
      out.println("</FRAMESET>");

      out.flush();
    } else {
      res.setExpires(-1000 * 60 * 24 * 60);
      res.flushHeaders(); 
      out.println("<FRAMESET ROWS=\"62, *\" BORDER=0 FRAMEBORDER=\"NO\" FRAMESPACING=0>\r\n");
      out.println("<FRAME src=\"" + "/HitNavigation" + "?" + req.getParamString() + "\" " +
                   "NAME=\"VIEW_HIT_FRAME\" SCROLLING=\"NO\" MARGINWIDTH=0 MARGINHEIGHT=0>\r\n");
      out.println("<FRAME src=\"/blank.htm\" " +
                  "NAME=\"VIEW_MATCH_FRAME\" SCROLLING=\"NO\" MARGINWIDTH=0 MARGINHEIGHT=0>\r\n");
      out.println("</FRAMESET>\r\n");
      out.flush();
    }
    
  }
}
