/*
 * Declares the same age-and-merge remote contract as the other samples. The exception sample's
 * merge implementation always fails instead of returning.
 */
package lannovo.samples.exception;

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
   * The RemoteException clause also covers MergeException, which extends it, so callers need no
   * separate catch for it.
   */
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public String merge(Integer x, String y, Integer z) throws lannovo.exception.RemoteException;
}
