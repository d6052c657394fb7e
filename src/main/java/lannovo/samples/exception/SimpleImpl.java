package lannovo.samples.exception;

import java.util.Properties;

/**
 * Service provider object implementation
 */
public class SimpleImpl extends lannovo.LannovoRemoteObject implements Simple
{
  /**
   * Starts at "12" until a client calls setAge.
   */
  String age = "12";
  
  /**
   * No-argument constructor does not pass env to the superclass.
   */
  public SimpleImpl() {
  }

  /**
   * env configures the remote object; construction can fail with RemoteException.
   */
  public SimpleImpl(Properties env) throws lannovo.exception.RemoteException
  {
    super(env);
    System.out.println("[Simple] object created.");
  }

  /**
   * Setter for property age.
   * @param age New value of property age.
   */
  public void setAge(String age) throws lannovo.exception.RemoteException  {
    System.out.println("[setAge] called.");
    this.age = age;
  }
  
  /**
   * Getter for property age.
   * @return Value of property age.
   */
  public String getAge() throws lannovo.exception.RemoteException  {
    System.out.println("[getAge] called.");
    return age;
  }
  
  /**
   * Never returns; always throws a MergeException so the client sees a server-side failure.
   */
  public String merge(Integer x, String y, Integer z) throws lannovo.exception.RemoteException {
    System.out.println("[merge] called.");
    
    // Thrown after the log line, so "[merge] called." still prints for each call.
    throw new MergeException("Internal failure in merge() method!!!");
  }
}
