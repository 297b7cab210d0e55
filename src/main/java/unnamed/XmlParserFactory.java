/*
 * Service locator whose createService returns a new XmlParserImpl on each call.
 */
package unnamed;

import com.clearhub.pushclient.Client;

public final class XmlParserFactory extends ServiceLocator {

  public XmlParserFactory(Client client) {
    super();
  }

  /**
   * @see ServiceLocator#createService()
   */
  protected final XmlPullParser createService() {
    return new XmlParserImpl();
  }

}
