/*
 * Shared names for query parameters and HTTP headers, plus time spans in milliseconds. Classes
 * implement the interface to use these names unqualified.
 */
package ixnotia.sa.util;

public interface WebConstants
{
    /**
     * HTTP line terminator. HTTPRequest doubles it to find the blank line that ends the headers.
     */
    static final String CRLF = "\r\n";

    /* GET/POST PARAMETERS */
    public static final String STARTNO = "st";
    /**
     * HTTPRequest.showSummary treats a value of "0" as show and any other value as hide.
     */
    public static final String HIDE_SUMMARY = "hs";
    public static final String QUERY_TERMS = "qt";
    public static final String SOURCE = "src";
    public static final String PAGE = "pg";
    public static final String SERIAL_NO = "sn";
    public static final String AD_LINK = "adlk";
    public static final String ID = "id";
    public static final String SELECT = "select";
    public static final String CATEGORY = "cat";

    /* HTTP HEADERS */
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String COOKIE = "Cookie";
    public static final String EXPIRES = "Expires";
    public static final String LOCATION = "Location";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String SET_COOKIE = "Set-Cookie";
    public static final String SERVER = "Server";
    public static final String USER_AGENT = "User-Agent";
    public static final String AUTHENTICATE = "WWW-Authenticate";
    /**
     * HTTPRequest reads this header for Basic credentials and leaves it out of its toString
     * output.
     */
    public static final String AUTHORIZATION = "Authorization";

    /* TIME */
    public static final long ONE_DAY = 86400000;
    /**
     * Seven times ONE_DAY: 7 × 86,400,000 = 604,800,000 ms.
     */
    public static final long ONE_WEEK = 604800000; // 7 days
    // cache dynamic pages for 1 hour
    public static final long DYNAMIC_PAGE_EXPIRE = 3600000; 
    // Always expire yesterday 
    public static final long ALWAYS_EXPIRE = -86400000; 

    /* time between user being logged out and having to resend query */
    public static final long QUERY_SESSION_TIME = 300000; // 5 minutes
}
