/*
 * Starts one Volume sketch in its own window and drives it from the JUnit thread. Each read or
 * write of sketch state is wrapped in a FutureTask and queued, then run by the Frames hook that
 * Processing calls after every draw, so the test thread blocks until the sketch thread has done
 * the work. Mouse input goes through postEvent followed by a two-frame wait, and OSC input goes to
 * localhost port 6880. Output is checked two ways: controller frames through per-port log files
 * under the CONTROLLERS_LOG directory, and LED levels through a listener on port 12000.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.messageselector.JavaRegexAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

/**
 * One sketch, started as Volume.main starts it, for every test; the tests read and set its state at
 * the end of a frame, on its own thread, and work its panel with mouse events. Each test leaves the
 * state as setup() made it.
 */
public class VolumeTest {

  /**
   * The single sketch shared by every test, set once in start().
   */
  static Volume sketch;
  /**
   * Work waiting for the sketch thread: atFrameEnd fills it from the test thread and Frames.post
   * drains it on the sketch thread, and the blocking queue makes that hand-off between threads
   * sound.
   */
  static final BlockingQueue<FutureTask<?>> tasks = new LinkedBlockingQueue<FutureTask<?>>();
  static final Path controllers = Paths.get(System.getenv().getOrDefault("CONTROLLERS_LOG", "/tmp/volume-controllers"));

  /**
   * Registered as the sketch's "post" method, so it runs at the end of every frame, after draw().
   */
  public static class Frames {
    public void post() {
      // The size is read once before running, so a task queued during this loop waits for the next
      // frame instead of extending this one; only this loop removes entries, so poll finds a task
      // each time.
      for (int queued = tasks.size(); queued > 0; queued--) tasks.poll().run();
    }
  }

  @BeforeAll
  static void start() throws Exception {
    sketch = new Volume();
    // The hook is registered before runSketch so the very first frame already drains the queue.
    sketch.registerMethod("post", new Frames());
    PApplet.runSketch(new String[] {"--present", "--window-color=#666666", "--stop-color=#cccccc", "Volume"}, sketch);
    // A no-op task returns only once a frame has ended, allowing up to 120 seconds for the window
    // to open and setup() to finish; ten more frames then let the first draws settle.
    atFrameEnd(() -> null, 120);
    frames(10);
  }

  /**
   * A timeout throws TimeoutException and an exception inside call comes back as
   * ExecutionException, so either fails the calling test.
   */
  static <T> T atFrameEnd(Callable<T> call, int seconds) throws Exception {
    FutureTask<T> task = new FutureTask<T>(call);
    tasks.add(task);
    return task.get(seconds, TimeUnit.SECONDS);
  }

  static <T> T atFrameEnd(Callable<T> call) throws Exception {
    return atFrameEnd(call, 10);
  }

  static void frames(int n) throws Exception {
    // Each poll of frameCount itself waits for a frame end; e.g. read at frame 40 with n = 2, it
    // returns once frameCount reads 42 or more.
    int end = atFrameEnd(() -> sketch.frameCount) + n;
    while (atFrameEnd(() -> sketch.frameCount) < end);
  }

  static void await(String what, Callable<Boolean> condition) throws Exception {
    // The wait is bounded by 300 frame ends, not by a clock, so its length in seconds follows the
    // frame rate.
    for (int i = 0; i < 300; i++) {
      if (atFrameEnd(condition)) return;
    }
    throw new AssertionError("never: " + what);
  }

  static void mouse(int action, int x, int y, int count) throws Exception {
    // postEvent queues the event for the sketch thread; the two frames give it time to be
    // dispatched before the test reads state.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, count));
    frames(2);
  }

  static void click(int x, int y) throws Exception {
    mouse(MouseEvent.PRESS, x, y, 1);
    mouse(MouseEvent.RELEASE, x, y, 1);
  }

  static List<PVector> trackpts() throws Exception {
    // Copies on the sketch thread so the test can inspect the points while draw keeps changing the
    // original list.
    return atFrameEnd(() -> new ArrayList<PVector>(sketch.trackpts));
  }

  static void sendOsc(String address, Object... args) throws Exception {
    // A fresh port per message, closed right after sending.
    OSCPortOut out = new OSCPortOut(new InetSocketAddress("localhost", 6880));
    out.send(new OSCMessage(address, Arrays.asList(args)));
    out.close();
  }

