/*
 * Holds one alert type's running count, plus sender, subject and server id for a single item.
 */
package unnamed;

public final class Notification
{
  public int type;
  public int count;
  public String message;
  public Object[] args;

  public final String toString()
  {
    return count + "reference";
  }
}
