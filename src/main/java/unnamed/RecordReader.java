/*
 * Declares reading from a DataInputStream and writing to a DataOutputStream; either may throw
 * IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface RecordReader
{
    /**
     * Reads records from the specified stream.
     */
    public void readFrom(DataInputStream dis) throws IOException;

    public void writeTo(DataOutputStream dos) throws IOException;
}
