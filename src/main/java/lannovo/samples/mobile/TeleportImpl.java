/*
 * Receives objects sent through the teleport service and restarts each one at this location by
 * calling init on it.
 */
package lannovo.samples.mobile;

import lannovo.LannovoRemoteObject;
import lannovo.ERemote;
import lannovo.exception.RemoteException;

import java.io.Serializable;
import java.util.Properties;

public class TeleportImpl extends LannovoRemoteObject
    implements Teleport 
{
    public TeleportImpl() {
        super();
    }

    public TeleportImpl(Properties env) throws RemoteException {
        super(env);
        System.out.println("[Teleport] object created.");
    }

    // Re-initializes the received object at this location
    public void send(Serializable ref) throws RemoteException {
        System.out.println("[send] called.");   
        
        // The argument must be an ERemote; anything else throws ClassCastException before init
        // runs.
        ERemote server = (ERemote)ref;
        server.init();
    }
}
