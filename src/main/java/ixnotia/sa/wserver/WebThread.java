/*
 * Serves one accepted socket per thread. run reads the request head and any form body, logs the
 * request, and refuses non-local clients unless external access is on. It then decides whether the
 * path needs an administrator (Basic credentials plus an admin profile) or an ordinary user (uid
 * parameter, cookie or Basic credentials). The static routes table is filled once when the class
 * loads and only read afterwards; it maps exact paths to handler class names, and getHandler
 * creates a fresh handler by reflection for every request. Errors become a small HTML page, and
 * the socket is closed in a finally block before any requested server restart.
 */
package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.UserInfo;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Answers one HTTP/1.0 request on a connection: reads it, finds the user, checks admin rights and
 * hands it to a new instance of the handler for its path.
 */
class WebThread extends Thread implements WebConstants
{
    /**
     * Package prefix joined to each short handler name, so routes holds fully qualified class
     * names ready for Class.forName.
     */
    private static final String HANDLER = "ixnotia.sa.handler.";
    /**
     * Maps an exact request path to a handler class name and is shared by all threads, but only
     * the static initializer writes to it. A path is matched whole, so /admin/Guide and /Guide are
     * separate keys.
     */
    private static Hashtable routes = new Hashtable();

    static {
        // A path with no entry here still gets a handler, because getHandler sends /login/...
        // paths to LoginHandler and everything else to FileHandler. Entries under /admin/ get the
        // admin check in run because of their prefix, not because they are listed here.
        route("FileHandler", new String[] {"/", "/GoCategory", "/login/GetReady"});
        route("HelpHandler", new String[] {"/help"});
        route("ChannelHandler", new String[] {"/Category"});
        route("SearchPageHandler", new String[] {"/Splash", "/SearchPage"});
        route("TitlesHandler", new String[] {"/Titles", "/TitlesTop"});
        route("SearchLinkHandler", new String[] {"/SearchLink", "/SearchLinkTop"});
        route("PostHandler", new String[] {"/Post"});
        route("ViewHandler", new String[] {"/View", "/DocPageTop"});
        route("HitNavigationHandler", new String[] {"/HitNavigation"});
        route("HLPageHandler", new String[] {"/HLPage", "/SelectDoc"});
        route("ControlFrameHandler", new String[] {"/ControlFrame", "/ControlForm", "/ControlMatch"});
        route("HighlightHandler", new String[] {"/Highlight", "/HighlightHome"});
        route("IxnotiaAdHandler", new String[] {"/IxnotiaAd"});
        route("AdClickHandler", new String[] {"/AdClick"});
        route("NavigationHandler", new String[] {"/Navigation", "/UpdateAll"});
        route("GuideHandler", new String[] {"/Guide", "/DoGuide", "/admin/Guide", "/admin/DoGuide",
            "/Subscribe", "/CategorySearch"});
        route("GeneralOptionsHandler", new String[] {"/SearchOptions", "/DoSearchOptions",
            "/HighlightOptions", "/DoHighlightOptions", "/admin/SearchOptions",
            "/admin/DoSearchOptions", "/admin/HighlightOptions", "/admin/DoHighlightOptions"});
        route("ChannelOptionsHandler", new String[] {"/CategoryOptions", "/DoCategoryOptions",
            "/admin/CategoryOptions", "/admin/DoCategoryOptions"});
        route("RelatedSitesHandler", new String[] {"/RelatedSites", "/DoRelatedSites",
            "/admin/RelatedSites", "/admin/DoRelatedSites"});
        route("SavedSearchHandler", new String[] {"/SavedSearch", "/DoSavedSearch"});
        route("ImportHandler", new String[] {"/Import", "/Export", "/admin/Import"});
        route("ServerParamsHandler", new String[] {"/admin/ServerParams", "/admin/DoServerParams"});
        route("UserAdminHandler", new String[] {"/admin/UserAdmin", "/admin/DoUserAdmin"});
        route("EditSourcesHandler", new String[] {"/admin/EditSources", "/admin/DoEditSources"});
        route("SelectSourcesHandler", new String[] {"/admin/SelectSources", "/admin/DoSelectSources"});
        route("SelectRelatedHandler", new String[] {"/admin/RelatedCategory",
            "/admin/DoRelatedCategory"});
        route("EditCategoryHandler", new String[] {"/admin/", "/admin/DoEditCategory"});
    }

    /**
     * Puts each path under the same handler. A path listed in two calls keeps the handler of the
     * later call.
     */
    private static void route(String handler, String[] paths)
    {
        for (int i = 0; i < paths.length; i++)
            routes.put(paths[i], HANDLER + handler);
    }

    private Socket sock;

    /**
     * From here on the thread owns the socket, and run closes it when the request is done.
     */
    WebThread(Socket sock)
    {
        super("WebThread");
        this.sock = sock;
    }

