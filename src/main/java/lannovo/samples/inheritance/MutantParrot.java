/*
 * Remote interface extending Parrot that redeclares fly with the same settings. It inherits talk
 * from Parrot.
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
public interface MutantParrot extends Parrot
{
  @RemoteMethod(granularity=Granularity.MULTICALL, type=SynchronyType.SYNCHRONOUS)
  public void fly() throws RemoteException;
}
