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

  static Properties env = new Properties();

  @LannovoRemoteInterface
  public interface Counter extends ERemote {
    @RemoteMethod
    int next() throws RemoteException;

    @RemoteMethod
    void fail() throws RemoteException;
  }

  public static class CounterImpl extends LannovoRemoteObject implements Counter {
    int n = 0;

    public CounterImpl(Properties env) throws RemoteException {
      super(env);
    }

    public int next() {
      return ++n;
    }

    public void fail() throws RemoteException {
      throw new NotBoundException("boom");
    }
  }

  @BeforeClass
  public static void bus() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      env.setProperty("lannovo.port", "" + s.getLocalPort());
    }
    env.setProperty("lannovo.host", "localhost");
    env.setProperty("lannovo.sessionClass", "lannovo.core.pastry.LannovoConnection");
    env.setProperty("lannovo.className", "none");
    env.setProperty("lannovo.classStore", new File("target/classes").getAbsolutePath() + "/");
    Bus.getBus(env);
  }

  @AfterClass
  public static void close() {
    Bus.close();
  }

  @Test
  public void stubMadeAtRunTimeReturnsResultsAndRethrowsServerExceptions() throws Exception {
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
    Properties eref = (Properties) env.clone();
    eref.setProperty("lannovo.className", "lannovo.samples.dynamic.SimpleStub");
    eref.setProperty(Context.CLASS_ID, "nobody");
    lannovo.samples.dynamic.Simple stub =
        (lannovo.samples.dynamic.Simple) FileRegistry.loadStub(eref);
    long start = System.currentTimeMillis();
    try {
      stub.getAge();
      fail();
    } catch (TimeoutException e) {
      assertTrue(System.currentTimeMillis() - start
          >= Context.RETRANSMISSIONS * Context.TIMEOUT * Context.DELAY);
    }
    Thread.currentThread().interrupt();
    try {
      stub.getAge();
      fail();
    } catch (RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("InterruptedException"));
    }
    assertTrue(Thread.interrupted());
  }

  @Test
  public void retransmittedRequestIsAnsweredFromTheCache() throws Exception {
    CounterImpl counter = new CounterImpl(env);
    SessionTest.Events replies = new SessionTest.Events();
    Session conn = Bus.getBus(env);
    Hashtable filter = new Hashtable();
    filter.put("OBJ", counter.getUID() + ":RESULT");
    conn.subscribe(replies, filter);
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
  public void stubClassIsAskedFromTheObjectWhenTheClassPathLacksIt() throws Exception {
    Properties eref = new SimpleImpl(env).getERef();
    eref.setProperty("lannovo.className", "lannovo.samples.exception.AbsentStub");
    Simple stub = (Simple) FileRegistry.loadStub(eref);
    assertEquals(SimpleStub.class.getName(), stub.getClass().getName());
    assertNotSame(SimpleStub.class, stub.getClass());
    stub.setAge("5");
    assertEquals("5", stub.getAge());
  }
}
