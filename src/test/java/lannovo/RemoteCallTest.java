/*
 * Runs remote calls through the process's shared Bus session. Some calls go through stubs built
 * from ERefs; others are raw call messages published with a subscriber that collects the replies.
 * The class setup opens the bus on a free port, and every test uses that one session. The tests
 * cover results and rethrown exceptions, timeouts and interruptions, replies cached for
 * retransmitted requests, stubs that ignore stale replies, and stub classes fetched when the class
 * path lacks them.
 */
package lannovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.RemoteMethod;
import lannovo.exception.NotBoundException;
import lannovo.exception.RemoteException;
import lannovo.exception.TimeoutException;
import lannovo.registry.FileRegistry;
import lannovo.samples.exception.Simple;
import lannovo.samples.exception.SimpleImpl;
import lannovo.samples.exception.SimpleStub;
import lannovo.util.Bus;

import java.io.File;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Calls to remote objects on this process's bus, and what happens when they go wrong. */
public class RemoteCallTest {

  /**
   * Shared by the stub helper and by every object the tests create, so all of them use the same
   * node.
   */
  static Properties env = new Properties();

  @LannovoRemoteInterface
  public interface Counter extends ERemote {
    @RemoteMethod
    int next() throws RemoteException;

    @RemoteMethod
    void fail() throws RemoteException;
  }

  /**
   * n has package access so that a test can read how many times next() really ran.
   */
  public static class CounterImpl extends LannovoRemoteObject implements Counter {
    int n = 0;

    public CounterImpl(Properties env) throws RemoteException {
      super(env);
    }

    public int next() {
      return ++n;
    }

    public void fail() throws RemoteException {
      // The caller sees a NotBoundException with this same message, not a generic RemoteException.
      throw new NotBoundException("boom");
    }
  }

  @BeforeClass
  public static void bus() throws Exception {
    // Takes a free port from the system and releases it for the node to bind.
    try (ServerSocket s = new ServerSocket(0)) {
      env.setProperty("lannovo.port", "" + s.getLocalPort());
    }
    env.setProperty("lannovo.host", "localhost");
    env.setProperty("lannovo.sessionClass", "lannovo.core.pastry.LannovoConnection");
    env.setProperty("lannovo.classStore", new File("target/classes").getAbsolutePath() + "/");
    // Opens the shared session and starts this node's activator. Later getBus calls return this
    // same session.
    Bus.getBus(env);
  }

  @AfterClass
  public static void close() {
    // Closes the session and clears it, so a later getBus would open a new one.
    Bus.close();
  }

  /** A stub of the given class for the object with the given id, built from this node's settings. */
  private static ERemote stub(String className, String classId) throws RemoteException {
    // A copy, so setting the class name and id does not change the shared env.
    Properties eref = (Properties) env.clone();
    eref.setProperty("lannovo.className", className);
    eref.setProperty(Context.CLASS_ID, classId);
    return FileRegistry.loadStub(eref);
  }

  @Test
  public void stubMadeAtRunTimeReturnsResultsAndRethrowsServerExceptions() throws Exception {
    // The stub is built from the ERef of a new counter, so its calls start from n = 0 and return
    // 1, then 2.
    Counter stub = (Counter) FileRegistry.loadStub(new CounterImpl(env).getERef());
    assertEquals(1, stub.next());
    assertEquals(2, stub.next());
    try {
      stub.fail();
      fail();
    } catch (NotBoundException e) {
      assertEquals("boom", e.getMessage());
    }
  }

