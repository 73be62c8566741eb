/*
 * Sends one category's description to the guide URL in WebContext.channelInfo on a
 * minimum-priority background thread. The fields are posted as form data, and the reply is read
 * line by line. Any non-empty line not starting with '0' is logged as an error.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.WebContext;
import ixnotia.sa.wserver.WebServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

class ReportThread extends Thread {
    Category cat;

    public ReportThread(Category cat) {
	super("CategoryReport");
	this.cat = cat;

	setPriority(Thread.MIN_PRIORITY);
	// The thread starts inside the constructor, so constructing a ReportThread is enough to send
	// the report.
	start();
    }

    public void run() {
	if (WebContext.channelInfo == null
	    ||WebContext.channelInfo.length() == 0) {
	    Log.trace_log.println(Log.LOG_LEVEL_ALL, "No category guide " +
						  "URL specified");
	    // This return happens before the try block, so the finally does not run and the active
	    // timestamp is left unchanged.
	    return;
	}

	DataInputStream in = null;
	try {
	    URL u = new URL(WebContext.channelInfo);
	    URLConnection con = u.openConnection();
	    con.setDoOutput(true);

	    PrintStream wr = new PrintStream(con.getOutputStream());

	    wr.print("name=" + WebUtil.escape(cat.getName()));
	    wr.print("&id=" + WebUtil.escape(cat.getID()));
	    wr.print("&description=" + WebUtil.escape(cat.getDescription()));
	    wr.print("&keywords=" + WebUtil.escape(WebUtil.getString(cat.getKeywords())));

	    // If the parent does not resolve to a category, parent_name is posted as an empty value.
	    Category pc = Category.getCat(cat.getParent());

	    wr.print("&parent_id=" + WebUtil.escape(cat.getParent()));
	    wr.print("&parent_name=" + WebUtil.escape(pc==null?"":pc.getName()));

	    wr.print("&type=" + cat.getType());
	    wr.print("&creator=" + WebUtil.escape(cat.getCreator()));

	    wr.close();

	    String line;
	    in = new DataInputStream(con.getInputStream());

	    // Empty reply lines are ignored. Every other line is checked separately, so one reply can
	    // log several errors.
	    while ((line = in.readLine()) != null) {
		// if we get back anything but 0 at the beginning, we have a problem
		if (line.length() > 0 && line.charAt(0) != '0')
		    Log.error_log.println("Error submitting category "
					  +cat.getName()
					  +" [id: "
					  +cat.getID()
					  +"] "
					  +line);
	    }
	} catch (Exception e) {
	    Log.error_log.println("Exception when sending category ["
				  +cat.getName()
				  +"]");
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	}
	finally {
	    try {
		if (in != null)
		    in.close();
	    } catch (IOException e) {}
	    // Runs after both success and failure of the send.
	    WebServer.setActiveTimestamp();
	}
    }
}
