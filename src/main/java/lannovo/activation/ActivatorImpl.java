/*
 * Server side of Activator, answering from the active objects reached through the inherited conn
 * field. activate calls init on the received object before registering it under its UID, so an
 * exception from init leaves the object unregistered. Component instances supply their UID
 * directly; any other object must be both ERemote and EventServer, otherwise a ClassCastException
 * is thrown before anything is registered.
 */
package lannovo.activation;

import lannovo.LannovoRemoteObject;
import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.core.NodeHandle;
import lannovo.exception.RemoteException;

import java.io.Serializable;
import java.util.Properties;

import org.planet.p2pcm.Component;

public class ActivatorImpl extends LannovoRemoteObject implements Activator {

	public ActivatorImpl() {
	}

	public ActivatorImpl(Properties connEnv) throws RemoteException {
		super(connEnv);
		System.out.println("Lannovo Dynamic Activation algorithms online.");

	}

	public boolean isAlreadyActive(NodeHandle nh, String objectId)
			throws RemoteException {

		if (conn.containsActiveObject(objectId)) {
			System.out.println("CONTE LA CLAU: " + objectId);
			return true;
		} else {
			System.out.println("NO CONTE LA CLAU: " + objectId);
			return false;
		}

	}

	public void activate(NodeHandle nh, Serializable objectData)
			throws RemoteException {

		if (objectData instanceof Component) {

			Component com = (Component) objectData;
			com.init();
			conn.addActiveObject(com.getUID(), (ERemote) com);
			System.out.println("Component instance " + com.getUID()
					+ " dynamically activated.");

		} else {

			ERemote obj = (ERemote) objectData;
			obj.init();
			conn.addActiveObject(((EventServer) obj).getUID(), obj);
			System.out.println("Object " + ((EventServer) obj).getUID()
					+ " dynamically activated.");

		}		

	}
}
