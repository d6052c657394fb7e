package lannovo.samples.listener;

import lannovo.Registry;

/**
 * Example used to show the usage of the "listener" granularity.
 * This granularity is the one used to indicate that the defined method is an event listener method
 * (i.e. addEventListener or removeEventListener).
 */
public class SpriteClient1 {

	public static void main(String[] args) throws Exception 
	{
		// Use the 'lannovo-config.xml' configuration file to set the object's environment
		Registry.loadRegistry("lannovo-config.xml");			
        Sprite client = (Sprite) Registry.lookup("p2p://sprite");
		
		client.setX("30");
		
		String s = client.getX();
		System.out.println(s);
		client.close();
		System.exit(0);
	}
}
