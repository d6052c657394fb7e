/*
 * Runs each sample as separate processes inside a SampleRun. A server is started and awaited until
 * it prints that it is ready, then the run pauses a moment before clients are started. The checks
 * look for fixed text in the clients' output. Some tests also join the run's ring from this JVM,
 * through Registry.loadRegistry or the Bus, and call the sample objects directly. Those tests
 * close the Registry or the Bus in finally, so the next test starts without them.
 */
package lannovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lannovo.activation.ActivatorClient;
import lannovo.registry.FileRegistry;
import lannovo.samples.simple.Simple;
import lannovo.util.Bus;

import java.util.Properties;

import org.junit.Test;

/** Each sample's programs, started in separate processes as the README says. */
public class SamplesTest {

  private static final String S = "lannovo.samples.";

  /**
   * The ready message appears before the object can be reached from other nodes, so callers wait
   * an extra 1.5 seconds.
   */
  private static void settle() throws InterruptedException {
    Thread.sleep(1500);
  }

  /** Starts server, waits until it is up, then runs client to its end. */
  private static String serveAndCall(SampleRun run, String server, String ready, String client)
      throws Exception {
    // Blocks until the server prints its ready text, then runs the client to its end and returns
    // everything it printed.
    run.start(S + server).await(ready);
    settle();
    SampleRun.Program c = run.start(S + client);
    c.process.waitFor();
    return c.output();
  }

  /** The dynamic sample's server and, once it is up, the interceptor of its calls. */
  private static SampleRun.Program interceptedServer(SampleRun run) throws Exception {
    // The interceptor is started only once the server's object exists and has settled. Its "Enter
    // 'quit'" prompt shows that it is in place.
    run.start(S + "dynamic.SimpleServer").await("[Simple] object created.");
    settle();
    SampleRun.Program interceptor = run.start(S + "interception.LogInterceptorServer");
    interceptor.await("Enter 'quit'");
    settle();
    return interceptor;
  }

  @Test
  public void directcall() throws Exception {
    try (SampleRun run = new SampleRun()) {
      String out = serveAndCall(run, "directcall.SimpleServer", "[Simple] object created.",
          "directcall.SimpleClient");
      // With no interceptor, the client's outputs are 30 and the merged string "99 + 543 + 3 +
      // 33".
      assertTrue(out, out.contains("\n30\n99 + 543 + 3 + 33\n"));
    }
  }

