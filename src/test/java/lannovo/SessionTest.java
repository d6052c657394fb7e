/*
 * Starts three sessions on one free localhost port, with LannovoConnection as the session class,
 * then checks through assertions how they behave together: topic publishing and unsubscribing,
 * direct publishing by destination or source handle, anycalls passed between members, interceptors
 * that rewrite events in turn, tree repair after a node joins late, overlay and active-object
 * queries, and sessions built from property files. Events collects what a listener receives in a
 * blocking queue that the tests poll with a timeout. settle sleeps after subscriptions and joins
 * because the tests wait on no acknowledgement. Every session opened, including those made inside
 * a test, is recorded so that closeAll closes it.
 */
package lannovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import lannovo.core.pastry.Topic;
import lannovo.exception.NotSatisfiedException;
import lannovo.util.HashGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sessions of one ring in one JVM, through Session and the kernel. */
public class SessionTest {

  /**
   * Shared configuration for every session: ring() fills it before any session opens, and the file
   * test copies it into property files, so every session sees the same host, port and session
   * class.
   */
  private Hashtable env = new Hashtable();
  /**
   * Holds every session in the order it was opened, including the late node and the file-built
   * ones, so that closeAll can close them all.
   */
  private final List<Session> sessions = new ArrayList<Session>();
  private Session s1, s2, s3;

  /** Keeps the events it receives. */
  static class Events implements RemoteEventListener {
    /**
     * The queue is unbounded, so eventArrived never blocks the thread that delivers the event.
     */
    final LinkedBlockingQueue<Hashtable> got = new LinkedBlockingQueue<Hashtable>();

    public void eventArrived(Hashtable event) {
      got.add(event);
    }

    /**
     * Returns null after 5 seconds with no event, so a missing event shows up in the tests as a
     * NullPointerException on the following .get rather than as a failed assertion.
     */
    Hashtable next() throws InterruptedException {
      return got.poll(5, TimeUnit.SECONDS);
    }
  }

  private Session open() throws Exception {
    Session s = SessionFactory.createSession(env);
    sessions.add(s);
    return s;
  }

  /**
   * Reads the arguments as key, value pairs: event("a", 1, "b", 2) gives {a=1, b=2}. An odd count
   * throws ArrayIndexOutOfBoundsException, and Hashtable rejects a null key or value.
   */
  private static Hashtable event(Object... kv) {
    Hashtable h = new Hashtable();
    for (int i = 0; i < kv.length; i += 2)
      h.put(kv[i], kv[i + 1]);
    return h;
  }

  /**
   * A fixed pause that gives subscriptions, interceptors and joins time to reach the other nodes
   * before the test acts on them.
   */
  private static void settle() throws InterruptedException {
    Thread.sleep(500);
  }

  @Before
  public void ring() throws Exception {
    // Binding port 0 makes the system pick a free port; the try closes the socket again, so the
    // port is free when the sessions start.
    try (ServerSocket s = new ServerSocket(0)) {
      env.put("lannovo.port", "" + s.getLocalPort());
    }
    env.put("lannovo.host", "localhost");
    env.put("lannovo.sessionClass", "lannovo.core.pastry.LannovoConnection");
    s1 = open();
    s2 = open();
    s3 = open();
  }

  @After
  public void closeAll() throws Exception {
    for (Session s : sessions)
      s.close();
  }

