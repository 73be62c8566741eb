/*
 * Serves the control frames shown next to a highlighted copy of a fetched page. service keeps the
 * request, response, the target page "pg", the query "qt", the user profile, the output stream and
 * the mode in instance fields. It then dispatches on path to sendControlForm, sendControlMatch or
 * sendControlFrame, which read those fields, so service must set them first. The non-IE3 control
 * frame and the match page both call highlightPage first. highlightPage starts or joins the
 * highlighting and keeps the connection alive while it waits, and the caller then renders a
 * template only if highlighting finished.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.SearchEngine;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.HLPage;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;

public class ControlFrameHandler implements RequestHandler, WebConstants {
    private HTTPRequest req;
    private HTTPResponse res;

    String page,query_string;
    UserProfile user_profile;

    boolean isHighlightCategory = false;    
    String mode;
    
    PrintStream ps;
    HLPage hl_page;
    
    public void service(HTTPRequest req, HTTPResponse res) throws IOException {
        this.req = req;
        this.res = res;
        String path = req.getPath();

        page = req.getUnEscapedParameter("pg");

        if(page.indexOf("http://") != 0 && page.indexOf("https://") != 0) {
            page = "http://" + page;
        }
        
        //consider case when param not exist?
        query_string = req.getParameter("qt");

        user_profile = req.getUserStatus().getUserProfile();		
        ps = res.getPrintStream();		

        mode = req.getParameter("mode");
        // Only mode "1" selects the highlight-category templates.
        isHighlightCategory = (mode != null && mode.equals("1"));
        
        if(path.equals("/ControlForm")) {
            sendControlForm();
        }
        else if(path.equals("/ControlMatch")) {
            sendControlMatch();
        }
        //Send the control frame
        else {
            sendControlFrame();    
        }
    }

    void sendControlFrame() throws HTTPException {
        // The "hide" parameter updates the stored preference; when the highlighter is hidden, the
        // user is redirected instead of getting a frame.
        if(!isHighlightCategory) { //we don't turn off the highlighter for menu
            String hide = req.getUnEscapedParameter("hide");
            if(hide != null) {
                user_profile.setHideHighlighter(hide.equals("1"));
            }
            if(user_profile.getHideHighlighter()) {
                res.sendRedirect("/view_hide_highlighter.htm");
                return;
            }
        }
        
        //IE 3.x compatible ctl frame page
        if(req.isIE3x()) {
            String[] labels = {"$EXP_PARAMS", "$EXP_WRITEDOC", "$EXP_PREFIX"};
            String[] values = new String[labels.length]; //values for labels
            
            String src = req.getParameter("src");
            if(src == null) src = "";
            // Missing mode defaults to "0"; encodeParam unescapes before escaping, so values that
            // arrive already escaped are not escaped twice.
            values[0] = "qt="+encodeParam(query_string)+"&pg="+WebUtil.escape(page)+"&src="+encodeParam(src)
                + "&mode="+((mode!=null)?encodeParam(mode):"0");
            values[1] = getJSMatchFrameTemplate();
            values[2] = "\'_EXP_M\'";
            
            res.setExpires(ALWAYS_EXPIRE);
            if(isHighlightCategory)             
                res.sendResponseFromTemplate("ctl_frame_ie_hl_tmpl.htm", labels, values);
            else
                res.sendResponseFromTemplate("ctl_frame_ie_tmpl.htm", labels, values);
        }
        else {
            //Highlight the page before sending the control frame page
            highlightPage();
    
            // highlightPage has already sent the response line, so only the headers remain to
            // flush before the body.
            res.flushHeaders();
            // Highlighting that didn't finish in time ends the response with filler instead of the
            // template.
            if(!hl_page.isDone()) { 
                //Send html to keep connection alive for non-ie browsers  
                ps.println("&nbsp;");
                return;
            }
            String docname = hl_page.getHLDocName();
            int max = hl_page.getTotalMatch();            
    
            String[] labels = {"$EXP_MAX","$EXP_QUERY_STRING", "$EXP_ORIGINAL_DOC", "$EXP_DOCNAME", "$EXP_PREFIX", "$EXP_SOURCE", "$EXP_SRC_ID"};
            String[] values = new String[labels.length];
            values[0]= String.valueOf(max); 
            values[1] = WebUtil.htmlEscape(WebUtil.getString(WebUtil.parseTerms(query_string, false)));
            values[2] = WebUtil.htmlEscape(page);
            values[3] = "hldocs/"+docname;
            values[4] = "_EXP_M";
            String source_id = req.getParameter("src");
            // An unknown or missing source leaves both the source name and id empty.
            SearchEngine engine = (source_id == null) ?null:SearchEngine.getSource(source_id);
            if(engine != null) {
                values[5] = WebUtil.htmlEscape(engine.getName());
                values[6] = source_id;
            }
            else {
                values[6] = "";
                values[5] = "";
            }
    
            if(isHighlightCategory) 
                res.sendResponseFromTemplate("ctl_frame_ns_hl_tmpl.htm", labels, values);
            else
                res.sendResponseFromTemplate("ctl_frame_ns_tmpl.htm", labels, values);  

        }
    }

    private static String encodeParam(String value) {
        if(value == null) {
            return value;
        }
        return WebUtil.escape(WebUtil.unEscape(value));
    }

    /**
     * Turns the match-frame template into client script. Each template line becomes a
     * frames[0].document.writeln call. Only the first label found on a line is replaced, and its
     * value is inserted unescaped. Lines without a label are escaped whole. A read error is logged
     * and yields "".
     */
    private String getJSMatchFrameTemplate() {
        //Get the template
        File match_template = new File(WebContext.ROOT + File.separator + "template" + File.separator + "ctl_match_ie_tmpl.htm");
        DataInputStream in_stream;
        try {
            in_stream = new DataInputStream(new FileInputStream(match_template)); 
            String[] labels = {"$EXP_PREV_URL", "$EXP_CURRENT", "$EXP_NEXT_URL", "$EXP_MAX", "$EXP_PREV_PARAM", "$EXP_NEXT_PARAM", "$EXP_PLUS"};            
            String[] values = new String[labels.length];
            int idx;

            // These values close the surrounding quoted string and reopen it, so script variables
            // such as docname, prev, next, current and max are evaluated in the browser.
            values[0] = "\' + docname + \'#_EXP_M\'+ prev + \'";
            values[1] = "\' + (current + 1) +  \'";
            values[2] = "\' + docname + \'#_EXP_M\'+ next +\'";
            values[3] = "\' + max + \'";
            values[4] = "\' + prev+ \', \' + max + \', \\\'\' + docname + \'\\\'";
            values[5] = "\' + next+ \', \' + max + \', \\\'\' + docname + \'\\\'";
            values[6] = (!isHighlightCategory?"<a href=\"javascript:parent.parent.frames[0].switchHighlighterMode(\\\'1\\\');\"><img src=\"/images/vert.gif\" width=13 height=11 border=0>":"<img src=\"/images/dot_clear.gif\" width=1 height=1>");
            
            String line;
            int x;
            StringBuffer match_frame_js = new StringBuffer();
            while((line = in_stream.readLine()) != null) {
                for(x = 0; x < labels.length; x++) { 
                    if((idx = line.indexOf(labels[x])) != -1) {                        
                        match_frame_js.append("\tframes[0].document.writeln(\'"+WebUtil.javascriptEscape(line.substring(0, idx)));
                        match_frame_js.append(values[x]);
                        match_frame_js.append(WebUtil.javascriptEscape(line.substring(idx+labels[x].length()))+"');\r\n");
                        break;
                    }
                }
                // x reaching labels.length means the inner loop found no label on this line.
                if(x == labels.length) {
                    match_frame_js.append("\tframes[0].document.writeln(\'"+WebUtil.javascriptEscape(line)+"');\r\n");
                }
            }
            in_stream.close();
            return match_frame_js.toString();
        }
        catch(IOException e) {
            Log.error_log.println("getJSMatchFrameTemplate - Error " + e.getMessage());
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
        }        
        return "";
    }

    
    void sendControlForm() throws HTTPException {
        int x = 0;
        res.setExpires(ALWAYS_EXPIRE);

        String[] labels = {"$EXP_QUERY_STRING", "$EXP_ORIGINAL_DOC", "$EXP_SOURCE", "$EXP_SRC_ID"};
        String[] values = new String[labels.length];
        values[x++] = WebUtil.htmlEscape(WebUtil.getString(WebUtil.parseTerms(query_string, false)));
        values[x++] = WebUtil.htmlEscape(page);
        String source_id = req.getParameter("src");
        SearchEngine engine = (source_id == null) ?null:SearchEngine.getSource(source_id);
        if(engine != null) {
            values[x++] = WebUtil.htmlEscape(engine.getName());
            values[x++] = source_id;
        }
        else {
            values[x++] = ""; //source name
            values[x++] = ""; //source id
        }

        if(isHighlightCategory) 
            res.sendResponseFromTemplate("ctl_form_ie_hl_tmpl.htm", labels, values);
        else
            res.sendResponseFromTemplate("ctl_form_ie_tmpl.htm", labels, values);
    }
    
    /**
     * Renders the match navigation once highlighting completes. Previous points to the last match
     * and next to the first, so with max 3 previous is "#_EXP_M2" and next "#_EXP_M0". With no
     * matches, both URLs have no anchor.
     */
    void sendControlMatch() throws HTTPException{
        //Highlight the page before sending the control match page
            highlightPage();
            res.flushHeaders();

            if(!hl_page.isDone()) {  
                //Send html to keep connection alive for non-ie browsers  
                ps.println("&nbsp;");
                return;
            }

            String docname = hl_page.getHLDocName();
            int max = hl_page.getTotalMatch();            
        
            String[] labels = {"$EXP_MAX", "$EXP_PREV_URL", "$EXP_CURRENT", "$EXP_NEXT_URL", "$EXP_PREV_PARAM", "$EXP_NEXT_PARAM", "$EXP_PLUS"};
            String[] values = new String[labels.length];

            values[0] = String.valueOf(max);
            values[1] = "hldocs/"+docname+((max > 0)?"#_EXP_M"+(max-1):"");
            values[2] = "0";
            values[3] = "hldocs/"+docname+((max > 0)?"#_EXP_M"+0:"");
            values[4] = (max-1) + ", "+values[0]+", \'" +"hldocs/"+docname + "\'";
            values[5] = "0, "+values[0]+", \'" +"hldocs/"+docname + "\'";

            values[6] = (!isHighlightCategory?"<a href=\"javascript:parent.parent.frames[0].switchHighlighterMode('1');\"><img src=\"/images/vert.gif\" width=13 height=11 border=0>":"<img src=\"/images/dot_clear.gif\" width=1 height=1>");
             
            res.sendResponseFromTemplate("ctl_match_ie_tmpl.htm", labels, values);
    }
    
    
    /**
     * Waits for highlighting within an overall budget of 300 seconds, in slices of at most 10
     * seconds. For example, with 295 seconds already elapsed, the next wait is 5 seconds.
     */
    void highlightPage() {
        long overall_timeout = 300 * 1000, timeout = overall_timeout, curr_time = System.currentTimeMillis();
        hl_page = HLPage.getHLPage(page, query_string, user_profile);

        res.setExpires(ALWAYS_EXPIRE);
        // The response line goes out before waiting, so the keep-alive spaces below can be written
        // to the body.
        res.sendResponseLine(); //Send the Header        
        timeout = Math.min(overall_timeout - (System.currentTimeMillis()-curr_time), 10 *1000);
        while (timeout > 0 && !hl_page.isDone()) {
            //Send html to keep connection alive for non-ie browsers 
            ps.print(" ");
            ps.flush();
            
            //If the stream has an error (broken connection, don't continue)
            if(ps.checkError())
                return;

            hl_page.waitTillDone(timeout); //will *not* wait if doc is done
            // Recomputed from the start time, so the slices never add up to more than the overall
            // budget.
            timeout = Math.min(overall_timeout - (System.currentTimeMillis()-curr_time), 10 *1000);            
        }
    }    
}
