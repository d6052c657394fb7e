/*
 * Builds the service from the config file's environment and writes its reference into that same
 * file. It then serves until standard input yields a byte.
 */
package lannovo.samples.dynamic;

import java.util.Properties;

public class SimpleServer {

  public static void main(String[] args) {
    try {
      Properties env = lannovo.Registry.getEnvironment("lannovo-config.xml");
      SimpleImpl server = new SimpleImpl(env);
      server.writeERef("lannovo-config.xml");
      System.in.read();
      server.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
