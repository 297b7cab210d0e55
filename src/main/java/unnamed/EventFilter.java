/*
 * Callback that EventQueue.send invokes for events whose target is null.
 */
package unnamed;

public interface EventFilter {
 
  boolean accept(jz event);
}
