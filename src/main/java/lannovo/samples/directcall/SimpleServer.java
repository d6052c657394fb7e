/*
 * Creates the Simple object from env.properties, writes its reference back into that file for
 * clients, serves until one byte is read from standard input, then closes it.
 */
package lannovo.samples.directcall;

import lannovo.registry.FileRegistry;

import java.util.Properties;

public class SimpleServer 
{
    public static void main(String argv[])
    {
		try {
	    	Properties p = FileRegistry.getEnvironment("env.properties");
	    	SimpleImpl s = new SimpleImpl(p);
	    	s.writeERef("env.properties");
	    	System.in.read();
	    	s.close();
		}
		catch(Exception e) {
	    	e.printStackTrace();
		}
    }

}
