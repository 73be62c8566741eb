/*
 * Handles the admin server-settings form. A request to /admin/DoServerParams applies the posted
 * values to WebContext through modifyParams, then either shows a restart page or redirects back to
 * /admin/ServerParams with update and err flags. Any other path renders the form from the current
 * WebContext values. modifyParams must run before service reads restart, because only modifyParams
 * sets it. The error code travels through the redirect's "err" query parameter, and sendParamsPage
 * turns it back into a message.
 */
package ixnotia.sa.handler;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.HTTPResponse;
import ixnotia.sa.wserver.RequestHandler;
import ixnotia.sa.wserver.WebContext;

import java.io.IOException;
import java.net.InetAddress;

public class ServerParamsHandler implements RequestHandler, WebConstants {
	HTTPRequest req;
	HTTPResponse res;
	/**
	 * Set to true by modifyParams when the port, proxy host or proxy port changes to a new value;
	 * service checks it right after to choose the restart page over a redirect.
	 */
	boolean restart =false;
	
	/**
	 * Codes carried in the "err" parameter; sendParamsPage shows a message only for
	 * INVALID_PORT_NUMBER.
	 */
	static int NO_ERROR=0;
	static int INVALID_PORT_NUMBER=-1;
	
	/**
	 * Indexes into values in sendParamsPage; each must match the position of its placeholder in
	 * subs.
	 */
	private static final int LABEL_PORT=0;
	private static final int LABEL_ID=1;
	private static final int LABEL_NONE=2;
	private static final int LABEL_NORMAL=3;
	private static final int LABEL_ALL=4;
	private static final int LABEL_VERSION=5;
	private static final int LABEL_CLOSEME=6;
	private static final int LABEL_HOSTNAME=7;
	private static final int LABEL_ACCEPT_NEWUSER=8;
	private static final int LABEL_PROXY_HOST=9;
	private static final int LABEL_PROXY_PORT=10;
	private static final int LABEL_LOCKEDDOWN=11;
	private static final int LABEL_INFO=12;	
	private static final int LABEL_EXTERNAL=13;	

	public ServerParamsHandler() {
		
	}

	public void service(HTTPRequest req, HTTPResponse res) throws IOException {		
	   
		this.req = req;
		this.res = res;
	
		int errno=0;
		
		String url;
		
		url = req.getPath();
		if (url.equals("/admin/DoServerParams")) {
			errno=modifyParams();
			
			if (this.restart)
				restartServer();
			else {
			
				// With "ok" the redirect adds closeme=1 so the page can close itself; err holds
				// modifyParams' code, e.g. err=-1 after a non-numeric port.
				if (req.getUnEscapedParameter("ok") != null ) 
					res.sendRedirect(new StringBuffer(
						"/admin/ServerParams").append("?update=1&closeme=1&err=").append(errno).toString());
				else
					res.sendRedirect(new StringBuffer("/admin/ServerParams").append("?update=1&err=").append(errno).toString());
			}
		
		} else {
			sendParamsPage();
		
		}
	}


