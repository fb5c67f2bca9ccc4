/*
 * Runs a networked Asteroids-style game as a Processing sketch. The applet passes every callback
 * to `currentScene`, and each scene replaces itself by cleaning up, assigning a new scene to
 * `currentScene` and calling its `setup`. A host's `LocalGameScene` owns a `LocalUniverse`, which
 * simulates ships, asteroids, bullets and explosions, resolves hits and lives, and broadcasts
 * changes through a `Server` on `PORT`. A guest's `RemoteGameScene` sends one-character key
 * messages and replays the host's '|'-terminated, ':'-separated records into a plain `Universe`.
 * Both sides keep objects in fixed pools indexed by id, with `visible` marking a slot as in use,
 * so one id names the same slot on host and guest.
 */
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.Textfield;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.net.Client;
import processing.net.Server;

/**
 * Processing applet whose callbacks each delegate to `currentScene`; the scene and game classes
 * are non-static inner classes, so they read `PORT`, the fonts, `currentScene` and the drawing
 * methods of this applet directly.
 */
public class sketch_150911b extends PApplet {

/**
 * Used both by the host's `GameServer` and by the guest's `Client` in `JoinScene`, so the two ends
 * meet only if they use the same value.
 */
final int PORT = 2015;
/**
 * The single scene that receives callbacks; a scene switch is always clean on the old one,
 * assignment, then `setup` on the new one.
 */
Scene currentScene = null;
PFont smallFont = null;
PFont bigFont = null;

/**
 * The fonts must be loaded before the first scene's `setup`, because `GameModeScene.setup` calls
 * `textFont(bigFont)`.
 */
public void setup(){
  noFill();
  stroke(255);
  strokeWeight(1);
  background(0);
  // Game scenes scale all motion by measured elapsed seconds, so this rate changes how smooth
  // motion looks, not how fast objects move.
  frameRate(120);
  smallFont = loadFont("Hack-Bold-16.vlw");
  bigFont = loadFont("Hack-Bold-48.vlw");

  // The sketch always starts on the host/join choice screen.
  currentScene = new GameModeScene(this);
  currentScene.setup();
}

public void draw(){
  currentScene.draw();
}

/**
 * ControlP5 reports button and textfield events to the applet through this method, and the current
 * scene decides what they mean.
 */
public void controlEvent(ControlEvent cevent){
  currentScene.controlEvent(cevent);
}

/**
 * processing.net calls this when a client connects to the sketch's `Server`; only `LocalGameScene`
 * acts on it.
 */
public void serverEvent(Server server, Client client) {
  currentScene.serverEvent(server, client);
}

/**
 * Called by processing.net when a connection closes; a host scene frees the player's ship, and a
 * guest scene returns to the title screen.
 */
public void disconnectEvent(Client client) {
  currentScene.disconnectEvent(client);
}

public void mousePressed(){
  currentScene.mousePressed();
}

public void keyReleased() {
  currentScene.keyReleased();
}

public void keyPressed() {
  currentScene.keyPressed();
}

/**
 * Scene lifecycle: construct, `setup` once, `draw` every frame, `clean` before being replaced;
 * input and network hooks default to doing nothing, so a scene overrides only the events it needs.
 */
abstract class Scene {
  /**
   * Passed on to ControlP5, `Client` and `Server` constructors, which need the applet to register
   * their callbacks.
   */
  protected PApplet applet;

  public Scene(PApplet applet) {
    this.applet = applet;
  }

  public abstract void clean();
  public abstract void setup();
  public abstract void draw();

  public void mousePressed() {}
  public void keyReleased() {}
  public void keyPressed() {}
  public void controlEvent(ControlEvent cevent) {}
  public void serverEvent(Server server, Client client) {}
  public void disconnectEvent(Client client){}
}

/**
 * Title screen with two buttons, one for hosting a game and one for joining a game.
 */
class GameModeScene extends Scene {
  ControlP5 cp5;

  public GameModeScene(PApplet applet) {
    super(applet);
  }

  /**
   * Hides this scene's controls so its buttons do not stay on screen under the next scene; nulling
   * `cp5` makes a second call do nothing.
   */
  public void clean() {
    if (cp5 != null) {
      cp5.hide();
      cp5 = null;
    }
  }

  /**
   * Draws the screen once; `draw` is empty and never clears, so the title stays. With width 640,
   * `w` = 320 and `ox` = (640 - 320) / 2 = 160, which centres the buttons.
   */
  public void setup() {
    background(0);
    int w = width / 2;
    int h = 25;
    int ox = (width - w) / 2;
    textFont(bigFont);
    float fw = textWidth("Asteroids");
    // Centring the text: the left edge sits at half the space left over after the measured text
    // width.
    text("Asteroids", (width - fw) / 2.0f, 75.0f);

    // The button names "server" and "client" are the names `controlEvent` compares against.
    cp5 = new ControlP5(applet);
    cp5.addButton("server").setSize(w, h).setPosition(ox, 200);
    cp5.addButton("client").setSize(w, h).setPosition(ox, 250);
  }

  public void draw() {
  }

  /**
   * Matches on controller name: "server" starts hosting in `LocalGameScene`, and "client" opens
   * `JoinScene`; `currentScene` here is this scene itself, so `clean` hides its own buttons.
   */
  public void controlEvent(ControlEvent cevent) {
    if (cevent.getName().equals("server")) {
      currentScene.clean();
      currentScene = new LocalGameScene(applet);
      currentScene.setup();
      return;
    }
    if (cevent.getName().equals("client")) {
      currentScene.clean();
      currentScene = new JoinScene(applet);
      currentScene.setup();
      return;
    }
  }
}

/**
 * Screen for entering the host address; it moves to `RemoteGameScene` only once a connection is
 * active.
 */
class JoinScene extends Scene {
  ControlP5 cp5;

  public JoinScene(PApplet applet) {
    super(applet);
  }

  public void clean() {
    if (cp5 != null) {
      cp5.hide();
      cp5 = null;
    }
  }

  public void setup() {
    background(0);
    int w = width / 2;
    int h = 25;
    int ox = (width - w) / 2;
    textFont(bigFont);
    float fw = textWidth("Join Game");
    text("Join Game", (width - fw) / 2.0f, 75.0f);
    // Text is prefilled with the loopback address; `setAutoClear(false)` keeps the text after
    // Enter, so the connect handler can still read it.
    cp5 = new ControlP5(applet);
    Textfield remoteIP = cp5.addTextfield("remoteIP").setSize(w, h).setPosition(ox, 150);
    remoteIP.setFocus(true)
        .setAutoClear(false)
        .setText("127.0.0.1")
        .setLabel("Remote address");
    cp5.addButton("connect").setSize(w, h).setPosition(ox, 200);
    cp5.addButton("back").setSize(w, h).setPosition(ox, 300);
  }

  public void draw() {
  }

