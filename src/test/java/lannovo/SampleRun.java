/*
 * Sets up a temporary run folder holding config/'s two settings files, with the port changed to a
 * free one and the class store changed to an absolute path. It then starts Java programs there as
 * child processes that use this JVM's class path. Each Program has a daemon thread that copies the
 * child's merged output into a buffer, which tests poll with await. Closing the run kills every
 * program it started.
 */
package lannovo;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A run folder holding the settings of config/ on a free port, and programs started in it. */
class SampleRun implements AutoCloseable {

  /**
   * A fresh temporary directory for each run, so runs don't share settings or generated files.
   */
  final File dir;
  final int port;
  private final List<Program> programs = new ArrayList<Program>();

  SampleRun() throws IOException {
    dir = Files.createTempDirectory("lannovo-run").toFile();
    // The port is picked by the system and released at once, so the programs can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    String classes = new File("target/classes").getAbsolutePath() + "/";
    for (String name : new String[] {"lannovo-config.xml", "env.properties"}) {
      String text = new String(Files.readAllBytes(Paths.get("config", name)));
      // The settings in config/ name port 9701 and a class store relative to their own folder.
      // Both are rewritten so that programs started in the run folder find a free port and the
      // built classes.
      text = text.replace("9701", "" + port).replace("../../target/classes/", classes);
      Files.write(dir.toPath().resolve(name), text.getBytes());
    }
  }

  Path file(String name) {
    return dir.toPath().resolve(name);
  }

  Program start(String mainClass, String... args) throws IOException {
    List<String> cmd = new ArrayList<String>();
    // Uses the same java binary and class path as the test, so children load the same classes.
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(mainClass);
    for (String a : args)
      cmd.add(a);
    // The working directory is the run folder, where the programs find the rewritten settings.
    // Error output is merged into standard output, so await also sees errors.
    Program p = new Program(new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .start());
    programs.add(p);
    return p;
  }

  public void close() {
    // Killed forcibly, because servers don't end on their own.
    for (Program p : programs)
      p.process.destroyForcibly();
  }

  /** A started program: what it printed so far, and its standard input. */
  static class Program {
    final Process process;
    /**
     * A StringBuffer, since the reader thread appends to it while the test thread reads it.
     */
    private final StringBuffer out = new StringBuffer();
    private final PrintWriter in;

    Program(Process process) {
      this.process = process;
      // Auto-flush makes each typed line reach the child at once.
      this.in = new PrintWriter(process.getOutputStream(), true);
      Thread t = new Thread(() -> {
        try (BufferedReader r = new BufferedReader(
            new InputStreamReader(process.getInputStream()))) {
          for (String line; (line = r.readLine()) != null;)
            out.append(line).append('\n');
        } catch (IOException e) {
        }
      });
      // A daemon thread, so a reader still blocked on a live child never keeps the JVM running.
      t.setDaemon(true);
      t.start();
    }

    void type(String line) {
      in.println(line);
    }

    String output() {
      return out.toString();
    }

    /** Waits until the program has printed text; fails with what it printed. */
    String await(String text) throws InterruptedException {
      // Gives the program up to 40 seconds to print the text, checking every 100 ms.
      long end = System.currentTimeMillis() + 40000;
      while (!out.toString().contains(text)) {
        if (System.currentTimeMillis() > end)
          fail("Waited for \"" + text + "\"; the program printed:\n" + out);
        Thread.sleep(100);
      }
      return out.toString();
    }
  }
}
