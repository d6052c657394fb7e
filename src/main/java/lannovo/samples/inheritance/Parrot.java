/*
 * Remote interface extending Animal that redeclares talk with the same settings and adds fly.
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
public interface Parrot extends Animal
{
  /**
   * Redeclaring talk keeps its remote settings explicit on this subtype.
   */
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public String talk() throws RemoteException;

  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public void fly() throws RemoteException;
}
