package ixnotia.sa.parser;

import java.io.IOException;

/**
 * Signals a parse failure as an IOException, so callers that handle IO errors catch it too.
 */
public class ParseException extends IOException {
  public ParseException() {
    super();
  }
  
  public ParseException(String msg) {
    super(msg);
  }
}
