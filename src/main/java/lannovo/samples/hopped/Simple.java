/*
 * Declares the same age-and-merge contract, but every method uses HOPPEDCALL granularity. The
 * interface is marked HoppedFaultTolerant with two replicas.
 */
package lannovo.samples.hopped;

import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.Granularity;
import lannovo.annotation.HoppedFaultTolerant;
import lannovo.annotation.RemoteMethod;
import lannovo.annotation.SynchronyType;

/**
 * The replica count here applies to the whole interface, alongside the per-method HOPPEDCALL
 * settings below.
 */
@HoppedFaultTolerant(replicas=2)
@LannovoRemoteInterface
public interface Simple extends lannovo.ERemote
{
  @RemoteMethod(granularity=Granularity.HOPPEDCALL, type=SynchronyType.SYNCHRONOUS)
  public void setAge(String age) throws lannovo.exception.RemoteException;
 
  @RemoteMethod(granularity=Granularity.HOPPEDCALL, type=SynchronyType.SYNCHRONOUS)
  public String getAge() throws lannovo.exception.RemoteException;
  
  @RemoteMethod(granularity=Granularity.HOPPEDCALL, type=SynchronyType.SYNCHRONOUS)
  public String merge(Integer x, String y, Integer z) throws lannovo.exception.RemoteException;
}
