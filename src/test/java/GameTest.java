/*
 * Drives a hosted game and its joining peers without a window: before each test a fresh host
 * sketch sets up a LocalGameScene, and after it the server is stopped. Each test then advances the
 * host's universe with fixed time steps and feeds keys straight into keyPressed and keyReleased. A
 * peer is either a bare processing.net Client on the loopback address or a second sketch running a
 * RemoteGameScene, whose incoming messages are parsed only when receive polls them. Every wait
 * goes through Sketches.waitFor, which polls every 10 ms for up to about five seconds and then
 * fails the test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.net.Client;

/**
 * A host and its peers over processing.net on 127.0.0.1, in sketches sized as the window, run
 * frame by frame by the test.
 */
public class GameTest {
  /**
   * JUnit 4 builds a new instance per test, so each test starts with its own host and peer
   * sketches.
   */
  sketch_150911b host = sized(new sketch_150911b());
  sketch_150911b peer = sized(new sketch_150911b());
  sketch_150911b.LocalGameScene hosted;
  sketch_150911b.LocalUniverse universe;

  /**
   * The size fields are set by hand because these sketches are never started with runSketch; the
   * fixed seed makes the sketch's random draws repeat from run to run.
   */
  static sketch_150911b sized(sketch_150911b sketch) {
    sketch.width = 640;
    sketch.height = 360;
    sketch.randomSeed(2015);
    return sketch;
  }

  @Before
  public void hostGame() {
    // The scene is set up before it becomes current, and its universe is kept in a field because
    // most tests step and inspect it directly.
    hosted = host.new LocalGameScene(host);
    hosted.setup();
    host.currentScene = hosted;
    universe = hosted.universe;
  }

  @After
  public void stopHost() throws Exception {
    // Waits until the port can be bound again, so the next test's host can listen on it.
    Sketches.stop(hosted);
  }

  /**
   * Runs host frames of 1/8 s.
   */
  void frames(int count) {
    for (int i = 0; i < count; i++) {
      // Eight frames make one second of game time; frames(4), for example, is half a second.
      universe.update(0.125f);
    }
  }

  /**
   * Puts the ten asteroids at rest in a corner, away from the ships.
   */
  void parkAsteroids() {
    for (int a = 0; a < universe.asteroids.length; a++) {
      // Every slot of the asteroid array is moved, so none can hit a ship or catch a bullet in the
      // tests that count hits.
      universe.asteroid(a, 600.0f, 40.0f, 0.0f, 0.0f, 2.0f, 0.0f, 0.0f, false, false, false, 0);
    }
  }

  static void key(sketch_150911b sketch, boolean pressed, int key, int keyCode) {
    // The fields are set before the handler is called, as Processing does for a real event,
    // because the handler reads the key from them.
    sketch.key = (char) key;
    sketch.keyCode = keyCode;
    if (pressed) {
      sketch.keyPressed();
    } else {
      sketch.keyReleased();
    }
  }

  /**
   * A bare peer, once the host has given it the ship in the slot.
   */
  Client connectPeer(int slot) throws Exception {
    // The client's parent is a fresh PApplet, not a sketch, so nothing parses what the host sends;
    // a test reads it raw where needed.
    Client client = new Client(new PApplet(), "127.0.0.1", host.PORT);
    // Slot 0 is the host's own player, so the first peer lands in slot 1.
    Sketches.waitFor(() -> universe.clients[slot] != null);
    return client;
  }

  sketch_150911b.RemoteGameScene join() throws Exception {
    final sketch_150911b.RemoteGameScene joined =
      peer.new RemoteGameScene(peer, new Client(peer, "127.0.0.1", host.PORT));
    peer.currentScene = joined;
    // Joining counts as done once the peer has parsed enough host state to show ship 0.
    receive(joined, () -> joined.universe.ships[0].visible);
    return joined;
  }

  /**
   * Parses the host's messages on the peer, one per frame, until the condition holds.
   */
  static void receive(sketch_150911b.RemoteGameScene joined, Callable<Boolean> condition) throws Exception {
    Sketches.waitFor(() -> {
      // A time step of zero makes each poll parse what has arrived.
      joined.client.update(0.0f);
      return condition.call();
    });
  }

  @Test
  public void hostCentresItsShipAndSendsItsAsteroidsToAJoiningPeer() throws Exception {
    assertTrue(universe.ships[0].visible);
    assertArrayEquals(new float[] { 320.0f, 180.0f }, universe.ships[0].position, 0.0f);
    // After nine frames (1.125 s) the tenth asteroid is still hidden; after one more (1.25 s) the
    // joining peer must see all ten at exactly the host's positions.
    frames(9);
    assertFalse(universe.asteroids[9].visible);
    frames(1);
    sketch_150911b.RemoteGameScene joined = join();
    for (int a = 0; a < universe.asteroids.length; a++) {
      assertTrue(joined.universe.asteroids[a].visible);
      assertArrayEquals(universe.asteroids[a].position, joined.universe.asteroids[a].position, 0.0f);
    }
    assertEquals(host.color(255, 0, 0), joined.universe.ships[1].entityColor);
  }

