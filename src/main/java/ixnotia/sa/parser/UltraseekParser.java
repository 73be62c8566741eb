/*
 * Turns the text of an Ultraseek result page into items, one line of the page per parse call,
 * using fields kept between calls as a line-driven state machine. Until a line containing Sites:
 * is seen, calls look for a banner ad block, the next-page link, the total hit count and
 * collection ID/Name pairs. After that line, every call goes to the result branch, which gathers
 * URL, Title, Score, Size, Date and Summary lines and emits a DocItem at a blank line or a
 * Collections: line. Each call returns what WebUtil.makeResults builds from at most one item, and
 * that item may be null.
 */
package ixnotia.sa.parser;

import ixnotia.sa.util.Log;
import ixnotia.sa.util.WebUtil;

public class UltraseekParser extends GenericParser 
{
    /**
     * Labels are matched ignoring case: the result fields must begin the line, while most header
     * labels may appear anywhere in it.
     */
    private static String label_ad = "Ad:";
    private static String label_end_ad = "EndAd:";
    private static String label_query = "Query:";
    private static String label_totalhit = "Number:";
    private static String label_next_result = " Results:";

    private static String label_url = "URL:";
    private static String label_title = "Title:";
    private static String label_sites = "Sites:";
    private static String label_score = "Score:";
    private static String label_size = "Size:";
    private static String label_summary = "Summary:";
    private static String label_id = "ID:";
    private static String label_name = "Name:";
    private static String label_collections = "Collections:";
    private static String label_date = "Date:";
    /**
     * found_start is private and only ever set true in this class, so once the Sites: line is
     * read, an instance sends all later lines to the result branch.
     */
    private boolean     found_start = false;
    private boolean     found_collections = false;
    /**
     * found_ad_start marks an open ad block whose lines are gathered in ad_str_buf; found_ad_end
     * is set when that block is closed.
     */
    private boolean     found_ad_start = false;
    private boolean     found_ad_end = false;
    private StringBuffer ad_str_buf = new StringBuffer();

    private String  topic_url;
    private String  topic_title;
    private String  url;
    private String  title;
    private String  score;
    private String  size;
    private String  summary;
    private String  date;
    private String  col_id;
    private String  col_name;
    private int rank;
    static final String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct.", "Nov", "Dec"};

    public UltraseekParser()
    {
        super();
    }

    /* a relative link of the page read, on its host; a path without a leading '/' lies in the page's folder */
    private String absoluteURL(String link)
    {
        String doc_url=getDocURL().getPath();
        return "http://"+getHostPort()+(link.startsWith("/") ? "" :
            doc_url.substring(0, doc_url.lastIndexOf("/")+1))+link;
    }

