/*
 * Declares the remote contract of Simple, with all three methods annotated as MULTICALL and
 * SYNCHRONOUS.
 */
package lannovo.samples.simple;

import lannovo.ERemote;
import lannovo.annotation.Granularity;
import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.RemoteMethod;
import lannovo.annotation.SynchronyType;
import lannovo.exception.RemoteException;

/**
 * Remote contract of the Simple object that the mobile sample moves.
 */
@LannovoRemoteInterface
public interface Simple extends ERemote
{
  /**
   * Under MULTICALL, DynamicStub publishes the call to the object's topic instead of sending it
   * straight to one node.
   */
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public void setAge(String age) throws RemoteException;

  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public String getAge() throws RemoteException;

  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public String merge(Integer x, String y, Integer z) throws RemoteException;
}