    public void run()
    {
        // Created before the try so that the catch blocks can log the request line and the finally
        // block can flush whatever part of the response exists.
        HTTPRequest req = new HTTPRequest();
        HTTPResponse res = new HTTPResponse();
        try
        {
            WebServer.setActiveTimestamp();
            InputStream in = new BufferedInputStream(sock.getInputStream());
            res.setOutputStream(new BufferedOutputStream(sock.getOutputStream()));
            // Order matters here. The head must be read first so that getContentLength in readBody
            // can see its Content-Length header, and the same buffered stream is then handed on,
            // positioned just after the head.
            req.setRequest(readHead(in));
            req.setInputStream(in);
            req.setRemoteAddress(sock.getInetAddress());
            readBody(in, req);
            res.setUserAgent(req.getHeader(USER_AGENT));
            Log.access_log.println(req.getRemoteAddr() + " " + req.getRequestLine());

            // The check comes after the request is read, so a refused client still shows up in the
            // access log and gets a 403 page through sendError.
            if (!WebContext.getExternalAccess() && !isLocal(sock.getInetAddress()))
                throw new HTTPException(403, "Forbidden - no access from other hosts");

            String path = req.getPath();
            // Admin paths are anything under /admin/, /Import, /UpdateAll, and files below the
            // user log directory. /Import needs an admin while /Export does not.
            boolean admin = path.startsWith("/admin/") || path.equals("/Import")
                || path.equals("/UpdateAll") || path.startsWith("/" + WebContext.DIR_USER_LOG + "/");
            if (admin)
            {
                // Admin requests ignore cookies and uid parameters. Only the Basic credentials of
                // a user whose profile is admin get through; otherwise a challenge is sent and no
                // handler runs.
                UserStatus us = findAdmin(req);
                if (us == null)
                {
                    res.sendUnathorizedAccess("Express Administration");
                    return;
                }
                req.setUserStatus(us);
            }
            else if (needsUser(path))
            {
                // A request with no user is redirected to /login/Welcome, and its handler is
                // skipped.
                UserStatus us = findUser(req, res);
                if (us == null)
                {
                    res.sendRedirect("/login/Welcome");
                    return;
                }
                req.setUserStatus(us);
            }
            // A path that needs neither check reaches its handler with no UserStatus set on the
            // request.
            getHandler(path).service(req, res);
        }
        catch (HTTPException e)
        {
            // sendError uses the first line of this message as the status text after HTTP/1.0.
            sendError(res, e.getMessage());
        }
        catch (IOException e)
        {
            // the client has gone
            Log.error_log.println(Log.LOG_LEVEL_ALL, "WebThread: " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.error_log.println("WebThread: " + req.getRequestLine() + " " + e);
            Log.error_log.print(Log.LOG_LEVEL_ALL, e);
            // A NullPointerException with no message, for example, gives the status line HTTP/1.0
            // 500 Server Error - java.lang.NullPointerException.
            sendError(res, "500 Server Error - " + e);
        }
        finally
        {
            try
            {
                // Headers are flushed here so that a response whose handler wrote no body still
                // sends its headers. A response with no print stream has nothing to flush.
                if (res.getPrintStream() != null)
                {
                    res.flushHeaders();
                    res.getPrintStream().flush();
                    res.getOutputStream().flush();
                }
                // Closing the socket ends the HTTP/1.0 response, and clients read until this
                // close.
                sock.close();
            }
            catch (Exception e) {}
        }
        // The restart runs only after the socket is closed, so the client that asked for it gets
        // its full response first.
        if (res.getRestartFlag())
            WebServer.restart();
    }

    /* bytes up to and including the blank line that ends the head */
    private static String readHead(InputStream in) throws IOException
    {
        // last4 holds the last four bytes read, shifted in one at a time. It equals CR LF CR LF
        // exactly when the blank line after the headers has just been read, so the loop stops
        // there and leaves the body unread. At end of stream, whatever was read is returned.
        ByteArrayOutputStream head = new ByteArrayOutputStream(512);
        int c, last4 = 0;
        while ((c = in.read()) != -1)
        {
            head.write(c);
            last4 = (last4 << 8) | c;
            if (last4 == 0x0d0a0d0a) break;
        }
        // ISO-8859-1 maps each byte to exactly one char, so no byte of the head is lost or merged.
        return head.toString("ISO-8859-1");
    }

    /* form fields of a POST body join the query parameters */
    private static void readBody(InputStream in, HTTPRequest req) throws IOException
    {
        // With no positive Content-Length, as on a typical GET, no body is read at all.
        int len = req.getContentLength();
        if (len <= 0) return;
        byte[] body = new byte[len];
        int n = 0, r;
        // read may return fewer bytes than asked for, so the loop continues until len bytes are in
        // or the stream ends. A short body is parsed with only the n bytes that arrived.
        while (n < len && (r = in.read(body, n, len - n)) != -1)
            n += r;
        // A body a=1&b=2 adds a=1 and b=2 to req.getParameters(). trim removes surrounding
        // whitespace, such as a trailing line break, before the split.
        WebUtil.parseNameValuePairs(req.getParameters(),
            new String(body, 0, n, "ISO-8859-1").trim(), "&", "=");
    }

    private static boolean isLocal(InetAddress addr)
    {
        try
        {
            // Local means the loopback address or an address bound to one of this host's
            // interfaces, so a browser on the same machine that uses its network address still
            // counts as local.
            return addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null;
        }
        catch (IOException e)
        {
            // If the interface lookup fails, the client is treated as remote.
            return false;
        }
    }

    private static boolean needsUser(String path)
    {
        // Routed paths need a user, except the login pages, /Export and /Post. Unrouted files
        // under /categories/, /template/ and /help/ need one only when WebContext.guessContentType
        // reports text/html, so other files there load without a user. Any other path needs none.
        if (routes.get(path) != null)
            return !path.startsWith("/login/") && !path.equals("/Export") && !path.equals("/Post");
        if (path.startsWith("/categories/") || path.startsWith("/template/")
            || path.startsWith("/help/"))
            return WebContext.guessContentType(path).equals("text/html");
        return false;
    }

    private static RequestHandler getHandler(String path) throws Exception
    {
        String name = (String) routes.get(path);
        if (name == null)
            name = path.startsWith("/login/") ? HANDLER + "LoginHandler" : HANDLER + "FileHandler";
        // A new handler is created per request. A class that cannot be found or is not a
        // RequestHandler ends in the generic 500 branch of run.
        return (RequestHandler) Class.forName(name).newInstance();
    }

    /**
     * The user of a request: the uid parameter, then the cookie, then Basic credentials. The
     * cookie is set for a user named by uid.
     */
    private static UserStatus findUser(HTTPRequest req, HTTPResponse res)
    {
        UserStatus us = null;
        String uid = req.getUnEscapedParameter("uid");
        // A uid parameter that resolves refreshes the cookie, which expires COOKIE_DURATION
        // milliseconds from now. A uid that does not resolve falls through to the cookie check.
        if (uid != null && (us = WebContext.getUserStatus(uid, true, false)) != null)
        {
            res.setHeader(SET_COOKIE, UserStatus.COOKIE_NAME + "=" + WebUtil.escape(uid)
                + "; expires=" + WebUtil.toHTTPDateString(System.currentTimeMillis()
                + UserStatus.COOKIE_DURATION) + "; path=/");
        }
        if (us == null && (uid = getCookie(req)) != null)
            us = WebContext.getUserStatus(uid, true, false);
        // Basic credentials are checked against UserInfo only when neither the uid parameter nor
        // the cookie produced a user.
        if (us == null && (uid = req.getAuthorizationUserID()) != null
            && UserInfo.isValid(uid, req.getAuthorizationPassword()) == UserInfo.SUCCESS)
            us = WebContext.getUserStatus(uid, true, false);
        // The browser stored on the profile is the User-Agent of the latest request that found
        // this user.
        if (us != null)
            us.getUserProfile().setBrowser(req.getHeader(USER_AGENT));
        return us;
    }

    /* the admin given by the request's Basic credentials */
    private static UserStatus findAdmin(HTTPRequest req)
    {
        UserStatus us = null;
        String uid = req.getAuthorizationUserID();
        if (uid != null
            && UserInfo.isValid(uid, req.getAuthorizationPassword()) == UserInfo.SUCCESS)
            us = WebContext.getUserStatus(uid, true, false);
        // A valid user without admin rights is turned away the same way as a wrong password.
        if (us == null || !us.getUserProfile().isAdmin()) return null;
        return us;
    }

    private static String getCookie(HTTPRequest req)
    {
        String cookies = req.getHeader(COOKIE);
        if (cookies == null) return null;
        String name = UserStatus.COOKIE_NAME + "=";
        // With COOKIE_NAME X and the header a=1; X=bob; c=2, k points at X=, end points at the
        // following semicolon, and bob is trimmed and unescaped. If no semicolon follows, the
        // value runs to the end of the header.
        int k = cookies.indexOf(name);
        if (k == -1) return null;
        int end = cookies.indexOf(';', k);
        if (end == -1) end = cookies.length();
        return WebUtil.unEscape(cookies.substring(k + name.length(), end).trim());
    }

    private static void sendError(HTTPResponse res, String message)
    {
        // Without a print stream there is nothing to write to, so no error page is sent.
        if (res.getPrintStream() == null) return;
        int k = message.indexOf('\n');
        String status = (k == -1 ? message : message.substring(0, k)).trim();
        // Once headers have been sent the status can no longer change, so the error page is simply
        // appended to whatever body was already written.
        if (!res.getHeadersFlushed())
        {
            res.setResponseLine("HTTP/1.0 " + status);
            res.setHeader(CONTENT_TYPE, "text/html");
            res.flushHeaders();
        }
        res.getPrintStream().println("<html><head><title>" + WebUtil.htmlEscape(status)
            + "</title></head><body><h1>" + WebUtil.htmlEscape(status) + "</h1></body></html>");
    }
}
