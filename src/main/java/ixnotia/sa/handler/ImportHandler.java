package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ChannelUpdateThread;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class ImportHandler implements RequestHandler, WebConstants {
	public static final String STATUS_NOT_MODIFIED = "0";
	public static final String STATUS_NOT_EXIST = "1";
	public static final String STATUS_UPDATE = "2";
	
	/**
	 * Set at the top of each service call and read by the helpers in place of arguments.
	 */
	HTTPRequest req;
	HTTPResponse res;
	Vector ids;
	String src;
	
	public void service(HTTPRequest _req, HTTPResponse _res) throws IOException {
		req = _req;
		res = _res;
		
		String path = req.getPath();
		
		src = req.getUnEscapedParameter("src");
		ids = req.getUnEscapedParameterVector("id");
		// When several flags are present, list wins over import, and import wins over manage.
		if(path.equals("/admin/Import") || path.equals("/Import")) {
			if(req.getParameter("list") != null) {
				getChannelList();
			} else if(req.getParameter("import") != null) {
				importChannels();
			} else if(req.getParameter("manage") != null) {
       			manageLocalChannels();           
			} else {
				String tags[] = new String [] {"$EXP_MESSAGE", "$EXP_SRC"};
				String values[] = new String[tags.length];
				values[0] = "";
				values[1] = "";
				res.sendResponseFromTemplate("admin_import.htm", tags, values, null);
			}
		} else {
			// With no id parameter the caller gets the plain-text list of every public category;
			// with ids it gets a file holding just those categories.
			if(ids == null || ids.size() == 0) 
				exportList();
			else exportChannels();
		}
	}
	
	void getChannelList() throws IOException {
		// Without a source host there is nothing to fetch, so the page asks for a host and port.
		if(src == null || src.length() == 0) {
			sendImportPage("Please enter the hostname and port of the Express you are importing from.");
			return;
		}

		DataInputStream in = null;
		StringBuffer channel_list = new StringBuffer();
		boolean has_foreign_chl = false;
		int chl_count = 0;
		String error_status = null;
		
		try {
			URL u = new URL("http://" + src + "/Export");
			in = new DataInputStream(u.openStream());
			String line;
			String value, key;
			String name = "", id = "", descr = "", creator = "";
			
			// The feed is a series of records, one field per line, with a blank line closing each
			// record. A record is only handled when a blank line arrives after its id, so a last
			// record with no closing blank line is not listed.
			while((line = in.readLine()) != null) {
				if(line.length() == 0 && id.length() > 0) {
					Category c = Category.getCat(id, true);
					// A remote category is offered when there is no local one, the local one is
					// not loaded, or it has another creator. A loaded local copy from the same
					// creator is left out. A different creator adds a '*' mark and the overwrite
					// warning.
					if(c == null || !c.isLoaded() || !c.getCreator().equals(creator)) {
						channel_list.append("<tr><td align=right valign=top><input type=checkbox name=id value=\"" + WebUtil.htmlEscape(id) + "\">&nbsp;</td><td>");
						if(c != null && c.isLoaded() && !c.getCreator().equals(creator)) {
							channel_list.append("*&nbsp;");
							has_foreign_chl = true;
						}
						channel_list.append("<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\"><b>" + WebUtil.htmlEscape(name) + "</b><br>" + 
					    	WebUtil.htmlEscape(descr) +"</font></td></tr>");
						chl_count++;
					}

					// Cleared so the next record does not take on fields from this one.
					name = descr = id = creator = "";
				}
				// ': ' is tried before '=', so "name: a=b" gives key "name" and value "a=b", and
				// "id=7" gives key "id" and value "7". Lines with neither, including the blank
				// separators, are skipped.
				int idx = line.indexOf(": ");
				if(idx == -1) {
					idx = line.indexOf("=");
					if(idx == -1) continue;
					key = line.substring(0, idx);
					value = line.substring(idx+1);
				} else {
					key = line.substring(0, idx);
					value = line.substring(idx+2);
				}

				if(key.equalsIgnoreCase("name"))
					name = value;
				else if(key.equalsIgnoreCase("id"))
					id = value;
				else if(key.equalsIgnoreCase("description"))
					descr = value;
				else if(key.equalsIgnoreCase("creator"))
					creator = value;
				else if(key.equalsIgnoreCase("type")) {
					try {
						Integer.parseInt(value.trim());
					} catch (NumberFormatException e) {	
						
					}
				}
			}			
		} catch (Exception e) {
			Log.error_log.println("Exception when getting import list from "+ src);
			Log.error_log.print(Log.LOG_LEVEL_ALL,e);
			error_status = "Error: unable to connect to host " + src;
		} finally {
			try{
				if(in != null) in.close();
			}catch (IOException io_e){
			}
		}
		if(error_status != null) {
			sendImportPage(error_status);
			return;
		}
		String tags[] = new String [] {"$EXP_CHANNEL_LIST", "$EXP_SRC"};
		String values[] = new String[tags.length];
		// chl_count counts only the rows actually offered, not every record in the feed.
		values[0] = "<tr><td colspan=2 align=left><font size=\"2\" face=\"MS Sans Serif, Arial, Helvetica\">Express has found <b>" + 
					chl_count + "</b> public categories on <b>" + WebUtil.htmlEscape(src) + "</b>" + ":</font></td></tr>\r\n" + channel_list.toString();
		if(has_foreign_chl) {
			values[0] += "<tr><td colspan=2 align=left height=30 valign=bottom><font face=\"MS Sans Serif, Arial, Helvetica\"  size=\"2\" color=\"#9966cc\">* Warning: You already have this category, but it's from a different creator. Importing will overwrite your version.</font></td></tr>\r\n";
		}
		values[1] = WebUtil.htmlEscape(src);
		res.sendResponseFromTemplate("admin_import_list.htm", tags, values, null);
	}
	
	void importChannels() throws IOException {
		String status = null;
		// In seconds; it is multiplied by 1000 for join, so the wait is at most two minutes.
		long timeout = 2*60;
		
		if(ids != null && ids.size() > 0) {
			// Ids with no local category get a placeholder: type 2, creator src, marked not
			// loaded. Its name comes from a request parameter named by the id itself, or else the
			// id.
			for(int i=ids.size() - 1; i >=0; i--) {
				String id = (String)ids.elementAt(i);
				Category c = Category.getCat(id, true);
				if(c == null) {
					String name = req.getUnEscapedParameter(id);
					if(name == null) name = id;
					c = new Category();
					c.setID(id);
					c.setType(2);
					c.setName(name);
					c.setCreator(src);
					c.setLoaded(false);
					Category.addCat(c);
				}
			}
			// Exact string comparison with "servername:port"; the placeholders above are already
			// added by the time this check runs.
			if(src.equals(WebContext.getServerName() + ":" + WebContext.getPort())) {					
				status = "Status: You can not import categories from your own computer.";
			} else {
				Log.channel_log.println("Import categories from " + src + " " + ids);
				Thread t = new ChannelUpdateThread(src, ids, true);
				// Only with the wait flag does the handler block on the thread; isAlive then
				// decides which status message is shown.
				if(req.getParameter("wait") != null) {
					try {
						t.join(timeout * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if(t.isAlive())
				 	status = "Status: Express is importing the selected categories.";
				else
					status = "Status: Express has finished importing the selected categories.";
			}
		} 
		// With no ids selected, status stays null and the page shows an empty message.
		sendImportPage(status);
	}
	
	void manageLocalChannels() throws IOException {
		boolean do_save = false;
		
		// Each flag is checked on its own, so one request can apply several changes.
		if(req.getParameter("makelocal") != null) {
			Category.setLocalAll();
			do_save = true;
		} 
		if(req.getParameter("resetupdate") != null) {
			// freq is in days and is converted to milliseconds, for example 7 × 86,400,000 =
			// 604,800,000.
			Category.setUpdateFrequencyAll(Long.parseLong(req.getUnEscapedParameter("freq")) * 24 * 60 * 60 * 1000);
			do_save = true;
		} 
		if(req.getParameter("resetcreator") != null) {
			Category.setCreatorAll(req.getUnEscapedParameter("creator"));
			do_save = true;
		} 
		if(req.getParameter("resetstartpage") != null) {
			Category.setStartPageAll();
			do_save = true;
		}
		String status = "";
		if(do_save) {
			status = "Status: Your local category management settings have been changed.";			
		}
		sendImportPage(status);
		// Saving happens after the page has been sent.
		if(do_save) Category.saveAll();
	}
	
	void exportList() throws IOException {
		res.setHeader("Content-Type", "text/plain");
		// An expiry one day in the past keeps clients from caching the list.
		res.setExpires(-86400*1000);
		PrintStream out = res.getPrintStream();
		res.flushHeaders();
		Vector cv = Category.getCategories(true);
		int cs = cv.size();
		for(int i=0; i<cs; i++) {
			String id = (String)cv.elementAt(i);
			Category cat = Category.getCat(id, false);
			// Only categories that exist, are loaded and are not private are written.
			if(cat == null || !cat.isLoaded() || cat.isPrivate()) {
				continue;
			}
			Category.toGuideFormat(out, cat);
		}
	}
	
	void exportChannels() throws IOException {
		if(ids == null || ids.size() == 0) {
			res.setExpires(-86400*1000);
			res.flushHeaders();
			return;
		}
		
		// Maps each id to the name sent in the request parameter named by that id; ids with no
		// such parameter have no entry.
		Hashtable names = new Hashtable();
		for(int i=0; i<ids.size(); i++) {
			String tmp = (String)ids.elementAt(i);
			tmp = req.getUnEscapedParameter(tmp);
			if(tmp != null) names.put(ids.elementAt(i), tmp);
		}	

		String temp_dir = WebContext.DIR_DATA + File.separator + "export";
		// A random name in the data export directory; the file is deleted once it has been sent.
		String fn = temp_dir + File.separator + WebUtil.randomFilename(null, "cat", temp_dir);
		File f = new File(fn);
		Category.export(fn, ids, names);
		// If Category.export left no file behind, the client gets a 404.
		if(f.exists()) { 
			res.setExpires(-86400*1000);
			res.sendFile(fn);
			f.delete();
		} else {
			throw new HTTPException(404, "Export error");
		}
	}
	
	/**
	 * Shows the import page with an optional status line and the last source host, escaped for
	 * HTML.
	 */
	void sendImportPage(String message) throws IOException {
		String tags[] = new String [] {"$EXP_MESSAGE", "$EXP_SRC"};
		String values[] = new String[tags.length];
		values[0] = (message != null ? message : "");
		values[1] = (src != null ? WebUtil.htmlEscape(src) : "");
		res.sendResponseFromTemplate("admin_import.htm", tags, values, null);
	}
}
