/*
 * Holds one parsed HTTP request. setRequest splits the raw text into method, path, query
 * parameters, protocol, headers and Content-Length, and the getters serve these to request
 * handlers. Package-private setters supply the remote address, input stream and user session. A
 * parameter key may map to a String or to a Vector of values, so each reader checks which it got.
 * Basic credentials are decoded on first use and cached. Summary and paging values fall back on
 * the user's profile or search result when the query omits them.
 */
package ixnotia.sa.wserver;

import ixnotia.sa.dsearch.SearchResult;
import ixnotia.sa.dsearch.UserStatus;
import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.util.WebUtil;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HTTPRequest implements WebConstants
{
    /**
     * The blank line, CRLF twice, that ends the header block.
     */
    private static final String CRLF2 = CRLF + CRLF;

    private InputStream server_in;

    private String request_string = "";
    private String request_line;
    private String method;
    private String doc;
    private String path;
    private String param_str;
    private String protocol;
    private InetAddress remote_addr;

    private Hashtable query_params  = new Hashtable();
    private Hashtable headers       = new Hashtable();

    private UserStatus userStatus;

    /**
     * Stays -1 when no Content-Length header was sent.
     */
    private int content_len = -1;
    private String userid;
    private String password;

    void setRemoteAddress(InetAddress remote_addr)
    {
        this.remote_addr = remote_addr;
    }

    public String getRemoteAddr()
    {
        // Returns an empty string before setRemoteAddress has been called. Otherwise it gives
        // InetAddress's "hostname/address" text.
        if (remote_addr == null) return "";
        return remote_addr.toString();
    }

    public String getRemoteHost()
    {
        // Has no null check, so setRemoteAddress must come first. getHostName may do a reverse DNS
        // lookup.
        return remote_addr.getHostName();
    }

    void setUserStatus(UserStatus userStatus)
    {
        this.userStatus = userStatus;
    }

    public UserStatus getUserStatus()
    {
        return userStatus;
    }

    void setInputStream(InputStream server_in)
    {
        this.server_in = server_in;
    }

    public InputStream getInputStream()
    {
        return server_in;
    }

    public String getParamString()
    {
        return param_str;
    }

    public String getRequestLine()
    {
        return request_line;
    }

    public String getPath()
    {
        return path;
    }

    public String getRequestString()
    {
        return request_string;
    }

    public String getHeader(String header)
    {
        // Hashtable keys are case-sensitive, so the name must match the case the header was parsed
        // with.
        return (String) headers.get(header);
    }

    public int getContentLength()
    {
        return content_len;
    }

    public String getProtocol()
    {
        return protocol;
    }

    // Returns an unescaped version of the parameter.
    public String getUnEscapedParameter(String param)
    {
        return getParameter(param, true);
    }

    /* Returns the first parameter in the query string. */
    public String getParameter(String param)
    {
        return getParameter(param, false);
    }

    /**
     * A missing key gives null. When escaped is true the value goes through WebUtil.unEscape; when
     * false, the raw query text is returned. A Vector yields its first element after an error-log
     * entry.
     */
    public String getParameter(String param, boolean escaped)
    {
        Object obj = query_params.get(param);
        if (obj == null) return null;
        String ret;
        if (obj instanceof Vector)
        {
            Log.error_log.println("Unexpected duplicate (take first) for [" +
                      param + "] in query params" + WebUtil.line_separator + query_params.toString());
            Vector v = (Vector) obj;
            ret = (String) v.elementAt(0);
        }
        else ret = (String) obj;

        if (escaped)
            return WebUtil.unEscape(ret);
        else
            return ret;
    }

    // Returns an unescaped version of the vector.
    public Vector getUnEscapedParameterVector(String param)
    {
        return getParameterVector(param, true);
    }

    /* Returns the query string value of this parameter */
    public Vector getParameterVector(String param)
    {
        return getParameterVector(param, false);
    }

    public Vector getParameterVector(String param, boolean escaped)
    {
        Object obj = query_params.get(param);
        if (obj == null) return null;
        Vector ret;
        if (obj instanceof Vector)
        {
            // Without unescaping, the stored Vector itself is returned, so a caller's changes show
            // up in later lookups. The unescaping path builds a new Vector.
            ret = (Vector) obj;
            if (escaped)
            {
                Vector escapedRet = ret;
                ret = new Vector();
                for (int i = 0; i < escapedRet.size(); i++)
                    ret.addElement(
                        WebUtil.unEscape((String) escapedRet.elementAt(i)));
             }
        }
        else 
        {
            // A single stored value is wrapped in a fresh one-element Vector.
            ret = new Vector();
            if (escaped)
                ret.addElement(WebUtil.unEscape((String) obj));
            else
                ret.addElement(obj);
        }
        return ret;
    }

    public Hashtable getParameters()
    {
        // Returns the live table, not a copy.
        return query_params;
    }

    public void setParameter(String aKey, String aValue)
    {
        // Replaces any earlier String or Vector under the key with one String.
        query_params.put(aKey, aValue);
    }

    public void addParameter(String aKey, String aValue)
    {
        // The first value is stored as a String and the second turns the entry into a Vector of
        // both. Later values are appended only if not already present. Adding "a", "a", "a" gives
        // [a, a], because the conversion step does not compare.
        Object temp = query_params.get(aKey);
        if (temp == null)       // 1st instance
            query_params.put(aKey, aValue);
        else if (temp instanceof Vector)
        {
            if (!((Vector)temp).contains(aValue)) 
                ((Vector)temp).addElement(aValue);
        }
        else
        {
            Vector tv = new Vector();
            tv.addElement(temp);
            tv.addElement(aValue);
            query_params.put(aKey, tv);
        }
    }
  
    /** Message - the entire HTTP1.0 request */
    void setRequest(String aMessage) throws HTTPException
    {
        // Example input: "GET /search?qt=java HTTP/1.0\r\nHost: a\r\n\r\n". Every parse failure
        // logs and throws HTTPException with code 400.
        Log.trace_log.println(Log.LOG_LEVEL_ALL,
                          "REQUEST:" + WebUtil.line_separator + aMessage);
        request_string = aMessage;
        // find the first return
        int first_index = aMessage.indexOf(CRLF);
        if (first_index == -1)
        {
            Log.error_log.println("Error parsing HTTP request (no first CRLF): " + CRLF + aMessage);
            throw new HTTPException(400, "Invalid request - Error in parsing HTTP request" + WebUtil.line_separator + aMessage);
        }
        // The request line is everything before the first CRLF, e.g. "GET /search?qt=java
        // HTTP/1.0".
        request_line = aMessage.substring(0, first_index);
        // find the next space
        int second_index = request_line.indexOf(' ');
        if (second_index == -1)
        {
            Log.error_log.println("Error parsing HTTP request (no first space): " + CRLF + aMessage);
            throw new HTTPException(400, "Invalid request - Error in parsing HTTP request" + WebUtil.line_separator + aMessage);
        }

        // The method is the text before the first space, upper-cased, so "get" becomes "GET".
        method = request_line.substring(0, second_index).toUpperCase();
        int third_index = request_line.indexOf(' ', second_index + 1);
        if (third_index == -1)
        {
            Log.error_log.println("Error parsing HTTP request (no second space): " + CRLF + aMessage);
            throw new HTTPException(400, "Invalid request - Error in parsing HTTP request" + WebUtil.line_separator + aMessage);
        }
        // The URI between the first and second spaces. path is trimmed below if there is a query.
        path = doc = request_line.substring(second_index + 1, third_index);

        // search for params in doc
        int param_index = doc.indexOf("?");
        // For "/search?qt=java&st=10", param_str becomes "qt=java&st=10" and path "/search", and
        // pairs are split on & and =.
        if (param_index != -1)
        {
            param_str = doc.substring(param_index + 1);
            path = doc.substring(0, param_index);
            WebUtil.parseNameValuePairs(query_params, param_str, "&", "=");
        }

        // get protocol
        protocol = request_line.substring(third_index + 1, first_index);

        // Requires a blank line after the headers. In the example, first_index is 14 and the blank
        // line starts at 23, so headers_str is "Host: a\r\n", keeping the last header's CRLF but
        // not the blank line.
        String headers_str = aMessage.substring(
                     first_index + CRLF.length(),
                     aMessage.indexOf(CRLF2) + CRLF.length());

        // parse the headers and their values
        WebUtil.parseNameValuePairs(headers, headers_str, CRLF, ": ");
        String content_len_str = (String) headers.get(CONTENT_LENGTH);
        // Stays -1 without the header. A non-numeric value is a bad request.
        try
        {
            if (content_len_str != null)
                content_len = Integer.parseInt(content_len_str);
        }
        catch (NumberFormatException e)
        {
            throw new HTTPException(400, "Invalid request - Content-Length is not a number");
        }
    }

    private void parseAuthorizationHeader()
    {
        // After a successful decode, userid is cached and later calls return at once. A missing or
        // unusable header is reparsed on each call.
        if (userid != null) return;

        Object obj = headers.get(AUTHORIZATION);
        String encodedUIDAndPass;
        if (obj == null) return;
        // If several values are stored, the last one is used.
        if (obj instanceof Vector)
        {
            Vector v = (Vector) obj;
            encodedUIDAndPass = (String) v.elementAt(v.size() - 1);
        }
        else encodedUIDAndPass = (String) obj;
        if (encodedUIDAndPass == null) return;

        // The scheme is the text before the first space and must equal "Basic" ignoring case. The
        // rest is Base64-decoded by WebUtil.decodeBase64.
        int startOfUIDAndPass = encodedUIDAndPass.indexOf(" ");
        if (startOfUIDAndPass == -1) return;
        String scheme = encodedUIDAndPass.substring(0, startOfUIDAndPass);
        if (!scheme.equalsIgnoreCase("Basic")) return; // unknown authorization
	    String UIDAndPass = 
            WebUtil.decodeBase64(encodedUIDAndPass.substring(startOfUIDAndPass + 1));
        // Splits at the first colon, so "user:pa:ss" gives userid "user" and password "pa:ss".
        // Decoded text without a colon leaves both null.
        int colon = UIDAndPass.indexOf(":");
        if (colon == -1) return;
        userid = UIDAndPass.substring(0, colon);
        password = UIDAndPass.substring(colon + 1);
    }

    /**
     * Returns null when there is no usable Basic header.
     */
    public String getAuthorizationUserID()
    {
        parseAuthorizationHeader();
        return userid;
    }

    public String getAuthorizationPassword()
    {
        parseAuthorizationHeader();
        return password;
    }

    public boolean isInternetExplorer()
    {
        try
        {
            // A missing User-Agent makes getHeader return null. The NullPointerException is caught
            // and the method returns false, as in each browser check below.
            if (getHeader(USER_AGENT).indexOf("MSIE") == -1) return false;
            else return true;
        }
        catch (NullPointerException e) {}
        return false;
    }

    public boolean isIE3x()
    {
        try
        {
            if (getHeader(USER_AGENT).indexOf("MSIE 3.") == -1) return false;
            else return true;
        }
        catch (NullPointerException e) {}
        return false;
    }

    public boolean isIE4x()
    {
        try
        {
            if (getHeader(USER_AGENT).indexOf("MSIE 4.") == -1) return false;
            else return true;
        }
        catch (NullPointerException e) {}
        return false;
    }

    public boolean isNetscape30()
    {
        try
        {
            if (getHeader(USER_AGENT).indexOf("Mozilla/3.0") == -1)
                return false;
            else return true;
        }
        catch (NullPointerException e) {}
        return false;
    }

    public boolean isNetscape40()
    {
        try
        {
            // Matches the text anywhere, so an agent such as "Mozilla/4.0 (compatible; MSIE 4.01;
            // …)" returns true here and in isInternetExplorer.
            if (getHeader(USER_AGENT).indexOf("Mozilla/4.0") == -1)
                return false;
            else return true;
        }
        catch (NullPointerException e) {}
        return false;
    }

    public boolean isHotJava()
    {
        try
        {
            if (getHeader(USER_AGENT).indexOf("HotJava") == -1) 
                return false;
            else return true;
        }
        catch (NullPointerException e) {}
        return false;
    }

    public boolean isSunOS()
    {
        try
        {
            if (getHeader(USER_AGENT).indexOf("SunOS") == -1) 
                return false;
            else return true;
        }
        catch (NullPointerException e) {}
        return false;
    }

    public String getCategoryID()
    {
        // Passes the cat value, possibly null, to the profile's setCategoryID and returns its
        // result. Requires a user status.
        String catID = getParameter(CATEGORY);
        return userStatus.getUserProfile().setCategoryID(catID);
    }

    public boolean showSummary()
    {
        // An hs value of "0" means show, so hs=1 hides the summary and stores false in the
        // profile. Without hs, the profile's setting applies, or true when there is no user
        // status.
        String indiSetting = getParameter(HIDE_SUMMARY);

        // was not set as an individual parameter. Use session value.
        if (indiSetting == null)
        {
            // startup case
            if (userStatus != null) 
                return userStatus.getUserProfile().getShowSummary();
            else return true; 
        }

        boolean show = indiSetting.equals("0");
        // this parameter is an individual adjustment or overides
        // the session value.
        if (userStatus != null)
            userStatus.getUserProfile().setShowSummary(show);
        return show;
    }

    public int getStartNo()
    {
        try
        {
            // Without a user status the result is 0. Without st but with a search result, the
            // result's last start number is returned. With st and a result, st is parsed, so st=20
            // gives 20. With no result it gives 0 even if st is set.
            String startingNo_str = getParameter(STARTNO);
            // may be startup case
            if (userStatus == null) return 0; 
            SearchResult searchResult;
            searchResult = userStatus.getSearchResult(this, false);
            // check for session switches
            if ((startingNo_str == null) && (searchResult != null))
                return searchResult.getLastStartNo();
            return ((searchResult != null) ? 
                Integer.parseInt(startingNo_str) : 0);
        }
        catch (NumberFormatException e) 
        {
            // A non-numeric st such as "abc" is logged and the method returns 0. The log uses
            // toString, which omits the Authorization header.
            Log.error_log.print("NumberFormatException in request: "+this);
        }
        return 0;
    }

    public void setStartNo(int st_no)
    {
        // Replaces any st value with the decimal string, e.g. 20 becomes "20".
        setParameter(STARTNO, String.valueOf(st_no));
    }
	
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("REQUEST_METHOD: [" + method + "]");
        buffer.append(WebUtil.line_separator);
        buffer.append("REQUEST_PATH: [" + path + "]");
        buffer.append(WebUtil.line_separator);

        // Hashtable enumeration order is unspecified, so parameters and headers may appear in any
        // order.
        Enumeration q_params = query_params.keys();
        buffer.append("QUERY PARAMETERS: ");
        while (q_params.hasMoreElements())
        {
            Object key = q_params.nextElement();
            buffer.append(WebUtil.line_separator);
            buffer.append("[" + key + "] " + "[" + query_params.get(key) + "]");
        }

        buffer.append(WebUtil.line_separator);
        buffer.append("REQUEST_PROTOCOL: [" + protocol + "]");
        buffer.append(WebUtil.line_separator);

        Enumeration hd_params = headers.keys();
        buffer.append("HEADERS: ");
        while (hd_params.hasMoreElements())
        {
            Object key = hd_params.nextElement();
            // the credentials stay out of the logs
            if (AUTHORIZATION.equalsIgnoreCase((String) key)) continue;
            buffer.append(WebUtil.line_separator);
            buffer.append("[" + key + "] " + "[" + headers.get(key) + "]");
        }
        return new String(buffer);
    }
}
