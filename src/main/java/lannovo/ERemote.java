package lannovo;

import lannovo.exception.RemoteException;

import java.io.Serializable;
import java.util.Properties;

/**
 * A remote object or a reference to one.
 */
public interface ERemote extends Serializable {

  public void init() throws RemoteException;

  public void close() throws RemoteException;

  public ERemote copy() throws RemoteException;

  /**
   * EventServer builds a new Properties on each call, with the stub class name and classID set.
   */
  public Properties getERef();
}
