/*
 * Extends ParrotImpl and overrides talk and fly. Construction runs through ParrotImpl to
 * AnimalImpl, and only this class prints a creation message.
 */
package lannovo.samples.inheritance;

import lannovo.exception.RemoteException;

import java.util.Properties;

/**
 * Service provider object implementation
 */
public class MutantParrotImpl extends ParrotImpl implements MutantParrot
{
  public MutantParrotImpl()
  {
  }

  public MutantParrotImpl(String name, int legs, int eyes,Properties env) throws RemoteException
  {
    super(name,legs,eyes,env);
    System.out.println("[MutantParrot - "+name+"] created.");
  }

  /**
   * Overrides ParrotImpl's talk, so this object returns "cabron cabron bleaghhh" through any
   * Animal or Parrot reference.
   */
  public String talk() throws RemoteException
  {
    System.out.println("MutantParrot - "+name+" talking...: cabron cabron bleaghhh.");
    return "cabron cabron bleaghhh";
  }

  public void fly() throws RemoteException
  {
    System.out.println("MutantParrot - "+name+" flying... and falling!");
  }
}
