/*
 * Handles an ad click by sending the request's parameter string to the ad jump host, either
 * directly or through the configured HTTP proxy. It reads the gateway's reply headers for a
 * Location line and redirects the user there. After the redirect it writes an ADCLICK event with
 * the user id, the current category and the ad id parsed from the parameters. Any failure is
 * logged and rethrown as an HTTPException, and the socket is closed in the finally block.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

/**
 * Redirects the user to the clicked upon ad
 */

public class AdClickHandler implements RequestHandler, WebConstants {

  /** Sends out the redirection through the Gateway
   * @param req User's request
   * @param res Response to user
   * @exception IOException if an exception occurs
   */
  public void service(HTTPRequest req, HTTPResponse res) throws IOException {
    Socket socket = null;
    try {
      // Sets the expiry one day back (24*60*60*1000 = 86,400,000 ms before now) so the redirect
      // response is already stale.
      res.setExpires(-24*60*60*1000);
      // Both values are spliced into raw request lines below, so a CR or LF left in them would
      // start an extra header or end the header block early.
      String paramString = stripLineBreaks(req.getParamString());
      String userAgent = stripLineBreaks(req.getHeader("User-Agent"));
      // connect to the dclick gateway
      String host = IxnotiaAdHandler.adJumpHost;
      int port = IxnotiaAdHandler.adJumpPort;
      int useProxy = 0;
      String obParam = "OPT_OUT";
      String httpProxyHost = WebContext.getHTTPProxyHost();
      // A non-empty proxy host sends the socket to the proxy instead. A non-numeric proxy port
      // makes parseInt throw, which the outer catch reports.
      if (httpProxyHost.length()>0) {
        useProxy = 1;
        String httpProxyPort = WebContext.getHTTPProxyPort();
        port = (Integer.parseInt(httpProxyPort));
        host = httpProxyHost;
      }
      socket = new Socket(host, port);
      PrintStream out = new PrintStream(socket.getOutputStream());
      // Through a proxy, the request line must name the real gateway host and port as an absolute
      // URL. A direct connection sends only the path and query.
      if (useProxy!=0) {
        out.print("GET http://"+IxnotiaAdHandler.adJumpHost+":"+IxnotiaAdHandler.adJumpPort+paramString +" HTTP/1.0\r\n"+
                "User-Agent: "+userAgent +"\r\n"+
                "Accept: text/html\r\n"+
                "Cookie: id="+obParam+
                "\r\n\r\n");
      } else {
        out.print("GET " + paramString +" HTTP/1.0\r\n"+
                "User-Agent: "+userAgent +"\r\n"+
                "Accept: text/html\r\n"+
                "Cookie: id="+obParam+
                "\r\n\r\n");

      }
      // Read gateway reply
      DataInputStream fromGateway =
              new DataInputStream(socket.getInputStream());
      String str;
      String redirect = null;
      StringBuffer response = new StringBuffer();
      // Reads header lines until the first blank line or end of stream. If several Location lines
      // appear, the last one wins, and every line is kept for the error log.
      while ((str=fromGateway.readLine()) != null && str.length() != 0) {
        int index = str.indexOf("Location: ");
        if (index!=-1) {
          redirect = str.substring(index+"Location: ".length());
        }
        response.append(str+'\r'+'\n');
      }
      socket.close();
      if (redirect == null) {
        Log.error_log.println("Error redirecting. Response:");
        Log.error_log.println(response.toString());
        throw new HTTPException("Ad not redirected, connect to ad.doubleclick.net"+paramString);
      }
      // send the user to the ad target
      Log.trace_log.println(Log.LOG_LEVEL_ALL,"Ad click redirected to: ["+redirect+"]");
      // The redirect is sent before the click is logged, so a logging failure still throws after
      // the user has been redirected.
      res.sendRedirect(redirect);
      // log the user's click
      String catid = req.getCategoryID();
      UserProfile userProfile = req.getUserStatus().getUserProfile();
      String adid = null;
      try {
        int ind, endInd;
        // The ad id lies between "cat=" and the next ';', e.g. ";cat=abc;ord=1" gives "abc".
        // Without "cat=" or a following ';' substring throws and the event records NoAdID.
        ind = paramString.indexOf("cat=");
        endInd = (ind == -1) ? -1 : paramString.indexOf(";",ind);
        adid = paramString.substring(ind+"cat=".length(),endInd);
      } catch (Exception e) {
        Log.error_log.println("Can not find category id in ad link: "+paramString);
      }
      // The ad id is also looked up as a category, and its name is written as empty when no such
      // category exists.
      Log.event_log.println(userProfile.getUserId()+", "+"ADCLICK"+", "+
              catid+", "+Category.getCat(catid).getName()+", "+
              ((adid!=null)?(adid + ", " + (Category.getCat(adid) == null ? "" :
                      Category.getCat(adid).getName())):"NoAdID"));

    } catch(Exception e) {
      Log.error_log.println("Ad click error "+e.getMessage());
      Log.error_log.print(Log.LOG_LEVEL_ALL,e);
      // This catch also wraps the HTTPException thrown for a missing Location, so callers only
      // ever see this generic message.
      throw new HTTPException("Ad click through could not be processed");
    } finally {
      // The socket stays null when the connection attempt fails, and it is closed again here even
      // after the normal close.
      if (socket != null) {
        socket.close();
      }
    }
  }

  /**
   * Removes every CR and LF and keeps other characters in order, for example "a\r\nb" becomes
   * "ab". Null is passed through as null.
   */
  private static String stripLineBreaks(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\r' && c != '\n') {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
