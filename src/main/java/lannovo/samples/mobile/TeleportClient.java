package lannovo.samples.mobile;

import lannovo.Registry;
import lannovo.samples.simple.SimpleImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

public class TeleportClient {

	public static void main(String[] args) 
	{
		try {
			Properties env = Registry.getEnvironment("lannovo-config.xml");
			// The environment is passed as a parameter to the remote object. 
			SimpleImpl server = new SimpleImpl(env);
			
			server.writeERef("lannovo-config.xml");

			Registry.loadRegistry("lannovo-config.xml");
			Registry.bind("p2p://simple", server); // Bind it in the registry


			BufferedReader dis = new BufferedReader(new InputStreamReader(System.in));
		
			System.out.println("Press any key to move this object to another location...");
		
			// Blocks until a line is entered; the typed text is discarded.
			dis.readLine();

			Teleport airport = (Teleport) Registry.lookup("p2p://teleport");
			// The SimpleImpl itself goes as the Serializable argument.
			airport.send(server);

			server.close();
        	airport.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
