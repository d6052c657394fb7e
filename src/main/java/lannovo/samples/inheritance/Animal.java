/*
 * Declares the base remote contract for the inheritance sample: talk, walk, and get and set for
 * legs and eyes. All of them use multicall, synchronous settings. Cat, Dog and Parrot extend it
 * and redeclare talk.
 */
package lannovo.samples.inheritance;

import lannovo.annotation.LannovoRemoteInterface;
import lannovo.annotation.Granularity;
import lannovo.annotation.RemoteMethod;
import lannovo.annotation.SynchronyType;
import lannovo.exception.RemoteException;

/**
 * Interface example - Inheritance
 */
@LannovoRemoteInterface
public interface Animal extends lannovo.ERemote
{
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public String talk() throws RemoteException;

  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public void walk() throws RemoteException;

  /**
   * Leg and eye counts are primitive ints, so they are never null and default to 0 in AnimalImpl.
   */
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public void setLegs(int legs) throws RemoteException;

  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public int getLegs() throws RemoteException;

  /**
   * AnimalImpl stores this argument as the eye count.
   */
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public void setEyes(int legs) throws RemoteException;

  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public int getEyes() throws RemoteException;
}
