/*
 * Marker type: an EventHandler that adds no methods of its own.
 */
package unnamed;

public interface RecordSource extends EventHandler {

}
