package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.ChannelUpdateThread;
import ixnotia.sa.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UpdateThread extends Thread
{
   public static boolean needToRestart = false;
   static final long ONE_YEAR = 60*60*24*365*1000L;

   static long lastStatsReportTry = System.currentTimeMillis() - ONE_YEAR;
   static long lastDistributorUpdateTry = System.currentTimeMillis() - ONE_YEAR;
   static long lastGuideUpdateTry = System.currentTimeMillis() - ONE_YEAR;
   private static boolean hasDistributorUpdate = false;

   UpdateThread()
   {
      super("UpdateThread");
   }

   // ====================================================
   // Category update checker

   // idsToUpdate contains a list of the category ids that
   // we may want to update from their creator/parents.
   private static Vector idsToUpdate = new Vector();

   static {
      // Always try to update the root category.
      idsToUpdate.addElement("_home");
   }

   /**
    * Add a single category to idsToUpdate.  This doesn't
    * mean that the category will always be updated, it just
    * means that it can be updated.  It may not be updated
    * for several reasons, including the fact that we just updated
    * it not too long ago.
    * @param id The category identifier.
    */
   public static synchronized void addCatToUpdate(String id)
   {
      if (idsToUpdate.contains(id) == false) {
	 idsToUpdate.addElement(id);
      }
   }

   /**
    * Compute which categories should be updated and
    * the servers from which we can get those updates.
    * The catsToUpdate hashtable is a list of the
    * present server:port settings in idsToUpdate. Each
    * server:port key contains a vector that lists the ids of categories
    * to update, from that server:port.
    */
   static synchronized Hashtable computeCatsToUpdate()
   {
      if (WebContext.getEnableUpdateCat() == false) {
	 return null;
      }

      Hashtable catsToUpdate = new Hashtable();
      String updateHost;
      long now = System.currentTimeMillis();
      for (int i=0;i<idsToUpdate.size();i++) {
         String id = (String)idsToUpdate.elementAt(i);
         Category c = Category.getCat(id, false);

         if (c == null || c.isLocal() ||
             c.getCreator().equals(WebContext.getServerName()+":"+WebContext.getPort()))
         {
            continue;
         }
         else if (c.isUpdating() || 
		  c.getStatus() == 2) 
	 {
            continue;
         }
         else if (now - c.getLastUpdateTime() <= WebContext.minimumTryInterval) {
             continue;
         }
         else if (c.isLoaded() && 
		  now - c.getLastUpdateTime() <= c.getFrequency()) 
	 {
             continue;
         }
         updateHost = c.getCreator();
         
         Vector v = (Vector) catsToUpdate.get(updateHost);
         if (v == null) {
            v = new Vector();
	    catsToUpdate.put(updateHost,v);
         }
         if (v.contains(id) == false) {
	    v.addElement(id);
         }
      }
      return catsToUpdate;
   }

   static boolean startUpdateChannels()
   {
      Hashtable catsToUpdate = computeCatsToUpdate();
      if (catsToUpdate == null || catsToUpdate.size() == 0) {
	 return false;
      }

      Enumeration updateHostsList = catsToUpdate.keys();
      while (updateHostsList.hasMoreElements()) {
         String updateHost = (String)updateHostsList.nextElement();
         Vector catsToUpdateForAHost = (Vector)catsToUpdate.get(updateHost);

         Log.channel_log.println("Updating from "+updateHost+" "+catsToUpdateForAHost);
         new ChannelUpdateThread(updateHost,catsToUpdateForAHost,true);

      }

      return true;
   }


   public void run()
   {
      while(true) {
	 try {
	    sleep(WebContext.update_sleep_time/2);

	    long now = System.currentTimeMillis();
	    long idle = now - WebServer.getActiveTimestamp();
	    if (idle < WebContext.update_sleep_time) continue;

	    // =====================================
	    // Background maintenance: checking caches,
	    // posting the event log, and updating channels,
	    // the category guide and the distributor.

	    WebContext.checkCaches();
	
	    if (idle > WebContext.idle_time) {
	       //do restart when server is idle for a long time
	       if (needToRestart || hasDistributorUpdate) {
		  String log = "";
		  if (needToRestart) {
		     log = "Categories have been updated, ";
		  }
		  if (hasDistributorUpdate) {
		     log = log + "Distributor has been updated, ";
		  }
		  Log.access_log.println(log + "restarting...");
		  Log.access_log.close();
		  Log.trace_log.close();
		  Log.error_log.close();
		  Log.channel_log.close();
		  Log.event_log.close();
		  System.exit(1);
	       }
	       else continue;
	    }

	   // Post the event log
	   if (WebContext.reportURL != null && 
	       WebContext.reportURL.length() > 0 && 
	       (now - WebContext.lastStatusReport > 
		      WebContext.statusReportFrequency) &&
	       (now - lastStatsReportTry) > WebContext.minimumTryInterval)
	   {
	      lastStatsReportTry = now;
	      Log.event_log.sendToIxnotia();
	   }


	   // Check to see if we have to do channel update
	   // stuff.
	   startUpdateChannels();
	   
	   if (WebContext.getEnableUpdateCat() && WebContext.channelGuide.length() > 0 && 
	        (now - WebContext.getGuideLastUpdate() > WebContext.guideUpdateFrequency)
		&&
		(now - lastGuideUpdateTry) > WebContext.minimumTryInterval)
	   {
	      lastGuideUpdateTry = now;
	      String localpath = WebContext.DIR_DATA + File.separator +
				 "admin" + File.separator +
				 "guide.txt";
	      if (getRemoteFile(WebContext.channelGuide, localpath)) {
		 Category.mergeGuide();
		 Log.channel_log.println("Updated category guide");
		 WebContext.setGuideLastUpdate();
	      }
	   }


	   if (WebContext.getEnableUpdateCat() && WebContext.distributor_id.length() > 0 && 
	        (now - WebContext.getDistributorLastUpdate() > 
		        WebContext.distributorUpdateFrequency)
		&&
		(now - lastDistributorUpdateTry) > WebContext.minimumTryInterval)
	   {

	      lastDistributorUpdateTry = now;
	      
	      // get the URL of the distributor file
	      
	      String url = WebContext.distributorConfigURLPath + "distributor.txt";
	      
	      String localpath = WebContext.DIR_DATA + 
		            File.separator + "categories" + 
			    File.separator + "distributor.txt";
			    
	      if (getRemoteFile(url, localpath)) {
	         // check for distributor logo as well
		 if (WebContext.hasDistributorLogo) {
	   	    url = WebContext.distributorConfigURLPath + WebContext.distributorLogoFilename;
		    localpath = WebContext.DIR_DATA + 
		            File.separator + "categories" + 
			    File.separator + WebContext.distributorLogoFilename;
		    getRemoteFile(url, localpath);
		 }
		  	    
                 WebContext.setDistributorLastUpdate();
	         hasDistributorUpdate = true;
		 Log.channel_log.println("Updated distributor. ID: [" +
					 WebContext.distributor_id + "]");
	      }
	   }

	 }
	 catch (Exception e) {
	    Log.error_log.println("UpdateThread::run exception " + e.getMessage());
	    Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	    e.printStackTrace();
	 }
      }
   }

   private static boolean getRemoteFile(String remoteFile, String localFile) 
   {
       if (remoteFile == null) {
	   return false;
       }
       FilterInputStream in = null;
       FileOutputStream out = null;

       try {
	   URL url = new URL(remoteFile);
	   in = new BufferedInputStream(url.openStream());
	   out = new FileOutputStream(localFile + ".tmp");

	   byte buf[] = new byte[1024];
	   int bufLen = 0;

	   while((bufLen = in.read(buf)) != -1) {
		out.write(buf, 0, bufLen);
	   }
       }
       catch (Exception e) {
	   Log.channel_log.println("Error getting " + remoteFile);
	   Log.error_log.print(Log.LOG_LEVEL_ALL, e);
	   new File(localFile + ".tmp").delete();
	   return false;
       }
       finally {
	   try {
	       if (out != null) {
		   out.close();
	       }
	       if (in != null) {
		   in.close();
	       }
	   } catch (IOException ioe) {}
       }
       // the old copy is replaced only by a whole new one
       new File(localFile).delete();
       return new File(localFile + ".tmp").renameTo(new File(localFile));
    }
}
