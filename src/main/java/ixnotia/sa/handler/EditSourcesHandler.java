/*
 * Serves the admin page for viewing, adding, editing and removing search sources, plus the form
 * posts that change them and a source report. service stores the request, the response and the
 * "id" parameter in fields that every helper reads, so the helpers depend on service having run
 * first. A post to /admin/DoEditSources either writes a report or calls modifySources and then
 * redirects back to /admin/EditSources with the result code and the possibly changed id.
 * sendEditSourcesPage then reads that code back and turns it into a message on the rendered
 * template.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/*
URL translation for sending a source information: /admin/EditSources?id=&code=&update=code=0 success, -1 contacting source, -3 general error, -2 removing ixnotia.
*/

public class EditSourcesHandler implements RequestHandler, WebConstants {
	/**
	 * Set by service for each request and read by all helper methods.
	 */
	HTTPRequest req;
	HTTPResponse res;
	/**
	 * modifySources changes this to the new ID after an add and to "" after a successful remove,
	 * so the redirect built in service points at the result.
	 */
	String select_id; 	// parameter id: the selected sourceID
	
	// The explicate string in html templates.	
	private static final int LABEL_SOURCES		= 0;	
	/**
	 * Each value indexes both explicate_str and explicate_content in sendEditSourcesPage, so a
	 * placeholder's position in that array must equal its constant here.
	 */
	private static final int LABEL_TYPES		= 1;	
	private static final int LABEL_INFO			= 2;
	private static final int LABEL_TOTAL		= 3;
	private static final int LABEL_UPDATE		= 4;
	private static final int LABEL_CLOSEME		= 5;
	private static final int LABEL_NAME			= 6;
	private static final int LABEL_ENGINEURL	= 7;
	private static final int LABEL_METHOD		= 8;
	private static final int LABEL_POSTDATA		= 9;
	private static final int LABEL_HOMEPAGE		= 10;
	private static final int LABEL_RESULTPARSER	= 11;
	private static final int LABEL_INPUTPARSER	= 12;
	private static final int LABEL_DESCRIPTION	= 13;
	private static final int LABEL_ADDREMOVE	= 14;
	private static final int LABEL_CURRENT_ID	= 15;		  
	
	// Error report.
	static final int SUCCESS = 0;
	/**
	 * Returned by modifySources, carried in the redirect's code parameter and mapped to a message
	 * by sendEditSourcesPage; SUCCESS shows no message.
	 */
	static final int ERROR_CONTACT = -1;
	static final int ERROR_CANNOT_REMOVE = -2;
	static final int ERROR_OTHER = -3;
	
	
	public void service(HTTPRequest req, HTTPResponse res) throws IOException {
		this.req = req;
		this.res = res;
		
		// A missing id becomes "", which matches no listed source, so the page falls back to the
		// blank add form.
		select_id = req.getUnEscapedParameter("id");
		if (select_id == null)
			select_id = "";
		
		if (req.getPath().equals("/admin/DoEditSources")) {
			// A report request is answered at once and modifies nothing.
			if (req.getParameter("report")!=null) {
				sendReport();					
				return;
			}
			int code=modifySources();
			// Built after modifySources because that call may change select_id.
			String postfix = new StringBuffer("&id=").append(select_id).toString();
			
			// Both redirects add update=1; "ok" also adds closeme=1. For example, a failed remove
			// of id "abc" without "ok" redirects to /admin/EditSources?code=-2&id=abc&update=1.
			if (req.getParameter("ok")!=null) {		  
				res.sendRedirect(new StringBuffer("/admin/EditSources?code=").
			    	append(code).
			    	append(postfix).
			    	append("&update=1&closeme=1").toString());
			} else {				
				res.sendRedirect(new StringBuffer("/admin/EditSources?code=").
					append(code).
					append(postfix).
					append("&update=1").toString());
			}			
		} else {
			sendEditSourcesPage();
		}
	}
  