  @Test
  public void callToAnObjectThatIsNotRunningTimesOutOrFailsWhenInterrupted() throws Exception {
    // No object has the id "nobody", so no reply ever comes.
    lannovo.samples.dynamic.Simple stub =
        (lannovo.samples.dynamic.Simple) stub("lannovo.samples.dynamic.SimpleStub", "nobody");
    long start = System.currentTimeMillis();
    try {
      stub.getAge();
      fail();
    } catch (TimeoutException e) {
      // The call only gives up after every retransmission has waited its full time, so the elapsed
      // time is at least the product of the three constants.
      assertTrue(System.currentTimeMillis() - start
          >= Context.RETRANSMISSIONS * Context.TIMEOUT * Context.DELAY);
    }
    // With the interrupt flag already set, the call's wait fails at once. The cause shows up in
    // the RemoteException's message.
    Thread.currentThread().interrupt();
    try {
      stub.getAge();
      fail();
    } catch (RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("InterruptedException"));
    }
    // The flag is still set after the call. Thread.interrupted() also clears it, so later tests
    // don't start interrupted.
    assertTrue(Thread.interrupted());
  }

  @Test
  public void retransmittedRequestIsAnsweredFromTheCache() throws Exception {
    CounterImpl counter = new CounterImpl(env);
    SessionTest.Events replies = new SessionTest.Events();
    Session conn = Bus.getBus(env);
    Hashtable filter = new Hashtable();
    // Replies are published with the object's uid plus ":RESULT", so this filter catches every
    // reply from the counter.
    filter.put("OBJ", counter.getUID() + ":RESULT");
    conn.subscribe(replies, filter);
    // Trace: t1 runs next() and gives 1, the repeated t1 is answered with the cached 1, and t2
    // runs next() again and gives 2. So next() ran only twice.
    for (String timestamp : new String[] {"t1", "t1", "t2"}) {
      Hashtable call = new Hashtable();
      call.put("OBJECT", counter.getUID());
      call.put("METHOD", "next");
      call.put("TIMESTAMP", timestamp);
      conn.publish(call, new Vector());
    }
    assertEquals(1, replies.next().get("object"));
    assertEquals(1, replies.next().get("object"));
    assertEquals(2, replies.next().get("object"));
    assertEquals(2, counter.n);
  }

  @Test
  public void generatedSkeletonRepeatsAFailureToARetransmissionOnceEvenWithoutASourceNode()
      throws Exception {
    // An anonymous subclass whose merge always throws, so each reply carries a NotBoundException.
    lannovo.samples.simple.SimpleImpl simple = new lannovo.samples.simple.SimpleImpl(env) {
      public String merge(Integer p1, String p2, Integer p3) throws RemoteException {
        throw new NotBoundException("merge failed");
      }
    };
    SessionTest.Events replies = new SessionTest.Events();
    Session conn = Bus.getBus(env);
    Hashtable filter = new Hashtable();
    filter.put("OBJ", simple.getUID() + ":RESULT");
    conn.subscribe(replies, filter);
    // Both messages carry the same timestamp, so the second one counts as a retransmission of the
    // first.
    for (int i = 0; i < 2; i++) {
      Hashtable call = new Hashtable();
      call.put("OBJECT", simple.getUID());
      call.put("METHOD", "merge");
      call.put("TIMESTAMP", "t1");
      conn.publish(call, new Vector(java.util.Arrays.asList(1, "a", 2)));
      assertTrue(replies.next().get("object") instanceof NotBoundException);
    }
    // A third reply is not allowed: the failure is sent once for each of the two messages and no
    // more.
    assertEquals(null, replies.got.poll(1, java.util.concurrent.TimeUnit.SECONDS));
  }

  /** A generated stub whose first call gives up, and whose second gets that call's reply first. */
  @Test
  public void generatedStubTakesOnlyTheReplyToTheCallItIsMaking() throws Exception {
    Session conn = Bus.getBus(env);
    Vector<String> timestamps = new Vector<String>();
    Hashtable filter = new Hashtable();
    filter.put("OBJECT", "scripted");
    // Plays the object's part. It records each distinct call timestamp and ignores repeats of one
    // it has already seen. Once two calls have arrived, it answers both in order, half a second
    // apart.
    conn.subscribe(call -> {
      if (timestamps.contains(call.get("TIMESTAMP")))
        return;
      timestamps.add((String) call.get("TIMESTAMP"));
      if (timestamps.size() == 2)
        new Thread(() -> {
          try {
            for (String timestamp : timestamps) {
              Hashtable reply = new Hashtable();
              reply.put("OBJ", "scripted:RESULT");
              reply.put("TYPE", "DISPATCH");
              reply.put("METHOD", "getAge");
              reply.put("TIMESTAMP", timestamp);
              // The answer text holds the call's position: call 0 is the one the stub gave up on,
              // call 1 is the one it is still waiting for.
              conn.publish(reply, "answer to call " + timestamps.indexOf(timestamp));
              Thread.sleep(500);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }).start();
    }, filter);
    Simple stub = (Simple) stub(SimpleStub.class.getName(), "scripted");
    long start = System.currentTimeMillis();
    // The interrupt makes the first call give up well before one timeout. Its request has still
    // been published, so the script has a first timestamp.
    Thread.currentThread().interrupt();
    try {
      stub.getAge();
      fail();
    } catch (RemoteException e) {
      assertTrue(Thread.interrupted());
      assertTrue(System.currentTimeMillis() - start < Context.TIMEOUT * Context.DELAY);
    }
    // The second call receives the stale "answer to call 0" first. It must skip that reply and
    // return only the answer matching its own timestamp.
    assertEquals("answer to call 1", stub.getAge());
  }

  @Test
  public void conditionsOfAManycallAreLeftToTheObjects() throws Exception {
    lannovo.samples.manycall.Voting stub =
        (lannovo.samples.manycall.Voting) stub("lannovo.samples.manycall.VotingStub", "nobody");
    try {
      // The id names no running object, yet the call still fails. The message says the condition
      // is evaluated by the object.
      stub.voteGlobalCondition(0, 20, "party");
      fail();
    } catch (RemoteException e) {
      assertTrue(e.getMessage().contains("evaluated by the object"));
    }
  }

  @Test
  public void stubClassIsAskedFromTheObjectWhenTheClassPathLacksIt() throws Exception {
    Properties eref = new SimpleImpl(env).getERef();
    // No class of this name exists locally, so the loader has to obtain the stub class from the
    // object.
    eref.setProperty("lannovo.className", "lannovo.samples.exception.AbsentStub");
    Simple stub = (Simple) FileRegistry.loadStub(eref);
    assertEquals(SimpleStub.class.getName(), stub.getClass().getName());
    // Same name but a different Class object, so the class came through another loader than the
    // application's.
    assertNotSame(SimpleStub.class, stub.getClass());
    stub.setAge("5");
    assertEquals("5", stub.getAge());
  }
}
