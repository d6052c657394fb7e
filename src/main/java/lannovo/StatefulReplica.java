/*
 * Contract for objects that load their remote state, possibly failing, and then expose it as a
 * Serializable.
 */
package lannovo;

import lannovo.exception.RemoteException;

import java.io.Serializable;

public interface StatefulReplica {
	public void loadRemoteObjectState() throws RemoteException;
	public Serializable getRemoteObjectState();
}
