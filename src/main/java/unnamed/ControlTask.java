/*
 * Runnable that activates the given banner view's banner when run.
 */
package unnamed;

final class ControlTask implements Runnable {
  private final AdBanner owner;

  ControlTask(AdBanner view) {
    owner = view;
  }

  public final void run() {
    owner.banner.activate();
  }
}