  @Test
  public void arrowsFlyTheShipAndSpaceFiresEveryHalfSecond() throws Exception {
    parkAsteroids();
    Client listener = connectPeer(1);
    sketch_150911b.Ship ship = universe.ships[0];
    key(host, true, PApplet.CODED, PApplet.UP);
    key(host, true, PApplet.CODED, PApplet.RIGHT);
    frames(4);
    key(host, false, PApplet.CODED, PApplet.UP);
    key(host, false, PApplet.CODED, PApplet.RIGHT);
    // Half a second with UP and RIGHT held leaves direction at 1.5 and moves the ship right and
    // up, since y grows downward.
    assertEquals(1.5f, ship.direction, 0.001f);
    assertTrue(ship.position[0] > 320.0f && ship.position[1] < 180.0f);

    key(host, true, ' ', 32);
    // One second of holding space gives two bullets and no third, so shots are half a second
    // apart.
    frames(8);
    key(host, false, ' ', 32);
    assertTrue(universe.bullets[0].visible && universe.bullets[1].visible);
    assertFalse(universe.bullets[2].visible);
    frames(8);
    assertTrue(universe.bullets[0].visible);
    frames(1);
    // The first bullet survives sixteen frames from the start of firing and is gone after
    // seventeen.
    assertFalse(universe.bullets[0].visible);
    StringBuilder received = new StringBuilder();
    // readString returns null when nothing is waiting, which only adds the letters null to the
    // buffer.
    Sketches.waitFor(() -> received.append(listener.readString()).indexOf("|x:2:0|") >= 0);
  }

  @Test
  public void hitsScoreAndCostLives() throws Exception {
    parkAsteroids();
    connectPeer(1);
    // The host ship's colour marks a bullet as player 0's.
    int white = universe.ships[0].entityColor;
    // A bullet on an asteroid: one point to its shooter.
    universe.asteroid(0, 100.0f, 100.0f, 0.0f, 0.0f, 2.0f, 0.0f, 0.0f, false, false, false, 0);
    universe.bullet(100.0f, 100.0f, 1.0f, 0.0f, 2.0f, white, 0);
    // A tiny time step lets the collision checks run while nothing moves noticeably.
    universe.update(0.001f);
    assertEquals(1, universe.clients[0].points);
    assertTrue(universe.explosions[0].visible);
    // White bullets pass the white ship and cost the red one a life each, for ten points.
    for (int hit = 1; hit <= 3; hit++) {
      // Two pixels above the centre where the ships start: ship 0 lets its own colour pass, ship 1
      // is hit. Points go 11, 21, 31, and lives go 2, 1, 0, with the ship hidden at 0.
      universe.bullet(320.0f, 178.0f, 1.0f, 0.0f, 2.0f, white, 0);
      universe.update(0.001f);
      assertEquals(1 + 10 * hit, universe.clients[0].points);
      assertEquals(3 - hit, universe.clients[1].life);
      assertEquals(hit < 3, universe.ships[1].visible);
    }
    assertEquals(3, universe.clients[0].life);
    // An asteroid whose corner is in a ship: two points to that ship's player, who loses a life.
    universe.asteroid(1, 330.0f, 193.0f, 0.0f, 0.0f, 2.0f, 0.0f, 0.0f, false, false, false, 0);
    universe.update(0.001f);
    // The 31 points from before plus 2 make 33, and ship 0's lives drop from 3 to 2.
    assertEquals(33, universe.clients[0].points);
    assertEquals(2, universe.clients[0].life);
    // A bullet of a player who has left still hits, but scores for nobody.
    universe.disconnect(universe.clients[1]);
    universe.bullet(320.0f, 178.0f, 1.0f, 0.0f, 2.0f, universe.colors[1], 1);
    universe.update(0.001f);
    // Points stay at 33, so the hit credited player 0 with nothing.
    assertEquals(33, universe.clients[0].points);
  }

  @Test
  public void resetRecentresEveryShip() throws Exception {
    Client other = connectPeer(1);
    // The host reads this byte from slot 1's client; the wait below shows that it turns on ship
    // 1's acceleration.
    other.write('a');
    key(host, true, PApplet.CODED, PApplet.UP);
    Sketches.waitFor(() -> {
      // Each poll runs a frame so the host reads its clients' input.
      frames(1);
      return universe.ships[1].accleration;
    });
    frames(2);
    assertTrue(universe.ships[0].position[1] < 180.0f && universe.ships[1].position[1] < 180.0f);
    for (int hit = 0; hit < 3; hit++) {
      // Three hits take slot 1 from three lives to none.
      universe.onDamage(1, universe.ships[1]);
    }
    key(host, true, 'r', 82);
    // The r key gives slot 1 its three lives back, shows and recentres both ships, and hides
    // asteroid 0.
    assertEquals(3, universe.clients[1].life);
    for (int s = 0; s < 2; s++) {
      assertTrue(universe.ships[s].visible);
      assertArrayEquals(new float[] { 320.0f, 180.0f }, universe.ships[s].position, 0.0f);
    }
    assertFalse(universe.asteroids[0].visible);
  }