	void sendParamsPage() throws IOException {
					
		String subs[], values[];		 
		
		res.setExpires(-24 * 60 * 60 * 1000); // expires -1 day. prevent caching
		
		subs = new String[] { "$EXP_PORT",
							  "$EXP_ID", 
							  "$EXP_NONE",
							  "$EXP_NORMAL", 
							  "$EXP_ALL",
							  "$EXP_VERSION",
							  "$EXP_CLOSEME",
							  "$EXP_HOSTNAME",
							  "$EXP_ACCEPTNEWUSER",
							  "$EXP_PROXY_HOST",
							  "$EXP_PROXY_PORT",
							  "$EXP_LOCKEDDOWN",
							  "$EXP_INFO",
							  "$EXP_EXTERNAL"};
		values = new String[ subs.length ];
		values[ LABEL_PORT ] = String.valueOf(WebContext.getPort());
		if ( req.getUnEscapedParameter("closeme") != null ) 
									values[ LABEL_CLOSEME ] = "1";
	                           else values[ LABEL_CLOSEME ] = "0";
	    values[ LABEL_HOSTNAME ] = WebUtil.htmlEscape(WebContext.getServerName());
	
		int logLevel = WebContext.getLogLevel();
		// All three start empty so only the option matching the current log level gets "
		// SELECTED"; an unrecognised level leaves none marked.
		values[LABEL_ALL] = "";
		values[LABEL_NORMAL] = "";
		values[LABEL_NONE] = "";
		if (logLevel==Log.LOG_LEVEL_NONE)
			values[LABEL_NONE] = " SELECTED";
		else if (logLevel==Log.LOG_LEVEL_NORMAL)
			values[LABEL_NORMAL] = " SELECTED";
		else if (logLevel==Log.LOG_LEVEL_ALL)
			values[LABEL_ALL] = " SELECTED";
			
		values[LABEL_VERSION] =  WebContext.EXPRESS_VERSION;
		values[LABEL_ID] = WebUtil.htmlEscape(WebContext.EXPRESS_ID);
		values[LABEL_ACCEPT_NEWUSER] = 
				WebContext.getAcceptNewUser() ? "checked" : "unchecked";				
		values[LABEL_LOCKEDDOWN] = 
				WebContext.getLockDown() ? "checked" : "unchecked";				

		values[LABEL_PROXY_HOST]=WebContext.getHTTPProxyHost();
		values[LABEL_PROXY_PORT]=WebContext.getHTTPProxyPort();

		values[LABEL_EXTERNAL] = 
				WebContext.getExternalAccess() ? "checked" : "unchecked";		
				
		String errStr = req.getUnEscapedParameter("err");
		values[LABEL_INFO] = "";
		int errno=0;
		// An err value that isn't a number is ignored and info stays empty.
		if (errStr!=null) {
			try { 
				errno = Integer.parseInt(errStr);
				if (errno != NO_ERROR) {
					if (errno == INVALID_PORT_NUMBER)
						values[LABEL_INFO] = "Port number must be an integer number.";
				}
			
			} catch (Exception e) {
				// ignore
			}
			
		}			
		res.sendResponseFromTemplate("admin_serv_param.htm",
										  	subs, values, null);
	}

	
	/**
	 * Flushes headers before writing the template. The new URL uses the local host name and the
	 * port now in WebContext, so after a change to 8080 it ends in ":8080". The restart flag is
	 * set only after the page is sent.
	 */
	private void restartServer() throws IOException {
		// flush headers before sending the template
	 	res.flushHeaders();
	 	InetAddress inet = InetAddress.getLocalHost();
	 	String url = new StringBuffer("http://").append(inet.getHostName()).append(":").append(WebContext.getPort()).toString();
	 	
	 	String subs[] = new String[1];
	 	String vals[] = new String[1];
	 	subs[0] = "$EXP_NEW_URL";
	 	vals[0] = url;
	 	res.sendResponseFromTemplate("admin_serv_restart.htm",
										  	subs, vals, null);
		res.setRestartFlag(true);
	}
	
	
	int modifyParams() throws IOException {
		
		String str;
		int errno=NO_ERROR;
		
		res.setExpires(-24 * 60 * 60 * 1000); // expires -1 day. prevent caching
		
		
		// The port is only stored when it differs from the current one. A parse failure records
		// INVALID_PORT_NUMBER and leaves the port unchanged, but the other settings are still
		// applied and saved.
		if ((str = req.getUnEscapedParameter("port")) != null ) {
			int port;
			try {
				port= Integer.parseInt(str);
				if (WebContext.getPort()!= port) {
					WebContext.setPort(port);
					this.restart = true;
				}
			} catch (NumberFormatException e) {
				// case port is invalid
				errno = INVALID_PORT_NUMBER;
			}
			
		}
		
		if ((str = req.getUnEscapedParameter("log")) != null ) {
			int level = Integer.parseInt(str);
			WebContext.setLogLevel(level);
		}
		
		if ((str = req.getUnEscapedParameter("hostname")) != null ) {
			WebContext.setServerName(str);
		}
		
		// These are checkbox fields: an absent parameter means unchecked and turns the setting
		// off, and only "1" turns it on.
		if ((str = req.getUnEscapedParameter("lockdown")) != null ) {
			WebContext.setLockDown(str.equals("1"));
		} else
			WebContext.setLockDown(false);
		
		if ((str = req.getUnEscapedParameter("external")) != null ) {
			WebContext.setExternalAccess(str.equals("1"));
		} else
			WebContext.setExternalAccess(false);
		
		if ((str = req.getUnEscapedParameter("accept")) != null ) {
			WebContext.setAcceptNewUser(str.equals("1"));
		} else
			WebContext.setAcceptNewUser(false);
			
		// Proxy host and port need a restart, and only a value that differs from the current one
		// triggers it; an absent parameter leaves the setting alone.
		str = req.getUnEscapedParameter("proxyHost");
			if (str!=null && !str.equals(WebContext.getHTTPProxyHost()) ) {
			WebContext.setHTTPProxyHost(str);
			this.restart= true;
		}

		str = req.getUnEscapedParameter("proxyPort");
		if (str!=null && !str.equals(WebContext.getHTTPProxyPort()) ) {
			WebContext.setHTTPProxyPort(str);
			this.restart = true;
		}
			
		// save server settings
		WebContext.saveContext();
		
		return errno;
	}     
	
	

}
