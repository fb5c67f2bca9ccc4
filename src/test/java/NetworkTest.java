import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.net.Client;

/**
 * A host and a peer joined over processing.net on 127.0.0.1, driven frame by frame by the test.
 */
public class NetworkTest {
  sketch_150911b host = new sketch_150911b();
  sketch_150911b peer = new sketch_150911b();
  sketch_150911b.LocalGameScene hosted;

  @Before
  public void hostGame() {
    hosted = host.new LocalGameScene(host);
    hosted.setup();
    host.currentScene = hosted;
  }

  @After
  public void stopHost() {
    hosted.universe.server.serverInstance.stop();
  }

  sketch_150911b.RemoteGameScene join() throws Exception {
    final sketch_150911b.RemoteGameScene joined =
      peer.new RemoteGameScene(peer, new Client(peer, "127.0.0.1", host.PORT));
    peer.currentScene = joined;
    receive(joined, () -> joined.universe.ships[0].visible);
    return joined;
  }

  /**
   * Parses the host's messages on the peer, one per frame, until the condition holds.
   */
  static void receive(sketch_150911b.RemoteGameScene joined, Callable<Boolean> condition) throws Exception {
    Sketches.waitFor(() -> {
      joined.client.update(0.0f);
      return condition.call();
    });
  }

  @Test
  public void peerShowsTheHostsExplosion() throws Exception {
    sketch_150911b.RemoteGameScene joined = join();
    hosted.universe.updateObject(hosted.universe.explosion(50.0f, 60.0f, 10.0f));
    sketch_150911b.Explosion explosion = joined.universe.explosions[0];
    receive(joined, () -> explosion.visible);
    joined.universe.update(0.1f);
    assertTrue(explosion.visible);
    assertEquals(10.0f, explosion.force, 0.0f);
  }
}
