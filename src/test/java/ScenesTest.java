/*
 * Runs the sketch in a real window and clicks through its title and join screens with posted mouse
 * and key events, checking which scene becomes current. The click points are window coordinates of
 * the buttons drawn there. The last test sets up a hosted game in a separate sketch with no window
 * and connects the windowed sketch to it. It then stops the host's server and expects the peer to
 * fall back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScenesTest {
  @Test
  public void titleLeadsToJoinAndHost() throws Exception {
    final sketch_150911b sketch = Sketches.start();
    assertTrue(sketch.currentScene instanceof sketch_150911b.GameModeScene);
    Sketches.waitFor(() -> Sketches.titleShown(sketch));
    Sketches.click(sketch, 320, 262); // client
    Sketches.waitFor(() -> sketch.currentScene instanceof sketch_150911b.JoinScene);
    Sketches.click(sketch, 320, 312); // back
    Sketches.waitFor(() -> sketch.currentScene instanceof sketch_150911b.GameModeScene);
    Sketches.click(sketch, 320, 212); // server
    Sketches.waitFor(() -> sketch.currentScene instanceof sketch_150911b.LocalGameScene
        && ((sketch_150911b.LocalGameScene) sketch.currentScene).universe != null);
    // Stops the server that the click started, so later tests can use the port.
    Sketches.stop((sketch_150911b.LocalGameScene) sketch.currentScene);
  }

  @Test
  public void joinScreenKeepsAnEmptyAddress() throws Exception {
    final sketch_150911b sketch = Sketches.start();
    Sketches.click(sketch, 320, 262); // client
    Sketches.waitFor(() -> sketch.currentScene instanceof sketch_150911b.JoinScene
        && ((sketch_150911b.JoinScene) sketch.currentScene).cp5 != null);
    sketch_150911b.JoinScene join = (sketch_150911b.JoinScene) sketch.currentScene;
    controlP5.Textfield field = (controlP5.Textfield) join.cp5.get("remoteIP");
    assertEquals("127.0.0.1", field.getText());
    for (int i = 0; i < 9; i++) {
      Sketches.key(sketch, processing.event.KeyEvent.PRESS, (char) 8, 8);
    }
    Sketches.key(sketch, processing.event.KeyEvent.PRESS, ' ', 32);
    Sketches.key(sketch, processing.event.KeyEvent.PRESS, '\n', 10); // Enter keeps the text
    Sketches.waitFor(() -> " ".equals(field.getText()));
    Sketches.click(sketch, 320, 212); // connect
    // The pause gives the click time to be handled; with a blank address the join scene must stay
    // current.
    Thread.sleep(200);
    assertTrue(sketch.currentScene == join);
  }

  @Test
  public void peerReturnsToTheTitleWhenTheHostCloses() throws Exception {
    sketch_150911b host = new sketch_150911b();
    host.currentScene = host.new LocalGameScene(host);
    host.currentScene.setup();
    final sketch_150911b sketch = Sketches.start();
    Sketches.click(sketch, 320, 262); // client
    Sketches.waitFor(() -> sketch.currentScene instanceof sketch_150911b.JoinScene);
    Sketches.click(sketch, 320, 212); // connect to 127.0.0.1
    Sketches.waitFor(() -> sketch.currentScene instanceof sketch_150911b.RemoteGameScene);
    // The pauses let the scenes run a while before the host stops and after the peer returns, so
    // the title is drawn again before it is checked.
    Thread.sleep(300);
    Sketches.stop((sketch_150911b.LocalGameScene) host.currentScene);
    Sketches.waitFor(() -> sketch.currentScene instanceof sketch_150911b.GameModeScene);
    Thread.sleep(300);
    assertTrue(Sketches.titleShown(sketch));
  }
}
