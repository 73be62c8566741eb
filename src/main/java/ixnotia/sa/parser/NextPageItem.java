/*
 * Holds a link to the next page of results together with optional POST data. The source id serves
 * as both the key and the first source, and the URL is the value. toHTML returns that URL as is.
 */
package ixnotia.sa.parser;

import ixnotia.sa.wserver.HTTPRequest;

import java.util.Vector;

public class NextPageItem extends GenericItem {
  String postData;
  
  public NextPageItem(String url, String postData, String src0) {
    super(Item.TYPE_NEXTPAGE, src0, url, src0);
    this.postData = postData;
  }
  
  public String getPostData() {
    return postData;
  }
  
  public Object clone() {
    if (sources == null) return null;
    // The clone is rebuilt from the first source, and sources is then replaced by a copy; rank and
    // status are not copied.
    NextPageItem np = new NextPageItem(value, postData,
                                       (String) getMajorSource());
    np.sources = (Vector) sources.clone();
    return np;
  }

  public String toHTML(HTTPRequest req) {
    return value;
  }
    
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("NextPage\r\nfURL\t: [");
    sb.append(value);
    sb.append("]\r\n");
    sb.append("PostData\t");
    sb.append(": [");
    sb.append(postData);
    sb.append("]");
    return sb.toString();
  }
}
