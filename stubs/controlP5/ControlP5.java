// Stand-in for the controlP5 GUI library, which no reachable registry serves: only the members that
// sketch_150911b calls. It draws its controllers after each frame of the sketch, hands them the
// mouse and the keys, and calls the sketch's controlEvent(ControlEvent) when one of them fires.
package controlP5;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlP5 {
  PApplet applet;
  ArrayList<Controller<?>> controllers = new ArrayList<Controller<?>>();

  public ControlP5(PApplet applet) {
    this.applet = applet;
    applet.registerMethod("draw", this);
    applet.registerMethod("mouseEvent", this);
    applet.registerMethod("keyEvent", this);
  }

  public Button addButton(String name) {
    Button button = new Button(this, name);
    controllers.add(button);
    return button;
  }

  public Textfield addTextfield(String name) {
    Textfield textfield = new Textfield(this, name);
    controllers.add(textfield);
    return textfield;
  }

  public Controller<?> get(String name) {
    for (Controller<?> controller : controllers) {
      if (controller.name.equals(name)) return controller;
    }
    return null;
  }

  /**
   * After hiding, nothing of this ControlP5 is drawn or gets the mouse and the keys.
   */
  public void hide() {
    applet.unregisterMethod("draw", this);
    applet.unregisterMethod("mouseEvent", this);
    applet.unregisterMethod("keyEvent", this);
  }

  public void draw() {
    applet.pushStyle();
    applet.textSize(14);
    for (Controller<?> controller : controllers) {
      controller.draw(applet);
    }
    applet.popStyle();
  }

  /**
   * At most one controller fires per mouse event, since firing may hide this ControlP5.
   */
  public void mouseEvent(MouseEvent event) {
    for (Controller<?> controller : controllers) {
      if (controller.mouseEvent(event)) return;
    }
  }

  public void keyEvent(KeyEvent event) {
    for (Controller<?> controller : controllers) {
      controller.keyEvent(event);
    }
  }

  void send(String name) {
    try {
      applet.getClass().getMethod("controlEvent", ControlEvent.class)
        .invoke(applet, new ControlEvent(name));
    } catch (InvocationTargetException e) {
      e.getCause().printStackTrace();
    } catch (ReflectiveOperationException e) {
      // A sketch without controlEvent() gets no events.
    }
  }
}