  @Test
  public void peerKeysDriveItsShipOnTheHostAndThePeer() throws Exception {
    parkAsteroids();
    final sketch_150911b.RemoteGameScene joined = join();
    final sketch_150911b.Ship ship = universe.ships[1];
    final sketch_150911b.GameClient player = universe.clients[1];
    int[] codes = { PApplet.UP, PApplet.LEFT, PApplet.RIGHT };
    for (int code : codes) {
      // Keys pressed on the peer sketch must reach the host, so its ship 1 and player 1 show all
      // four inputs.
      key(peer, true, PApplet.CODED, code);
    }
    key(peer, true, ' ', 32);
    Sketches.waitFor(() -> {
      frames(1);
      return ship.accleration && ship.turnLeft && ship.turnRight && player.shooting;
    });
    // Then the host's state must come back, so the peer sees ship 1 turning right and the first
    // bullet.
    receive(joined, () -> joined.universe.ships[1].turnRight && joined.universe.bullets[0].visible);
    for (int code : codes) {
      key(peer, false, PApplet.CODED, code);
    }
    key(peer, false, ' ', 32);
    Sketches.waitFor(() -> {
      frames(1);
      return !ship.accleration && !ship.turnLeft && !ship.turnRight && !player.shooting;
    });
    receive(joined, () -> !joined.universe.ships[1].turnRight);
  }

  @Test
  public void closedPeersFreeTheirSlotAndAFifthIsTurnedAway() throws Exception {
    parkAsteroids();
    sketch_150911b.RemoteGameScene joined = join();
    // With the host in slot 0, these three peers take slots 1 to 3, and the host must close the
    // fifth connection.
    connectPeer(2);
    connectPeer(3);
    final Client fifth = new Client(new PApplet(), "127.0.0.1", host.PORT);
    fifth.write('a');
    Sketches.waitFor(() -> {
      frames(1);
      return !fifth.active();
    });
    joined.client.remoteClient.stop();
    // Closing the peer's socket frees slot 1 and hides its ship on the host.
    Sketches.waitFor(() -> universe.clients[1] == null && !universe.ships[1].visible);
  }

  @Test
  public void peerShowsTheHostsExplosion() throws Exception {
    sketch_150911b.RemoteGameScene joined = join();
    universe.updateObject(universe.explosion(50.0f, 60.0f, 10.0f));
    sketch_150911b.Explosion explosion = joined.universe.explosions[0];
    receive(joined, () -> explosion.visible);
    // After a 0.1 s step on the peer, the explosion is still shown with force 10.
    joined.universe.update(0.1f);
    assertTrue(explosion.visible);
    assertEquals(10.0f, explosion.force, 0.0f);
  }

  @Test
  public void peerSkipsShortRecords() throws Exception {
    final sketch_150911b.RemoteGameScene joined = join();
    // The first three records must be skipped; the well-formed explosion record after them shows
    // that all four were read, since they arrive in order.
    universe.server.write("x:2");
    universe.server.write("y:a:3:1.0");
    universe.server.write("s:1:1.0");
    universe.server.write("e:5:1.0:2.0:10.0");
    receive(joined, () -> joined.universe.explosions[5].visible);
    assertFalse(joined.universe.asteroids[3].visible);
    assertArrayEquals(new float[] { 320.0f, 180.0f }, joined.universe.ships[1].position, 0.0f);
  }

  @Test
  public void blurKeepsAnEvenGrey() {
    // A Java2D renderer is attached by hand because this sketch never ran, and beginDraw readies
    // it for drawing.
    host.g = new PGraphicsJava2D();
    host.g.setParent(host);
    host.g.setSize(640, 360);
    host.g.beginDraw();
    host.background(100);
    hosted.blur.applyEffect();
    // An even grey of 100 must keep 100 in the low (blue) byte after the blur.
    assertEquals(100, host.get(320, 180) & 0xff);
  }

  @Test
  public void pointInPolygonAndWrap() {
    float[][] square = { { 0.0f, 0.0f }, { 10.0f, 0.0f }, { 10.0f, 10.0f }, { 0.0f, 10.0f } };
    assertTrue(host.pointInPolygon(5.0f, 5.0f, square));
    assertFalse(host.pointInPolygon(15.0f, 5.0f, square));
    // An empty polygon contains no point.
    assertFalse(host.pointInPolygon(5.0f, 5.0f, new float[0][]));
    float[] position = { 5.0f, 355.0f };
    // A point near the bottom-left corner of the 640 by 360 window, with margin 10, moves to 629
    // and 11.
    host.wrap(position, 10.0f);
    assertArrayEquals(new float[] { 629.0f, 11.0f }, position, 0.0f);
  }
}
