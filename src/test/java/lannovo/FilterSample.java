package lannovo;

import lannovo.exception.RemoteException;

/** A class for Filterc: it implements EFilter and one other interface. */
public class FilterSample implements EFilter, Greeter {

  /**
   * The bodies do nothing. Only the skeleton Filterc writes from these signatures is checked.
   */
  public String greet(String name, Integer times) {
    return name;
  }

  public void wave() {
  }

  /**
   * The array parameter and array result check how array types are written in the skeleton.
   */
  public String[] names(int[] ids) {
    return new String[ids.length];
  }
}

interface Greeter {
  String greet(String name, Integer times) throws RemoteException;

  void wave() throws RemoteException;

  String[] names(int[] ids) throws RemoteException;
}
