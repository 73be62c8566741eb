/*
 * Runs the listening side of the web server. A static field holds the one current instance:
 * restart shuts down any previous one, closing its socket and cleaning up WebContext, then starts
 * a new one on a thread named "WebServer". run initializes WebContext, opens a ServerSocket on the
 * configured port and hands each accepted connection to a new WebThread. If accept fails, it
 * closes the socket, waits two seconds and reopens it, unless shutdown was set.
 */
package ixnotia.sa.wserver;

import ixnotia.sa.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

public class WebServer implements Runnable
{
   private static WebServer currentServer = null;

   /**
    * UpdateThread subtracts this from the current time to decide whether the server has been idle
    * long enough for maintenance or a restart.
    */
   private static long lastActiveTimestamp;
   public synchronized static long getActiveTimestamp()
   {
      return lastActiveTimestamp;
   }
   public synchronized static void setActiveTimestamp()
   {
      lastActiveTimestamp = System.currentTimeMillis();
   }

   public synchronized static void restart()
   {
      if (currentServer != null) {
	 currentServer.shutdown();
	 currentServer = null;
      }

      // create a new server and start it
      currentServer = new WebServer();
      new Thread(currentServer, "WebServer").start();
   }

   /* instances of the classes listed in config/preload.txt */
   private static Vector preloaded_classes;

   /**
    * Volatile because shutdown runs on the thread calling restart, while run reads these fields on
    * the server thread.
    */
   private volatile ServerSocket s_listen;
   private volatile boolean shutdown = false;

   // backlog of the listening socket
   private static int MAX_QUEUE_LENGTH = 100;   

   static{
      preloaded_classes = new Vector();
      try{
	 // read the config file
	 DataInputStream df =
	    new DataInputStream(new FileInputStream("config"+File.separator+"preload.txt"));
	 String s;
	 while ((s = df.readLine()) != null) {
	    // Blank lines and '#' comments are skipped. A line whose class fails to load or
	    // instantiate is only printed, and the remaining lines still load.
	    if (s.length() == 0 || s.charAt(0) == '#') continue;
	    try {
	       Class c = Class.forName(s);
	       preloaded_classes.addElement(c.newInstance());
	    }
	    catch (Exception e) {
	       e.printStackTrace();
	    }
	 }	 
	 df.close();
      }
      catch (Exception e) {
	 e.printStackTrace();
      }
   }

   private void shutdown() {
      shutdown = true;
      try {
	 if (s_listen != null) {
	    // Closing the socket makes the blocked accept in run throw, so that loop sees shutdown and
	    // breaks out.
	    s_listen.close();
	    s_listen = null;
	 }
      } catch (IOException _e) {
	 // we don't care
      }
      WebContext.cleanUp();
   }

   public void run() 
   {     
      try {
	 WebContext.init();
      }
      catch (IOException ioe) {
	 System.out.println("Error initializing web server context.");
	 ioe.printStackTrace();
	 return;
      }
      
      while (!shutdown) 
      {
	 try 
	 {
	    s_listen = new ServerSocket(WebContext.getPort(),MAX_QUEUE_LENGTH);
	 }
	 catch (IOException e) 
	 {
	    System.err.println("Can't listen on port "+WebContext.getPort()+". Exiting 0.");
	    System.exit(0);
	    break;
	 } 
	 
	 try 
	 {
	    while (!shutdown) 
	    {
	       new WebThread(s_listen.accept()).start();
            }	   
	 }
	 catch (Throwable e) {
	    e.printStackTrace();
	    try {
	       if (s_listen != null)
		  s_listen.close();
	    }
	    catch (IOException e2) {
	       // we don't care
	    }	    
	    if (shutdown) {
	       break;
	    }
	    try {
	       // The pause keeps a persistent socket error from spinning the loop.
	       Thread.sleep(2000);
	    }
	    catch (Exception ex) {
	       Log.error_log.println("WebServer exception " + ex.getMessage());
	       Log.error_log.print(Log.LOG_LEVEL_ALL, ex);
	    }
	    Log.access_log.println("Restarting WebServer. ");
	 }
      }
   }

   public static void main(String a[])
   {
      try {
	 WebContext.updateContext(a);
	 
	 WebServer.restart();
      }
      catch (IOException e) {
	 e.printStackTrace();
      }
   }
}
