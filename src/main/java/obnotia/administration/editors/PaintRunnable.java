/*
 * Holds a Graphics, a box given by x, y, width and height, and a view, and when run passes them
 * unchanged to the painter's paint_ method.
 */
package obnotia.administration.editors;

import java.awt.Graphics;

import javax.swing.text.View;

class PaintRunnable implements Runnable {

  private final Graphics graphics;
  private final float x, y, w, h;
  private final View view;
  private final CustomBoxPainter painter;

  PaintRunnable(CustomBoxPainter painter, Graphics graphics, float x, float y,
      float w, float h, View view) {
    this.painter = painter;
    this.graphics = graphics;
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    this.view = view;
  }

  public void run() {
    painter.paint_(graphics, x, y, w, h, view);
  }
}
