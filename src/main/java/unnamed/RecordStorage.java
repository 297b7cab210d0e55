/*
 * Contract for a record store opened by name and closed after use, read and written by index or
 * position. Skin opens one per image load, reads bytes by index and closes it in finally.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public interface RecordStorage {
 
  void open(String file);
  void close();
  int size();
  byte[] readBytes(long index);
  ByteBuffer readRecord(long index);
  void read(long index, RecordReader reader) throws IOException;
  void write(long index, Identifier data) throws IOException;
  DataInputStream openStream(long pos);
  long writeBytes(long pos, byte[] buf, int i, int len);
  long writeRecord(long pos, ByteBuffer buf);
  long readInto(long pos, RecordReader reader) throws IOException;
  long writeTo(long pos, Identifier data) throws IOException;
  void delete(long index);
  void compact();
}
