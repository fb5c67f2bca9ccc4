// Stand-in for controlP5's Button: shows its name and fires when the mouse is released on it.
package controlP5;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class Button extends Controller<Button> {
  Button(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  void draw(PApplet applet) {
    drawBox(applet, BORDER, name);
  }

  boolean mouseEvent(MouseEvent event) {
    if (event.getAction() != MouseEvent.RELEASE || !inside(event)) return false;
    cp5.send(name);
    return true;
  }
}
