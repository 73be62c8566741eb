package ixnotia.sa.parser;

import java.net.URL;

public interface ResultParser {
  String getSourceID();
  
  void setSourceID(String src_id);

  URL getDocURL();
  
  void setDocURL(URL url); 
  
  String getHostPort();
  
  boolean endOfParsing();
  
  void setEndOfParsing();
    
  /**
   * Parse plain text into an array of Items.
   */
  Item[] parse(String str) throws ParseException;
}
