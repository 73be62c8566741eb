package ixnotia.sa.parser;

import ixnotia.sa.dsearch.UserProfile;
import ixnotia.sa.wserver.HTTPRequest;

public interface Item {
  //Summary item types.
  final String TYPE_HIT         = "hit";
  final String TYPE_COLLECTION  = "collection";
  final String TYPE_TOTAL_HITS  = "total number of hits";
  final String TYPE_TOPICS      = "Related Topics";
  final String TYPE_NEXTPAGE    = "Next Page";
  final String TYPE_AD          = "ad";
  
  //Status bits
  final int STATUS_SELECTED = 1;
  final int STATUS_VIEWED   = 2;
  
  /** return non-null value of attribute, it's NOT null */
  Object getAttribute();

  /** return non-null value of key, it's NOT null */
  Object getKey();


  /** return value of the attribute described by "key", it maybe null */
  Object getValue();
  
  /** Clone an Item. */
  Object clone();

  Object getMajorSource();
  
  Object[] getSources();
  
  void highlight(String query, UserProfile up);
  
  int getRank();
  
  void setRank(int rank);

  void merge(Item other);

  String toHTML(HTTPRequest req);
  
  void clearStatus(long status);
  
  void setStatus(long status);
  
  boolean getStatus(long status);
}
