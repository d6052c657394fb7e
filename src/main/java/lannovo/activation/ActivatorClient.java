/*
 * Wraps a remote Activator reference obtained from FileRegistry using the given properties. If
 * that lookup fails, the constructor only logs and leaves client null; close checks for this, but
 * isAlreadyActive and activate would then throw NullPointerException. isAlreadyActive also maps a
 * RemoteException to false, so false can mean either not active or a failed call, whereas activate
 * lets RemoteException through.
 */
package lannovo.activation;

import lannovo.core.NodeHandle;
import lannovo.exception.RemoteException;
import lannovo.registry.FileRegistry;

import java.io.Serializable;
import java.util.Properties;
import java.util.logging.Logger;

// Client wrapper for the remote Activator
public class ActivatorClient {

	private Activator client = null;
	private transient Logger logger = null;

	public ActivatorClient(Properties env) {

		logger = Logger.getLogger(this.getClass().getName());

		try {
			client = (Activator) FileRegistry.loadERef(env);

		} catch (RemoteException e) {
			e.printStackTrace();
			logger.severe("Unable to start activator client object.");
		}
	}

	public boolean isAlreadyActive(NodeHandle nh, String objectId) {

		try {
			return client.isAlreadyActive(nh, objectId);
		} catch (RemoteException e) {
			e.printStackTrace();
			logger.severe("Unable to check if instance is already active.");
		}
		return false;
	}

	public void activate(lannovo.core.NodeHandle n, Serializable objectData)
			throws RemoteException {

		client.activate(n, objectData);

	}

	public void close() throws RemoteException {

		if (client != null)
			client.close();
	}

}
