package lannovo.samples.manycall;

import lannovo.Registry;
import lannovo.exception.NotBoundException;

import java.util.Properties;

/**
 * This example shows the usage of the "multicall" granularity. This specific example uses the
 * manycall granularity.
 */
public class VotingServer {

    public static void main(String[] args) {
        VotingImpl server = null;
        Properties objProps = null;
        try {
            Registry.loadRegistry("lannovo-config.xml");
            Properties env = Registry.getConnectionProperties();
            try {
                // Loading previously serialized properties of the object
                objProps = (Properties) Registry.lookupSer("p2p://voting");
                // create the object with the serialized data
                server = new VotingImpl(objProps);
            }
            // Nothing is bound under the given URI yet
            catch (NotBoundException ne) {
                // default object creation with the given environment
                server = new VotingImpl(env);
                objProps = env;
                // Binds only on first creation; a restored object is not bound again here.
                Registry.bind("p2p://voting", server); // Bind it in the registry
            }
            System.in.read();
            server.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
