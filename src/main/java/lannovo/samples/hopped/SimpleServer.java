/*
 * Builds the service from the config environment and binds it under the p2p name the client looks
 * up. It then serves until standard input yields a byte.
 */
package lannovo.samples.hopped;

public class SimpleServer {

  public static void main(String[] args) {
    try {
      java.util.Properties env = lannovo.Registry.getEnvironment("lannovo-config.xml");
      SimpleImpl server = new SimpleImpl(env);
      lannovo.Registry.bind("p2p://hopped.samples.example", server);
      System.in.read();
      server.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
