/*
 * Runnable that repaints the given banner view when run.
 */
package unnamed;

final class RepaintTask implements Runnable {
  private final AdBanner view;

  RepaintTask(AdBanner view) {
    this.view = view;
  }

  public final void run() {
    view.repaint();
  }
}
