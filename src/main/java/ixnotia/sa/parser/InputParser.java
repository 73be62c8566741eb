package ixnotia.sa.parser;

public interface InputParser {
  /**
   * Parse input HTML page into a new format.
   */
  String parse(String html) throws ParseException;
}
