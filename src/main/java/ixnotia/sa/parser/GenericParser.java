/*
 * A default ResultParser that holds a document URL, a source id and an end-of-parsing flag. Its
 * parse returns null, so it produces no items. The protected constructor limits creation to
 * subclasses and the package.
 */
package ixnotia.sa.parser;

import java.net.URL;

public class GenericParser implements ResultParser {
  protected GenericParser() {
  }
  
  private URL url;
  private String src_id = "";
  private boolean end = false;
  
  public String getSourceID() {
    return src_id; 
  }
  
  public void setSourceID(String src_id) {
    this.src_id = src_id;
  }

  public String getHostPort() {
    if (url == null) return null;
    String host = url.getHost();
    int port = url.getPort();
    if (port == -1)
      return host;
    return host + ":" + port;
  }
    
  public URL getDocURL() {
    return url; 
  }
  
  public void setDocURL(URL url) {
    this.url = url; 
  }
  
  public boolean endOfParsing() {
    return end; 
  }
  
  public Item[] parse(String src) throws ParseException {
    return null;
  }
  
  public void setEndOfParsing() {
    end = true;
  }
}
