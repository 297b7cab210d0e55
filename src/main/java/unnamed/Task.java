/*
 * Timer task whose nextDelay does the work and returns the milliseconds until its next run.
 */
package unnamed;

public interface Task {

    long nextDelay();
}
