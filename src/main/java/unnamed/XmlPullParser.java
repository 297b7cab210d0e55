/*
 * Declares the pull-parser operations callers use: set an input stream and encoding, step through
 * events with next, and read the current name, text, attributes, depth and position.
 */
package unnamed;

import java.io.InputStream;

public interface XmlPullParser {

  /**
   * Set by calling loadEventNames when the interface initializes; the value is always true.
   */
  static final boolean EVENT_NAMES_LOADED = loadEventNames();
  
  static boolean loadEventNames() {
    String[] events = { "START_DOCUMENT", "END_DOCUMENT", "START_TAG", "END_TAG", "TEXT", "CDSECT", "ENTITY_REF", "IGNORABLE_WHITESPACE", "PROCESSING_INSTRUCTION", "COMMENT", "DOCDECL" };
    return true;
  }
  
  void setInput(InputStream in, String encoding);

  int getEventType();

  String getPositionDescription();

  int getLineNumber();

  int getColumnNumber();

  String getName();

  String getAttributeValue(String name);

  int getAttributeCount();

  int next();

  String getText();

  int getDepth();
}
