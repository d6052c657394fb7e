/*
 * Dog implementation built on AnimalImpl. It overrides talk to return "arf arf", and its sniff
 * only prints the name.
 */
package lannovo.samples.inheritance;

import lannovo.exception.RemoteException;

import java.util.Properties;

/**
 * Service provider object implementation
 */
public class DogImpl extends AnimalImpl implements Dog
{
  public DogImpl()
  {
  }

  /**
   * AnimalImpl stores the fields and the environment first, then this constructor prints its own
   * creation message.
   */
  public DogImpl(String name, int legs, int eyes,Properties env) throws RemoteException
  {
    super(name,legs,eyes,env);
    System.out.println("[Dog - "+name+"] created.");

  }

  public String talk() throws RemoteException
  {
    System.out.println("Dog - "+name+" talking...: arf arf arf.");
    return "arf arf";
  }

  public void sniff() throws RemoteException
  {
    System.out.println("Dog - "+name+" sniffing...");
  }
}
