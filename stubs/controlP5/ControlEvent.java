// Stand-in for controlP5's ControlEvent: names the controller that fired.
package controlP5;

public class ControlEvent {
  String name;

  ControlEvent(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
