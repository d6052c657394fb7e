/*
 * Remote interface through which a caller asks a node whether an object id is already active there
 * and ships a Serializable instance for it to activate; both methods are annotated as synchronous
 * direct calls.
 */
package lannovo.activation;

import lannovo.ERemote;
import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.Granularity;
import lannovo.annotation.RemoteMethod;
import lannovo.annotation.SynchronyType;
import lannovo.core.NodeHandle;
import lannovo.exception.RemoteException;

import java.io.Serializable;

@LannovoRemoteInterface()
public interface Activator extends ERemote {

	@RemoteMethod(granularity = Granularity.DIRECTCALL, type = SynchronyType.SYNCHRONOUS)
	public boolean isAlreadyActive(NodeHandle nh, String objectId)
			throws RemoteException;

	@RemoteMethod(granularity = Granularity.DIRECTCALL, type = SynchronyType.SYNCHRONOUS)
	public void activate(NodeHandle nh, Serializable objectInstance)
			throws RemoteException;
}