  static List<String> frameLines(String port) throws Exception {
    List<String> lines = new ArrayList<String>();
    // Only the last path element of each port names its log, so a port a/b/c reads c.log; runs of
    // whitespace collapse so frames compare as single-spaced text.
    for (String line : Files.readAllLines(controllers.resolve(Paths.get(port).getFileName() + ".log"))) {
      lines.add(line.trim().replaceAll("\\s+", " "));
    }
    return lines;
  }

  static void awaitFrameAtEveryController(String frame) throws Exception {
    // Each port gets its own bounded wait, so the call fails if any one controller never shows the
    // frame.
    for (String port : sketch.loadStrings("ports.txt")) {
      await(frame + " at " + port, () -> {
        List<String> lines = frameLines(port);
        // Only the last line counts, so an older identical frame does not satisfy the wait.
        return !lines.isEmpty() && lines.get(lines.size() - 1).equals(frame);
      });
    }
  }

  static String frame(int... values) {
    // For example, frame(1, 2) gives "126 1 2 125".
    StringBuilder s = new StringBuilder("126");
    for (int v : values) s.append(' ').append(v);
    return s.append(" 125").toString();
  }

  @Test
  void startsWithTheGeometryAndALevelThatFollowsTheLineIn() throws Exception {
    assertEquals(1700, sketch.width);
    assertEquals(1000, sketch.height);
    assertEquals(100, sketch.mod_center.size());
    assertTrue(sketch.tent_geo.size() > 0 && sketch.tent_geo.size() % 2 == 0);
    assertTrue(sketch.kinect_geo.size() > 0 && sketch.kinect_geo.size() % 2 == 0);
    float low = Float.MAX_VALUE, high = 0;
    // Samples the level once per frame end for three seconds, keeping the lowest and highest seen.
    for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
      float level = atFrameEnd(() -> sketch.hvalue);
      low = Math.min(low, level);
      high = Math.max(high, level);
    }
    assertTrue(high > sketch.threshold, "the loud bursts pass the threshold: " + high);
    assertTrue(low < sketch.rthreshold, "the silence falls below every mark: " + low);
  }

  @Test
  void panelStartsWithSetupValuesAndWorksByMouse() throws Exception {
    assertEquals(3, sketch.randelay);
    assertEquals(5, sketch.agent_num);
    assertEquals(1, sketch.rannum);
    assertEquals(0.5f, sketch.decay);
    assertEquals(200f, sketch.amplitude);
    assertTrue(sketch.pulse && sketch.Random && sketch.display_kinect && sketch.fill_mirrors);
    // every button ran once at start: ResetView last of the view buttons, Countdown parked, Home counted
    assertEquals(450f, sketch.zcam);
    assertTrue(sketch.CD >= 1000);
    assertEquals(1, sketch.hcheck);

    // The first click turns show_angles on and the second restores it.
    click(430, 140);
    assertTrue(sketch.show_angles);
    click(430, 140);
    assertTrue(!sketch.show_angles);

    // Three wheel steps take zcam from 450 to 435.
    mouse(MouseEvent.WHEEL, 900, 600, 3);
    assertEquals(435f, sketch.zcam);
    click(80, 150);
    assertEquals(450f, sketch.zcam);
  }

  @Test
  void viewRotatesOnlyByDragsInItsBandAndSwitchesPerspective() throws Exception {
    // The move comes before the press so the drag starts from a known point; 50 px of drag at y =
    // 500 lowers rotx by 1, while the drags at y = 300 lie outside the band and leave it.
    mouse(MouseEvent.MOVE, 800, 500, 0);
    mouse(MouseEvent.PRESS, 800, 500, 1);
    float before = sketch.rotx;
    mouse(MouseEvent.DRAG, 850, 500, 1);
    assertEquals(before - 1, sketch.rotx, 1e-4);
    mouse(MouseEvent.DRAG, 850, 300, 1);
    mouse(MouseEvent.DRAG, 900, 300, 1);
    assertEquals(before - 1, sketch.rotx, 1e-4);
    mouse(MouseEvent.RELEASE, 900, 300, 1);

    click(180, 150);
    assertEquals(0.68f, sketch.rotx, 1e-4);
    assertEquals(1.58f, sketch.roty, 1e-4);
    assertEquals(695f, sketch.zcam);
    click(80, 150);
    assertEquals(0f, sketch.rotx);
    assertEquals(0f, sketch.roty);
    assertEquals(450f, sketch.zcam);
  }

  @Test
  void agentNumSetsHowManyVisitorsAreTrackedAndAllWalkTheBand() throws Exception {
    // The press lands 3/10 along a slider 240 px wide from x = 40, plus 4 px, and the tick
    // snapping settles agent_num at 3.
    click(40 + 240 * 3 / 10 + 4, 50);
    assertEquals(3, sketch.agent_num);
    assertEquals(3, trackpts().size());
    frames(120);
    for (PVector p : atFrameEnd(() -> new ArrayList<PVector>(sketch.people))) {
      // The larger of |x| and |y| puts each visitor on a square band between 79 and 101 from the
      // centre.
      float edge = Math.max(Math.abs(p.x), Math.abs(p.y));
      assertTrue(edge >= 79 && edge <= 101, "off the band: " + p);
    }
    click(40 + 240 / 2, 50);
    assertEquals(5, sketch.agent_num);
  }

  @Test
  void mouseBecomesTrackPointZeroAndKinectMessagesWait() throws Exception {
    // The assignment's value becomes the task's result; agent_num 0 leaves the mouse as the only
    // point.
    atFrameEnd(() -> sketch.agent_num = 0);
    click(350, 90);
    assertTrue(sketch.mouse_track);
    mouse(MouseEvent.MOVE, 900, 600, 0);
    List<PVector> points = trackpts();
    assertEquals(1, points.size());
    assertEquals(new PVector(50, 100, 0), points.get(0));

    sendOsc("/p1", 1, 40, 10, 10);
    frames(10);
    assertTrue(sketch.track.get(1).isEmpty(), "/p1 is ignored while the mouse tracks");

    click(350, 90);
    atFrameEnd(() -> sketch.agent_num = 5);
    // This button empties every track, as the Kinect test checks.
    click(80, 180);
  }

  @Test
  void kinectTracksArriveOverOscAndMapIntoTheirRectangles() throws Exception {
    atFrameEnd(() -> sketch.agent_num = 0);
    // The arguments are a track number, a sound value that lands in ssc index 4, then two
    // coordinate pairs.
    sendOsc("/p0", 2, 40, 256, 212, 100, 300);
    await("track 0 from /p0", () -> sketch.track.get(0).equals(Arrays.asList(256, 212, 100, 300)));
    assertEquals(40, (int) sketch.ssc.get(4));
    assertTrue(trackpts().isEmpty(), "drawn only with kinect_track on");

    click(350, 180);
    assertTrue(sketch.kinect_track);
    assertEquals(Arrays.asList(new PVector(-46, -99, 0), new PVector(-104, -71, 0)), trackpts());

    click(80, 180);
    for (List<Integer> track : sketch.track) assertTrue(track.isEmpty());
    assertTrue(trackpts().isEmpty());
    click(350, 180);
    atFrameEnd(() -> sketch.agent_num = 5);
  }

  @Test
  void mirrorsEaseTowardTheTrackedPointAndDegree90TurnsAll() throws Exception {
    atFrameEnd(() -> sketch.agent_num = 0);
    click(350, 90);
    mouse(MouseEvent.MOVE, 900, 600, 0);
    frames(2);
    float[][] angle = atFrameEnd(() -> copy(sketch.angle));
    for (int c = 0; c < 100; c++) {
      PVector m = sketch.mod_center.get(c);
      // The expected aim is the negated atan2 of the offset from the mirror centre to the mouse
      // point (50, 100), wrapped into [0, 2π); mirror c sits at row c / 10, column c % 10.
      float aim = -PApplet.atan2(50 - m.x, 100 - m.y);
      if (aim < 0) aim += PApplet.TWO_PI;
      assertEquals(aim, angle[c / 10][c % 10], 1e-4, "mirror " + c);
    }
    // Holds the frame numbers of the two reads so the expected step scales with the frames between
    // them.
    int[] at = new int[2];
    float[][] before = atFrameEnd(() -> {
      at[0] = sketch.frameCount;
      return copy(sketch.cangle);
    });
    float[][] after = atFrameEnd(() -> {
      at[1] = sketch.frameCount;
      return copy(sketch.cangle);
    });
    int far = 0;
    for (int c = 0; c < 100; c++) {
      float gap = Math.abs(before[c / 10][c % 10] - angle[c / 10][c % 10]);
      // Only mirrors well short of their aim, and not close to a half-turn off, are checked; each
      // must move 0.05 a frame, e.g. 0.1 over two frames.
      if (gap > 0.2f && gap < PApplet.PI - 0.2f) {
        far++;
        assertEquals(0.05f * (at[1] - at[0]), Math.abs(after[c / 10][c % 10] - before[c / 10][c % 10]), 1e-4, "mirror " + c);
      }
    }
    assertTrue(far > 0);
    // deepEquals needs exact float equality, so easing must land on the aim exactly.
    await("every mirror reaches its aim", () -> Arrays.deepEquals(sketch.cangle, sketch.angle));

    click(350, 140);
    for (float[] row : atFrameEnd(() -> copy(sketch.angle))) {
      for (float a : row) assertEquals(PApplet.HALF_PI, a);
    }
    click(350, 140);
    click(350, 90);
    atFrameEnd(() -> sketch.agent_num = 5);
    click(80, 180);
  }

  static float[][] copy(float[][] grid) {
    float[][] copy = new float[grid.length][];
    // Cloning each row keeps the copy independent of the sketch's live rows.
    for (int i = 0; i < grid.length; i++) copy[i] = grid[i].clone();
    return copy;
  }

  @Test
  void levelScalesWithAmplitudeOrTakesTheKinectSound() throws Exception {
    click(40, 90);
    assertEquals(0f, sketch.amplitude);
    for (int i = 0; i < 60; i++) assertEquals(0f, atFrameEnd(() -> sketch.hvalue));

    click(140, 90);
    assertEquals(100f, sketch.amplitude);
    atFrameEnd(() -> sketch.ssc.set(4, 40));
    click(350, 220);
    assertTrue(sketch.ksound);
    // With ksound on the level equals the Kinect sound value 40 on every frame.
    for (int i = 0; i < 30; i++) assertEquals(40f, atFrameEnd(() -> sketch.hvalue));

    click(350, 220);
    mouse(MouseEvent.PRESS, 140, 90, 1);
    // Dragging past the slider's right end clamps at its maximum, 200.
    mouse(MouseEvent.DRAG, 400, 90, 1);
    mouse(MouseEvent.RELEASE, 400, 90, 1);
    assertEquals(200f, sketch.amplitude);
    atFrameEnd(() -> sketch.ssc.set(4, 0));
  }

  /** Lights with only the effect under test on, at a level set through the Kinect's sound value. */
  static void quietLights(int sound) throws Exception {
    // One task, so all changes land together between two frames.
    atFrameEnd(() -> {
      sketch.pulse = false;
      sketch.Random = false;
      sketch.ksound = true;
      sketch.ssc.set(4, sound);
      for (int c = 0; c < 100; c++) sketch.lights.set(c, 0);
      return null;
    });
  }

  @Test
  void effectsLightTheBarsByTheirRules() throws Exception {
    quietLights(60);
    click(180, 220);
    int[] cd = new int[1];
    // cd keeps the countdown's mirror as seen in the lambda, for the checks that follow.
    await("Countdown lights its mirror and turns it", () -> (cd[0] = sketch.CD) < 99 && sketch.lights.get(cd[0]) >= 28
        && sketch.angle[cd[0] / 10][cd[0] % 10] == PApplet.PI);
    await("Countdown moves on to the next mirror", () -> sketch.CD == cd[0] + 1 && sketch.lights.get(cd[0] + 1) >= 28);
    int[] now = atFrameEnd(() -> new int[] {sketch.frameCount, sketch.lights.get(cd[0])});
    int[] next = atFrameEnd(() -> new int[] {sketch.frameCount, sketch.lights.get(cd[0])});
    // The two reads are taken consecutive frame ends apart, so the level must fall by exactly the
    // frames elapsed.
    assertEquals(now[1] - (next[0] - now[0]), next[1], "decay 0.5 takes one level a frame");
    // A countdown of 1000 parks it again, as at start.
    atFrameEnd(() -> sketch.CD = 1000);

    quietLights(60);
    click(1160, 90);
    frames(20);
    click(1160, 90);
    int lit = 0;
    // A snapshot of the levels taken on the sketch thread.
    int[] levels = atFrameEnd(() -> sketch.lights.array());
    for (int c = 0; c < 100; c++) {
      if (levels[c] > 0) {
        lit++;
        assertTrue(c % 10 >= 2 && c % 10 <= 6, "monitor at level 120 lights rows 2 to 6 only, not " + c);
      }
    }
    assertTrue(lit > 0);

    quietLights(60);
    atFrameEnd(() -> sketch.rannum = 100);
    atFrameEnd(() -> sketch.Random = true);
    await("Random with rannum 100 lights every bar", () -> sketch.lights.min() >= 28);
    mouse(MouseEvent.PRESS, 892, 80, 1);
    mouse(MouseEvent.DRAG, 870, 80, 1);
    mouse(MouseEvent.RELEASE, 870, 80, 1);
    assertEquals(1, sketch.randelay, "randelay stops at 1");
    atFrameEnd(() -> sketch.randelay = 3);
    quietLights(2);
    atFrameEnd(() -> sketch.Random = true);
    frames(10);
    assertEquals(0, (int) atFrameEnd(() -> sketch.lights.max()), "nothing lights below rthreshold");

    atFrameEnd(() -> {
      sketch.rannum = 1;
      sketch.pulse = true;
      sketch.ksound = false;
      sketch.ssc.set(4, 0);
      return null;
    });
  }

  @Test
  void ledLevelsGoOutOverOscInGridOrder() throws Exception {
    BlockingQueue<List<Object>> received = new LinkedBlockingQueue<List<Object>>();
    // Receives the /leds messages the sketch sends to port 12000.
    OSCPortIn in = new OSCPortIn(12000);
    in.getDispatcher().addListener(new JavaRegexAddressMessageSelector("/leds"), e -> received.add(e.getMessage().getArguments()));
    in.startListening();
    quietLights(0);
    List<Object> expected = new ArrayList<Object>();
    atFrameEnd(() -> {
      // Decay 0 holds the levels still; expected is filled here but read only after get() returns,
      // which orders the writes before the reads.
      sketch.decay = 0;
      sketch.ksound = false;
      for (int c = 0; c < 100; c++) {
        sketch.lights.set(c, c + 2);
        expected.add(c + 2);
      }
      return null;
    });
    List<Object> message;
    // Skips messages sent before the new levels took hold; five seconds with no message ends the
    // loop with null and fails the assertion.
    do {
      message = received.poll(5, TimeUnit.SECONDS);
    } while (message != null && !message.equals(expected));
    assertEquals(expected, message);
    in.close();
    atFrameEnd(() -> {
      sketch.decay = 0.5f;
      sketch.pulse = true;
      sketch.Random = true;
      return null;
    });
  }

  @Test
  void runSendsEachRowItsAnglesAsOneFrame() throws Exception {
    // These turn on degree90 and run, so every row's angles go out together as one frame.
    click(350, 140);
    click(430, 180);
    assertTrue(sketch.degree90 && sketch.run);
    int[] quarter = new int[22];
    Arrays.fill(quarter, 40);
    quarter[20] = 56;
    quarter[21] = 6;
    awaitFrameAtEveryController(frame(quarter));
    click(430, 180);
    click(350, 140);

    // remainder before multiple: 90 + 5000 = 41 * 124 + 6, and the checksum 470 = 3 * 124 + 98
    float[] right = new float[10];
    Arrays.fill(right, PApplet.HALF_PI);
    atFrameEnd(() -> {
      // sendData is called directly with ten right angles for the first port.
      sketch.sendData(right, sketch.ports.get(0));
      return null;
    });
    int[] turned = new int[22];
    // Each angle goes out as the remainder 6 followed by the multiple 41, then the checksum's
    // remainder and multiple.
    for (int i = 0; i < 20; i++) turned[i] = i % 2 == 0 ? 6 : 41;
    turned[20] = 98;
    turned[21] = 3;
    String port = sketch.loadStrings("ports.txt")[0];
    // The frame may sit anywhere in the log, so later frames do not hide it.
    await("the turned frame at " + port, () -> frameLines(port).contains(frame(turned)));
  }

  @Test
  void homeSendsTheHomeFrameToEveryController() throws Exception {
    int[] home = new int[22];
    Arrays.fill(home, 3);
    home[20] = 60;
    home[21] = 0;
    // The Home button; every controller should then show twenty 3s followed by 60 and 0.
    click(180, 180);
    awaitFrameAtEveryController(frame(home));
  }
}
