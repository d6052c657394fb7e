/*
 * Loads a Simple reference from the shared config file, then sets and prints the age and prints a
 * merge result. A load failure exits with status -1.
 */
package lannovo.samples.dynamic;

/**
 * Client application
 */
public class SimpleClient {

  public static void main(String[] args)
      throws Exception {

	Simple client = null;
	try {
	  // Get the Simple object reference
      client = (Simple) lannovo.registry.FileRegistry.loadERef(
          "lannovo-config.xml");
	}
	catch (lannovo.exception.RemoteException ex) {
	  System.err.println("ERROR: Impossible to load object reference.\n" + ex);
      // Exiting here is required: client would otherwise stay null and the calls below would throw
      // NullPointerException.
      System.exit( -1);
	}

	// invoke remote methods
	try {
	  client.setAge("30");
	  String s = client.getAge();
      System.out.println(s);
      client.setAge("99");
      String res = client.merge(new Integer(3),"543",new Integer(33));
      System.out.println(res);
    }
    catch (lannovo.exception.RemoteException re) {
      re.printStackTrace();
	}

      // Runs whether or not a remote call failed, since the catch above only prints.
      client.close();

    System.exit(0);
  }
}
