// Stand-in for controlP5's Textfield: shows its text and its label, takes typed characters and
// Backspace while it has the focus, and fires on Enter.
package controlP5;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class Textfield extends Controller<Textfield> {
  String text = "";
  String label;
  boolean focus = false;
  boolean autoClear = true;

  Textfield(ControlP5 cp5, String name) {
    super(cp5, name);
    label = name;
  }

  public Textfield setFocus(boolean focus) {
    this.focus = focus;
    return this;
  }

  /**
   * With auto-clear on, Enter empties the field after firing.
   */
  public Textfield setAutoClear(boolean autoClear) {
    this.autoClear = autoClear;
    return this;
  }

  public Textfield setText(String text) {
    this.text = text;
    return this;
  }

  public Textfield setLabel(String label) {
    this.label = label;
    return this;
  }

  public String getText() {
    return text;
  }

  void draw(PApplet applet) {
    drawBox(applet, focus ? 0xffffffff : BORDER, text + (focus ? "_" : ""));
    applet.text(label, x, y + h + 16);
  }

  /**
   * A press on the field gives it the focus, and a press elsewhere takes it away.
   */
  boolean mouseEvent(MouseEvent event) {
    if (event.getAction() == MouseEvent.PRESS) focus = inside(event);
    return false;
  }

  void keyEvent(KeyEvent event) {
    if (!focus || event.getAction() != KeyEvent.PRESS) return;
    char key = event.getKey();
    if (key == PConstants.ENTER || key == PConstants.RETURN) {
      cp5.send(name);
      if (autoClear) text = "";
    } else if (key == PConstants.BACKSPACE) {
      if (text.length() > 0) text = text.substring(0, text.length() - 1);
    } else if (key >= ' ' && key != PConstants.CODED && key != PConstants.DELETE) {
      text += key;
    }
  }
}
