/*
 * Serves the ad frame for a category page, then refills the user's next ad in the background.
 * service fills the template from the ad already stored in the user profile, or from the default
 * include, writes an event log line, and calls fetchNextAd. fetchNextAd starts a thread that runs
 * run() on this same handler, reading its user_profile and catid fields. run sends an HTTP/1.0
 * request to the ad host or the configured proxy and reads the Location header of the reply. It
 * caches that image and stores the link in the profile, so each page shows the ad fetched during
 * an earlier request. The profile's fetching marker, set under its lock and cleared in run's
 * finally block, keeps one fetch per profile at a time.
 */
package ixnotia.sa.handler;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

public class IxnotiaAdHandler implements RequestHandler, WebConstants, Runnable{
//doubleclick ad
    private static final int LABEL_AD = 0;
    /**
     * Positions in the tags and values arrays in service; they must match the order of the tags
     * array.
     */
    private static final int LABEL_EDIT = 1;
    private static final int LABEL_BACKGROUND = 2;
    private static final int LABEL_EXTRA_SPACE = 3;
    /**
     * Set by service and later read by the background thread in run.
     */
    UserProfile user_profile;
    String catid;
    
    //user agent
    static String user_agent = "Mozilla/4.04 [en] (WinNT; I)";
    
	/**
	 * Sent as a complete header line in the ad request.
	 */
	public static final String expressAdCookie = "Cookie: id=OPT_OUT";

	public static final String adDeliverHost = "ad.doubleclick.net";

	public static final String adJumpHost = "ad.doubleclick.net";

	public static final int adDeliverPort = 80;

	public static final int adJumpPort = 80;
	    
	/**
	 * Parameter names inside the ad path, as in ";kw=...;cat=...;ord=...".
	 */
	public static final String catTag = "cat";
	public static final String keywordTag = "kw";
    
    public void service(HTTPRequest req, HTTPResponse resp)
        throws IOException
    {
        user_profile = req.getUserStatus().getUserProfile();
        catid = req.getCategoryID();
        
        // Static, so every handler instance shares it and the latest request's browser string is
        // what a fetch sends.
        user_agent = req.getHeader("User-Agent");
        // An expiry one day in the past keeps each page view from being served out of a cache.
        resp.setExpires(-1000 * 60 * 60 * 24);
        String tags[] = {
            "$EXP_AD", "$EXP_EDIT"
        ,   "$EXP_BGIMAGE", "$EXP_EXTRA"
        };
        String values[] = new String[tags.length];
        
        // in lockdown mode only admins get the edit button
        if(WebContext.getLockDown() && !user_profile.isAdmin())
        {
            values[LABEL_EDIT] = 
"<img src=\"/images/dot_clear.gif\" width=10 height=20 border=0></td>";
            values[LABEL_BACKGROUND] = "chnl_top_bg2.gif";
            values[LABEL_EXTRA_SPACE] = 
"<td width=23><img src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>";
        }
        else
        {
            values[LABEL_EDIT] =
"<a href=\"javascript:displayDoc('Preference', '/Guide',570,425);\"><img src=\"/images/dot_clear.gif\" width=47 height=20 border=0></a></td>";
            values[LABEL_BACKGROUND] = "chnl_top_bg.gif";
            values[LABEL_EXTRA_SPACE] = "";
        }

        // This is the ad fetched after an earlier request; when it is null the template includes
        // default_ad.htm.
        String ad = user_profile.getAd();
        
        values[LABEL_AD] = ad; 
        if (values[LABEL_AD] == null){ 
            values[LABEL_AD] = "$EXP_INCLUDE \"default_ad.htm\"";
        }


        resp.sendResponseFromTemplate("ad_tmpl.htm", tags, values, user_profile);

	// write the ad log
	String adCatId = null;
	if(null != ad){
          try{
	    // Takes the text between "cat=" and ";ord=", for example ";kw=red;cat=42;ord=9" gives
	    // "42". convertKeyword removes '=' from keywords, so they cannot hold a false "cat=". If
	    // ";ord=" is absent, substring throws, the error is logged and adCatId stays null.
	    int startIdx = ad.indexOf("cat=");
	    int endIdx = ad.indexOf(";ord=",startIdx);
	    adCatId = ad.substring(startIdx+"cat=".length(),endIdx);
	  } catch (Exception e){
	    Log.error_log.println("Can not find category id in ad link: " + ad);
	  }
	}
	
	// The last field is the ad category id and name when one was parsed, "Default" when no ad was
	// stored, or "NoAdID" when a stored ad gave no id.
	Log.event_log.println(
	  user_profile.getUserId() + ", " +
	  "AD" + ", " +   
          catid + ", " +
	  Category.getCat(catid).getName() + ", " +
	  // the ad's category may have been removed since the ad was fetched
	  ((adCatId != null) ? (adCatId + ", " + (Category.getCat(adCatId) == null ? "" : Category.getCat(adCatId).getName()))
	                     : ((ad == null) ? "Default" : "NoAdID")));  
    
	// fetch a new ad
	fetchNextAd();
    }
    
