package lannovo.samples.manycall;

import lannovo.Registry;
import lannovo.exception.NotSatisfiedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * This example shows the usage of the "multicall" granularity. This specific example uses the
 * manycall granularity.
 * 
 * This example shows the use of the two conditions available (MANYCALL_GLOBAL_CONDITION and
 * MANYCALL_LOCAL_CONDITION).
 */
public class VotingClient {

	public static void main(String[] args) throws Exception 
	{
		// Use the 'lannovo-config.xml' configuration file to set the object's environment
		Registry.loadRegistry("lannovo-config.xml");			
        Voting client = (Voting) Registry.lookup("p2p://voting");

		BufferedReader dis = new BufferedReader(new InputStreamReader(System.in));
			
		String input = "";
		System.out.println("Client loaded. Enter " +
				"'quit' to exit it, or <RETURN> to start ballot...");
		
		
		// An empty line starts a ballot; any other text except "quit" is ignored.
		while ((input = dis.readLine()) != null && input.equals("quit") == false) {
				if (input.equals("")) {
					System.out.println("Initiating ballot... We need at least 20 positive votes.");
					try {
						// Starts at 0 votes with a goal of 20; each vote adds 15, so at least two
						// targets must vote.
						Integer s = client.vote(new Integer(0), new Integer(20), "Party time!");
						System.out.println("Ballot result positive. Obtained " + 
							s + " votes.");
					} catch (NotSatisfiedException ne) {
							System.out.println("Ballot result negative.");
					}
				}
		}		
		client.close();
	}
}
