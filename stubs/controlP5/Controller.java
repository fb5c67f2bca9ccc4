// Stand-in for controlP5's Controller: a named rectangle on the sketch. The setters return the
// controller's own type, so calls chain.
package controlP5;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public abstract class Controller<T extends Controller<T>> {
  ControlP5 cp5;
  String name;
  float x = 0;
  float y = 0;
  int w = 100;
  int h = 20;
  static final int BORDER = 0xff006ec8;

  Controller(ControlP5 cp5, String name) {
    this.cp5 = cp5;
    this.name = name;
  }

  @SuppressWarnings("unchecked")
  public T setSize(int w, int h) {
    this.w = w;
    this.h = h;
    return (T) this;
  }

  @SuppressWarnings("unchecked")
  public T setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return (T) this;
  }

  boolean inside(MouseEvent event) {
    return event.getX() >= x && event.getX() < x + w && event.getY() >= y && event.getY() < y + h;
  }

  abstract void draw(PApplet applet);

  /**
   * The controller's box with its border and the text inside.
   */
  void drawBox(PApplet applet, int border, String text) {
    applet.stroke(border);
    applet.fill(0, 45, 90);
    applet.rect(x, y, w, h);
    applet.fill(255);
    applet.text(text, x + 8, y + h / 2 + 5);
  }

  /**
   * Returns true when the controller fired.
   */
  abstract boolean mouseEvent(MouseEvent event);

  void keyEvent(KeyEvent event) {
  }
}