  @Test
  public void publishReachesSubscribersUntilTheyUnsubscribe() throws Exception {
    Events events = new Events();
    s2.subscribe(events, "news");
    settle();
    // The test expects a publish whose subject equals the string that s2 subscribed to to reach
    // s2's listener, with the payload under "object".
    s3.publish(event("subject", "news"), "hello");
    assertEquals("hello", events.next().get("object"));
    s2.unsubscribe(events, "news");
    settle();
    s3.publish(event("subject", "news"), "again");
    // Waits only one second here, because this check expects no event at all.
    assertNull(events.got.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void publishDirectGoesToTheDestinationAndBackToTheSource() throws Exception {
    Events at1 = new Events(), at2 = new Events();
    s1.subscribe(at1, event("OBJ", "a:RESULT"));
    s2.subscribe(at2, event("OBJ", "a:RESULT"));
    // s1 and s2 both subscribe to the same OBJ pattern; DEST_NHANDLE should pick s1 alone, and the
    // second publish, which carries only SOURCE_NHANDLE, should go back to s2.
    s3.publishDirect(event("OBJ", "a:RESULT", "DEST_NHANDLE", s1.getLocalNodeHandle()), "to 1");
    assertEquals("to 1", at1.next().get("object"));
    s3.publishDirect(event("OBJ", "a:RESULT", "SOURCE_NHANDLE", s2.getLocalNodeHandle()));
    assertNotNull(at2.next());
    // Checked right after s2's event arrived: s1 must not also have received the second publish.
    assertTrue(at1.got.isEmpty());
  }

  /** Adds 10 once a call: the result goes to the caller when it reaches the goal, else on. */
  static class Adder extends Events implements RemoteAnycallEventListener {
    /**
     * One reply per TIMESTAMP, so if the same call reaches this member again, it gets the same
     * reply and 10 is added only once.
     */
    final Hashtable<Object, Hashtable> replies = new Hashtable<Object, Hashtable>();

    public Hashtable anycallEventArrived(Hashtable e) {
      // Trace for goal 20 starting at 0: the first member gives 10, which is below 20, so
      // ANYCALL_RESULT is true and OBJECT stays. The next member gives 20, so ANYCALL_RESULT is
      // false, OBJECT is dropped and OBJ becomes x:RESULT, which is what s1 subscribed to. For
      // goal 30, the two members reach at most 20, and the test expects a NotSatisfiedException.
      return replies.computeIfAbsent(e.get("TIMESTAMP"), t -> {
        // A shallow clone, so the event handed in keeps its own values while the reply is changed.
        Hashtable reply = (Hashtable) e.clone();
        int value = (Integer) e.get("object") + 10;
        reply.put("object", value);
        reply.put("ANYCALL_RESULT", value < (Integer) e.get("goal"));
        if (value >= (Integer) e.get("goal")) {
          reply.remove("OBJECT");
          reply.put("OBJ", "x:RESULT");
        }
        return reply;
      });
    }
  }

  @Test
  public void anycallIsTakenByTheMemberThatSatisfiesIt() throws Exception {
    s2.addRemoteAnycallEventListener(new Adder(), event("OBJECT", "x"));
    s3.addRemoteAnycallEventListener(new Adder(), event("OBJECT", "x"));
    Events results = new Events();
    s1.subscribe(results, event("OBJ", "x:RESULT"));
    settle();
    s1.anycall(event("OBJECT", "x", "METHOD", "add", "TIMESTAMP", "1", "object", 0,
        "goal", 20, "SOURCE_NHANDLE", s1.getLocalNodeHandle()));
    assertEquals(20, results.next().get("object"));
    s1.anycall(event("OBJECT", "x", "METHOD", "add", "TIMESTAMP", "2", "object", 0,
        "goal", 30, "SOURCE_NHANDLE", s1.getLocalNodeHandle()));
    Hashtable failed = results.next();
    assertEquals("EXCEPTION", failed.get("TYPE"));
    assertTrue(failed.get("object") instanceof NotSatisfiedException);
  }

  /** Appends its name to the event's trail, then lets the event go on. */
  static class Stamp implements RemoteInterceptorListener {
    final Session session;
    final String name;

    Stamp(Session session, String name) {
      this.session = session;
      this.name = name;
    }

    public void interceptorEventArrived(Hashtable event, ArrayList interceptors) {
      // Concatenation: a trail of ">" passed through "1" and then "2" becomes ">12". An event with
      // no trail would start with "null".
      event.put("trail", event.get("trail") + name);
      session.continueInterception(event, interceptors);
    }
  }

  @Test
  public void interceptorsChangeEventsInTurnUntilRemoved() throws Exception {
    Events target = new Events();
    s3.subscribe(target, event("OBJECT", "y"));
    settle();
    s1.addInterceptor(new Stamp(s1, "1"), event("OBJECT", "y"));
    settle();
    // The settle calls between registrations keep their order fixed, and the assertion below
    // expects s1's stamp to come before s2's.
    s2.addInterceptor(new Stamp(s2, "2"), event("OBJECT", "y"));
    settle();
    s3.publish(event("OBJECT", "y", "trail", ">"));
    assertEquals(">12", target.next().get("trail"));
    s1.removeInterceptor(event("OBJECT", "y"));
    s2.removeInterceptor(event("OBJECT", "y"));
    settle();
    s3.publish(event("OBJECT", "y", "trail", ">"));
    // After both interceptors are removed, the event should arrive with its trail unchanged.
    assertEquals(">", target.next().get("trail"));
  }

  @Test
  public void aNodeThatJoinsLaterBecomesRootAndKeepsTheTree() throws Exception {
    Events events = new Events();
    // With 40 topics on three nodes, at least one topic id is expected to fall closest to the node
    // that joins later, and the assertion below fails if none does.
    for (int i = 0; i < 40; i++)
      s1.subscribe(events, "topic" + i);
    settle();
    Session late = open();
    settle();
    int moved = -1;
    for (int i = 0; i < 40 && moved < 0; i++)
      if (late.isRoot(new Topic(HashGenerator.generateSessionHash(event("subject", "topic" + i)))))
        moved = i;
    assertTrue("no topic moved to the new node", moved >= 0);
    Topic topic = new Topic(HashGenerator.generateSessionHash(event("subject", "topic" + moved)));
    assertFalse(s1.isRoot(topic));
    // Accepts either side of the link, late adopting s1 as a child or s1 recording a parent, since
    // either shows that s1 is back in the moved topic's tree.
    assertTrue(late.getChildren(topic).contains(s1.getLocalNodeHandle())
        || s1.getParent(topic) != null);
    s2.publish(event("subject", "topic" + moved), "moved");
    assertEquals("moved", events.next().get("object"));
  }

  @Test
  public void overlayAndObjectInformation() throws Exception {
    // With three nodes, the two replicas of s2's id exist, and the closest one to its own id (rank
    // 1) is expected to be s2 itself.
    assertEquals(2, s1.getReplicaSet(s2.getLocalNodeId(), 2).size());
    assertEquals(s2.getLocalNodeHandle(), s1.getReplicaSet(s2.getLocalNodeId(), 1).iterator()
        .next());
    // Asking for 10 neighbours in a three-node ring should give the two other nodes, never the
    // local one.
    assertEquals(2, s1.getNeighbourSet(10).size());
    assertFalse(s1.getNeighbourSet(10).contains(s1.getLocalNodeHandle()));

    Events events = new Events();
    s2.subscribe(events, "info");
    settle();
    Topic topic = new Topic(HashGenerator.generateSessionHash(event("subject", "info")));
    // Finds whichever node is the root; in a three-node ring, s2 is then either the root or one of
    // the root's direct children.
    Session root = s1.isRoot(topic) ? s1 : s2.isRoot(topic) ? s2 : s3;
    assertTrue(root == s2 || root.getChildren(topic).contains(s2.getLocalNodeHandle()));
    assertTrue(root == s2 || root.getLocalNodeHandle().equals(s2.getParent(topic)));
    assertTrue(java.util.Arrays.asList(s2.getAllTopics()).contains(topic));

    s1.addActiveObject("obj", new lannovo.samples.listener.SpriteImpl());
    assertTrue(s1.containsActiveObject("obj"));
    assertTrue(s1.listActiveObjects().contains("obj"));
    s1.removeActiveObject("obj");
    assertFalse(s1.containsActiveObject("obj"));

    s2.subscribe(events, event("OBJECT", "hops"));
    s1.publishDirect(event("OBJECT", "hops", "DEST_NHANDLE", s2.getLocalNodeHandle()));
    // Waits for the direct publish to arrive before reading the hops it left; the event itself is
    // not checked.
    events.next();
    assertTrue(s2.getComponentHops("hops").iterator().next().equals(s1.getLocalNodeHandle()));
  }

  @Test
  public void sessionsFromAnXmlFileAndFromAUrlJoinTheRing() throws Exception {
    Properties p = new Properties();
    // store and storeToXML need String keys and values, which env has because the port was put in
    // as ""+port.
    p.putAll(env);
    File xml = File.createTempFile("lannovo", ".xml");
    File plain = File.createTempFile("lannovo", ".properties");
    try (FileOutputStream out = new FileOutputStream(xml)) {
      p.storeToXML(out, null);
    }
    try (FileOutputStream out = new FileOutputStream(plain)) {
      p.store(out, null);
    }
    Session fromXml = SessionFactory.createSession(xml.getPath());
    sessions.add(fromXml);
    Session fromUrl = SessionFactory.createSession(plain.toURI().toURL());
    sessions.add(fromUrl);
    // Four neighbours: the three ring sessions plus fromXml, with fromUrl not counting itself.
    assertEquals(4, fromUrl.getNeighbourSet(10).size());
  }
}
