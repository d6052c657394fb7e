package lannovo;

import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.util.Bus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The base of stubs, skeletons and remote objects: an object known by its uid that sends events
 * on the process's bus.
 */
public class EventServer implements Serializable {

  /**
   * Not serialized, so a copy has no session until init() fetches one from Bus.
   */
  protected transient Session conn;
  protected String uid;
  protected String className;
  /** The connection env the object was made with. */
  protected Properties eref;
  protected String classStore;

  public EventServer() {
  }

  public EventServer(Properties env) throws RemoteException {
    // The caller's env is kept by reference, not copied, so later changes to it show in getERef.
    eref = env;
    classStore = env.getProperty("lannovo.classStore");
    conn = Bus.getBus(env);
  }

  public void dispatchEvent(Hashtable event) throws RemoteException {
    try {
      conn.publish(event);
    } catch (SessionException e) {
      throw new ConnectionException(e.getMessage());
    }
  }

  public void dispatchEvent(Hashtable event, Serializable obj) throws RemoteException {
    // Mutates the caller's table and replaces any "object" already in it.
    event.put("object", obj);
    dispatchEvent(event);
  }

  public void dispatchDirectEvent(Hashtable event) throws RemoteException {
    try {
      conn.publishDirect(event);
    } catch (SessionException e) {
      throw new ConnectionException(e.getMessage());
    }
  }

  public void dispatchDirectEvent(Hashtable event, Serializable obj) throws RemoteException {
    event.put("object", obj);
    dispatchDirectEvent(event);
  }

  /** The bytes of a file, such as a stub's class file. */
  public byte[] getBytes(String file) throws IOException {
    return Files.readAllBytes(Paths.get(file));
  }

  public String getUID() {
    return uid;
  }

  /** The reference that stubs of this object are made from. */
  public Properties getERef() {
    // Works on a copy so the overrides below leave eref as it was. For example, className "a.Calc"
    // gives "a.CalcStub". conn must be set, so after deserialization init() has to run first.
    Properties ref = new Properties();
    ref.putAll(eref);
    ref.setProperty("lannovo.className", className + "Stub");
    ref.setProperty(Context.CLASS_ID, uid);
    ref.setProperty("lannovo.nodeID", conn.getLocalNodeId().toString());
    return ref;
  }

  /** Writes the reference to file: XML properties when it ends in .xml, else plain. */
  public void writeERef(String file) throws RemoteException {
    try (OutputStream out = new FileOutputStream(file)) {
      // The suffix test is case-sensitive, so "ref.XML" is written as plain properties.
      if (file.endsWith(".xml"))
        getERef().storeToXML(out, null);
      else
        getERef().store(out, null);
    } catch (IOException e) {
      throw new RemoteException("Impossible to write object reference: " + e.getMessage());
    }
  }
}
