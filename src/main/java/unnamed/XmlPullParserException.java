package unnamed;

/**
 * Parser error whose message joins the text, the parser's position and the cause, and which keeps
 * the cause so printStackTrace can show its trace.
 */
public final class XmlPullParserException extends Exception {

  private Throwable cause;

  public XmlPullParserException(String message) {
    super(message);
  }

  public XmlPullParserException(String message, XmlPullParser xmlPullParser, Throwable cause) {
    // Each part is skipped when null; with message "bad tag", no parser and no cause, the message
    // is "bad tag " with a trailing space.
    super(((null == message)
           ? ""
           : new StringBuffer().append(message).append(" ").toString())
          + ((null == xmlPullParser)
             ? ""
             : new StringBuffer().append("(position:").append(xmlPullParser.getPositionDescription()).append(") ").toString())
          + ((null == cause) 
             ? ""
             : new StringBuffer().append("caused by: ").append(cause).toString()));

    if (null != xmlPullParser) {
      xmlPullParser.getLineNumber();
      xmlPullParser.getColumnNumber();
    }

    this.cause = cause;
  }

  /**
   * Prints the stack trace, or the message followed by the nested
   * cause's stack trace when a cause is present.
   */
  public final void printStackTrace() {
    if (null == this.cause) {
      super.printStackTrace();
      return;
    }

    // Locking System.err keeps the two outputs together against other code that also locks it.
    synchronized (System.err) {
      System.err.println(new StringBuffer().append(super.getMessage()).append("; nested exception is:").toString());
      this.cause.printStackTrace();
    }
  }
}
