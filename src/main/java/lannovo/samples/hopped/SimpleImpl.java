package lannovo.samples.hopped;

import java.util.Properties;

/**
 * Service provider object implementation
 */
public class SimpleImpl extends lannovo.LannovoRemoteObject implements Simple
{
  /**
   * Default value until setAge runs; each replica keeps its own copy.
   */
  String age = "12";
  
  public SimpleImpl() {
  }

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
   * Merge dummy server-stored data with parameters
   * @param x old data
   * @param y data to merge
   * @param z old data
   */
  public String merge(Integer x, String y, Integer z) throws lannovo.exception.RemoteException {
    System.out.println("[merge] called.");
    // Order is age, y, x, z; for age "99" and (3, "543", 33) this gives "99 + 543 + 3 + 33".
    String result = this.age + " + " + y + " + " + x + " + " + z;

      return result;
  }
}
