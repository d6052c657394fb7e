/*
 * Cat implementation built on AnimalImpl. It overrides talk to return "meoooow", and its scratch
 * only prints the name.
 */
package lannovo.samples.inheritance;

import lannovo.exception.RemoteException;

import java.util.Properties;

/**
 * Service provider object implementation
 */
public class CatImpl extends AnimalImpl implements Cat
{
  public CatImpl()
  {
  }

  /**
   * AnimalImpl stores the fields and the environment first, then this constructor prints its own
   * creation message.
   */
  public CatImpl(String name, int legs, int eyes,Properties env) throws RemoteException
  {
    super(name,legs,eyes,env);
    System.out.println("[Cat - "+name+"] created.");
  }

  public String talk() throws RemoteException
  {
    System.out.println("Cat - "+name+" talking...: meeeooooow.");
    return "meoooow";
  }

  public void scratch() throws RemoteException
  {
    System.out.println("Cat - "+name+" scratching...");
  }
}