    private void fetchNextAd()
    {
        // checked and set under the profile's lock, so one fetch at a time runs for a user
        synchronized(user_profile)
        {
            // A fetch already in progress for this profile makes this call do nothing.
            if(user_profile.isFetchingAd())
            {
                Log.error_log.println(Log.LOG_LEVEL_ALL, "is fetching ad now");
                return;
            }
            Thread active_ping_thread = new Thread(this);
            // The marker is set before the thread starts and while the lock is still held, so a
            // second request cannot slip in between.
            user_profile.setFetchingAd(active_ping_thread);
            active_ping_thread.start();
        }
    }
    
    //called by fetchNextAd() to get the next ad *in a new thread*
    public void run()
    {
        // Get the next ad with a ping, then fetch and cache its image.
        
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        long start_time = System.currentTimeMillis();
        
        String dir_cache = WebContext.DIR_DATA + File.separator + WebContext.DIR_USER_AD_CACHE;
        String imageName = null;
        
        StringBuffer responseBuffer = new StringBuffer();
        Socket socket = null;
        
        try
        {
            int idx1;
            String loc = null, line = null;
            
            // next random number
            String adID = String.valueOf(Math.abs(WebContext.randomGenerator.nextInt()));
            
            //getting proxy configuration, if any
                 
    		int port = adDeliverPort;
    		boolean isProxy = false;
    		// A non-empty proxy host means connecting to the proxy on its parsed port and sending
    		// an absolute URI. Otherwise the request goes straight to the ad host on port 80 with
    		// only the path.
    		String host = WebContext.getHTTPProxyHost();
    		if (host.length() >  0){
    		  isProxy = true;
    		  String portstr = WebContext.getHTTPProxyPort();
    		  port = Integer.parseInt(portstr);
    		}
    		else {
    		  host = adDeliverHost;
    		}
    		
            socket = new Socket(host, port);
            
            PrintStream ps = new PrintStream(socket.getOutputStream());	
            //processing keyword		
            String keywords = ((GenericProfile)user_profile.getProfile(catid)).getKeyword();
            keywords = convertKeyword(keywords);    		  
            if(isProxy){
      			ps.print("GET " + "http://" + adDeliverHost + ":" + adDeliverPort + "/ad/" + WebContext.dbclkSiteName + "/;" + keywordTag + "=" + keywords + ";" + catTag + "=" + catid + ";ord=" + adID +" HTTP/1.0" + "\r\n" +
                 "User-Agent: " + user_agent + "\r\n" +
      			 "Accept: text/html" + "\r\n" + expressAdCookie + "\r\n" + "\r\n");    
      		}
      		else {					
              ps.print("GET " + "/ad/" + WebContext.dbclkSiteName + "/;" + keywordTag + "=" + keywords + ";" + catTag + "=" + catid + ";ord=" + adID +" HTTP/1.0" + "\r\n" +
                 "User-Agent: " + user_agent + "\r\n" +
      			 "Accept: text/html" + "\r\n" + expressAdCookie + "\r\n" + "\r\n");    
      		}

            DataInputStream dataIn = new DataInputStream(socket.getInputStream());		
            // Reads only the response headers, up to the first blank line, and keeps the value of
            // any line holding "Location: ". The body is never read.
            while ((line = dataIn.readLine()) != null)
            {
                if(line.length() == 0) break;
                
                idx1 = line.indexOf("Location: ");
                if(idx1 != -1)
                    loc = line.substring(idx1 + "Location: ".length());
                
                responseBuffer.append(line + "\r\n");
            }
            socket.close();
            
            // If there is a new ad, fetch its image if necessary,
            // then put the ad in the user's profile.
            
            if(loc == null)
            {
                Log.error_log.println("Error getting next ad image name, response[" + responseBuffer + "]");
                return;
            }
            
            //extract the image name of the new ad
            idx1 = loc.lastIndexOf("/");
            if(idx1 == -1)
            {
                Log.error_log.println("Unexpected format in new location: " + loc);
                return;
            }
            imageName = loc.substring(idx1 + 1);
            
            // get the jump ad url
            String adJumpURL = 	"/AdClick?/jump/" + WebContext.dbclkSiteName + "/;" + keywordTag + "=" + keywords + ";" + catTag + "=" + catid + ";ord=" + adID;
        	
            // create a ad link
            String adLink = "<A HREF=\"javascript:displayAd('ExpressAdWindow','" + adJumpURL + "',640,400);\">" + "<IMG border=0 SRC=\"/" + 
            	  						WebContext.DIR_USER_AD_CACHE + "/" + imageName + "\"></A>";
            
            // caching the ad image; a download that fails or ends short of its length is
            // removed, so a later fetch gets the image again
            File _f = new File(dir_cache + File.separator + imageName);
            // The cache is keyed only by file name, so an existing file is reused without
            // downloading it again.
            if(!_f.exists())
            {
                URLConnection con = new URL(loc).openConnection();
                FilterInputStream fin = null;
                FileOutputStream fout = null;
                boolean whole = false;
                try
                {
                    fin =new java.io.BufferedInputStream(con.getInputStream());
                    fout = new java.io.FileOutputStream(_f);
                    byte []_b=new byte[1024];
                    int i=0, n=0;
                    while ((i=fin.read(_b))!=-1)
                    {
                        fout.write(_b,0,i);
                        n += i;
                    }
                    // n counts the bytes written. If the server gives no length, getContentLength
                    // returns -1, so any byte count counts as complete.
                    whole = (n >= con.getContentLength());
                }
                finally
                {
                    if(fin != null)
                        fin.close();
                    if(fout != null) 
                        fout.close(); // also Flush it.
                    if(!whole)
                        _f.delete();
                }
                // Thrown into the outer catch, where it is logged, and the profile keeps its
                // previous ad.
                if(!whole)
                    throw new IOException("Ad image cut short: " + loc);
                                
                // put the ad link in user profile
                user_profile.putAd(adLink, imageName);
                
                Log.trace_log.println(Log.LOG_LEVEL_ALL,"Done fetch ad image " + imageName + " " + 
                            (System.currentTimeMillis() - start_time) + "ms");
            }
            else{
	            user_profile.putAd(adLink, imageName);
	        }
        }
        catch(Exception e)
        {
            // When something goes wrong, we simply return
            Log.error_log.println("Exception when getting new ad " + 
                                (System.currentTimeMillis() - start_time) + "ms");
            // Holds the header lines read so far, which may be empty if the failure came before
            // the reply.
            Log.error_log.println("Ping for an ad - response: \r\n" + responseBuffer);
            Log.error_log.print(Log.LOG_LEVEL_ALL,e);
        }
        finally
        {
            try
            {
                if(socket != null)
                    socket.close();
            }
            catch(IOException ioe) {}
            // Cleared on every exit, including the early returns, so the next page view can start
            // another fetch.
            user_profile.setFetchingAd(null);
        }
    }

	// keywords
	static String forbiddenChars = "!\"#*;=^ '(),.<>?";

	/**
	 * Each run of forbidden characters becomes one '+', for example "red, blue cars" gives
	 * "red+blue+cars". A leading forbidden character gives a leading '+', and null gives an empty
	 * string.
	 */
	private static String convertKeyword(String keyword){
	  if(null==keyword) return "";
	  int len = keyword.length();
	  boolean valWasForbidden = false;
  		StringBuffer newKeyword = new StringBuffer();
	  for(int i=0; i<len; i++){
	    char val = keyword.charAt(i);
	    if (forbiddenChars.indexOf(val) != -1){
	      if(!valWasForbidden){
	        newKeyword.append('+');
	        valWasForbidden = true;
	      }
	    }
	    else{
      		  newKeyword.append(val);
	      valWasForbidden = false;
	    }
	  }
	  return newKeyword.toString();
	}
	
 

}