  @Test
  public void clientStartedBeforeItsServerSaysSoAndEnds() throws Exception {
    try (SampleRun run = new SampleRun()) {
      SampleRun.Program c = run.start(S + "directcall.SimpleClient");
      // With no server, the client must end on its own within 30 seconds rather than hang, with
      // exit status 255 and an error message.
      assertTrue(c.output(), c.process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
      assertTrue(c.output(), c.output().contains("ERROR: Impossible to load object reference."));
      assertEquals(255, c.process.exitValue());
    }
  }

  @Test
  public void dynamicStubMadeAtRunTime() throws Exception {
    try (SampleRun run = new SampleRun()) {
      String out = serveAndCall(run, "dynamic.SimpleServer", "[Simple] object created.",
          "dynamic.SimpleClient");
      assertTrue(out, out.contains("\n30\n99 + 543 + 3 + 33\n"));
    }
  }

  @Test
  public void exceptionComesBackFromTheServer() throws Exception {
    try (SampleRun run = new SampleRun()) {
      String out = serveAndCall(run, "exception.SimpleServer", "[Simple] object created.",
          "exception.SimpleClient");
      assertTrue(out, out.contains("\n30\nlannovo.samples.exception.MergeException: "
          + "Internal failure in merge() method!!!"));
    }
  }

  @Test
  public void hoppedCallsThroughTheRegistry() throws Exception {
    try (SampleRun run = new SampleRun()) {
      String out = serveAndCall(run, "hopped.SimpleServer", "[Simple] object created.",
          "hopped.SimpleClient");
      // Checked as two separate lines here, since the hopped client may print other text between
      // them.
      assertTrue(out, out.contains("\n30\n") && out.contains("\n99 + 543 + 3 + 33\n"));
    }
  }

  @Test
  public void inheritance() throws Exception {
    try (SampleRun run = new SampleRun()) {
      // The server's ready text is the word "created." followed by a blank line and a line of
      // dashes.
      run.start(S + "inheritance.AnimalServer").await("created.\n\n----");
      settle();
      SampleRun.Program farm = run.start(S + "inheritance.AnimalFarm");
      farm.process.waitFor();
      String out = farm.output();
      // The farm gets a stub of each class and prints each one's class name and its talk.
      for (String talk : new String[] {"Animal", "Dog", "Cat", "Parrot", "MutantParrot"})
        assertTrue(out, out.contains("I am a " + talk + "Stub"));
      assertTrue(out, out.contains("talking: blah\n") && out.contains("talking: arf arf\n")
          && out.contains("talking: meoooow\n") && out.contains("talking: cabron cabron\n")
          && out.contains("talking: cabron cabron bleaghhh\n"));
      // The client runs after the farm and makes the animal talk through the registry.
      SampleRun.Program client = run.start(S + "inheritance.AnimalClient");
      client.process.waitFor();
      assertTrue(client.output(), client.output().contains("Let the animal talk now: meoooow\n"));
    }
  }

  @Test
  public void listenerHearsTheEventsOfAnotherClient() throws Exception {
    try (SampleRun run = new SampleRun()) {
      run.start(S + "listener.SpriteServer").await("[Sprite] object created.");
      settle();
      // The listening client is started before the one that sends events, and must report that it
      // is online first.
      SampleRun.Program listening = run.start(S + "listener.SpriteClient2");
      listening.await("online.");
      settle();
      SampleRun.Program c1 = run.start(S + "listener.SpriteClient1");
      c1.process.waitFor();
      assertTrue(c1.output(), c1.output().contains("\n30\n"));
      // The value 30 set by the first client has to reach the second client's listener.
      listening.await("I am a listener and I am listening this: 30");
    }
  }

  @Test
  public void aListenerRemovedAndAddedAgainHearsEachEventOnce() throws Exception {
    try (SampleRun run = new SampleRun()) {
      run.start(S + "listener.SpriteServer").await("[Sprite] object created.");
      settle();
      // This JVM joins the run's ring with the run's settings and calls the sprite directly.
      Registry.loadRegistry(run.file("lannovo-config.xml").toString());
      lannovo.samples.listener.Sprite sprite =
          (lannovo.samples.listener.Sprite) Registry.lookup("p2p://sprite");
      java.util.List<java.io.Serializable> heard = new java.util.Vector<java.io.Serializable>();
      lannovo.listener.BasicListener listener = heard::add;
      Class event = lannovo.samples.listener.SpriteEvent.class;
      // Starts with a removal while nothing is registered, then removes and adds once more.
      // Exactly one registration must be left, so the single setX gives one event, not none or
      // two.
      sprite.removeSpriteListener(event, listener);
      sprite.addSpriteListener(event, listener);
      sprite.removeSpriteListener(event, listener);
      sprite.addSpriteListener(event, listener);
      settle();
      sprite.setX("7");
      settle();
      assertEquals(1, heard.size());
    } finally {
      // Leaves the ring even when an assertion fails. This runs after the run's programs are
      // already killed.
      Registry.leave();
    }
  }

  @Test
  public void manycallNeedsTwoVoters() throws Exception {
    try (SampleRun run = new SampleRun()) {
      run.start(S + "manycall.VotingServer").await("[Voting] object created.");
      settle();
      SampleRun.Program client = run.start(S + "manycall.VotingClient");
      client.await("to start ballot...");
      // Each empty line stands for the Enter key the client waits for before a ballot.
      client.type("");
      // With one voting server the ballot fails. A second server is started before the next
      // ballot, which then gets 30 votes.
      client.await("Ballot result negative.");
      run.start(S + "manycall.VotingServer").await("[Voting] object created.");
      settle();
      client.type("");
      client.await("Ballot result positive. Obtained 30 votes.");
    }
  }

  @Test
  public void mobileObjectIsServedWhereItMoved() throws Exception {
    try (SampleRun run = new SampleRun()) {
      SampleRun.Program server = run.start(S + "mobile.TeleportServer");
      server.await("[Teleport] object created.");
      settle();
      SampleRun.Program client = run.start(S + "mobile.TeleportClient");
      client.await("to another location...");
      client.type("");
      client.process.waitFor();
      // The client moved the object; the server's "[send] called." shows the move reached it.
      server.await("[send] called.");
      // The moved object is found through the ERef in the run's settings, loaded in this JVM.
      Properties eref = FileRegistry.getEnvironment(run.file("lannovo-config.xml").toString());
      Simple moved = (Simple) FileRegistry.loadERef(eref);
      try {
        moved.setAge("40");
        assertEquals("40", moved.getAge());
        // The original server process prints that getAge ran, so the call really reached it and
        // was not answered in this JVM.
        server.await("[getAge] called.");
      } finally {
        // Closes the shared Bus session, whichever call opened it, so later tests start from
        // scratch.
        Bus.close();
      }
    }
  }

  @Test
  public void interceptorChangesCallsUntilRemoved() throws Exception {
    try (SampleRun run = new SampleRun()) {
      SampleRun.Program interceptor = interceptedServer(run);
      SampleRun.Program c = run.start(S + "dynamic.SimpleClient");
      c.process.waitFor();
      // While the interceptor is in place, the outputs change to 32 and a merge marked as
      // intercepted. After "quit" they must return to 30 and the plain merge.
      assertTrue(c.output(), c.output().contains("\n32\n101 + merge intercepted ;-) + 3 + 33\n"));
      interceptor.type("quit");
      interceptor.await("Removing interceptor...");
      settle();
      c = run.start(S + "dynamic.SimpleClient");
      c.process.waitFor();
      assertTrue(c.output(), c.output().contains("\n30\n99 + 543 + 3 + 33\n"));
    }
  }

  @Test
  public void callsGoStraightToTheObjectWhenTheInterceptorDies() throws Exception {
    try (SampleRun run = new SampleRun()) {
      SampleRun.Program interceptor = interceptedServer(run);
      // Kills the interceptor without letting it remove itself, so calls have to find their way to
      // the object.
      interceptor.process.destroyForcibly().waitFor();
      settle();
      SampleRun.Program c = run.start(S + "dynamic.SimpleClient");
      // The client gets 60 seconds: it may wait out retries toward the dead interceptor before
      // reaching the object.
      assertTrue(c.output(), c.process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
      assertTrue(c.output(), c.output().contains("\n30\n99 + 543 + 3 + 33\n"));
    }
  }

  @Test
  public void activatorActivatesAnObjectOnAnotherNode() throws Exception {
    try (SampleRun run = new SampleRun()) {
      SampleRun.Program other = run.start(S + "directcall.SimpleServer");
      other.await("[Simple] object created.");
      Properties env = FileRegistry.getEnvironment(run.file("lannovo-config.xml").toString());
      try {
        Session conn = Bus.getBus(env);
        // With only this node and the server's node in the ring, the first neighbour is the
        // server's node.
        lannovo.core.NodeHandle there =
            (lannovo.core.NodeHandle) conn.getNeighbourSet(1).iterator().next();
        LannovoRemoteObject object = new lannovo.samples.hopped.SimpleImpl(env);
        ActivatorClient activator = conn.getActivator();
        // The object is created here but not yet active on the other node. After activate it must
        // be active there, and that node prints the activation.
        assertFalse(activator.isAlreadyActive(there, object.getUID()));
        activator.activate(there, object);
        assertTrue(activator.isAlreadyActive(there, object.getUID()));
        other.await("Object " + object.getUID() + " dynamically activated.");
      } finally {
        Bus.close();
      }
    }
  }

  @Test
  public void filtercWritesTheSkeletonOfTheFilteredInterface() throws Exception {
    try (SampleRun run = new SampleRun()) {
      // Filterc runs in the run folder, so the skeleton it writes, FilterSampleSkel.java, lands
      // there.
      run.start("lannovo.generation.Filterc", FilterSample.class.getName()).process.waitFor();
      String skel = new String(java.nio.file.Files.readAllBytes(
          run.file("FilterSampleSkel.java")));
      assertTrue(skel, skel.contains("class FilterSampleSkel"));
      assertTrue(skel, skel.contains("greet") && skel.contains("wave"));
      // Array types must appear in full in the method header and in the cast of the argument, for
      // example int[] p0 and (int[])args.elementAt(0).
      assertTrue(skel, skel.contains("public java.lang.String[] names(int[] p0)")
          && skel.contains("(int[])args.elementAt(0)"));
      assertTrue(skel, skel.contains("\treturn null;\n\t}\n\treturn null;\n}"));
      assertTrue(skel, skel.contains("catch(RemoteException ex){\n\t\tHashtable mesg"));
      assertTrue(skel, skel.contains("r.join();") && skel.contains("} else if (!resultArrived){"));
    }
  }

  @Test
  public void hoppedCallsInARowActivateOneCopyOnTheCallersNode() throws Exception {
    java.io.PrintStream out = System.out;
    java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    try (SampleRun run = new SampleRun()) {
      run.start(S + "hopped.SimpleServer").await("[Simple] object created.");
      settle();
      // Catches what this JVM prints while it joins the ring and makes the calls. The real stream
      // is restored in finally.
      System.setOut(new java.io.PrintStream(printed, true));
      Registry.loadRegistry(run.file("lannovo-config.xml").toString());
      lannovo.samples.hopped.Simple simple =
          (lannovo.samples.hopped.Simple) Registry.lookup("p2p://hopped.samples.example");
      simple.setAge("41");
      // Two calls in a row. Two pauses give any second activation time to be printed.
      simple.setAge("42");
      settle();
      settle();
      assertEquals(printed.toString(), 1,
          printed.toString().split("dynamically activated.", -1).length - 1);
    } finally {
      System.setOut(out);
      Registry.leave();
    }
  }

  @Test
  public void hoppedReplicaServesCallsWhenTheServerIsGone() throws Exception {
    try (SampleRun run = new SampleRun()) {
      SampleRun.Program server = run.start(S + "hopped.SimpleServer");
      server.await("[Simple] object created.");
      settle();
      Registry.loadRegistry(run.file("lannovo-config.xml").toString());
      try {
        lannovo.samples.hopped.Simple simple =
            (lannovo.samples.hopped.Simple) Registry.lookup("p2p://hopped.samples.example");
        String uid = simple.getERef().getProperty(Context.CLASS_ID);
        simple.setAge("41");
        // Waits up to 50 × 100 ms = 5 s for the call to leave an active copy of the object on this
        // node.
        for (int i = 0; i < 50 && !Registry.getConnection().containsActiveObject(uid); i++)
          Thread.sleep(100);
        assertTrue(Registry.getConnection().containsActiveObject(uid));
        // Once the server is gone, only the copy on this node can answer, and it still holds the
        // 41 set before.
        server.process.destroyForcibly().waitFor();
        settle();
        assertEquals("41", simple.getAge());
      } finally {
        Registry.leave();
      }
    }
  }
}
