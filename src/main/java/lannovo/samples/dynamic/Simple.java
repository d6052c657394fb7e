/*
 * Declares the remote contract for a sample service that holds an age string: a setter, a getter
 * and a three-argument merge. All three methods carry the same multicall, synchronous settings and
 * declare RemoteException.
 */
package lannovo.samples.dynamic;

import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.Granularity;
import lannovo.annotation.RemoteMethod;
import lannovo.annotation.SynchronyType;

@LannovoRemoteInterface
public interface Simple extends lannovo.ERemote
{
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public void setAge(String age) throws lannovo.exception.RemoteException;
 
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public String getAge() throws lannovo.exception.RemoteException;
  
  /**
   * Boxed Integer parameters let a caller pass null for x or z, which primitive ints would not
   * allow.
   */
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public String merge(Integer x, String y, Integer z) throws lannovo.exception.RemoteException;
}
