/*
 * Bundles a URL with a handler, option bytes and flags, and offers static helpers that read or
 * write a Config in the common record store's "user" store.
 */
package unnamed;

public class HttpRequest {

  public String url;

  public RequestHandler info;

  public ByteBuffer options;

  public int flags;

  /**
   * Any failure is printed and swallowed; the store is closed in every case, and the given or new
   * Config is returned even if nothing was read into it.
   */
  public static Config readRecord(int record, Config index) {
    RecordStorage store = RuntimeUtils.getCommonStore();

    try {
      // A null index gets a fresh Config, so callers never get null back.
      if (null == index) {
        index = new Config();
      }

      store.open("user");
      store.read(record, index);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      store.close();
    }

    return index;
  }

  public static void writeRecord(int record, Config config) {
    RecordStorage store = RuntimeUtils.getCommonStore();

    try {
      store.open("user");
      // readInto writes the config out into the record, as RmsStore implements it.
      store.readInto(record, config);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      store.close();
    }
  }

  public HttpRequest() {
  }
  
  public HttpRequest(String url, RequestHandler info, ByteBuffer options) {
    this.url = url;
    
    this.info = info;
    
    this.options = options;
  }

}