  /**
   * "back" returns to the title screen. "connect" reads and trims the address, and a blank address
   * leaves the screen unchanged. It then opens a `Client` to that host on `PORT` and switches
   * scenes only if the client is active, so a failed attempt keeps the user here to edit the
   * address.
   */
  public void controlEvent(ControlEvent cevent) {
    if (cevent.getName().equals("back")) {
      currentScene.clean();
      currentScene = new GameModeScene(applet);
      currentScene.setup();
      return;
    }
    if (cevent.getName().equals("connect")) {
      // "remoteIP" is the name the textfield was registered under in `setup`.
      String address = ((Textfield)cp5.get("remoteIP")).getText();
      if (address == null || address.trim().length() == 0) return;
      Client client = new Client(applet, address.trim(), PORT);
      if (!client.active()) return;
      currentScene.clean();
      currentScene = new RemoteGameScene(applet, client);
      currentScene.setup();
      return;
    }
  }
}

/**
 * Guest game view: key changes go to the host as single characters; the host's records overwrite
 * local objects, and `Universe.update` moves them between messages.
 */
class RemoteGameScene extends Scene {
  /**
   * Time of the previous frame in milliseconds, used to derive `elapsed` in `draw`.
   */
  int lastFrame = 0;
  /**
   * These flags hold the last state sent for each control, so a press or release is sent once per
   * change rather than on every key event.
   */
  boolean accleration = false;
  boolean turnRight = false;
  boolean turnLeft = false;
  boolean shooting = false;
  Blur blur = null;
  RemoteGameClient client;
  Universe universe;
  /**
   * Set from the network callback and read in `draw`, so the scene switch happens inside the
   * drawing loop.
   */
  boolean disconnected = false;

  public RemoteGameScene(PApplet applet, Client networkClient) {
    super(applet);
    universe = new Universe();
    client = new RemoteGameClient(universe, networkClient);
  }

  public void clean() {
  }

  public void setup() {
    background(0);

    blur = new Blur();
    blur.init();
    lastFrame = millis();
  }

  /**
   * The disconnect check comes first, so a closed connection leads to the title screen on the next
   * frame. Elapsed time is in seconds: millis going from 5000 to 5016 gives 0.016. `client.update`
   * applies at most one host message per frame before the universe moves and draws.
   */
  public void draw() {
    if (disconnected) {
      currentScene.clean();
      currentScene = new GameModeScene(applet);
      currentScene.setup();
      return;
    }
    int currentFrame = millis();
    float elapsed = (currentFrame - lastFrame) / 1000.0f;
    lastFrame = currentFrame;
    client.update(elapsed);
    universe.update(elapsed);
    universe.draw();
    blur.applyEffect();
  }

  /**
   * Space is tested before the `CODED` check because it is not a coded key; a release is sent only
   * if a press was sent earlier.
   */
  public void keyReleased() {
    if (keyCode == 32) {// space
      if (shooting) {
        shooting = false;
        client.shoot(shooting);
      }
    }
    if (key == CODED) {
      if (keyCode == UP) {
        if (accleration) {
          accleration = false;
          client.accleration(accleration);
        }
      }
      if (keyCode == LEFT) {
        if (turnLeft) {
          turnLeft = false;
          client.turnLeft(turnLeft);
        }
      }
      if (keyCode == RIGHT) {
        if (turnRight) {
          turnRight = false;
          client.turnRight(turnRight);
        }
      }
    }
  }

  /**
   * Repeated `keyPressed` calls while a key is held are absorbed by the flags, so the host
   * receives one press message per transition.
   */
  public void keyPressed() {
    if (keyCode == 32) {
      if (!shooting) {
        shooting = true;
        client.shoot(shooting);
      }
    }
    if (key == CODED) {
      if (keyCode == UP) {
        if (!accleration) {
          accleration = true;
          client.accleration(accleration);
        }
      }
      if (keyCode == LEFT) {
        if (!turnLeft) {
          turnLeft = true;
          client.turnLeft(turnLeft);
        }
      }
      if (keyCode == RIGHT) {
        if (!turnRight) {
          turnRight = true;
          client.turnRight(turnRight);
        }
      }
    }
  }

  /**
   * Called on the network thread, where drawing is lost, so the next frame returns to the title.
   */
  public void disconnectEvent(Client client) {
    disconnected = true;
  }
}

/**
 * Guest-side link to the host: each control maps to one character, 'a' to 'd' for press and 'e' to
 * 'h' for release, and these must match `GameServer.processMessage`.
 */
class RemoteGameClient {
  Client remoteClient;
  Universe universe;
  public RemoteGameClient (Universe universe, Client remoteClient) {
    this.universe = universe;
    this.remoteClient = remoteClient;
  }

  public void accleration(boolean value) {
    if (value) {
      remoteClient.write('a');
    } else {
      remoteClient.write('e');
    }
  }
  public void turnLeft(boolean value) {
    if (value) {
      remoteClient.write('b');
    } else {
      remoteClient.write('f');
    }
  }
  public void turnRight(boolean value) {
    if (value) {
      remoteClient.write('c');
    } else {
      remoteClient.write('g');
    }
  }
  public void shoot(boolean value) {
    if (value) {
      remoteClient.write('d');
    } else {
      remoteClient.write('h');
    }
  }

  /**
   * Reads only when the connection is active and bytes are waiting; `elapsed` is not used here.
   */
  public void update(float elapsed) {
    if (!remoteClient.active()) return;
    if (remoteClient.available() > 0) {
      parseMessage();
    }
  }

