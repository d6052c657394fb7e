/*
 * Loads a Simple reference from env.properties, sets age to "30" and prints it, then sets "99" and
 * prints the merge result before closing.
 */
package lannovo.samples.directcall;

import lannovo.exception.RemoteException;
import lannovo.registry.FileRegistry;

public class SimpleClient
{

    public static void main (String args[]) throws RemoteException
    {
	Simple s = null;

    try {
	    // If loading fails, the program exits with status -1.
	    s = (Simple) FileRegistry.loadERef("env.properties");
    } catch (RemoteException e) {
	    System.err.println("ERROR: Impossible to load object reference.");
	System.exit(-1);
    }

	try {
	    
	    s.setAge("30");

	    String ret = s.getAge();

	    System.out.println(ret);

	    s.setAge("99");

	    ret = s.merge(new Integer(3), "543", new Integer(33));

	    System.out.println(ret);
		
	} catch  (RemoteException e) {
        e.printStackTrace();
    }
    // Close is reached even after a remote exception was printed.
    s.close();
	System.exit(0);
    }
}
