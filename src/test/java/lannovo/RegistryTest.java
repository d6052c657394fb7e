/*
 * Checks the Registry's naming, plain, secured, URL, index and listener calls against a live ring.
 * Setup writes the settings to an XML file that Registry.loadRegistry reads, and opens a second
 * session from the same settings. The test methods share that registry and that second session.
 * Several of them read back through it to show that a value reached the second node's storage as
 * well as this one.
 */
package lannovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bunshin.RemoteListener;
import bunshin.util.ResultSortedQueue;

import lannovo.core.pastry.Id;
import lannovo.core.pastry.LannovoConnection;
import lannovo.exception.NotBoundException;
import lannovo.exception.RemoteException;
import lannovo.util.Bus;
import lannovo.util.HashGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every Registry call, on this process's node, with a second node of the ring storing too. */
public class RegistryTest {

  /**
   * Settings shared by every test here: the registry's node and the second session are both built
   * from them.
   */
  static Properties env = new Properties();
  /**
   * The second session, kept open for the whole class so that replicated() can read its storage.
   */
  static LannovoConnection other;

  @BeforeClass
  public static void registry() throws Exception {
    // Opening a socket on port 0 lets the system pick a free port. The socket is closed before the
    // node binds that port.
    try (ServerSocket s = new ServerSocket(0)) {
      env.setProperty("lannovo.port", "" + s.getLocalPort());
    }
    env.setProperty("lannovo.host", "localhost");
    env.setProperty("lannovo.sessionClass", "lannovo.core.pastry.LannovoConnection");
    env.setProperty("lannovo.underlyingDHT", "bunshin");
    env.setProperty("lannovo.className", "none");
    // The class store is given as an absolute directory ending in a slash.
    env.setProperty("lannovo.classStore", new File("target/classes").getAbsolutePath() + "/");
    // The registry is loaded from a file, so the settings are stored to a temporary XML properties
    // file first.
    File config = File.createTempFile("lannovo-config", ".xml");
    try (FileOutputStream out = new FileOutputStream(config)) {
      env.storeToXML(out, null);
    }
    Registry.loadRegistry(config.getPath());
    // Opened only after the registry, so this session joins a ring that already exists.
    other = (LannovoConnection) SessionFactory.createSession(env);
  }

  @AfterClass
  public static void close() throws Exception {
    other.close();
    // Closes the second session first, then takes this process's node off the ring.
    Registry.leave();
  }

  private static Id id(String s) {
    // Keys are made from the raw bytes of the string, so equal strings always give equal ids.
    return new Id(s.getBytes());
  }

  /** The other node holds the value too. */
  private static void replicated(String context, Id key, String field) {
    // A null from the second node's own store fails the test.
    assertNotNull(other.getDHT().get(context, key, field));
  }

  @Test
  public void naming() throws Exception {
    RemoteCallTest.CounterImpl counter = new RemoteCallTest.CounterImpl(env);
    Registry.bindRoot();
    Registry.bind("p2p://test/counter", counter);
    try {
      // A second bind of a name that is already taken must throw. Only rebind replaces the
      // binding.
      Registry.bind("p2p://test/counter", counter);
      fail();
    } catch (RemoteException e) {
    }
    assertEquals(1, ((RemoteCallTest.Counter) Registry.lookup("p2p://test/counter")).next());
    Registry.rebind("p2p://test/counter", new RemoteCallTest.CounterImpl(env));
    assertEquals(1, ((RemoteCallTest.Counter) Registry.lookup("p2p://test/counter")).next());
    Registry.bind("p2p://test/env", counter.getERef());
    Registry.bind("p2p://other", counter.getERef());
    assertEquals(2, Registry.list("p2p://test/").size());
    assertTrue(Registry.list("p2p://test/").contains("p2p://test/env"));
    // Binding an ERef stores a Properties object, and its class id is the uid of the object it
    // points to.
    assertEquals(counter.getUID(),
        ((Properties) Registry.lookupSer("p2p://test/env")).getProperty(Context.CLASS_ID));
    Registry.unbind("p2p://test/env");
    assertFalse(Registry.list("p2p://").contains("p2p://test/env"));
    try {
      Registry.lookup("p2p://test/env");
      fail();
    } catch (NotBoundException e) {
    }
    // The binding is made in the "community" context, so the lookup must name that context and the
    // stub class to build.
    Registry.bindSer("community", "p2p://member", counter.getERef());
    RemoteCallTest.Counter member = (RemoteCallTest.Counter) Registry.lookup("p2p://member",
        "community", RemoteCallTest.Counter.class.getName() + "Stub");
    assertEquals(2, member.next());
  }

  @Test
  public void serializableValues() throws Exception {
    assertTrue(Registry.bindSer(id("k1"), "by id"));
    assertTrue(Registry.bindSer("k2", "by string"));
    assertTrue(Registry.bindSer("ctx", id("k3"), "in a context"));
    // A value bound without a context is found under the "lannovo" context.
    assertEquals("by id", Registry.lookupSer("lannovo", id("k1")));
    assertEquals("by string", Registry.lookupSer("k2"));
    assertEquals("in a context", Registry.lookupSer("ctx", id("k3")));
    // The same key in another context finds nothing, so contexts keep separate stores.
    assertNull(Registry.lookupSer("other", id("k3")));
    replicated("ctx", id("k3"), "value");

    LinkedBlockingQueue<Object> outcomes = new LinkedBlockingQueue<Object>();
    // The callback receives Boolean true once the store has been done. The queue lets the test
    // wait up to five seconds for it.
    Registry.bindSer("ctx", id("k4"), "in a field", "f", stored -> outcomes.add(stored));
    assertEquals(true, outcomes.poll(5, TimeUnit.SECONDS));
    assertEquals("in a field", Registry.lookupSer("ctx", id("k4"), "f"));
    Registry.lookupSer("ctx", id("k4"), "f", value -> outcomes.add(value));
    assertEquals("in a field", outcomes.poll(5, TimeUnit.SECONDS));
    Registry.removeSer("ctx", id("k4"), "f", removed -> outcomes.add(removed));
    assertEquals(true, outcomes.poll(5, TimeUnit.SECONDS));
    assertNull(Registry.lookupSer("ctx", id("k4"), "f"));
    // The key-only and string-only forms of removeSer remove from the same default context that
    // bindSer used.
    Registry.removeSer(id("k1"));
    Registry.removeSer("k2");
    assertNull(Registry.lookupSer("lannovo", id("k1")));
  }

