/*
 * Holds process-wide static state and small helpers: a string property table, an attribute table
 * where a null write deletes, and a map from handlers to priority values. Threads started here
 * wrap an EventHandler in a ScheduledTask, run at priority 1 and start at once. Record stores are
 * created by reflection from class names in the property table, so those properties must be set
 * before getCommonStore or getCompressedStore runs. The other helpers parse, resize, convert,
 * close and wait, turning failures into defaults or a ReflectionException.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;

public final class RuntimeUtils {
   private static Hashtable properties = new Hashtable();
   private static Hashtable attributes = new Hashtable();
   /**
    * Written only by startPrioritizedThread, which stores 11 per listener; starting the same
    * listener again replaces its entry.
    */
   private static Hashtable threadPriorities = new Hashtable();

   /**
    * Hashtable holds no null values, so null always means the key is absent; a null key throws
    * NullPointerException.
    */
   public static String getProperty(String key, String defaultValue) {
      String value;
      if((value = (String)properties.get(key)) == null) {
         return defaultValue;
      } else {
         return value;
      }
   }

   /**
    * Returns the previous value or null; a null key or value throws NullPointerException, as
    * Hashtable rejects both.
    */
   public static String setProperty(String key, String value) {
      return (String)properties.put(key, value);
   }

   /**
    * A null value removes the attribute.
    */
   public static Object setAttribute(String key, Object value) {
      return value == null ? attributes.remove(key) : attributes.put(key, value);
   }

   public static Object getAttribute(String key) {
      return attributes.get(key);
   }

   public static Thread startThread(String name, EventHandler listener, int level, Object argument) {
      Thread.currentThread().getPriority();
      // Level and argument reach the task unchanged.
      return startLowPriorityThread(name, listener, level, argument);
   }

   /**
    * Priority 1 is Thread.MIN_PRIORITY and is set before start, so the task never runs at the
    * caller's priority.
    */
   public static Thread startLowPriorityThread(String name, EventHandler listener, int level, Object argument) {
      Thread thread;
      (thread = new Thread(new ScheduledTask(listener, 1000000, level, argument), name)).setPriority(1);
      thread.start();
      return thread;
   }

   // The level, argument and the two trailing options are ignored; level 10 is always used.
   public static Thread startPrioritizedThread(String name, EventHandler listener, int level, Object argument, int firstOption, int secondOption) {
      Thread.currentThread().getPriority();
      Thread thread;
      (thread = new Thread(new ScheduledTask(listener, 1000000, 10, (Object)null), name)).setPriority(1);
      thread.start();
      // The entry is written after start, so the thread may already be running before it exists.
      threadPriorities.put(listener, new Integer(11));
      return thread;
   }

   /**
    * Any failure, such as an abstract class, no public no-arg constructor or a throwing
    * constructor, becomes a ReflectionException.
    */
   public static Object newInstanceOf(Class type) {
      try {
         return type.newInstance();
      } catch (Exception e) {
         type.getName();
         throw new ReflectionException();
      }
   }

   public static Object newInstanceByName(String className) {
      try {
         return Class.forName(className).newInstance();
      } catch (Exception e) {
         throw new ReflectionException();
      }
   }

   public static RecordStorage getCommonStore() {
      // With the property unset, loading fails and a ReflectionException results; a class that is
      // not a RecordStorage gives a ClassCastException.
      return (RecordStorage) newInstanceByName(getProperty("recordstore.common", ""));
   }

   public static RecordStorage getCompressedStore() {
      return (RecordStorage) newInstanceByName(getProperty("recordstore.compressed", ""));
   }

   /**
    * Returns true after a notify, a timeout or a spurious wakeup alike, and false only when
    * interrupted; a timeout of 0 waits until notifyWaiters is called on the same lock.
    */
   public static boolean waitFor(Object lock, long timeout) {
      Thread.yield();
      synchronized(lock) {
         try {
            lock.wait(timeout);
            return true;
         } catch (InterruptedException e) {
            return false;
         }
      }
   }

   /**
    * newLength must be at least source.length or arraycopy throws; extra slots are zero, so [1, 2]
    * resized to 4 gives [1, 2, 0, 0].
    */
   public static int[] resizeIntArray(int[] source, int newLength) {
      int[] result;
      System.arraycopy(source, 0, result = new int[newLength], 0, source.length);
      return result;
   }

   public static char[] resizeCharArray(char[] source, int newLength) {
      char[] result;
      System.arraycopy(source, 0, result = new char[newLength], 0, source.length);
      return result;
   }

   public static String decodeBytes(byte[] bytes, String encoding) {
      try {
         return new String(bytes, encoding);
      } catch (Throwable e) {
         // Any failure, including an unknown encoding, decodes with the platform default charset
         // instead.
         return new String(bytes);
      }
   }

   /**
    * Closes streams, record stores and connections. Null and unknown types are ignored; every
    * close exception is swallowed.
    */
   public static void closeQuietly(Object resource) {
      try {
         if(resource == null) {
            return;
         }

         if(resource instanceof InputStream) {
            ((InputStream)resource).close();
         } else {
            if(!(resource instanceof OutputStream)) {
               if(resource instanceof RecordStorage) {
                  ((RecordStorage)resource).close();
               } else if(resource instanceof Connection) {
                  ((Connection)resource).close();
               }
               return;
            }

            ((OutputStream)resource).close();
         }
      } catch (Exception e) {
         ;
      }

   }

   public static boolean isNotEmpty(String text) {
      // For null, equals returns false and the null check then fails, so null and "" both give
      // false.
      return !"".equals(text) && text != null;
   }

   public static boolean hasValue(String text) {
      return isNotEmpty(text);
   }

   /**
    * One leading plus is stripped, so "+42" gives 42 but "++4" fails; null or unparsable text
    * returns the default.
    */
   public static int parseInt(String text, int defaultValue) {
      try {
         if(text.startsWith("+")) {
            text = text.substring(1);
         }

         return Integer.parseInt(text);
      } catch (Throwable e) {
         return defaultValue;
      }
   }

   public static long parseLong(String text, long defaultValue) {
      try {
         if(text.startsWith("+")) {
            text = text.substring(1);
         }

         return Long.parseLong(text);
      } catch (Throwable e) {
         return defaultValue;
      }
   }

   public static int parseHexInt(String text, int defaultValue) {
      try {
         // No plus is stripped; "ff" gives 255, while "80000000" overflows and returns the default
         // after printing the trace.
         return Integer.parseInt(text, 16);
      } catch (Throwable e) {
         e.printStackTrace();
         return defaultValue;
      }
   }

   public static boolean parseBoolean(String text) {
      // Exact, case-sensitive match: "TRUE" and null give false.
      return "true".equals(text);
   }

   /**
    * Only an unknown encoding falls back to the default charset; null text throws
    * NullPointerException.
    */
   public static byte[] toBytes(String text, String encoding) {
      try {
         return text.getBytes(encoding);
      } catch (UnsupportedEncodingException e) {
         return text.getBytes();
      }
   }

   public static void notifyWaiters(Object lock) {
      synchronized(lock) {
         lock.notifyAll();
      }
   }

   public static boolean setOption(SocketConnection connection, byte option, int value) {
      try {
         connection.setSocketOption(option, value);
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   public static void yield() {
      Thread.yield();
   }

   public static int getOption(SocketConnection connection, byte option) {
      try {
         return connection.getSocketOption(option);
      } catch (Exception e) {
         // -1 is returned for any exception.
         return -1;
      }
   }
}
