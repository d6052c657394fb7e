/*
 * Loads a Simple reference from the config file and calls the setter, the getter and merge. The
 * merge call shows a server-side failure arriving as a RemoteException.
 */
package lannovo.samples.exception;

/**
 * Client application
 */
public class SimpleClient {

  public static void main(String[] args)
      throws lannovo.exception.RemoteException   {

	Simple client = null;
	try {
	  // Get the Simple object reference
      client = (Simple) lannovo.registry.FileRegistry.loadERef(
          "lannovo-config.xml");
	}
	catch (lannovo.exception.RemoteException ex) {
	  // Exiting keeps the code below from dereferencing a null client.
	  System.err.println("ERROR: Impossible to load object reference.");
      System.exit( -1);
	}

	// invoke remote methods
	try {
	  client.setAge("30");
	  String s = client.getAge();
      System.out.println(s);
      client.setAge("99");
      // SimpleImpl.merge always throws MergeException, a RemoteException subtype, so the next
      // print is skipped and control goes to the catch below.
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
