package obnotia.administration.editors;

/**
 * Tells the painter's view that its preferred width and height changed, so layout runs again.
 */
class CustomBoxPainterClosure2 implements Runnable {

  private final CustomBoxPainter painter;

  CustomBoxPainterClosure2(CustomBoxPainter painter) { this.painter = painter; }

  public void run() {
    painter.view.preferenceChanged(null, true, true);
  }
}
