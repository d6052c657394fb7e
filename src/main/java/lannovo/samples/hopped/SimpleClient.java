/*
 * Loads the registry, looks up the service by the p2p name SimpleServer binds, and runs the set,
 * get and merge calls.
 */
package lannovo.samples.hopped;

/**
 * Client application
 */
public class SimpleClient {

  public static void main(String[] args)
      throws lannovo.exception.RemoteException   {
	Simple client = null;
    // Must come before lookup; because it sits outside the try, its RemoteException leaves main
    // through the throws clause.
    lannovo.Registry.loadRegistry("lannovo-config.xml");
    try {
	  // Get the Simple object reference
      client = (Simple) lannovo.Registry.lookup(
          "p2p://hopped.samples.example");
    }
	catch (lannovo.exception.RemoteException ex) {
	  ex.printStackTrace();
      System.err.println("ERROR: Impossible to load object reference.");
      System.exit( -1);
	}

	// invoke remote methods
	try {
	  client.setAge("30");
	  String s = client.getAge();
      System.out.println(s);
      client.setAge("99");
      // The hopped merge joins age, y, x and z, so after setAge("99") this prints "99 + 543 + 3 +
      // 33".
      String res = client.merge(new Integer(3),"543",new Integer(33));
      System.out.println(res);
    }
    catch (lannovo.exception.RemoteException re) {
      re.printStackTrace();
	}

      client.close();

    System.exit(0);
  }
}
