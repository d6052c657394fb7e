package lannovo.samples.mobile;

import lannovo.ERemote;
import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.Granularity;
import lannovo.annotation.RemoteMethod;
import lannovo.annotation.SynchronyType;
import lannovo.exception.RemoteException;

import java.io.Serializable;

// This annotation is needed to generate the correspondent stub class.
@LannovoRemoteInterface
public interface Teleport extends ERemote 
{
    // send the references to the objects to be moved
   	@RemoteMethod(granularity=Granularity.MULTICALL,type=SynchronyType.SYNCHRONOUS)
   	public void send(Serializable ref) throws RemoteException;
}
