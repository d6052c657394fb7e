/*
 * Builds the exception-sample service from the config environment and writes its reference into
 * the config file. It then serves until a byte arrives on standard input.
 */
package lannovo.samples.exception;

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
