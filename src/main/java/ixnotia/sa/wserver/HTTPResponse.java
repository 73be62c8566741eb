/*
 * Builds and writes one HTTP/1.0 response: a status line, a table of headers, and then a body that
 * is either a raw file or an HTML template expanded line by line. Headers stay in a table until
 * flushHeaders writes the status line, the headers and the blank line. Every body writer calls
 * flushHeaders first, so status and header setters take effect only before any body output.
 * Templates get name/value text substitution, and then the first matching $EXP_ marker on each
 * line is replaced with category, user or server data; the include markers recurse into other
 * templates. printSitesBar and printInitSites render a category's site list, as a fixed-width HTML
 * tab bar and as JavaScript arrays.
 */
package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.Category;
import ixnotia.sa.dsearch.GenericProfile;
import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.NamedSite;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves one response, and setOutputStream must be called before any send method,
 * since every writer goes through server_out or server_out_ps.
 */
public class HTTPResponse implements WebConstants {
	/**
	 * Raw connection stream; sendFile writes file bytes straight to it.
	 */
	private OutputStream server_out;

	/**
	 * Text view of server_out used for the status line, the headers and template output; it is
	 * created together with server_out in setOutputStream.
	 */
	private PrintStream server_out_ps;

	/**
	 * Has no line terminator of its own; flushHeaders prints the CRLF after it.
	 */
	private String response_line = "HTTP/1.0 200 document follows";

	/**
	 * Header name to value. Keys and values must be Strings because flushHeaders casts them. A
	 * Hashtable keeps no insertion order, so headers go out in hash order. Putting an existing key
	 * replaces its value.
	 */
	private Hashtable headers = new Hashtable();

	/**
	 * Set as soon as headers are written, so later flushHeaders calls, including those made by
	 * nested includes and by sendFile, write nothing.
	 */
	private boolean bHeadersFlushed = false;

	/**
	 * Tracked apart from bHeadersFlushed, so the status line is printed at most once even if the
	 * header flag is reset.
	 */
	private boolean bSentResponseLine = false;

	/**
	 * Only stored and returned here.
	 */
	private boolean restartFlag = false;

	/**
	 * Shown in the $EXP_SYSTEM_CONFIG dump; if it was never set, it prints as "null".
	 */
	private String userAgent;

	/**
	 * Defaults that every response carries unless setHeader replaces them; sendFile replaces
	 * Content-Type with a type guessed from the file name.
	 */
	public HTTPResponse() {
		headers.put("Server", "Express Server");
		headers.put("Content-Type", "text/html");
	}

