import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the sketch in a window, as its main does, and drives it with posted mouse and key events.
 */
class Sketches {
  static sketch_150911b start() throws Exception {
    final sketch_150911b sketch = new sketch_150911b();
    PApplet.runSketch(new String[] { "sketch_150911b" }, sketch);
    waitFor(() -> sketch.currentScene != null && sketch.frameCount > 2);
    return sketch;
  }

  static void click(sketch_150911b sketch, int x, int y) {
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, x, y, PApplet.LEFT, 1));
  }

  static void key(sketch_150911b sketch, int action, char key, int keyCode) {
    sketch.postEvent(new KeyEvent(null, 0, action, 0, key, keyCode));
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 500 && !condition.call(); i++) {
      Thread.sleep(10);
    }
    if (!condition.call()) throw new AssertionError("timed out");
  }

  /**
   * Stops the hosted game's server and waits until its port is free again.
   */
  static void stop(sketch_150911b.LocalGameScene hosted) throws Exception {
    hosted.universe.server.serverInstance.stop();
    waitFor(() -> {
      try {
        new ServerSocket(2015).close();
        return true;
      } catch (IOException e) {
        return false;
      }
    });
  }

  /**
   * Whether the title's big white letters are on the screen.
   */
  static boolean titleShown(sketch_150911b sketch) {
    int white = 0;
    for (int x = 200; x < 440; x++) {
      if ((sketch.get(x, 60) & 0xff) > 200) white++;
    }
    return white > 50;
  }
}
