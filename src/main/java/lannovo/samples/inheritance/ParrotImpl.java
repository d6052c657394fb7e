/*
 * Parrot implementation built on AnimalImpl. It returns "cabron cabron" from talk and only prints
 * from fly.
 */
package lannovo.samples.inheritance;

import lannovo.exception.RemoteException;

import java.util.Properties;

/**
 * Service provider object implementation
 */
public class ParrotImpl extends AnimalImpl implements Parrot
{
  public ParrotImpl()
  {
  }

  /**
   * Prints nothing after delegating, so the server prints the parrot's creation message itself.
   */
  public ParrotImpl(String name, int legs, int eyes,Properties env) throws RemoteException
  {
    super(name,legs,eyes,env);
  }

  public String talk() throws RemoteException
  {
    System.out.println("Parrot - "+name+" talking...: cabron cabron.");
    return "cabron cabron";
  }

  public void fly() throws RemoteException
  {
    System.out.println("Parrot - "+name+" flying...");
  }
}