    /**
     * Must be called once per line, in page order, because each call reads and updates the state
     * left by earlier calls; a later match within the same call overwrites item, so only the last
     * item is returned.
     */
    public Item[] parse(String str) throws ParseException
    {
        String docURLHostPort;
        Item item=null;
        String source_id=getSourceID();

        docURLHostPort=getHostPort();
        try
        {
            int i;
            if (found_start) // found <inside site results> start
            {
                // Result fields are recognised only as a case-insensitive prefix of the line; a
                // line that matches none of them and is neither blank nor a Collections: line is
                // dropped.
                if ((i=str.toLowerCase().indexOf(label_url.toLowerCase()))==0) 
                {
                    url=str.substring(i+label_url.length()).trim();
                    if (url.toLowerCase().indexOf("http://")==-1 &&
                        url.toLowerCase().indexOf("https://")==-1) // a relative URL
                    {
                        if (url.charAt(0)=='/') // relative to the top of the server
                        {
                            url="http://"+docURLHostPort+url;
                        }
                        else // default is a relative path under docURL
                        {
                            int j;
                            String doc_url=getDocURL().getPath();
                            j=doc_url.lastIndexOf("/");
                            url="http://"+docURLHostPort+
                                doc_url.substring(0, j+1)+url;
                        }
                    }
                } 
                else if ((i=str.toLowerCase().indexOf(label_title.toLowerCase()))
                          ==0) 
                {
                    title=str.substring(i+label_title.length()).trim();
                } 
                else if ((i=str.toLowerCase().indexOf(label_score.toLowerCase()))==0) 
                {
                    score=str.substring(i+label_score.length()).trim();
                    try
                    {
                        // The last character of the score is dropped before parsing, so 87% gives
                        // rank 87; an empty or non-numeric score is only logged, and rank keeps
                        // its previous value.
                        rank = Integer.parseInt(score.substring(0,
                                                                score.length()-1));
                    }
                    catch (Exception e)
                    {
                        Log.error_log.println("Error parsing score : "+score+" from "+getDocURL());
                    }
                } 
                else if ((i=str.toLowerCase().indexOf(label_size.toLowerCase()))==0) 
                {
                    size=str.substring(i+label_size.length()).trim();
                } 
                else if ((i=str.toLowerCase().indexOf(label_date.toLowerCase()))==0) 
                {
                    date=str.substring(i+label_date.length()).trim();
                } 
                else if ((i=str.toLowerCase().indexOf(label_summary.toLowerCase()))==0) 
                {
                    summary=str.substring(i+label_summary.length()).trim();
                }
                else // the end of current item or the start of next category hit
                {
                    // An item needs a URL but none of the other fields, which stay null when their
                    // lines are absent.
                    if  ((str.length()==0 || str.toLowerCase().indexOf(label_collections.toLowerCase())==0
                         ) &&
                         url!=null
                        )
                    {
                        // end of a document item
                        item=new DocItem(url, // url
                                         title,  // title
                                         summary, // summary
                                         score, size, date,
                                         source_id);
                        item.setRank(rank);
                        // reset values so they won't be used again by the next item
                        url = title = summary = score = size = date = null;
                        rank = 0;
                    }
                }
            } 
            else
            {
                // While an ad is open, every line is appended to ad_str_buf without a line break
                // until a line begins with EndAd: or Query:; that closing line is not added to the
                // ad but still goes through the header checks below.
                if (!found_ad_end && found_ad_start) 
                {
                    // fetching ad
                    if (str.toLowerCase().indexOf(label_end_ad.toLowerCase())==0 ||
                        str.toLowerCase().indexOf(label_query.toLowerCase())==0
                       ) 
                    {
                        found_ad_end=true;
                        found_ad_start=false;

                        String str_buf=ad_str_buf.toString();
                        // Ads containing a form are logged and dropped; any other ad is passed on
                        // with each relative src value rewritten through absoluteURL.
                        if (str_buf.toLowerCase().indexOf("<form")==-1) 
                        {
                            StringBuffer new_buf;
                            try 
                            {
                                // make relative src="" URLs absolute
                                String src_proto="src=\"";
                                int start, end;
                                i = 0;
                                start=str_buf.toLowerCase().indexOf(src_proto);
                                new_buf=new StringBuffer();

                                while (start != -1) 
                                {
                                    new_buf.append(str_buf.substring(i, start));
                                    end=str_buf.indexOf("\"", start+src_proto.length());
                                    if (end != -1) 
                                    {
                                        String src, new_str;
                                        src=str_buf.substring(start+src_proto.length(), end);
                                        // A value with http: or https: anywhere in it is kept as
                                        // it is.
                                        if (src.toLowerCase().indexOf("http:")==-1 &&
                                            src.toLowerCase().indexOf("https:")==-1)
                                        {
                                            new_str=src_proto+absoluteURL(src);
                                        }
                                        else 
                                        {
                                            new_str=src_proto+src;
                                        }
                                        i=end;

                                        new_buf.append(new_str);
                                    } 
                                    else 
                                    {
                                        i=start;
                                        break;
                                    }
                                    start=str_buf.toLowerCase().indexOf(src_proto, i);
                                }
                                // append rest of string
                                new_buf.append(str_buf.substring(i));

                                item=new GenericItem("ad", // attribute
                                                     source_id, // value
                                                     WebUtil.setTarget(new_buf.toString(), "banner_ad"),
                                                     source_id);
                            }
                            catch (Exception e)
                            {
                                Log.error_log.println("Error parsing out ad from "+getSourceID());
                            }
                        } 
                        else 
                        {
                            Log.trace_log.println("Ignore form ad from "+getSourceID());
                        }
                    } 
                    else 
                    {
                        ad_str_buf.append(str);
                    }
                } 
                else if (!found_ad_start && 
                         (i=str.toLowerCase().indexOf(label_ad.toLowerCase()))==0) 
                {
                    // get first line of ad
                    found_ad_start=true;
                    found_ad_end=false;
                    // Only the part after Ad: on the opening line is kept; an Ad: line after an
                    // earlier block has closed starts a fresh buffer.
                    ad_str_buf=new StringBuffer();
                    ad_str_buf.append(str.substring(i+label_ad.length()));
                }

                // This check runs on every header line, including one that opened or closed an ad.
                // A line holding " Results:" is only used if it begins with Next, as in Next 10
                // Results: /query.html?st=11, whose URL part is made absolute; such a line skips
                // the Number: and Collections: checks.
                if ((i=str.toLowerCase().indexOf(label_next_result.toLowerCase())) != -1)
                {
                    if (str.toLowerCase().indexOf("Next".toLowerCase())==0) // "Next xx Results:" line
                    {
                        String next_url;
                        next_url=str.substring(i+label_next_result.length()).trim();
                        if (next_url.toLowerCase().indexOf("http://")==-1 &&
                            next_url.toLowerCase().indexOf("https://")==-1) // a relative URL
                        {
                            next_url=absoluteURL(next_url);
                        }
                        item=new GenericItem("Next Page",
                                             source_id,
                                             next_url,
                                             source_id);
                     }
                } 
                else if ((i=str.toLowerCase().indexOf(label_totalhit.toLowerCase()))!=-1) 
                {
                    // The trimmed text after Number: is passed on as the hit count text; it is not
                    // parsed as a number.
                    item=new GenericItem("total number of hits",
                                            source_id,
                                            str.substring(i+label_totalhit.length()).trim(),
                                            source_id);
                } 
                else if ((i=str.toLowerCase().indexOf(label_collections.toLowerCase()))!=-1) 
                {
                    found_collections=true;
                }
                // After a Collections: line, each ID: line stores col_id, and the following Name:
                // line emits a collection item that pairs the name with that ID.
                if (found_collections) 
                {
                    if ((i=str.toLowerCase().indexOf(label_id.toLowerCase()))!=-1) 
                    {
                        col_id=str.substring(i+label_id.length()).trim();
                    } 
                    else if ((i=str.toLowerCase().indexOf(label_name.toLowerCase()))!=-1) 
                    {
                        col_name=str.substring(i+label_name.length()).trim();
                        item=new GenericItem("collection", col_id, col_name, source_id);
                    }
                }

                // The Sites: line itself is still handled as a header line; only the calls after
                // it reach the result branch.
                if ((i=str.toLowerCase().indexOf(label_sites.toLowerCase()))!=-1) 
                {
                    found_start=true;
                }
            }
        }
        catch (StringIndexOutOfBoundsException e)
        {
            // Any index error in the line is reported with the source ID and the line that caused
            // it.
            throw new ParseException(source_id+" parsing error "+WebUtil.line_separator+str);
        }
        if (item!=null)
            Log.trace_log.println(Log.LOG_LEVEL_ALL, source_id+" parse out "+item.getAttribute()+": "+item.toString());

        return WebUtil.makeResults(item);
    }
}
