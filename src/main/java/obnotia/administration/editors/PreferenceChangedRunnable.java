/*
 * When run, tells the painter's view that its preferred width and height changed, giving null as
 * the child.
 */
package obnotia.administration.editors;

class PreferenceChangedRunnable implements Runnable {

  private final CustomBoxPainter painter;

  PreferenceChangedRunnable(CustomBoxPainter painter) { this.painter = painter; }

  public void run() {
    painter.view.preferenceChanged(null, true, true);
  }
}
