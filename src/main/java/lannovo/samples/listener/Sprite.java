package lannovo.samples.listener;

import lannovo.ERemote;
import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.Granularity;
import lannovo.annotation.RemoteMethod;
import lannovo.annotation.SynchronyType;
import lannovo.exception.RemoteException;
import lannovo.listener.BasicListener;

/**
 * This example shows the usage of the "listener" granularity.
 * This granularity is the one used to indicate that the defined method is an event listener method
 * (i.e. addEventListener or removeEventListener).
 */
// This annotation is needed to generate the correspondent stub class.
@LannovoRemoteInterface
public interface Sprite extends ERemote 
{
    // Synchronous multicall. It is synchronous because it will wait for a response.
   	@RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
   	public String getX() throws RemoteException;

	// Synchronous multicall. It is synchronous because it will wait for a response.
	@RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
	public void setX(String place) throws RemoteException;

	// Listener method
	@RemoteMethod (granularity=Granularity.LISTENER)
	void addSpriteListener(Class eL, BasicListener sL) throws RemoteException;

	// Listener method
	@RemoteMethod (granularity=Granularity.LISTENER)
	void removeSpriteListener(Class eL, BasicListener sL) throws RemoteException;
}
