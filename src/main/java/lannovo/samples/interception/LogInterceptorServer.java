package lannovo.samples.interception;

import lannovo.Registry;
import lannovo.registry.FileRegistry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * This sample interceptor only prints out messages on the server's standard output, as a proof 
 * of concept.
 */
public class LogInterceptorServer {

	public static void main(String[] args) {
		try {
			Properties p = Registry.getEnvironment("lannovo-config.xml");
			// Load the interceptor and bind it to the registry
			LogInterceptorImpl server = (LogInterceptorImpl)FileRegistry.loadInterceptor(p, "lannovo.samples.interception.LogInterceptorImpl");

			BufferedReader dis = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("Enter 'quit' to remove the interceptor...");
		
			String input = "";
			while (!( input = dis.readLine()).equals("quit"));
			System.out.println("Removing interceptor...");
			// The interceptor is removed before close, and a further key press is awaited in
			// between.
			server.removeInterceptor();
			System.in.read();
		
			server.close();
			System.exit(0);	
		} catch (Exception e) {e.printStackTrace();}
	}

}
