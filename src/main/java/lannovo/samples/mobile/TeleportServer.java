package lannovo.samples.mobile;

import lannovo.Registry;

import java.util.Properties;

public class TeleportServer {

	public static void main(String[] args) 
	{
		// Create & export a remote object
		try {

			Properties env = Registry.getEnvironment("lannovo-config.xml");
			TeleportImpl server = new TeleportImpl(env);
			// Writes its reference to a separate file from the one it reads its environment from.
			server.writeERef("teleport-config.xml");
			Registry.bind("p2p://teleport", server); // Bind it in the registry

        	
			// Keeps the object bound until a byte is read; it is never closed.
			System.in.read();
		} catch (Exception e) { e.printStackTrace(); }
    }

}
