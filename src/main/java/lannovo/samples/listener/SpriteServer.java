package lannovo.samples.listener;

import lannovo.Registry;

import java.util.Properties;

/**
 * This example shows the usage of the "listener" granularity.
 * This granularity is the one used to indicate that the defined method is an event listener method
 * (i.e. addEventListener or removeEventListener).
 */
public class SpriteServer {

	public static void main(String[] args) throws Exception {

		Properties env = Registry.getEnvironment("lannovo-config.xml");
		// The environment is passed as a parameter to the remote object. 
		SpriteImpl server = new SpriteImpl("hey boy, hey girl!", env);
		Registry.bind("p2p://sprite", server); // Bind it in the registry
		// Keeps the object bound until a byte is read from standard input.
		System.in.read();		
		server.close();
	}

}
