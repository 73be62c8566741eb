package ixnotia.sa.dsearch;

import ixnotia.sa.parser.Item;
import ixnotia.sa.util.Saveable;
import ixnotia.sa.util.WebConstants;
import ixnotia.sa.wserver.HTTPRequest;
import ixnotia.sa.wserver.WebContext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public
class UserStatus implements WebConstants, Saveable
{
  UserProfile user_profile;
  Hashtable searchResults;  /* key=categoryID, value = SearchResult */
  Hashtable serial_no;
  public static final long COOKIE_DURATION = 10368000000L;
  public static final String COOKIE_NAME = "IxnotiaExpressId";


  public UserStatus(UserProfile user_profile)
  {
    searchResults = new Hashtable();
    serial_no = new Hashtable();
    this.user_profile = user_profile;
  }


  protected void finalize()
  {
    Enumeration e = searchResults.keys();
    while ( e.hasMoreElements() ) {
      String key = (String) e.nextElement() ;
      SearchResult r = (SearchResult) searchResults.get( key );
      r.stop();
    }
  }

  public void save()
  {
     user_profile.update();
  }

  public Profile getProfile(HTTPRequest req)
  {
      return user_profile.getProfile( req.getCategoryID() );
  }

  public UserProfile getUserProfile()
  {
      return user_profile;
  }

  public synchronized int getNewSerialNo( String categoryID )
  {
    int n = Math.abs ( WebContext.randomGenerator.nextInt() );
    Integer o  = (Integer) serial_no.get ( categoryID );
    if ( o == null ) return n;
    if ( n == o.intValue() ) n++;
    return n;
  }

  private synchronized void clearSearchResults( String categoryID )
  {
    SearchResult f  = getSearchResult( categoryID );
    if ( f != null ) f.stop();
    searchResults.remove( categoryID );
  }

  public synchronized SearchResult getSearchResult( String categoryID )
  {
    if ( categoryID == null ) return null;
    return  (SearchResult) searchResults.get( categoryID );
  }



  /**
  * Returns the search result for the request's category. If the query text or
  * serial number has changed, the old result is discarded; a new result is
  * created and started only when create is true, otherwise null is returned.
  */
  public synchronized SearchResult getSearchResult(HTTPRequest req, boolean create)
  {
    String qt     = req.getParameter("qt");
    String catID  = req.getCategoryID();
    SearchResult f = getSearchResult( catID );
    /*
    If the result of a search is requested, then we must check the new query_text (qt)
    with the SearchResult's current query_text and the new serial_no (sn) with the current one.
    If they differ, then the result is no longer valid. In that case,
    if create is not true, then null is returned; otherwise, a new SearchResult is created.
    */
    Integer o  = (Integer) serial_no.get ( catID );
    int cur_sn = (o == null) ? Math.abs ( WebContext.randomGenerator.nextInt() ) :  o.intValue()  ;
    int n      = ( req.getParameter("sn") == null ) ?
                      cur_sn
                  :
                      Integer.parseInt( req.getParameter("sn") );

    /* if sn does not exist and the search result exists, allow it. Otherwise the hit info may be lost.
    for the out-of-bound buttons, sn may not be passed */
    if (f != null)
    {
      if ( qt == null || !qt.equals( f.getQueryString() ) || n != cur_sn )
      {
        if (!create) return null;
        clearSearchResults( catID );
        f = null;
      }
    }
    serial_no.put(catID , new Integer(n) );
    if (f == null && create)
    {
      req.setStartNo(0);
      f = new SearchResult( req );
      searchResults.put( catID , f );
      f.start();
    }
    return f;
  }

  public synchronized Vector getSelectedDocuments(String categoryID, boolean expand)
  {
    Vector v = new Vector();
    SearchResult f = getSearchResult(categoryID);
    if (f != null)
    {
	Vector u = f.getHitResults(0, f.getTotalHitNo());
	int hits_viewed = f.getHitsViewed();
	for (int i=0; i < hits_viewed; i++ ) {
	  Item t = (Item) u.elementAt(i) ;
	  if ( t.getStatus(Item.STATUS_SELECTED) && ( expand || !t.getStatus(Item.STATUS_VIEWED) ) )
	    v.addElement(t);
	}
    }
    return v;
  }

}
