/*
 * Relays a form POST from the browser to a remote document, but only when the target URL equals
 * the host document of one of the SearchEngine sources. It streams the remote reply back with a
 * BASE tag, so relative links resolve against the address that actually answered. Any failure,
 * including an unknown URL, is logged and answered with the "post_err.htm" template showing the
 * escaped URL.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

public class PostHandler implements RequestHandler, WebConstants {
  /**
   * Send a POST request for a document. Only the URL of one of the server's sources is posted to.
   */
  public void service(HTTPRequest req, HTTPResponse resp)
      throws IOException {
    // never cache this page
    resp.setExpires(ALWAYS_EXPIRE);

    String url, data;

    url = req.getUnEscapedParameter("doc");
    data = req.getUnEscapedParameter("data");

    PrintStream out = resp.getPrintStream();
    DataInputStream in = null;

    try {
      boolean known = false;
      // The comparison is exact string equality, and every source is checked even after a match.
      String[] ids = SearchEngine.getAllSourceIDs();
      for (int i = 0; i < ids.length; i++) {
        SearchEngine source = SearchEngine.getSource(ids[i]);
        if (source != null && source.getHostDoc().equals(url))
          known = true;
      }
      // Thrown inside the try, so the request falls through to the error page instead of
      // propagating.
      if (!known)
        throw new IOException("not the URL of a source");

      URL u = new URL(url);
      URLConnection con = u.openConnection();
      con.setDoOutput(true);

      // The body must be written and the stream closed before getInputStream is called, because
      // that call sends the request.
      PrintStream wr = new PrintStream(con.getOutputStream());
      wr.print(data);
      wr.close();

      in = new DataInputStream(con.getInputStream());

      resp.flushHeaders();
      // Read after connecting, so this reflects any redirect that was followed.
      String base = con.getURL().toString();
      out.println("<BASE href=\"" + WebUtil.htmlEscape(base) + "\">");

      // output the header
      String line = in.readLine();
      if (line == null)
        line = "";
      // If the first line looks like an HTTP/1.1 status line, it and the header block up to the
      // first blank line are skipped. Otherwise that first line is part of the body and is echoed.
      if (line.indexOf("HTTP/1.1")!= -1) {
	  // skip all the lines until empty line
	  while (line.length() !=0)
	      line = in.readLine();
      } else
	  out.println(line);

      while ((line = in.readLine()) !=null)
	  out.println(line);
    } catch (Exception e) {
      // log the error
      Log.error_log.print(e.getMessage() + " Error posting to "+ url + " data: " + data +" ");
      Log.error_log.print(Log.LOG_LEVEL_ALL, e);

      resp.setExpires(ALWAYS_EXPIRE);
      resp.flushHeaders();

      String[] labels = {"$EXP_URL"};
      String[] value_array = new String[labels.length];

      value_array[0] = WebUtil.htmlEscape(url);

      resp.sendResponseFromTemplate("post_err.htm", labels, value_array);
    } finally {
      if (in != null)
        in.close();
    }

  }
}