  /**
   * Reads one record up to and including '|', drops the terminator and splits on ':'. The first
   * token chooses the handler: "x" hides an object, "y" is a snapshot of many records, anything
   * else is a single record. Example: "x:2:5|" gives tokens x, 2, 5, and `destroy(2, 5)` hides
   * bullet slot 5 because `TYPE_BULLET` is 2.
   */
  public void parseMessage() {
    String t = remoteClient.readStringUntil('|');
    // `readStringUntil` returns null while no complete '|'-terminated record has arrived yet, so
    // the partial data waits for a later frame.
    if (t == null) return;
    String[] tokens = split(t.substring(0, t.length() - 1), ':');
    int c = 0;
    String command = tokens[c++];
    if ("x".equals(command)) {
      // An "x" record needs exactly a type and an id after the command.
      if (c + 2 > tokens.length) return;
      int type = parseInt(tokens[c++]);
      int id = parseInt(tokens[c++]);
      universe.destroy(type, id);
    } else
    if ("y".equals(command)) {
      // A snapshot is a run of tagged records; each pass consumes one tag and then that record's
      // fields. An unknown tag consumes only itself, and a record too short for its fields ends
      // parsing, dropping the rest of the snapshot. "y" alone carries no records, and the loop
      // does not run.
      while (c < tokens.length) {
        command = tokens[c++];
        if ("a".equals(command)) {
          // 12 fields follow the tag, in `Entity.serialize` order: id, seven floats (position x,
          // y, force x, y, size, direction, rotation), three booleans (acceleration, turn left,
          // turn right) and the colour as an int.
          if (c + 12 > tokens.length) return;
          universe.asteroid(parseInt(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseBoolean(tokens[c++]),
          parseBoolean(tokens[c++]),
          parseBoolean(tokens[c++]),
          parseInt(tokens[c++]));
        } else
        if ("s".equals(command)) {
          if (c + 12 > tokens.length) return;
          universe.ship(parseInt(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseBoolean(tokens[c++]),
          parseBoolean(tokens[c++]),
          parseBoolean(tokens[c++]),
          parseInt(tokens[c++]));
        } else
        if ("b".equals(command)) {
          // 8 fields follow the tag, in `Bullet.serialize` order: id, position x, y, force x, y,
          // life, colour and the firing ship's id.
          if (c + 8 > tokens.length) return;
          universe.bullet(parseInt(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseInt(tokens[c++]),
          parseInt(tokens[c++]));
        } else
        if ("e".equals(command)) {
          // An explosion record has 4 fields after the tag: id, x, y and force.
          if (c + 4 > tokens.length) return;
          universe.explosion(parseInt(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]),
          parseFloat(tokens[c++]));
        }
      }
      
    } else {
      // A lone record, as sent by `LocalUniverse.updateObject` through `GameServer.write`; the
      // checks and field orders are the same as inside a snapshot.
      if ("a".equals(command)) {
        if (c + 12 > tokens.length) return;
        universe.asteroid(parseInt(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseBoolean(tokens[c++]),
        parseBoolean(tokens[c++]),
        parseBoolean(tokens[c++]),
        parseInt(tokens[c++]));
      } else
      if ("s".equals(command)) {
        if (c + 12 > tokens.length) return;
        universe.ship(parseInt(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseBoolean(tokens[c++]),
        parseBoolean(tokens[c++]),
        parseBoolean(tokens[c++]),
        parseInt(tokens[c++]));
      }
      else
      if ("b".equals(command)) {
        if (c + 8 > tokens.length) return;
        universe.bullet(parseInt(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseInt(tokens[c++]),
        parseInt(tokens[c++]));
      } else
      if ("e".equals(command)) {
        if (c + 4 > tokens.length) return;
        universe.explosion(parseInt(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]),
        parseFloat(tokens[c++]));
      }
    }
  }
}

/**
 * Host game: runs the deciding `LocalUniverse` with its server enabled; the local player is a
 * `GameClient` without a network client, so its keys call the `GameClient` methods directly.
 */
class LocalGameScene extends Scene {
  LocalUniverse universe;
  GameClient client;
  int lastFrame = 0;
  boolean accleration = false;
  boolean turnRight = false;
  boolean turnLeft = false;
  boolean shooting = false;
  Blur blur = null;

  public LocalGameScene(PApplet applet) {
    super(applet);
  }

  public void clean() {
  }

  /**
   * `new LocalUniverse(applet, true)` also opens the `Server` on `PORT`; `connect(null)` gives the
   * local player the first free ship slot, which is slot 0 in a fresh universe.
   */
  public void setup() {
    universe = new LocalUniverse(applet, true);
    client = universe.connect(null);
    blur = new Blur();
    blur.init();
    lastFrame = millis();
  }

  /**
   * No separate client update is needed here: `LocalUniverse.update` updates every `GameClient`
   * and polls the server for remote input.
   */
  public void draw() {
    int currentFrame = millis();
    float elapsed = (currentFrame - lastFrame) / 1000.0f;
    lastFrame = currentFrame;
    universe.update(elapsed);
    universe.draw();
    blur.applyEffect();
  }

  public void keyReleased() {
    if (keyCode == 32) {// space
      if (shooting) {
        shooting = false;
        client.shoot(shooting);
      }
    }
    if (key == CODED) {
      if (keyCode == UP) {
        if (accleration) {
          accleration = false;
          client.accleration(accleration);
        }
      }
      if (keyCode == LEFT) {
        if (turnLeft) {
          turnLeft = false;
          client.turnLeft(turnLeft);
        }
      }
      if (keyCode == RIGHT) {
        if (turnRight) {
          turnRight = false;
          client.turnRight(turnRight);
        }
      }
    }
  }

  /**
   * Reset restores lives and ships for every connected player and is broadcast, so it affects
   * guests too.
   */
  public void keyPressed() {
    if (keyCode == 82 || keyCode == 112) { // R or F1
      if (universe != null) universe.reset();
    }
    if (keyCode == 32) {
      if (!shooting) {
        shooting = true;
        client.shoot(shooting);
      }
    }
    if (key == CODED) {
      if (keyCode == UP) {
        if (!accleration) {
          accleration = true;
          client.accleration(accleration);
        }
      }
      if (keyCode == LEFT) {
        if (!turnLeft) {
          turnLeft = true;
          client.turnLeft(turnLeft);
        }
      }
      if (keyCode == RIGHT) {
        if (!turnRight) {
          turnRight = true;
          client.turnRight(turnRight);
        }
      }
    }
  }

  /**
   * A newly connected remote player gets a ship and a snapshot at once; `GameServer.update` finds
   * that player through `getGameClient` afterwards, instead of connecting them a second time.
   */
  public void serverEvent(Server server, Client client) {
    if (universe != null) universe.connect(client);
  }

  /**
   * Frees the departed player's ship slot and tells the remaining guests to hide that ship.
   */
  public void disconnectEvent(Client client) {
    if (universe != null) universe.disconnect(client);
  }
}

/**
 * One player's state on the host: steering flags are written into the ship and broadcast at once,
 * while shooting is only a flag that `update` turns into bullets. Life and points are changed by
 * `LocalUniverse`.
 */
class GameClient {
  Client remoteClient;
  Ship ship;
  Universe universe;
  /**
   * Starting above the 0.5 s fire interval lets the first shot go out on the first frame the fire
   * key is held.
   */
  float lastShoot = 3;
  boolean shooting = false;
  int life = 3;
  int points = 0;

  public GameClient (Universe universe, Ship ship, Client remoteClient) {
    this.ship = ship;
    this.universe = universe;
    this.remoteClient = remoteClient;
  }

  /**
   * `updateObject` broadcasts the whole ship record, so guests see the new flag and move the ship
   * the same way.
   */
  public void accleration(boolean value) {
    ship.accleration = value;
    universe.updateObject(ship);
  }
  public void turnLeft(boolean value) {
    ship.turnLeft = value;
    universe.updateObject(ship);
  }
  public void turnRight(boolean value) {
    ship.turnRight = value;
    universe.updateObject(ship);
  }
  public void shoot(boolean value) {
    shooting = value;
  }

  /**
   * Fires at most one bullet every 0.5 s while the key is held, and only while the ship is
   * visible. The bullet starts at the nose, `model1[0]` rotated by `direction`, and moves along
   * `direction - PI/2`, because the model's nose points to negative y at angle 0. At direction 0
   * the velocity is (0, -250), straight up the screen.
   */
  public void update(float elapsed) {
    lastShoot += elapsed;
    if (shooting && ship.visible) {
      if (lastShoot >= 0.5f) {
        float[] shift = x_rotate(ship.model1[0], ship.direction);
        universe.updateObject(
          universe.bullet(
          ship.position[0] + shift[0],
          ship.position[1] + shift[1],
          cos(ship.direction - PI / 2) * Bullet.BULLET_SPEED,
          sin(ship.direction - PI / 2) * Bullet.BULLET_SPEED,
          Bullet.BULLET_LIFE,
          ship.entityColor,
          ship.id));
        // Reset after each shot, so the interval counts from the last shot.
        lastShoot = 0.0f;
      }
    }
  }
}

/**
 * Fixed object pools whose ids equal their array index. The id overloads overwrite a given slot
 * when replaying remote records; the other overloads take the first hidden slot and return null
 * when every slot is in use.
 */
class Universe {
  /**
   * Also sizes `LocalUniverse.clients`, so client index, ship index and ship id coincide.
   */
  final int MAX_SHIP = 4;

  Ship[] ships = new Ship[MAX_SHIP];
  Bullet[] bullets = new Bullet[16];
  Explosion[] explosions = new Explosion[16];
  Asteroid[] asteroids = new Asteroid[10];

  public Universe() {
    for (int b = 0; b < bullets.length; b++) {
      bullets[b] = new Bullet();
      bullets[b].id = b;
    }
    for (int a = 0; a < asteroids.length; a++) {
      asteroids[a] = new Asteroid();
      asteroids[a].id = a;
    }
    for (int e = 0; e < explosions.length; e++) {
      explosions[e] = new Explosion();
      explosions[e].id = e;
    }
    for (int s = 0; s < ships.length; s++) {
      ships[s] = new Ship();
      ships[s].id = s;
    }
  }

  /**
   * Only visible objects move; hidden slots keep stale data until a `sync` refills them.
   */
  public void update(float elapsed) {
    for (int b = 0; b < bullets.length; b++) {
      if (bullets[b].visible) {
        bullets[b].update(elapsed);
      }
    }
    for (int a = 0; a < asteroids.length; a++) {
      if (asteroids[a].visible) {
        asteroids[a].update(elapsed);
      }
    }
    for (int s = 0; s < ships.length; s++) {
      if (ships[s].visible) {
        ships[s].update(elapsed);
      }
    }
    for (int e = 0; e < explosions.length; e++) {
      if (explosions[e].visible) {
        explosions[e].update(elapsed);
      }
    }
  }

  /**
   * Clears the canvas first, so nothing drawn earlier carries into this frame, including the
   * previous blur; explosions are drawn last and sit on top.
   */
  public void draw() {
    background(0);
    for (int b = 0; b < bullets.length; b++) {
      if (bullets[b].visible) {
        bullets[b].draw();
      }
    }
    for (int a = 0; a < asteroids.length; a++) {
      if (asteroids[a].visible) {
        asteroids[a].draw();
      }
    }
    for (int s = 0; s < ships.length; s++) {
      if (ships[s].visible) {
        ships[s].draw();
      }
    }
    for (int e = 0; e < explosions.length; e++) {
      if (explosions[e].visible) {
        explosions[e].draw();
      }
    }
  }

  /**
   * Only hides the object. Negative or out-of-range ids and unknown types are ignored, and the
   * host subclass adds the broadcast.
   */
  public void destroy(int type, int id) {
    if (id < 0) return;
    if (type == GameObject.TYPE_BULLET && id < bullets.length) {
      bullets[id].visible = false;
    }
    if (type == GameObject.TYPE_EXPLOSION && id < explosions.length) {
      explosions[id].visible = false;
    }
    if (type == GameObject.TYPE_ASTEROID && id < asteroids.length) {
      asteroids[id].visible = false;
    }
    if (type == GameObject.TYPE_SHIP && id < ships.length) {
      ships[id].visible = false;
    }
  }

  /**
   * Returns null for an id outside the pool; otherwise the slot is overwritten and shown, whatever
   * it held before.
   */
  public Bullet bullet(int id, float px, float py, float fx, float fy, float life, int ec, int sid) {
    if (id < 0 || id >= bullets.length) return null;
    bullets[id].sync(px, py, fx, fy, life, ec, sid);
    bullets[id].visible = true;
    return bullets[id];
  }

  /**
   * First-fit allocation: with all 16 slots visible no bullet is created and null is returned.
   */
  public Bullet bullet(float px, float py, float fx, float fy, float life, int ec, int sid) {
    for (int b = 0; b < bullets.length; b++) {
      if (!bullets[b].visible) {
        bullets[b].sync(px, py, fx, fy, life, ec, sid);
        bullets[b].visible = true;
        return bullets[b];
      }
    }
    return null;
  }

  public Explosion explosion(int id, float px, float py, float f) {
    if (id < 0 || id >= explosions.length) return null;
    explosions[id].sync(px, py, f);
    explosions[id].visible = true;
    return explosions[id];
  }

  public Explosion explosion(float px, float py, float f) {
    for (int e = 0; e < explosions.length; e++) {
      if (!explosions[e].visible) {
        explosions[e].sync(px, py, f);
        explosions[e].visible = true;
        return explosions[e];
      }
    }
    return null;
  }

  /**
   * Ships and asteroids share `Entity.sync`, so these methods take the same parameter list,
   * including flags that asteroids keep but never change.
   */
  public Ship ship(int id, float px, float py, float fx, float fy, float size, float d, float r, boolean acc, boolean tl, boolean tr, int ec) {
    if (id < 0 || id >= ships.length) return null;
    ships[id].sync(px, py, fx, fy, size, d, r, acc, tl, tr, ec);
    ships[id].visible = true;
    return ships[id];
  }

  public Ship ship(float px, float py, float fx, float fy, float size, float d, float r, boolean a, boolean tl, boolean tr, int ec) {
    for (int s = 0; s < ships.length; s++) {
      if (!ships[s].visible) {
        ships[s].sync(px, py, fx, fy, size, d, r, a, tl, tr, ec);
        ships[s].visible = true;
        return ships[s];
      }
    }
    return null;
  }

  public Asteroid asteroid(int id, float px, float py, float fx, float fy, float size, float d, float r, boolean acc, boolean tl, boolean tr, int ec) {
    if (id < 0 || id >= asteroids.length) return null;
    asteroids[id].sync(px, py, fx, fy, size, d, r, acc, tl, tr, ec);
    asteroids[id].visible = true;
    return asteroids[id];
  }

  public Asteroid asteroid(float px, float py, float fx, float fy, float size, float d, float r, boolean acc, boolean tl, boolean tr, int ec) {
    for (int a = 0; a < asteroids.length; a++) {
      if (!asteroids[a].visible) {
        asteroids[a].sync(px, py, fx, fy, size, d, r, acc, tl, tr, ec);
        asteroids[a].visible = true;
        return asteroids[a];
      }
    }
    return null;
  }

  /**
   * Broadcast hook; a plain universe has nowhere to send updates, so this does nothing, and
   * `LocalUniverse` overrides it.
   */
  public void updateObject(GameObject go) {
  }
}

/**
 * Host-side rules on top of the pools: bullet and asteroid hits, lives, scores, asteroid
 * respawning, and sending each change through `GameServer` when one exists.
 */
class LocalUniverse extends Universe {
  /**
   * Indexed by ship id; a null entry means that ship slot has no player.
   */
  GameClient[] clients = new GameClient[MAX_SHIP];
  GameServer server = null;
  /**
   * Indexed by ship slot, so the player in slot n is drawn in `colors[n]`; ship colour also
   * decides friendly fire in `update`.
   */
  int[] colors;

  public LocalUniverse(PApplet applet, boolean acceptRemote) {
    super();
    colors = new int[] {
      color(255, 255, 255), color(255, 0, 0), color(255, 255, 0), color(0, 255, 255)
      };
    // With `acceptRemote` false no server exists, and every broadcast below is skipped.
    if (acceptRemote) {
      server = new GameServer(applet, this, PORT);
    }
  }

  /**
   * Hides locally, then sends "x:type:id|" to every guest.
   */
  public void destroy(int type, int id) {
    super.destroy(type, id);
    if (server != null) {
      server.destroy(type, id);
    }
  }

  /**
   * Sends one record; `GameServer.write` appends the '|' terminator.
   */
  public void updateObject(GameObject go) {
    if (server != null) server.write(go.serialize());
  }

  /**
   * Bullets are hidden through destroy, as peers hide a bullet only when told. The rest is hidden
   * directly, and of those only the ships re-placed by shipReset are broadcast.
   */
  public void reset() {
    // A bullet's `type` field is `TYPE_BULLET` whatever its visibility, so every slot, hidden or
    // not, gets an "x" message.
    for (int b = 0; b < bullets.length; b++) {
      destroy(bullets[b].type, bullets[b].id);
    }
    for (int a = 0; a < asteroids.length; a++) {
      asteroids[a].visible = false;
    }
    for (int s = 0; s < ships.length; s++) {
      ships[s].visible = false;
    }
    for (int e = 0; e < explosions.length; e++) {
      explosions[e].visible = false;
    }
    for (int c = 0; c < clients.length; c++) {
      if (clients[c] != null) {
        clients[c].life = 3;
        shipReset(clients[c].ship);
      }
    }
  }

  /**
   * Puts the ship in the centre of the screen, at rest, at size 1, pointing up, keeping its
   * colour; it also clears its control flags and broadcasts the result.
   */
  public void shipReset(Ship s) {
    s.sync(width / 2, height / 2, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, false, false, false, s.entityColor);
    s.visible = true;
    updateObject(s);
  }

  /**
   * Costs one life: from 3 to 2 the ship respawns in the centre; from 1 to 0 it is destroyed and
   * stays hidden until `reset`. `indexOfShip` is the ship's slot, which is also its client index.
   */
  public void onDamage(int indexOfShip, Ship s) {
    clients[indexOfShip].life--;
    if (clients[indexOfShip].life > 0) {
      shipReset(s);
    } else {
      destroy(s.type, s.id);
    }
  }

  /**
   * Base movement runs first, so the hit tests below use this frame's translated outlines. Then
   * come bullet hits, asteroid-ship contacts, player firing, one network input, and asteroid
   * respawn.
   */
  public void update(float elapsed) {
    super.update(elapsed);
    for (int b = 0; b < bullets.length; b++) {
      if (bullets[b].visible) {
        // Expired bullets go through `destroy` so guests are told; a guest's `Universe` never
        // hides a bullet by its remaining life.
        if (bullets[b].life <= 0.0f) {
          destroy(bullets[b].type, bullets[b].id);
          continue;
        }
        for (int a = 0; a < asteroids.length; a++) {
          // Each bullet removes at most one asteroid, and the owning client, if any, scores 1 point.
          if (asteroids[a].visible && bullets[b].collide(asteroids[a].modelTranslated)) {
            if (clients[bullets[b].shipId] != null) clients[bullets[b].shipId].points++;
            updateObject(explosion(asteroids[a].position[0], asteroids[a].position[1], 10.0f));
            destroy(bullets[b].type, bullets[b].id);
            destroy(asteroids[a].type, asteroids[a].id);
            break;
          }
        }
        for (int s = 0; s < ships.length; s++) {
          // The `visible` check skips a bullet already spent on an asteroid above. The colour
          // check means a bullet never hits a ship of its own colour, including the shooter's
          // ship. A ship hit gives the shooter 10 points.
          if (bullets[b].visible && ships[s].visible && ships[s].entityColor != bullets[b].entityColor && bullets[b].collide(ships[s].model1Translated)) {
            if (clients[bullets[b].shipId] != null) clients[bullets[b].shipId].points += 10;
            updateObject(explosion(ships[s].position[0], ships[s].position[1], 10.0f));
            destroy(bullets[b].type, bullets[b].id);
            onDamage(s, ships[s]);
            break;
          }
        }
      }
    }

    for (int a = 0; a < asteroids.length; a++) {
      if (asteroids[a].visible) {
        for (int s = 0; s < ships.length; s++) {
          // A hit means an asteroid vertex lies inside the ship's hull; the ship's owner gains 2
          // points, and the asteroid is removed as well as the ship being damaged.
          if (ships[s].visible && asteroids[a].collide(ships[s].model1Translated)) {
            clients[s].points += 2;
            updateObject(explosion(asteroids[a].position[0], asteroids[a].position[1], 10.0f));
            destroy(asteroids[a].type, asteroids[a].id);
            onDamage(s, ships[s]);
            break;
          }
        }
      }
    }

    // Player firing runs after collisions, so a new bullet is first tested for hits on the next
    // frame.
    for (int c = 0; c < clients.length; c++) {
      if (clients[c] != null) {
        clients[c].update(elapsed);
      }
    }

    // Handles at most one input character, from one client with waiting data, per frame.
    if (server != null) {
      server.update(elapsed);
    }

    // Refills at most one hidden asteroid slot per frame, at a random point, with force (10.5,
    // 0.2), size 2, direction 0, rotation 1 rad/s and grey, and broadcasts it.
    for (int a = 0; a < asteroids.length; a++) {
      if (!asteroids[a].visible) {
        asteroids[a].sync(
        random(width),
        random(height),
        10.5f,
        0.2f, 2.0f, 0.0f, 1.0f,
        false, false, false,
        color(130));
        asteroids[a].visible = true;
        updateObject(asteroids[a]);
        break;
      }
    }
  }

  /**
   * Matches by object identity, so only the `Client` instance processing.net handed over is found;
   * null maps to no player.
   */
  public GameClient getGameClient(Client remoteClient) {
    if (remoteClient == null) return null;
    for (int c = 0; c < clients.length; c++) {
      if (clients[c] != null && clients[c].remoteClient == remoteClient) {
        return clients[c];
      }
    }
    return null;
  }

  /**
   * Takes the first hidden ship slot for the colour index, and `ship()` takes the same slot, so
   * `colors[i]` goes to ship `i`. With all four ships visible, `ship()` returns null and the
   * caller gets null. A remote player also receives a full snapshot right away; this requires the
   * server to exist whenever `remoteClient` is non-null.
   */
  public GameClient connect(Client remoteClient) {
    int i = 0;
    for (int s = 0; s < ships.length; s++) {
      if (!ships[s].visible) {
        i = s;
        break;
      }
    }
    Ship s = ship(
    width / 2,
    height / 2,
    0.0f, 0.0f,
    1.0f,
    0.0f,
    0.0f,
    false,
    false,
    false,
    colors[i]);
    if (s != null) {
      clients[s.id] = new GameClient(this, s, remoteClient);
      if (remoteClient != null) {
        server.sync(remoteClient, this);
      }
      return clients[s.id];
    }
    return null;
  }

  /**
   * Removes only the first player bound to that connection; an unknown connection changes nothing.
   */
  public void disconnect(Client remoteClient) {
    for (int c = 0; c < clients.length; c++) {
      if (clients[c] != null && clients[c].remoteClient == remoteClient) {
        disconnect(clients[c]);
        break;
      }
    }
  }

  /**
   * The ship is hidden and broadcast as gone, and its client slot is freed, so `connect` can hand
   * the slot to a later player.
   */
  public void disconnect(GameClient client) {
    destroy(client.ship.type, client.ship.id);
    clients[client.ship.id] = null;
  }
}

/**
 * Host-side network end: reads guest input one character at a time and sends records and hide
 * messages to connected guests.
 */
class GameServer {
  Server serverInstance;
  LocalUniverse universe;

  public GameServer(PApplet applet, LocalUniverse universe, int port) {
    this.universe = universe;
    this.serverInstance = new Server(applet, port);
  }

  /**
   * `available()` gives a client with bytes waiting, or null. A client not yet known is connected
   * on first data; if no ship slot is free its connection is stopped, and it sends nothing more.
   */
  public void update(float elapsed) {
    Client remoteClient = serverInstance.available();
    if (remoteClient != null) {
      GameClient gc = universe.getGameClient(remoteClient);
      if (gc == null) {
        gc = universe.connect(remoteClient);
        if (gc == null) {
          remoteClient.stop();
          return;
        }
      }
      processMessage(gc);
    }
  }

  /**
   * Format: "x:" + type + ":" + id + "|", the record `RemoteGameClient.parseMessage` handles
   * first.
   */
  public void destroy(int type, int id) {
    serverInstance.write("x:" + str(type) + ":" + str(id) + "|");
  }

  /**
   * Builds one snapshot for a single client: "y" followed by every visible object's record, each
   * after a ':' and grouped as bullets, asteroids, ships, explosions, then '|'. One ship alone
   * gives "y:s:…|". An empty universe gives "y|".
   */
  public void sync(Client client, Universe u) {
    String message = "y";

    for (int b = 0; b < u.bullets.length; b++) {
      if (u.bullets[b].visible) {
        message += ":" + u.bullets[b].serialize();
      }
    }
    for (int a = 0; a < u.asteroids.length; a++) {
      if (u.asteroids[a].visible) {
        message += ":" + u.asteroids[a].serialize();
      }
    }
    for (int s = 0; s < u.ships.length; s++) {
      if (u.ships[s].visible) {
        message += ":" + u.ships[s].serialize();
      }
    }
    for (int e = 0; e < u.explosions.length; e++) {
      if (u.explosions[e].visible) {
        message += ":" + u.explosions[e].serialize();
      }
    }
    message += "|";

    client.write(message);
  }

  /**
   * Sent to all connected clients, so every guest receives each single-record update.
   */
  public void write(String message) {
    serverInstance.write(message + "|");
  }

  /**
   * Consumes exactly one byte per call; characters outside 'a' to 'h' are dropped without effect.
   */
  public void processMessage(GameClient gameClient) {
    char r = gameClient.remoteClient.readChar();
    if (r == 'a') {
      gameClient.accleration(true);
    } else
      if (r == 'b') {
      gameClient.turnLeft(true);
    } else
      if (r == 'c') {
      gameClient.turnRight(true);
    } else
      if (r == 'd') {
      gameClient.shoot(true);
    } else
      if (r == 'e') {
      gameClient.accleration(false);
    } else
      if (r == 'f') {
      gameClient.turnLeft(false);
    } else
      if (r == 'g') {
      gameClient.turnRight(false);
    } else
      if (r == 'h') {
      gameClient.shoot(false);
    }
  }
}

/**
 * The type constants are also the numbers carried in "x" messages and checked by
 * `Universe.destroy`.
 */
abstract class GameObject {
  public static final int TYPE_ASTEROID = 0;
  public static final int TYPE_SHIP = 1;
  public static final int TYPE_BULLET = 2;
  public static final int TYPE_EXPLOSION = 3;

  /**
   * Set once by `Universe` to the pool index; it identifies the slot on the wire.
   */
  int id;
  int type;
  /**
   * Doubles as the "slot in use" flag for the pools: hidden objects are skipped by update and draw
   * and may be reused.
   */
  boolean visible = false;

  public GameObject(int type) {
    this.type = type;
  }

  public abstract boolean collide(float[][] polygon);
  public abstract void update(float elapsed);
  public abstract void draw();
  public abstract String serialize();
}

/**
 * Five radial line segments that grow outward from a point and then disappear; it never collides.
 */
class Explosion extends GameObject {
  /**
   * Grows by `force` per second until it reaches `force`, so an explosion lasts about one second
   * for any force. With force 10 the segments end up spanning 10 to 20 px from the centre.
   */
  float scale = 0.0f;
  float force = 4.0f;
  float[] position = new float[2];
  float[][] lines = new float[10][2];

  public Explosion () {
    super(GameObject.TYPE_EXPLOSION);
  }

  public String serialize() {
    return "e:" + str(id) + ":" + str(position[0]) + ":" + str(position[1]) + ":" + str(force);
  }

  /**
   * The angles are random and are not sent in `serialize`, so host and guests draw different line
   * directions for the same explosion. `px` and `py` are reused as scratch after the position is
   * stored, and the loop fills `lines` in pairs, which needs an even length.
   */
  public void sync(float px, float py, float f) {
    position[0] = px;
    position[1] = py;
    force = f;
    scale = 0.0f;
    for (int i = 0; i < lines.length; i += 2) {
      float rad = TWO_PI * random(1.0f);
      px = cos(rad);
      py = sin(rad);
      lines[i + 0][0] = px;
      lines[i + 0][1] = py;
      lines[i + 1][0] = px * 2.0f;
      lines[i + 1][1] = py * 2.0f;
    }
  }

  public boolean collide(float[][] polygon) {
    return false;
  }

  public void update(float elapsed) {
    if (scale >= force) {
      visible = false;
      return;
    }

    scale += (force * elapsed);
  }

  public void draw() {
    stroke(255);
    for (int i = 0; i < lines.length; i += 2) {
      line(
        position[0] + (lines[i + 0][0] * scale),
        position[1] + (lines[i + 0][1] * scale),
        position[0] + (lines[i + 1][0] * scale),
        position[1] + (lines[i + 1][1] * scale));
    }
  }
}

/**
 * A short segment trailing behind its position; `direction` is the unit velocity scaled to `size`,
 * which gives a 10 px tail.
 */
class Bullet extends GameObject {
  static final float BULLET_SPEED = 250.0f;
  static final float BULLET_LIFE = 2.0f;

  float[] position = new float[2];
  float[] force = new float[2];
  float[] direction = new float[2];
  float size = 10.0f;
  float life = 0.0f;
  int entityColor;
  int shipId;

  public Bullet() {
    super(GameObject.TYPE_BULLET);
    entityColor = color(255);
  }

  public String serialize() {
    return "b:" + str(id) + ":" + str(position[0]) + ":" + str(position[1]) + ":" + str(force[0]) + ":" + str(force[1]) + ":" + str(life) + ":" + str(entityColor) + ":" + str(shipId);
  }

  /**
   * Example: force (0, -250) has length 250, so `direction` becomes (0, -10).
   */
  public void sync(float px, float py, float fx, float fy, float life, int ec, int sid) {
    position[0] = px;
    position[1] = py;
    force[0] = fx;
    force[1] = fy;
    float fl = sqrt((fx * fx) + (fy * fy));
    direction[0] = fx / fl * size;
    direction[1] = fy / fl * size;
    this.life = life;
    entityColor = ec;
    shipId = sid;
  }

  /**
   * Tests both the head and the tail end, so a bullet that has only partly entered a polygon still
   * counts.
   */
  public boolean collide(float[][] polygon) {
    if (pointInPolygon(position, polygon) ||
      pointInPolygon(
      position[0] - direction[0],
      position[1] - direction[1],
      polygon)) {
      return true;
    }
    return false;
  }

  /**
   * `life` counts down in seconds from the value given to `sync`; `LocalUniverse` removes the
   * bullet once it reaches 0.
   */
  public void update(float elapsed) {
    life -= elapsed;
    position[0] += force[0] * elapsed;
    position[1] += force[1] * elapsed;
    wrap(position, size);
  }

  public void draw() {
    stroke(entityColor);
    line(position[0], position[1], position[0] - direction[0], position[1] - direction[1]);
  }
}

/**
 * Octagonal outline, scaled by `size` and rotated by `direction` about `position`.
 */
class Asteroid extends Entity {
  float[][] model = new float[][] {
    {
      -5.0f, -7.5f
    }
    , {
      2.5f, -7.5f
    }
    , {
      7.5f, -2.5f
    }
    , {
      7.5f, 2.5f
    }
    , {
      2.5f, 7.5f
    }
    , {
      -2.5f, 7.5f
    }
    , {
      -7.5f, 2.5f
    }
    , {
      -7.5f, -2.5f
    }
  };

  /**
   * Filled only by `update`; collision tests and `draw` read the result of the latest update.
   */
  float[][] modelTranslated = new float[model.length][2];

  public Asteroid() {
    super(GameObject.TYPE_ASTEROID);
    entityColor = color(130);
  }

  /**
   * Counts as a hit when any of this asteroid's vertices lies inside the given polygon.
   */
  public boolean collide(float[][] polygon) {
    for (int p = 0; p < modelTranslated.length; p++) {
      if (pointInPolygon(modelTranslated[p], polygon)) {
        return true;
      }
    }
    return false;
  }

  public void update(float elapsed) {
    super.update(elapsed);
    for (int i = 0; i < model.length; i++) {
      to_world(modelTranslated[i], direction, size, position, model[i]);
    }
  }

  public void draw() {
    stroke(entityColor);
    drawPolygon(modelTranslated);
  }
}

/**
 * `model1` is the hull, with index 0 as the nose pointing toward negative y; `model2` is a
 * two-point flame line, drawn only while accelerating.
 */
class Ship extends Entity {
  float[][] model1 = new float[][] {
    {
      -0.32448006f, -14.8034f
    }
    , {
      -7.32448f, 5.1966f
    }
    , {
      -4.32448f, 2.1966f
    }
    , {
      4.67552f, 2.1966f
    }
    , {
      7.67552f, 5.1966f
    }
  };
  float[][] model2 = new float[][] {
    {
      -3.32448f, 4.1966f
    }
    , {
      3.67552f, 4.1966f
    }
  };

  /**
   * Filled only by `update`; collision tests, the bullet hit test and `draw` use these world-space
   * copies.
   */
  float[][] model1Translated = new float[model1.length][2];
  float[][] model2Translated = new float[model2.length][2];

  public Ship() {
    super(GameObject.TYPE_SHIP);
  }

  public boolean collide(float[][] polygon) {
    for (int p = 0; p < model1Translated.length; p++) {
      if (pointInPolygon(model1Translated[p], polygon)) {
        return true;
      }
    }
    return false;
  }

  public void update(float elapsed) {
    super.update(elapsed);
    // Scale is fixed at 1, so a ship's `size` field only affects the margin used by `wrap`.
    for (int i = 0; i < model1.length; i++) {
      to_world(model1Translated[i], direction, 1.0f, position, model1[i]);
    }
    for (int i = 0; i < model2.length; i++) {
      to_world(model2Translated[i], direction, 1.0f, position, model2[i]);
    }
  }

  public void draw() {
    stroke(entityColor);
    drawPolygon(model1Translated);
    if (accleration) {
      stroke(128.0f, 255.0f, 255.0f);
      drawPolygon(model2Translated);
    }
  }
}

/**
 * Shared movement for ships and asteroids: thrust, turning, constant spin, speed cap and screen
 * wrap, plus the 12-field wire record.
 */
abstract class Entity extends GameObject {
  /**
   * Turn rate in radians per second; `ACCLERATION` is the thrust in px/s² and is also used as the
   * speed cap.
   */
  final float TURN_SPEED = 3.0f;
  final float ACCLERATION = 100.0f;

  int entityColor = color(255);
  float size = 1.0f;
  float hsize = 0.5f;
  float direction = 0.0f;
  float rotation = 0.0f;
  float[] position = new float[] {
    0.0f, 0.0f
  };
  float[] force = new float[] {
    0.0f, 0.0f
  };
  boolean accleration = false;
  boolean turnLeft = false;
  boolean turnRight = false;

  public Entity(int type) {
    super(type);
  }

  /**
   * Tag "s" for ships and "a" for everything else, followed by fields in the order `sync` takes
   * them, which is also the order `parseMessage` reads.
   */
  public String serialize() {
    return ((type == GameObject.TYPE_SHIP) ? "s:" : "a:") + str(id) + ":" + str(position[0]) + ":" + str(position[1]) + ":" + str(force[0]) + ":" + str(force[1]) + ":" + str(size) + ":" + str(direction) + ":" + str(rotation) + ":" + str(accleration) + ":" + str(turnLeft) + ":" + str(turnRight) + ":" + str(entityColor);
  }

  public void sync(
  float px, float py,
  float fx, float fy,
  float size, float d, float r,
  boolean a,
  boolean tl, boolean tr,
  int ec
    ) {
    position[0] = px;
    position[1] = py;
    force[0] = fx;
    force[1] = fy;
    this.size = size;
    hsize = size / 2.0f;
    direction = d;
    rotation = r;
    accleration = a;
    turnLeft = tl;
    turnRight = tr;
    entityColor = ec;
  }

  /**
   * Thrust pushes along `direction - PI/2`, and speed is then capped at 100. Example: from rest at
   * direction 0, 0.5 s of thrust gives force (0, -50). Turning adds ±3 rad/s on top of the
   * constant `rotation`, and position then moves by force and wraps.
   */
  public void update(float elapsed) {
    if (accleration) {
      force[0] += ACCLERATION * elapsed * cos(direction - PI / 2);
      force[1] += ACCLERATION * elapsed * sin(direction - PI / 2);
      forceLimit(force, ACCLERATION);
    }
    if (turnLeft) {
      direction -= TURN_SPEED * elapsed;
    }
    if (turnRight) {
      direction += TURN_SPEED * elapsed;
    }
    direction += rotation * elapsed;
    position[0] += force[0] * elapsed;
    position[1] += force[1] * elapsed;
    wrap(position, size);
  }
}

// 3x3 weighted blur over the current frame
class Blur {
  /**
   * A separate image for the result, so blurred values written during the pass are never read back
   * as neighbours.
   */
  PImage buffer;
  int[] kernel = new int[] {
    1, 2, 1,
    2, 4, 2,
    1, 2, 1
  };
  /**
   * Total weight of the kernel; `applyEffect` divides by it with a shift of 4 bits.
   */
  int sum = 16;
  /**
   * Index steps to the nine neighbours in the row-major `pixels` array, in the same order as
   * `kernel`.
   */
  int[] offset;

  /**
   * Must run after the canvas size is fixed and before `applyEffect`; the buffer size and the
   * offsets are computed from `width` and `height` at this moment.
   */
  public void init() {
    buffer = createImage(width, height, RGB);
    offset = new int[] {
      -width - 1,
      -width,
      -width + 1,
      -1,
      0,
      1,
      width - 1,
      width,
      width + 1
    };
  }

  /**
   * Reads the current frame, weights each pixel's 3×3 neighbourhood and draws the result over the
   * canvas. Neighbours outside the array are skipped, so the top and bottom rows get less total
   * weight and come out darker. The ±1 offsets cross row ends, so the left and right edges mix
   * with the adjacent row. A lone white pixel on black keeps 255·4 >> 4 = 63 at its centre.
   */
  public void applyEffect() {
    loadPixels();
    int i = 0;
    int alpha = 0xff000000;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int r = 0;
        int g = 0;
        int b = 0;
        for (int k = 0; k < offset.length; k++) {
          int pos = i + offset[k];
          if (pos >= 0 && pos < pixels.length) {
            int c = pixels[pos];
            r += ((c >> 16) & 0xff) * kernel[k];
            g += ((c >> 8) & 0xff) * kernel[k];
            b += ((c) & 0xff) * kernel[k];
          }
        }
        r >>= 4;
        if (r < 0) {
          r = 0;
        }
        else if (r > 255) {
          r = 255;
        }
        g >>= 4;
        if (g < 0) {
          g = 0;
        }
        else if (g > 255) {
          g = 255;
        }
        b >>= 4;
        if (b < 0) {
          b = 0;
        }
        else if (b > 255) {
          b = 255;
        }
        // The alpha constant makes every output pixel fully opaque.
        buffer.pixels[i++] = alpha | (r << 16) | (g << 8) | b;
      }
    }
    buffer.updatePixels();
    image(buffer, 0.0f, 0.0f);
  }
}

/**
 * Shrinks the vector to length `limit` while keeping its direction; shorter vectors stay
 * unchanged. Example: (300, 400) has length 500, and with limit 100 it becomes (60, 80).
 */
public void forceLimit(float[] force, float limit) {
  float fl = sqrt((force[0] * force[0]) + (force[1] * force[1]));
  if (fl > limit) {
    force[0] = (force[0] / fl) * limit;
    force[1] = (force[1] / fl) * limit;
  }
}

/**
 * Moves a point within `size` of one edge to just inside the opposite edge. With width 640 and
 * size 2, x = 1.5 becomes 637. The left and top tests run before the right and bottom tests.
 */
public void wrap(float[] vector, float size) {
  if (vector[0] - size <= 0.0f) vector[0] = width - size - 1.0f;
  if (vector[1] - size <= 0.0f) vector[1] = height - size - 1.0f;
  if (vector[0] + size >= width) vector[0] = size + 1.0f;
  if (vector[1] + size >= height) vector[1] = size + 1.0f;
}

/**
 * One point draws a dot and two points draw one segment; only three or more points get the closing
 * edge back to the start.
 */
public void drawPolygon(float[][] polygon) {
  int pl = polygon.length;
  if (pl == 0) return;
  if (polygon.length == 1) {
    point(polygon[0][0], polygon[0][1]);
    return;
  }
  for (int i = 1; i < pl; i++) {
    line(polygon[i - 1][0], polygon[i - 1][1], polygon[i][0], polygon[i][1]);
  }
  if (pl > 2) {
    line(polygon[pl - 1][0], polygon[pl - 1][1], polygon[0][0], polygon[0][1]);
  }
}

public boolean pointInPolygon(float[] point, float[][] polygon) {
  return pointInPolygon(point[0], point[1], polygon);
}

/**
 * Even-odd crossing test: for each edge that straddles the height `py`, it checks whether the
 * crossing lies at or to the right of `px`, toggling the result each time. The straddle test makes
 * the edge's two y values differ, so the division is never by zero. An empty polygon gives false.
 */
public boolean pointInPolygon(float px, float py, float[][] polygon) {
  int i, j;
  int nvert = polygon.length;
  boolean c = false;
  for (i = 0, j = nvert - 1; i < nvert; j = i++) {
    if ( ( (polygon[i][1] >= py) != (polygon[j][1] >= py) ) &&
      (px <= (polygon[j][0] - polygon[i][0]) * (py - polygon[i][1]) / (polygon[j][1] - polygon[i][1]) + polygon[i][0])
      ) {
      c = !c;
    }
  }
  return c;
}

/**
 * Rotates `point` by `rotate`, scales it, then translates it by `position`, writing into `result`
 * so per-frame updates allocate nothing.
 */
public void to_world(float[] result, float rotate, float scale, float[] position, float[] point) {
  result[0] = (point[0] * cos(rotate) - point[1] * sin(rotate)) * scale + position[0];
  result[1] = (point[1] * cos(rotate) + point[0] * sin(rotate)) * scale + position[1];
}

/**
 * Rotation only, about the origin, returned as a new array; `GameClient` uses it to find a ship's
 * nose offset.
 */
public float[] x_rotate(float[] point, float angle) {
  float[] result = new float[2];
  result[0] = (point[0] * cos(angle) - point[1] * sin(angle));
  result[1] = (point[1] * cos(angle) + point[0] * sin(angle));
  return result;
}

/**
 * Processing calls `settings` before `setup`; the 640×360 size fixes `width` and `height` for the
 * layouts, wrap bounds and blur buffer.
 */
public void settings() {
  size(640, 360);
}

/**
 * Passes this class's name to `PApplet.main`, appending any command-line arguments after it.
 */
public static void main(String[] passedArgs) {
  String[] appletArgs = new String[] { "sketch_150911b" };
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
