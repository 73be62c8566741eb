/*
 * Answers the home page, a login warm-up request and file requests, choosing the base directory
 * and cache lifetime from the path's leading segment. Ad cache, hldocs, user log and categories
 * paths are read from the data directory, and template, help and everything else from the web
 * root. HTML under categories, template and help is rendered as a template with the user's
 * profile, while other content is sent raw. Each file path first passes resolvePath, which answers
 * 404 when the canonical target leaves its base directory.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPException;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class FileHandler implements RequestHandler, WebConstants {

	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		String path = req.getPath();
		if (path.equals("/") || path.equals("/GoCategory") || path.equals("/login/GetReady"))
		{
			// The fixed image is sent first; afterwards, for a known uid, each subscribed category
			// is loaded through Category.getCat and the profile's first-time flag is cleared.
			if (path.equals("/login/GetReady")) {
				String f = "/images/dot_clear.gif";
				res.setHeader("Content-Type", WebContext.guessContentType(f));				
				res.setExpires(ALWAYS_EXPIRE);// expired immediately.
				res.sendFile(new StringBuffer(WebContext.ROOT).append(f).toString());

				String uid = req.getUnEscapedParameter("uid");
				if (uid!=null)
				{
					UserStatus us = WebContext.getUserStatus(uid, true, false);
					if (us!=null) {
						UserProfile up = us.getUserProfile();
						Vector catList = up.getCategoryList();
						for (int i=0; i<catList.size(); i++) {
							String categoryID = (String)catList.elementAt(i);
							Category.getCat(categoryID, true);
						}
						if (up.getFirstTime()) {						
							up.setFirstTime(false);
						}
					}
				}				
			} else {
				// Go Home Page.
				sendHomePage(req, res);	
			}			

		} else if (path.indexOf(new StringBuffer("/").append(WebContext.DIR_USER_AD_CACHE).append("/").toString())==0 ||
		   path.indexOf("/hldocs/")==0 || 
		   path.indexOf(new StringBuffer("/").append(WebContext.DIR_USER_LOG).append("/").toString())==0) {
			// These prefixes must start at position 0, and they are served from the data directory
			// with a one-day expiry.
			res.setHeader("Content-Type", WebContext.guessContentType(path));			
			res.setExpires(ONE_DAY);// expire one day later.
			res.sendFile(resolvePath(WebContext.DIR_DATA, path));
		
		}	else if (path.indexOf("/categories/")==0) {
			String type = WebContext.guessContentType(path);
			res.setHeader("Content-Type", type);
			res.setExpires(ONE_DAY);// expire one day later.	
			
			// HTML under categories is filled as a template using the requester's profile, with no
			// placeholder arrays.
			if (type.equals("text/html")) {
				res.sendResponseFromTemplateFile(
					resolvePath(WebContext.DIR_DATA, path), null, null, req.getUserStatus().getUserProfile());
			} else {
				res.sendFile(resolvePath(WebContext.DIR_DATA, path));
			}															
			
		} else if (path.indexOf("/template/")==0 || path.indexOf("/help/")==0) {
			String type = WebContext.guessContentType(path);
			res.setHeader("Content-Type", type);
			res.setExpires(ONE_DAY);// expire one day later.	
			
			if (type.equals("text/html")) {
				res.sendResponseFromTemplateFile(
					resolvePath(WebContext.ROOT, path), null, null, req.getUserStatus().getUserProfile());							
			} else {
				res.sendFile(resolvePath(WebContext.ROOT, path));
			}			  
			
		} else { // other static files..
			// The fallback streams the file from the web root in 1024-byte chunks, with
			// Content-Length taken from the file size. A missing file becomes a 404, and the
			// stream is closed in every case.
			FileInputStream fis = null;
			try {
				OutputStream out = res.getOutputStream();
				File f = new File(resolvePath(WebContext.ROOT, path));
				fis = new FileInputStream(f);
		
				res.setHeader("Content-Type", WebContext.guessContentType(f.getName()));
				res.setHeader("Content-Length", Long.toString(f.length()));
				res.setExpires(ONE_DAY);// expire one day later.
			
				res.flushHeaders();
				byte buffer[] = new byte[1024];
				int numbytes;
		
				while ( (numbytes = fis.read(buffer)) != -1 ) {
					out.write(buffer, 0, numbytes);
				}
			} catch (FileNotFoundException ex) {
				throw new HTTPException(404, new StringBuffer("File Not Found - Couldn't open file ").append(path).toString());
			} finally {
				if (fis != null)
					fis.close();
			}
		}
	}  

	/**
	 * Joins base and path, then compares canonical forms. For example, with base "/web", the path
	 * "/a.gif" gives target "/web/a.gif", which starts with "/web/" and passes. The path
	 * "/../etc/x" gives "/etc/x" and throws 404. The second test also accepts the base directory
	 * itself, and the returned value is the joined, non-canonical string.
	 */
	private static String resolvePath(String base, String path) throws IOException {
		String full = new StringBuffer(base).append(path).toString();
		String dir = new File(new StringBuffer(base).append("/").toString()).getCanonicalPath();
		if (!dir.endsWith(File.separator))
			dir = dir + File.separator;
		String target = new File(full).getCanonicalPath();
		if (!target.startsWith(dir) && !(target + File.separator).equals(dir))
			throw new HTTPException(404, new StringBuffer("File Not Found - Couldn't open file ").append(path).toString());
		return full;
	}

	/**
	 * For /GoCategory, each id parameter is subscribed, last one first, before the home template
	 * is filled with the navigation parameter, frame URL, ad path and ad timeout.
	 */
	private void sendHomePage(HTTPRequest req, HTTPResponse res) throws HTTPException {
		String query = req.getParameter("cat");
		
		if (req.getPath().equals("/GoCategory")) {
			Vector ids = req.getUnEscapedParameterVector("id");
			if (ids!=null) {
				UserProfile up = req.getUserStatus().getUserProfile();
				for (int i=ids.size()-1; i>=0; i--) {			
					up.subscribeCategory((String)ids.elementAt(i));
				}
			}
		}
		
		String catURL = req.getUnEscapedParameter("catpg");
		String param_str = req.getParamString();
		
		// Make it expire immediately.
		res.setExpires(ALWAYS_EXPIRE); // one day before.
		
		String[] explicate_str = {	"$EXP_NAV_PARAM", "$EXP_FINDER_PAGE",
              						"$EXP_AD", "$EXP_TIMEOUT_AD"};
		String[] explicate_content = new String[explicate_str.length];
		
		// With cat=5 this becomes "cat=5"; without cat it is empty.
		explicate_content[0] = query==null?"":new StringBuffer("cat=").append(query).toString();
		// catpg is used only when it starts with "/", HTML-escaped. Otherwise the frame points at
		// /Category with the request's own parameter string, such as "/Category?cat=5".
		if (catURL!=null && catURL.startsWith("/")) 
 			explicate_content[1] = WebUtil.htmlEscape(catURL);
 		else
 			explicate_content[1] = new StringBuffer("/Category?").append(param_str==null?"":param_str).toString();
      
		explicate_content[2] = "/IxnotiaAd";
		explicate_content[3] = String.valueOf(WebContext.adTimeout);
			
		res.sendResponseFromTemplate("home_tmpl.htm", explicate_str, explicate_content);		 
	}
}