  @Test
  public void secureValues() throws Exception {
    // The password given when binding is needed to read the value back. A wrong one throws
    // RemoteException.
    assertTrue(Registry.bindSecure("ctx", id("s"), "secret", "pw"));
    assertEquals("secret", Registry.lookupSecure("ctx", id("s"), "pw"));
    try {
      Registry.lookupSecure("ctx", id("s"), "wrong");
      fail();
    } catch (RemoteException e) {
    }
    // Binding over a taken key with a different password returns false rather than throwing.
    assertFalse(Registry.bindSecure("ctx", id("s"), "taken", "wrong"));
    // With the trailing false, the value can be read with any password.
    assertTrue(Registry.bindSecure("ctx", id("open"), "readable", "pw", false));
    assertEquals("readable", Registry.lookupSecure("ctx", id("open"), "any"));
  }

  @Test
  public void urlsLinksAndCollections() throws Exception {
    URL url = new URL("http://example.org/page");
    Registry.insertURL("web", id("page"), url, "href");
    assertEquals(url, Registry.lookupURL("web", id("page"), "href"));
    assertTrue(Registry.getOutgoingLinks("web", id("page")).contains(url));
    // Incoming links are looked up under the id built from the hash of the URL's text, so idBytes
    // rebuilds that id here.
    assertTrue(Registry.getIncomingLinks("web",
        (lannovo.core.Id) new Id(idBytes(url.toString()))).contains(id("page")));

    // true adds a value to the set and false removes it. A is added, then b and c, then b is
    // removed, which leaves [a, c] in the order they were added.
    Registry.modify("web", id("set"), "a", "tags", true);
    Registry.modify("web", id("set"), Arrays.asList("b", "c"), "tags", true);
    Registry.modify("web", id("set"), "b", "tags", false);
    assertEquals(Arrays.asList("a", "c"), Registry.lookupSer("web", id("set"), "tags"));
  }

  /** The bytes of the hash that String keys are stored under. */
  private static byte[] idBytes(String s) {
    // Reads the hash's text two hex digits at a time: "0a1f" would give the bytes 0x0a and 0x1f.
    // An odd final digit would be dropped.
    String hex = HashGenerator.generateHash(s).toString();
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  /**
   * Static, so the listener lambda can add to it. It collects the values the listener is told
   * about.
   */
  static final LinkedBlockingQueue<Serializable> changes = new LinkedBlockingQueue<Serializable>();

  @Test
  public void remoteListenersHearChanges() throws Exception {
    // The listener watches only the "value" field of the watched key.
    Registry.setRemoteListener("ctx", id("watched"),
        (RemoteListener) (context, key, field, value) -> changes.add(value), "value");
    Registry.bindSer("ctx", id("watched"), "v1");
    assertEquals("v1", changes.poll(5, TimeUnit.SECONDS));
    // After removal, a one-second wait that finds nothing shows that the second bind reached no
    // listener. The clear drops anything left over from before.
    Registry.removeRemoteListener("ctx", id("watched"), "value");
    changes.clear();
    Registry.bindSer("ctx", id("watched"), "v2");
    assertNull(changes.poll(1, TimeUnit.SECONDS));
  }

  @Test
  public void indexSortsBySecondKey() throws Exception {
    // The fourth argument is the sort key. Quince is removed again, so the query sees apple (1)
    // and pear (2) in that order.
    Registry.insert("idx", "fruit", "pear", 2);
    Registry.insert("idx", "fruit", "apple", 1);
    Registry.insert("idx", "fruit", "quince", 3);
    Registry.remove("idx", "fruit", "quince");
    ResultSortedQueue q = Registry.query("idx", "fruit");
    assertEquals(Arrays.asList("apple", "pear"), Arrays.asList(q.keySet().toArray()));
    // Each key maps to the sort key it was inserted with.
    assertEquals(1, q.get("apple"));
  }

  @Test
  public void storageReplicaAndContextInfo() throws Exception {
    Registry.setInfoContext("info", "/a/b", "http://example.org",
        new URL[] {new URL("http://example.org/1")});
    // Context information is stored under the id built from the hash of the context name.
    Id key = new Id(idBytes("info"));
    assertEquals("/a/b", Registry.lookupSer("info", key, "path"));
    // The URL array comes back as a List.
    assertEquals(Arrays.asList(new URL("http://example.org/1")),
        Registry.lookupSer("info", key, "urls"));
    // The value may sit in this node's own storage or in its replica store, so the two tables are
    // merged before the check. Their keys have the form context/key/field.
    Hashtable here = new Hashtable(Registry.getStorageInfo());
    here.putAll(Registry.getReplicaInfo());
    assertTrue(here.containsKey("info/" + key + "/path"));
    assertTrue(Registry.isConnected());
    assertNotNull(Registry.getConnection());
  }
}