	void sendEditSourcesPage() throws IOException {
		String[] explicate_str = {	"$EXP_SOURCES", "$EXP_TYPES", "$EXP_INFO",
									"$EXP_TOTAL", "$EXP_UPDATE_OPENER", "$EXP_CLOSEME",
									"$EXP_NAME", "$EXP_ENGINEURL", "$EXP_METHOD",
									"$EXP_POSTDATA", "$EXP_HOMEPAGE", "$EXP_RESULTPARSER",
									"$EXP_INPUTPARSER", "$EXP_DESCRIPTION", "$EXP_ADDREMOVE",
									"$EXP_CURRENT_ID"};
		// Every slot gets a value below: info, update, closeme, sources and total directly, and
		// the rest from either the selected-source branch or the not-found branch.
		String[] explicate_content = new String[explicate_str.length];
    
		// Check parameters from the request.
		String updateOpener = req.getParameter("update");
		if (updateOpener!=null)
			explicate_content[LABEL_UPDATE] = "1";
		else
      		explicate_content[LABEL_UPDATE] = "0";

		String closeme=req.getParameter("closeme");
		if (closeme!=null)
			explicate_content[LABEL_CLOSEME] = "1";
		else
      		explicate_content[LABEL_CLOSEME] = "0";

		// check the error code from the request
		String code_str = req.getUnEscapedParameter("code");
		explicate_content[LABEL_INFO]="";
		// SUCCESS or any unrecognised code leaves the info message empty.
		if (code_str!=null) {
			int code = Integer.parseInt(code_str);
			if (code == ERROR_CONTACT)
	  			explicate_content[LABEL_INFO]="Error contacting source.";
			else if (code == ERROR_OTHER)
	  			explicate_content[LABEL_INFO]="Error modifying source.";
			else if (code == ERROR_CANNOT_REMOVE)
	  			explicate_content[LABEL_INFO]="Sorry, <b>Ixnotia</b> can not be removed.";
		}		
		
		
		// put all the source list.
		StringBuffer buf = new StringBuffer();
		String[] sourceIDs = SearchEngine.getAllSourceIDs();
		int total = 0;
		boolean found = false;
		// Add
		buf.append("<OPTION ");  // add
		// The first option has an empty value, the same id a request gets when it supplies none.
		buf.append(" VALUE=\"\" >~ NEW ~ \r\n");
		
		// Only IDs for which getSource returns a source are listed and counted, so total can be
		// smaller than sourceIDs.length.
		for (int i=0; i<sourceIDs.length; i++) {
			String id = sourceIDs[i];
			SearchEngine engine = SearchEngine.getSource(id);
			if (engine != null) {
				buf.append("<OPTION ");
				// The matching source is preselected and its escaped fields, type list, Remove
				// button and ID cell fill the form.
				if (id.equals(select_id)) {
					found = true;
					buf.append(" SELECTED ");
					
					explicate_content[LABEL_NAME]			= WebUtil.htmlEscape(engine.getName());
					explicate_content[LABEL_ENGINEURL]		= WebUtil.htmlEscape(engine.getEngineURL());
					// Method 0 selects GET; any other value selects POST.
					if (engine.getMethod()==0)
						explicate_content[LABEL_METHOD]	= "<OPTION value=0 SELECTED>GET <OPTION value=1 >POST";
					else
						explicate_content[LABEL_METHOD]	= "<OPTION value=0 >GET <OPTION value=1 SELECTED>POST";
						
					explicate_content[LABEL_POSTDATA]		= WebUtil.htmlEscape(engine.getPostData());
					explicate_content[LABEL_HOMEPAGE]		= WebUtil.htmlEscape(engine.getHome()); 
					explicate_content[LABEL_RESULTPARSER]	= WebUtil.htmlEscape(engine.getParser());
					explicate_content[LABEL_INPUTPARSER]	= WebUtil.htmlEscape(engine.getInputParser());	
					explicate_content[LABEL_DESCRIPTION]	= WebUtil.htmlEscape(engine.getDescription());				
					explicate_content[LABEL_TYPES]			= getTypes(engine.getType());
					    
					explicate_content[LABEL_ADDREMOVE]		= "<input type=submit name=remove value=\" Remove \" onclick=\"removeMe();\">&nbsp;&nbsp;";	
					explicate_content[LABEL_CURRENT_ID] = new StringBuffer(
						"<td align=right><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">ID: &nbsp;</font></td>").append(
						"<td><font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">").append(engine.getID()).append("</font>").append(	   
						"</td>").toString();	    
				}
	
				buf.append(new StringBuffer(" VALUE=\"").
					  	   append(id).
					   	   append("\" >").append(WebUtil.htmlEscape(engine.getName())).
					   	   append("&nbsp;&nbsp;\r\n").toString());
          		total++;
			}	  
		}		

		// Not found the selected ID from request.
		if (!found) {
			// No match, including an empty id, gives a blank form with GET and the general type
			// preselected and an Add button instead of Remove.
			explicate_content[LABEL_NAME]			= "";
			explicate_content[LABEL_ENGINEURL]		= "";
			explicate_content[LABEL_METHOD]			= "<OPTION value=0 SELECTED>GET <OPTION value=1>POST";
			explicate_content[LABEL_POSTDATA]		= "";
			explicate_content[LABEL_HOMEPAGE]		= "";
			explicate_content[LABEL_RESULTPARSER]	= "";
			explicate_content[LABEL_INPUTPARSER]	= "";
			explicate_content[LABEL_DESCRIPTION]	= "";
			explicate_content[LABEL_TYPES] = getTypes(-1);
		
			explicate_content[LABEL_ADDREMOVE]	= "<input type=submit name=add value=\"  Add  \" onclick=\"dosubmit=true;\">&nbsp;&nbsp;";
			explicate_content[LABEL_CURRENT_ID]	= "<td colspan=2>&nbsp;</td>";		  
		}  
		
		explicate_content[LABEL_SOURCES] = buf.toString();
		explicate_content[LABEL_TOTAL] = String.valueOf(total);
		
		res.setExpires(ALWAYS_EXPIRE); // Expire immediately.
		res.sendResponseFromTemplate("admin_src.htm", explicate_str, explicate_content);		
	}
  
	
	/**
	 * Builds one option per entry in type_description, using the index as its value. The option
	 * whose index equals selected_type is marked SELECTED, and -1 selects TYPE_GENERAL; for
	 * example, 2 marks the third option. Any other out-of-range value marks none.
	 */
	String getTypes(int selected_type) {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<SearchEngine.type_description.length; i++) {
			if (selected_type == i || 
				(selected_type==-1 && i==SearchEngine.TYPE_GENERAL))
				buf.append("<OPTION SELECTED");
			else 
				buf.append("<OPTION ");
		
			buf.append(new StringBuffer(" VALUE=\"").
	  			append(i).
	  			append("\" >").
	  			append(WebUtil.htmlEscape(SearchEngine.type_description[i])).
	  			append("&nbsp;&nbsp;").toString());
		}		
		return buf.toString();
	}


	/**
	 * Removes, adds or updates the source named by select_id from the form parameters and returns
	 * one of the status codes.
	 */
	int modifySources() {
		if (req.getParameter("remove")!=null) {
			// On failure select_id is kept, so the redirect reselects the source that could not be
			// removed.
			if (!SearchEngine.removeFromSourceList(select_id))
				return ERROR_CANNOT_REMOVE;
			select_id="";
			return SUCCESS;
		}
			
		SearchEngine engine = SearchEngine.getSource(select_id);

		boolean toAdd=false;
		// The request is treated as an add when Add was pressed or no source exists for the id; in
		// both cases a new ID is generated below.
		if (req.getParameter("add")!=null || engine==null)
			toAdd=true;
		else 
			toAdd=false;
		// With Add pressed while a source is selected, a fresh object is filled, so the selected
		// source's object is not changed here.
		if (toAdd || engine==null)
			engine = new SearchEngine();
	

		String name = req.getUnEscapedParameter("name");
		try {
			if (toAdd) {
				// The new ID comes from the submitted name; select_id follows it so the redirect
				// shows the new source.
				engine.setID(SearchEngine.getUniqueID(name));
				select_id = engine.getID();
			}
				
			// Integer.parseInt throws NumberFormatException, a subclass of
			// IllegalArgumentException, when "type" or "mt" is missing or not numeric, so that
			// case also returns ERROR_CONTACT.
			engine.setType(Integer.parseInt(req.getParameter("type")));	      
			engine.setParser(req.getUnEscapedParameter("parser"));
			engine.setInputParser(req.getUnEscapedParameter("iparser"));							
			engine.setEngineURL(req.getUnEscapedParameter("url"));
			engine.setMethod(Integer.parseInt(req.getParameter("mt")));		      
			engine.setPostData(req.getUnEscapedParameter("postData"));
			engine.setHome(req.getUnEscapedParameter("home"));
			engine.setName(req.getUnEscapedParameter("name"));
			engine.setDescription(req.getUnEscapedParameter("desc"));
			// Reached only when every setter succeeded; the source is listed and then saved.
			SearchEngine.addToSourceList(engine);
			engine.save();
		} catch (IllegalArgumentException e) {
			  return ERROR_CONTACT;
		}
		
		return SUCCESS; 
	}
  
	
	/**
	 * Sends every listed source as plain text, or as an HTML table when table=1. It also rewrites
	 * src_rep.txt in the data directory in text format, and FileOutputStream truncates that file
	 * on each call.
	 */
	void sendReport() throws IOException {
		String table_str = req.getUnEscapedParameter("table");
		boolean table = false;
		if (table_str!=null && table_str.equals("1"))
			table=true;
		else
			table=false;
		
		if (!table)
			res.setHeader("Content-Type", "text/plain");
			
		res.setExpires(ALWAYS_EXPIRE); // expired
		// Headers go out before anything is printed to the body stream.
		res.flushHeaders();
		PrintStream out = res.getPrintStream();
	
		// print to file(data/src_rep.txt) and to the output stream.
		PrintStream fout = new PrintStream(new FileOutputStream(
			new StringBuffer(WebContext.DIR_DATA).append(
			  File.separator).append("src_rep.txt").toString()));				 
		
		String[] sourceIDs = SearchEngine.getAllSourceIDs();
		int total = 0;
		if (table) {
			out.println("<center><h2>Source Report</h2></center>");
			out.println("<table cellspacing=2 cellpadding=2 border=1>");
			out.println("<tr><td><b>Name</b></td><td><b>ID</b></td><td><b>Type</b></td><td><b>Method</b></td></tr>");
		}
		for (int i=0; i<sourceIDs.length; i++) {
			SearchEngine engine = SearchEngine.getSource(sourceIDs[i]);
			
			if (engine!=null) {
		  	
				// Plain mode writes the same text format to the response that the file always
				// receives.
				if (!table)
					SearchEngine.toReportFormat(out, engine);
				else
					out.println(new StringBuffer("<tr><td>").
						append(WebUtil.htmlEscape(engine.getName())).
						append("</td><td>").
						append(WebUtil.htmlEscape(engine.getID())).
						append("</td><td>").
						append(WebUtil.htmlEscape(SearchEngine.type_description[engine.getType()])).
						append("</td><td>").
						append(WebUtil.htmlEscape(SearchEngine.method_str[engine.getMethod()])).
						append("</td></tr>").toString());
			
				// The file gets every listed source whatever the output mode, and total counts the
				// same sources.
				SearchEngine.toReportFormat(fout, engine);
				total++;	  
			}	  
		}
	
		// Both modes end with the count of sources written.
		if (table) {
			out.println("</table>");
			out.println(new StringBuffer("Total: ").append(total).toString());
		} else {
			out.println("======================================");
			out.println(new StringBuffer("Total: ").append(total).toString());
				}			
		// Only the report file is closed here; the response stream is left to the caller.
		fout.close(); 
	}
}
