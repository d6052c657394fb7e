/*
 * Base remote implementation that keeps a name and counts of legs and eyes. Its talk returns
 * "blah"; subclasses override talk and read name directly.
 */
package lannovo.samples.inheritance;

import lannovo.exception.RemoteException;

import java.util.Properties;

/**
 * Service provider object implementation
 */
public class AnimalImpl extends lannovo.LannovoRemoteObject implements Animal
{
  /**
   * Protected so subclasses can include the name in their own messages.
   */
  protected String name = "";
  private int legs = 0;
  private int eyes = 0;

  /**
   * Leaves name "" and both counts 0, and does not pass an environment to the remote base class.
   */
  public AnimalImpl()
  {
  }


  public AnimalImpl(String name,int legs, int eyes,Properties env) throws RemoteException
  {
    // The environment goes to the remote base first because Java requires the super call before
    // any field assignments.
    super(env);
    this.name = name;
    this.legs = legs;
    this.eyes = eyes;
  }

  public String talk() throws RemoteException
  {
    System.out.println("Animal - "+name+" talking...: brbrbrbrbrrrr");
    return "blah";
  }

  public void walk() throws RemoteException
  {
    System.out.println("Animal - "+name+" walking...");
  }

  public void setLegs(int legs) throws RemoteException
  {
    this.legs =legs;
  }

  public int getLegs() throws RemoteException
  {
    return legs;
  }

  public void setEyes(int eyes) throws RemoteException
  {
    this.eyes = eyes;
  }

  public int getEyes() throws RemoteException
  {
    return eyes;
  }
}