	public void setUserAgent(String s) {
		this.userAgent = s;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * The PrintStream wraps the same target, so text and raw bytes reach one connection; their
	 * order is kept by the flush at the end of flushHeaders.
	 */
	public void setOutputStream(OutputStream out) {
		server_out = out;
		server_out_ps = new PrintStream(server_out);
	}

	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	public boolean getRestartFlag() {
		return restartFlag;
	}

	public void setRestartFlag(boolean restartFlag) {
		this.restartFlag = restartFlag;
	}

	/**
	 * The timeout is in milliseconds because it is added to currentTimeMillis; for example, 60000
	 * dates the Expires header one minute ahead. It has effect only before the headers are
	 * flushed.
	 */
	public void setExpires(long timeout) {
		headers.put("Expires", WebUtil.toHTTPDateString(System
				.currentTimeMillis()
				+ timeout));
	}

	/**
	 * Prints the status text without CRLF; calling setResponseLine after this has no effect on the
	 * wire.
	 */
	public void sendResponseLine() {
		if (!bSentResponseLine) {
			bSentResponseLine = true;
			server_out_ps.print(response_line);
		}
	}

	public boolean getHeadersFlushed() {
		return bHeadersFlushed;
	}

	/**
	 * Setting true makes flushHeaders write nothing, for callers that wrote their own headers.
	 * Setting false lets headers be written again, but without a status line, because
	 * bSentResponseLine stays set.
	 */
	public void setHeadersFlushed(boolean b) {
		bHeadersFlushed = b;
	}

	/**
	 * Writes the status line, CRLF, each header as "name: value" with CRLF, and then the empty
	 * line that ends the header block. Returns at once if that was already done.
	 */
	public void flushHeaders() {
		if (bHeadersFlushed) {
			return;
		}
		// Set before writing, so a re-entrant call during the same response, such as a template
		// include, returns immediately.
		bHeadersFlushed = true;
		sendResponseLine();
		server_out_ps.print("\r\n");

		Enumeration e = headers.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			server_out_ps.print((String) key + ": " + (String) headers.get(key)
					+ "\r\n");
		}
		server_out_ps.print("\r\n");
		// Flushed here because sendFile then writes bytes directly to server_out, which would
		// otherwise overtake text still held in the PrintStream.
		server_out_ps.flush();

		// At the most detailed log level, rebuilds the same headers for the trace log, using the
		// platform line separator instead of CRLF.
		if (WebContext.getLogLevel() >= Log.LOG_LEVEL_ALL) {
			StringBuffer sb = new StringBuffer();
			sb.append(response_line + WebUtil.line_separator);
			e = headers.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				sb.append((String) key + ": " + (String) headers.get(key)
						+ WebUtil.line_separator);
			}
			Log.trace_log.println(Log.LOG_LEVEL_ALL, "RESPONSE:"
					+ WebUtil.line_separator + sb);
		}
	}

	public void setResponseLine(String response_line) {
		this.response_line = response_line;
	}

	public OutputStream getOutputStream() {
		return server_out;
	}

	public PrintStream getPrintStream() {
		return server_out_ps;
	}

	/**
	 * 302 with a Location header and no body. It only works if nothing has been flushed yet;
	 * otherwise the flushHeaders call does nothing.
	 */
	public void sendRedirect(String location) {
		setResponseLine("HTTP/1.0 302 Moved Temporarily");

		setHeader("Location", location);
		flushHeaders();
	}

	/**
	 * 401 with a Basic challenge; realm is placed inside the quotes as given. The body is HTML
	 * under the default text/html Content-Type unless the caller changed it.
	 */
	public void sendUnathorizedAccess(String realm) {
		setResponseLine("HTTP/1.0 401 Unthorized Access");
		headers.put("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
		flushHeaders();
		server_out_ps
				.println("<html><head><title>Not Authorized</title></head><body>"
						+ "<h1>Not Authorized</h1>"
						+ "You are not authorized to access the given URI"
						+ "<p>"
						+ "Note: user name should not contain characters that are not letters or digits"
						+ "</body></html>");
	}

	/**
	 * A PrintStream records write failures instead of throwing them; this flushes and reports
	 * whether any write to the connection has failed.
	 */
	public boolean checkError() {
		return server_out_ps.checkError();
	}

	/**
	 * Resolves templateName under WebContext.ROOT/template. Without a profile, every profile-based
	 * marker expands to nothing.
	 */
	public void sendResponseFromTemplate(String templateName, String[] name,
			String[] value) throws HTTPException {
		sendResponseFromTemplateFile(WebContext.ROOT + File.separator
				+ "template" + File.separator + templateName, name, value, null);
	}

	/**
	 * Same lookup, passing the profile on; $EXP_INCLUDE re-enters here with the current names,
	 * values and profile.
	 */
	public void sendResponseFromTemplate(String templateName, String[] name,
			String[] value, UserProfile up) throws HTTPException {
		sendResponseFromTemplateFile(WebContext.ROOT + File.separator
				+ "template" + File.separator + templateName, name, value, up);
	}

	/**
	 * name[i] is replaced by value[i] throughout each line, and then at most one marker per line
	 * is expanded. A null name means no substitution, and value is then not checked. Missing or
	 * unreadable files become HTTPException 404.
	 */
	public void sendResponseFromTemplateFile(String templateFileName,
			String[] name, String[] value, UserProfile up) throws HTTPException {
		DataInputStream dis = null;
		try {
			int name_len = 0;

			// Checked before the file is opened and before headers are flushed, so the 500 is
			// raised while the caller can still send its own status.
			if (name != null) {
				name_len = name.length;
				if (value == null || name_len != value.length) {
					Log.error_log.println("Processing HMTL "
									+ "template file "+templateFileName+" , names.length != values.length");
					throw new HTTPException(500,
							 "Server Error - Processing HMTL "
									+ "template file "+templateFileName+" , names.length != values.length");
				}
			}

			// Opened before flushHeaders, so for a top-level template a missing file raises the
			// 404 before any header has been written.
			dis = new DataInputStream(
					new FileInputStream(templateFileName));

			// flush pending headers before send out response body data
			flushHeaders();

			String line;
			// readLine drops the line terminator, so every output line is ended again with
			// println.
			while ((line = dis.readLine()) != null) {
				// Names are applied in array order, so a later name can match text inserted by an
				// earlier value. k moves past the inserted value so a value that contains its own
				// name is not expanded again. Example: name "%X%", value "a%X%", line "%X%-%X%":
				// the match at 0 gives "a%X%-%X%" and k=4; the next match is at 5, giving
				// "a%X%-a%X%" and k=9; then no match remains.
				for (int i = 0; i < name_len; i++) {
					int k = 0;
					while ((k = line.indexOf(name[i], k)) != -1) {
						line = line.substring(0, k) + value[i]
								+ line.substring(k + name[i].length());
						k += String.valueOf(value[i]).length();
					}
				}

				// Only the first marker in this chain that appears on the line is handled. The
				// text before it is printed, then the replacement, then the rest of the line
				// unchanged, so any later marker on the same line stays literal.
				int k;
				// The included name is the text between the first two double quotes after the
				// marker, looked up under the template directory. Without two quotes, en is set to
				// the marker's last character so only the marker is dropped; for example, k=4
				// gives en=15 and output resumes at 16.
				if ((k = line.indexOf("$EXP_INCLUDE")) != -1) {
					server_out_ps.print(line.substring(0, k));
					int st, en;
					st = line.indexOf("\"", k);
					en = line.indexOf("\"", st + 1);
					if (st != -1 && en != -1) {
						sendResponseFromTemplate(line.substring(st + 1, en),
								name, value, up);
					} else {
						en = k + "$EXP_INCLUDE".length() - 1;
					}
					server_out_ps.println(line.substring(en + 1));
				} else if ((k = line.indexOf("$EXP_FILE_INCLUDE")) != -1) {
					server_out_ps.print(line.substring(0, k));
					int st, en;
					st = line.indexOf("\"", k);
					en = line.indexOf("\"", st + 1);
					if (st != -1 && en != -1) {
						sendResponseFromTemplateFile(line.substring(st + 1, en), name, value, up);
					} else {
						en = k + "$EXP_FILE_INCLUDE".length() - 1;
					}
					server_out_ps.println(line.substring(en + 1));
				} else if ((k = line.indexOf("$EXP_NAME")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						Category cat = Category.getCat(up.getCategoryID(),
								false);
						if (cat != null) {
							server_out_ps.print(WebUtil.htmlEscape(cat
									.getName()));
						}
					}
					server_out_ps.println(line.substring(k + "$EXP_NAME".length()));
				} else if ((k = line.indexOf("$EXP_INSTRUCTIONS")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						Category cat = Category.getCat(up.getCategoryID(),
								false);
						if (cat != null) {
							server_out_ps.print(cat.getInstructions());
						}
					}
					server_out_ps
							.println(line.substring(k
									+ "$EXP_INSTRUCTIONS".length()));
				} else if ((k = line.indexOf("$EXP_DESCRIPTION")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						Category cat = Category.getCat(up.getCategoryID(),
								false);
						if (cat != null) {
							server_out_ps.print(WebUtil.htmlEscape(cat
									.getDescription()));
						}
					}
					server_out_ps.println(line.substring(k + "$EXP_DESCRIPTION".length()));
				} else if ((k = line.indexOf("$EXP_EXAMPLE")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						Category cat = Category.getCat(up.getCategoryID(),
								false);
						String example;
						if (cat != null
								&& (example = cat.getExample()).length() > 0) {
							server_out_ps.print("Example:&nbsp;&nbsp;<b>"
									+ cat.getExample() + "</b>");
						}
					}
					server_out_ps
							.println(line.substring(k + "$EXP_EXAMPLE".length()));
				} else if ((k = line.indexOf("$EXP_ID")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						Category cat = Category.getCat(up.getCategoryID(),
								false);
						if (cat != null) {
							server_out_ps.print(cat.getID());
						}
					}
					server_out_ps.println(line.substring(k + "$EXP_ID".length()));
				} else if ((k = line.indexOf("$EXP_ADVANCED_BUTTON")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						if (up.isAdmin()) {
							server_out_ps
									.print("<font face=\"MS Sans Serif, Arial, Helvetica\" size=\"2\">Show:</font>"
											+ "<SELECT onChange=\"if (okToSwitch()){top.location=this.options[this.selectedIndex].value;}\">");
							server_out_ps
									.print("<OPTION value=\"\">Basic Preferences");
							server_out_ps
									.print("<OPTION value=\"/admin/\">Category Administration");
							server_out_ps
									.print("<OPTION value=\"/admin/EditSources\">Source Administration");
							server_out_ps
									.print("<OPTION value=\"/admin/Guide\">User Administration");
							server_out_ps
									.print("<OPTION value=\"/admin/ServerParams\">Server Administration");
							server_out_ps.print("</SELECT>");
						}
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_ADVANCED_BUTTON".length()));
				} else if ((k = line.indexOf("$EXP_CHANNEL_BANNER")) != -1) {
					server_out_ps.print(line.substring(0, k));
					Category cat = null;
					if (up != null
							&& (cat = Category.getCat(up.getCategoryID(), false)) != null) {
						if (cat.getHTMLImage().length() == 0) {
							server_out_ps
									.print("<font face=\"MS Sans Serif, Arial, Helvetica\" color=\"#ffffff\" size=\"2\"><b><i>"
											+ WebUtil.htmlEscape(cat.getName())
											+ "</i></b></font>");
						} else {
							server_out_ps
									.print("<img src=\"/categories/"
											+ cat.getID()
											+ "/"
											+ cat.getHTMLImage()
											+ "\" width=357 height=23>");
						}
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_CHANNEL_BANNER".length()));
				} else if ((k = line.indexOf("$EXP_DISTRIBUTOR")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (WebContext.hasDistributorLogo) {
						server_out_ps
								.print("<table bgcolor=\"#ffffff\" cellspacing=0 cellpadding=0 border=0 "
										+ "width=2000><tr><td align=left>"
										+ "<a href=\"javascript:switchCat('_distributor');\">"
										+ "<img src=\"/categories/"
										+ WebContext.distributorLogoFilename
										+ "\" border=0></a></td></tr></table>");
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_DISTRIBUTOR".length()));
				} else if ((k = line.indexOf("$EXP_SITES")) != -1) {
					server_out_ps.print(line.substring(0, k));
					Category cat = null;
					if (up != null
							&& (cat = Category.getCat(up.getCategoryID(), false)) != null) {
						printSitesBar(server_out_ps, up, cat.getID(), false);
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_SITES".length()));
				} else if ((k = line.indexOf("$EXP_NO_BUTTON_SITES")) != -1) {
					server_out_ps.print(line.substring(0, k));
					Category cat = null;
					if (up != null
							&& (cat = Category.getCat(up.getCategoryID(), false)) != null) {
						printSitesBar(server_out_ps, up, cat.getID(), true);
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_NO_BUTTON_SITES".length()));
				} else if ((k = line.indexOf("$EXP_INIT_SITES")) != -1) {
					server_out_ps.print(line.substring(0, k));
					Category cat = null;
					if (up != null
							&& (cat = Category.getCat(up.getCategoryID(), false)) != null) {
						printInitSites(server_out_ps, up, cat.getID());
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_INIT_SITES".length()));
				} else if ((k = line.indexOf("$EXP_FIRSTNAME") ) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						server_out_ps.print(WebUtil.htmlEscape(up
								.getFirstName()));
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_FIRSTNAME".length()));
				} else if ((k = line.indexOf("$EXP_LASTNAME")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						server_out_ps
								.print(WebUtil.htmlEscape(up.getLastName()));
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_LASTNAME".length()));
				} else if ((k = line.indexOf("$EXP_EMAIL")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						server_out_ps.print(WebUtil.htmlEscape(up
								.getEmailAddress()));
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_EMAIL".length()));
				} else if ((k = line.indexOf("$EXP_ZIPCODE")) != -1) {
					server_out_ps.print(line.substring(0, k));
					if (up != null) {
						server_out_ps.print(WebUtil.htmlEscape(up.getZipCode()));
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_ZIPCODE".length()));
				} else if ((k = line.indexOf("$EXP_SYSTEM_CONFIG")) != -1) {
					server_out_ps.print(line.substring(0, k));
					// system config
					server_out_ps.println("ExpressVersion: "
							+ WebContext.EXPRESS_VERSION);
					server_out_ps.println("UserAgent: " + userAgent);
					server_out_ps.println("Distributor: "
							+ WebContext.distributor_id);
					server_out_ps.println("OS: " + WebContext.OS);
					server_out_ps.println("JVM: " + WebContext.JVM);
					server_out_ps.println("Location: http://"
							+ WebContext.server_ip + ":"
							+ WebContext.getPort());
					server_out_ps
							.println("------------ Data configuration ------------");
					sendFile(WebContext.DIR_DATA + File.separator + "admin"
							+ File.separator + "config.txt");
					server_out_ps
							.println("------------ Program configuration ------------");
					sendFile("config" + File.separator + "express.txt");
					// user specific system config
					if (up != null) {
						String catID = up.getCategoryID();
						Category cat = Category.getCat(catID);
						server_out_ps
								.println("------------ User setting ------------");
						server_out_ps.println("CurrentCategory: "
								+ (cat != null ? ("[" + cat.getName() + "] ")
										: " ") + catID);
						server_out_ps.println("Login: "
								+ up.getUserId() + " [" + up.getFirstName()
								+ " " + up.getLastName() + "]" + " ["
								+ up.getZipCode() + "]" + " ["
								+ up.getEmailAddress() + "]");
						// Timeout is divided by 1000, e.g. 30000 prints TO[30]. "S" in SS( or HS(
						// marks which summary mode is on, followed by that mode's document count.
						// SC shows S or H for score, PRE E or D for prefetch, and HL lists B, R,
						// K, C for each enabled highlight before the hex colour.
						server_out_ps.println("Setting: " + "TO["
								+ (up.getTimeout() / 1000) + "] "
								+ (up.getMode() == UserProfile.MODE_SPEED ? "SP" : "RV") + " SS("
								+ (up.getShowSummary() ? "S " : " ")
								+ up.getNoDocsShowSummary() + ") HS("
								+ (up.getShowSummary() ? "" : "S ")
								+ up.getNoDocsHideSummary() + ") SC["
								+ (up.getShowScore() ? "S" : "H") + "]"
								+ " PRE[" + (up.getPrefetchGraphics() ? "E" : "D")
								+ "] LA[" + up.getLookAhead() + "] HL["
								+ (up.getBold() ? "B" : "")
								+ (up.getRaiseFont() ? "R" : "")
								+ (up.getBlink() ? "K" : "")
								+ (up.getChangeColor() ? "C" : "") + " "
								+ WebUtil.toHexColorString(up.getColor()) + "]");
					}
					server_out_ps.println(line.substring(k
							+ "$EXP_SYSTEM_CONFIG".length()));
				} else if ((k = line.indexOf("$EXP_INFO_CAT")) != -1) {
					server_out_ps.print(line.substring(0, k));

					Vector cat_list = Category.getCategories(true);
					int nc = 0;
					int nf = 0;
					int nco = 0;
					int nd = 0;
					int nl = 0;
					server_out_ps
							.println("------------ Loaded categories ------------");
					for (int i = 0; i < cat_list.size(); i++) {
						Category cat = Category.getCat((String) cat_list
								.elementAt(i));
						if (cat != null) {
							if (cat.isLoaded()) {
								{
									if (cat.isLocal()) {
										server_out_ps.print("L");
									} else {
										server_out_ps.print("R");
									}
									int type = cat.getType();
									if (type == 0) {
										server_out_ps.print("D");
										nd++;
									}
									else if (type == 1) {
										server_out_ps.print("L");
										nl++;
									}
									else if (type == 2) {
										server_out_ps.print("C");
										nco++;
									}
									else if (type == 3) {
										server_out_ps.print("F");
										nf++;
									}
									else {
										server_out_ps.print("O");
									}
									if (cat.isPrivate()) {
										server_out_ps.print("V");
									}
									else {
										server_out_ps.print("U");
									}
									server_out_ps.print(" M["
											+ new Date(cat.getLastModifyTime())
											+ "] ");
									if (!cat.isLocal()) {
										server_out_ps.print("U["
												+ new Date(cat
														.getLastUpdateTime())
												+ "] ");
									}
									if (up != null
											&& up.isSubscribed(cat.getID())) {
										server_out_ps.print("S");
									} else {
										server_out_ps.print(" ");
									}
									server_out_ps.print("[" + cat.getName()
											+ "] ");
									server_out_ps.print(cat.getID() + " ");
									server_out_ps.println(cat.getCreator());
									// nc counts every loaded category, including types that no
									// per-type counter counts, so the total can exceed the sum;
									// two type-0 categories and one type-7 category print "total:
									// 3" with D(2).
									nc++;
								}
							}
						}
					}
					server_out_ps.println("------------ Category total: " + nc
							+ " F(" + nf + ") C(" + nco + ") D(" + nd + ") L("
							+ nl + ") ------------");

					server_out_ps.println(line.substring(k
							+ "$EXP_INFO_CAT".length()));
				} else {
					// Lines with no marker are copied after name/value substitution.
					server_out_ps.println(line);
				}
			}
			server_out_ps.flush();
		} catch (FileNotFoundException ffne) {
			Log.error_log.println("HTTPResponse::sendResponseFromTemplateFile exception "
							+ ffne.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, ffne);
			throw new HTTPException(404,
							"File Not Found - Couldn't open file " + templateFileName);
		} catch (IOException ioe) {
			Log.error_log.println("HTTPResponse::sendResponseFromTemplateFile exception "
							+ ioe.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, ioe);
			throw new HTTPException(404, "File I/O Error:" + templateFileName);
		} finally {
			// Closing is best effort; a failure to close is ignored so it cannot hide the real
			// result.
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sets Content-Type from the file name and flushes headers (a no-op if already sent), then
	 * copies the file in 1024-byte chunks to the raw stream. The headers go out before the file is
	 * opened, so a missing file throws after the status line has been written.
	 */
	public void sendFile(String fileName) throws HTTPException {
		FilterInputStream dis = null;

		try {
			setHeader("Content-Type", WebContext.guessContentType(fileName));
			flushHeaders();
			dis = new BufferedInputStream(new FileInputStream(fileName));

			byte[] buf = new byte[1024];
			int rlen;
			while ((rlen = dis.read(buf)) != -1) {
				// Bypasses server_out_ps; flushHeaders already flushed it, so header text precedes
				// these bytes.
				server_out.write(buf, 0, rlen);
			}
			server_out.flush();
		} catch (FileNotFoundException ffne) {
			Log.error_log.println("HTTPResponse::sendFile exception "
							+ ffne.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, ffne);
			throw new HTTPException(404, "File Not Found - Couldn't open file "
					+ fileName);
		} catch (IOException ioe) {
			Log.error_log.println("HTTPResponse::sendFile exception "
							+ ioe.getMessage());
			Log.error_log.print(Log.LOG_LEVEL_ALL, ioe);
			throw new HTTPException(404, "File I/O Error:" + fileName);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Collapsed profiles get only a plus button that calls switchMode('1'). Expanded ones get a
	 * 2000-pixel table holding the collapse button, the home and edit buttons, scroll arrows and
	 * as many site names from siteStartIndex as fit the estimated width. The category must exist
	 * and the profile's entry for catID must be a GenericProfile, since both are dereferenced
	 * without checks.
	 */
	public static void printSitesBar(PrintStream out, UserProfile up,
			String catID, boolean hide_bt) {
		// Width estimates in pixels: 10 per name character and a 6-pixel spacer before each site.
		final int CHAR_SIZE = 10;
		final int SPACE_SIZE = 6;
		final String NAME_TRUNCATED = "...";

		Category cat = Category.getCat(catID, false);
		GenericProfile up_cat = (GenericProfile) up.getProfile(catID);
		GenericProfile cat_cat = (GenericProfile) cat.getProfile();
		String currentSelection = up_cat.getCurrentSelection();
		int siteStartIndex = up_cat.getSiteStartIndex();
		int siteRank = 0;
		if (up_cat.isExpanded()) {
			out.println("<table cellpadding=0 cellspacing=0 border=0 "
					+ "width=2000>");
			if (hide_bt) {
				out.println("<tr><td rowspan=2 valign=top width=14>"
						+ "<img src=\"/images/dot_clear.gif\" width=1 "
						+ "height=1 border=0></td>");
			} else {
				out
						.println("<tr><td  bgcolor=\"#000000\" rowspan=2 valign=top width=14>"
								+ "<a href=\"javascript:switchMode('0');\">"
								+ "<img src=\"/images/black_minus.gif\" width=14 height=12 "
								+ "border=0></a></td>");
			}
			out
					.println("<td colspan=2 height=5><img src=\"/images/dot_clear.gif\" width=1 "
							+ "height=1 border=0></td></tr>");

			out
					.println("<tr><td  bgcolor=\"#000000\" width="
							+ SPACE_SIZE
							+ " ><img src=\"/images/dot_clear.gif\" width=1 "
							+ "height=1 border=0></td>");
			out.println("<td width=1980>");
			out
					.println("<table cellpadding=0 cellspacing=0 border=0 "
							+ "width=1980>");
			out
					.println("<tr><td  bgcolor=\"#000000\" valign=top rowspan=6>"
							+ "<img src=\"/images/half.gif\" width=12 "
							+ "height=27></td>");
			out
					.println("<td bgcolor=\"#666666\" width=1968 height=1>"
							+ "<img src=\"/images/dot_clear.gif\" width=1 height=1 "
							+ "border=0></td>");
			out.println("</tr>");
			out
					.println("<tr><td bgcolor=\"#000000\" height=1><img "
							+ "src=\"/images/dot_clear.gif\" width=1 height=1 border=0>"
							+ "</td></tr>");

			out.println("<tr><td  bgcolor=\"#000000\" valign=center height=23>");
			out
					.println("<table cellpadding=0 cellspacing=0 border=0 width=1968><tr>");
			// Inner row width; region_used_width adds the fixed buttons: 45 for home, 35 for edit,
			// 21 for each arrow and 5 for the spacer. With edit shown that is 127, leaving 1841
			// pixels for names.
			int total_width = 1968;
			int region_used_width = 0;

			// With a search page, the home button is shown pressed when the selection is
			// "_search"; otherwise the start button is shown pressed for "_splash".
			if (cat.getSearchPage() != null) {
				if ("_search".equals(currentSelection)) {
					out
							.println("<td bgcolor=\"#999999\" height=23 valign=center><a "
									+ "href=\"javascript:gotoCatHome();\"><img src = "
									+ "/images/topsrch_dwn.gif width=39 height=18 border=0></a></td>");
				} else {
					out
							.println("<td bgcolor=\"#999999\"  height=23 valign=center>"
									+ "<a href=\"javascript:gotoCatHome();\"><img src = "
									+ "/images/topsrch_up.gif width=39 height=18 border=0></a></td>");
				}
				out
						.println("<td bgcolor=\"#999999\"  height=23 ><img "
								+ "src=\"/images/top_spcr.gif\" width=6 height=23 border=0></td>");
				region_used_width += 45;
			} else {
				if ("_splash".equals(currentSelection)) {
					out.println("<td bgcolor=\"#999999\" height=23 "
							+ "valign=center><a href=\"javascript:"
							+ "gotoCatHome();\"><img src = /images/start_dwn.gif "
							+ "width=39 height=18 border=0></a></td>");
				} else {
					out.println("<td bgcolor=\"#999999\"  height=23 valign=center>"
							+ "<a href=\"javascript:gotoCatHome();\"><img "
							+ "src = /images/start_up.gif width=39 height=18 "
							+ "border=0></a></td>");
				}
				out.println("<td bgcolor=\"#999999\"  height=23 ><img "
						+ "src=\"/images/top_spcr.gif\" width=6 height=23 "
						+ "border=0></td>");
				region_used_width += 45;
			}

			// The edit button appears unless lockdown is on, and always for admins.
			if (!WebContext.getLockDown() || up.isAdmin()) {
				out.println("<td  height=23 bgcolor=\"#999999\" >"
						+ "<a href=\"javascript: displayDoc('Preference', "
						+ "'/RelatedSites',570,425);\"><img "
						+ "src=\"/images/topedit_up.gif\" width=35 "
						+ "height=18 border=0></a></td>");
				region_used_width += 35;
			}

			Vector site_order = up_cat.getSiteOrder();
			// One-based position of the current selection in the order, or 0 when absent; passed
			// to gotoIndex so scrolling keeps the selection.
			int site_index = site_order.indexOf(currentSelection);
			site_index += 1;
			out
					.println("<td  bgcolor=\"#999999\"  height=23 valign=center>");
			// The left arrow is a link only when the bar is scrolled; at index 0 it is an inert
			// image but still takes its 21 pixels.
			if (siteStartIndex > 0) {
				out.println("<a  href=\"javascript:gotoIndex"
						+ "("
						+ (siteStartIndex - 1)
						+ ",'"
						+ site_index
						+ "');\"><img src=\"/images/top_L_up.gif\" width=21 "
						+ "height=18 border=0></a></td>");
			} else {
				out.println("<img src=\"/images/top_L_up.gif\" "
						+ "width=21 height=18 border=0></td>");
			}
			region_used_width += 21;

			out
					.println("<td  bgcolor=\"#999999\"  height=23 valign=center>");
			if (siteStartIndex < site_order.size() - 1) {
				out.println("<a  href=\"javascript:gotoIndex" + "("
						+ (siteStartIndex + 1) + ",'" + site_index
						+ "');\"><img src=\"/images/top_R_up.gif\" width=21 "
						+ "height=18 border=0></a></td>");
			} else {
				out.println("<img src=\"/images/top_R_up.gif\" "
						+ "width=21 height=18 border=0></td>");
			}
			region_used_width += 21;

			out
					.println("<td  bgcolor=\"#999999\"   height=23 width=5><img "
							+ "src=\"/images/dot_clear.gif\" width=1 height=1 border=0></td>");
			region_used_width += 5;

			out
					.println("<td  width="
							+ (total_width - region_used_width)
							+ " valign=center nowrap>");
			out
					.println("<table cellpadding=0 cellspacing=0 border=0 "
							+ "width=\"100%\"><tr>");

			int avail_width = total_width - region_used_width;

			// A leading ellipsis costs 3*10+2 = 32 pixels of the name area.
			if (siteStartIndex > 0) {
				// the site has name truncated at the beginning
				out
						.println("<td valign=center width=2><img src="
								+ "\"/images/dot_clear.gif\" width=1 height=1 "
								+ "border=0></td>");
				out
						.println("<td valign=center><center><font  size=\"1\" "
								+ "color=\"#ffffff\" face=\"MS Sans Serif, Arial, "
								+ "Helvetica\"><b>"
								+ NAME_TRUNCATED
								+ "</b></font>"
								+ "</center></a></td>");
				avail_width -= NAME_TRUNCATED.length() * CHAR_SIZE + 2;
			}

			// Restarts numbering at the one-based rank of the first visible site, e.g.
			// siteStartIndex 2 gives 3.
			site_index = ++siteRank + siteStartIndex;
			for (int i = siteStartIndex; i < site_order.size(); i++) {
				String site_name = (String) site_order.elementAt(i);
				NamedSite named_site = up_cat
						.getNamedSite(site_name);
				// Site definitions come from the user's profile first and then the category's;
				// names found in neither are skipped, take no width and get no number.
				if (named_site == null && cat_cat != null) {
					named_site = cat_cat.getNamedSite(site_name);
				}
				if (named_site != null) {
					// "News" costs 4*10+6 = 46 pixels.
					avail_width -= named_site.name.length() * CHAR_SIZE;
					avail_width -= SPACE_SIZE;

					// The site that overflows is not shown; a trailing ellipsis replaces it and
					// the loop ends, leaving avail_width negative so no filler cell is added.
					if (avail_width < 0) {
						// the site has name truncated at the end
						out
								.println("<td valign=center width=2><img src="
										+ "\"/images/dot_clear.gif\" width=1 "
										+ "height=1 border=0></td>");
						out
								.println("<td valign=center><center><font  size="
										+ "\"1\" color=\"#ffffff\" face=\"MS Sans "
										+ "Serif, Arial, Helvetica\"><b>"
										+ NAME_TRUNCATED + "</b></font>"
										+ "</center></a></td>");
						avail_width -= NAME_TRUNCATED.length() * CHAR_SIZE
								+ 2;
						break;
					}

					out
							.println("<td valign=center width="
									+ SPACE_SIZE
									+ "><img src=\"/images/dot_clear.gif\" "
									+ "width=1 height=1 border=0></td>");
					// The selected site is drawn highlighted, and each render of it writes an
					// event-log line with user, category, site name and URL.
					if (named_site.name.equals(currentSelection)) {
						out
								.println("<td valign=center bgcolor = \"#ffcc00\">"
										+ "<a class=\"BLACK\" style=\"color: black\" "
										+ "href=\"javascript:gotoSite("
										+ "'"
										+ siteStartIndex
										+ "','"
										+ site_index
										+ "');\""
										+ "title=\""
										+ WebUtil
												.htmlEscape(named_site.description)
										+ "\">");
						out
								.println(" <center><font  size=\"1\" color="
										+ "\"#000000\"  face=\"MS Sans Serif, "
										+ "Arial, Helvetica\"><b>"
										+ WebUtil.htmlEscape(named_site.name)
										+ "</b></font>"
										+ "</center></a></td>");
						Log.event_log.println(up.getUserId() + ", "
								+ "FINDER" + ", "
								+ cat.getID() + ", "
								+ cat.getName() + ", "
								+ "RelatedSite" + ", "
								+ named_site.name + ", "
								+ named_site.url);
					} else {
						out
								.println("<td valign=center><a class=\"WHITE\" "
										+ "style=\"color: white\" "
										+ "href=\"javascript:gotoSite("
										+ "'"
										+ siteStartIndex
										+ "','"
										+ site_index
										+ "');\""
										+ "title=\""
										+ WebUtil
												.htmlEscape(named_site.description)
										+ "\">");
						out
								.println(" <center><font  size=\"1\" color="
										+ "\"#ffffff\"  face=\"MS Sans Serif, "
										+ "Arial, Helvetica\"><b>"
										+ WebUtil.htmlEscape(named_site.name)
										+ "</b></font>"
										+ "</center></a></td>");
					}

					site_index++;
				}
			}

			// Leftover width becomes an empty cell so the names stay packed to the left.
			if (avail_width > 0) {
				out
						.println("<td width="
								+ avail_width
								+ "><img src=\"/images/dot_clear.gif\" width=1 "
								+ "height=1 border=0></td>");
			}
			out.println("</tr></table>");
			out.println("</td></tr></table>");
			out.println("</td></tr>");
			out.println("<tr><td bgcolor=\"#000000\" height=1><img "
					+ "src=\"/images/dot_clear.gif\" width=1 height=1 border=0>"
					+ "</td></tr>");
			out.println("<tr><td bgcolor=\"#cccccc\" height=1><img "
					+ "src=\"/images/dot_clear.gif\" width=1 height=1 border=0>"
					+ "</td></tr>");
			out.println("<tr><td bgcolor=\"#000000\" height=3><img "
					+ "src=\"/images/dot_clear.gif\" width=1 height=1 border=0>"
					+ "</td></tr>");
			out.println("</table>");
			out.println("</td></tr>"); // width = 2000
			out.println("</table>");
		} else {
			out.println("<table cellpadding=0 cellspacing=0 border=0 "
					+ "width=2000>");
			out.println("<tr><td width=14><a href=\"javascript:"
					+ "switchMode('1');\"><img "
					+ "src=\"/images/black_plus.gif\" "
					+ "width=14 height=12 border=0></a></td></tr>");
			out.println("</table>");
		}
	}

	/**
	 * Emits JavaScript that sets startPageID and fills the site_names and site_urls arrays, which
	 * the page must declare. Index 0 is always the start page with URL "/Category", followed by
	 * sites resolved as in printSitesBar. Unresolved names leave no gap: order [A, missing, C]
	 * gives indices 1=A and 2=C. Names are URL-escaped, HTML-escaped and then JavaScript-escaped;
	 * URLs are only HTML- and JavaScript-escaped.
	 */
	void printInitSites(PrintStream out, UserProfile up, String catID) {
		Category cat = Category.getCat(catID, false);
		GenericProfile up_cat = (GenericProfile) up.getProfile(catID);
		GenericProfile cat_cat = (GenericProfile) cat.getProfile();

		Vector site_order = up_cat.getSiteOrder();
		StringBuffer sitesSB = new StringBuffer();
		sitesSB.append("var startPageID = '" + WebUtil.javascriptEscape(up_cat.getStartPage()) + "';\r\n");
		int siteRank = 0;
		sitesSB.append("site_names[" + siteRank + "] = '"
				+ WebUtil.javascriptEscape(WebUtil.htmlEscape(WebUtil.escape(up_cat.getStartPage()))) + "';\r\n");
		sitesSB.append("site_urls[" + siteRank + "] = '"
				+ WebUtil.javascriptEscape(WebUtil.htmlEscape(WebUtil.escape("/Category"))) + "';\r\n");
		siteRank++;
		for (int i = 0; i < site_order.size(); i++) {
			String site_name = (String) site_order.elementAt(i);
			NamedSite named_site = up_cat.getNamedSite(site_name);
			if (named_site == null && cat_cat != null) {
				named_site = cat_cat.getNamedSite(site_name);
			}
			if (named_site != null) {
				sitesSB.append("site_names[" + siteRank + "] = '"
								+ WebUtil.javascriptEscape(WebUtil.htmlEscape(WebUtil.escape(named_site.name))) + "';\r\n");

				sitesSB.append("site_urls[" + siteRank + "] = '"
						+ WebUtil.javascriptEscape(WebUtil.htmlEscape(named_site.url)) + "';\r\n");
				siteRank++;
			}
		}
		// The whole script is built in a buffer and written with one println.
		out.println(sitesSB.toString());
	}
}
