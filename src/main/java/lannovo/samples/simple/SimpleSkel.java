/*
 * Serves remote calls on a Simple object over the event bus. The constructor picks the object's ID
 * and subscribes to events whose "OBJECT" equals it, and eventArrived runs the requested method
 * and publishes the outcome. Each call is keyed by its method name plus the caller's TIMESTAMP,
 * and the outcome, a result or a RemoteException, is cached under that key in receivedEvents, so a
 * retransmitted request is answered from the cache rather than run again. Replies go to uid +
 * ":RESULT", sent straight to the caller's node when the request names one and broadcast
 * otherwise. The concrete subclass supplies merge, setAge and getAge.
 */
package lannovo.samples.simple;

import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.RemoteEventListener;
import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.registry.FileRegistry;
import lannovo.util.Bus;
import lannovo.util.UID;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import rice.p2p.commonapi.NodeHandle;

/**
 * Server-side skeleton for Simple objects.
 **/
 public abstract class SimpleSkel extends EventServer
          implements RemoteEventListener, Simple {

    /**
     * Name of the method in the event being handled; overwritten by each call to eventArrived and
     * used to build the cache key.
     */
    String method;
    Hashtable msg = new Hashtable();
    /**
     * Subscription filter, kept so that close can unsubscribe and init can subscribe again with
     * the same criteria.
     */
    Hashtable subs = new Hashtable();

    /**
     * Maps method name plus request TIMESTAMP to the outcome of that call: the returned String,
     * the Integer -1 marker for setAge, or the RemoteException it threw.
     */
    private Hashtable receivedEvents = new Hashtable();

    /**
     * Constructor
     *
     **/
    public SimpleSkel(Properties props) throws RemoteException {
        super(props);

        // For a class that extends SimpleSkel directly, the superclass is SimpleSkel, so
        // lannovo.samples.simple.SimpleSkel becomes lannovo.samples.simple.Simple; replaceAll
        // treats "Skel" as a regex and removes every occurrence.
        className = this.getClass().getSuperclass().getName().replaceAll("Skel", "");
        uid = UID.getUID();

        // The object keeps the stub's class ID only when the properties were written for this
        // class's stub; otherwise, or without "lannovo.className", a fresh UID is used.
        if ((className + "Stub").equals(props.getProperty("lannovo.className"))
                && props.getProperty("lannovo.classID") != null) {

            uid = props.getProperty("lannovo.classID");
        }
        // Specify what to subscribe
        subs.put("OBJECT", uid);
        try {
            // Only events carrying this ID under "OBJECT", the key the stub's requests use, reach
            // eventArrived; a session failure is rethrown as ConnectionException.
            conn.subscribe(this, subs);
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    // REDEFINED AT THE SKELETON LEVEL
    public void eventArrived(Hashtable event) {
        // An event whose METHOD matches no branch below gets no reply.
        method = (String) event.get("METHOD");

        // Server-Side Merge
        if (method.equals("merge")) {
            Vector p;
            // The stub packs the arguments as a Vector in the order Integer, String, Integer, read
            // here under "object"; any other order or type fails the casts below with
            // ClassCastException.
            p = (Vector)event.get("object");
            String result = null;
            try {
                // Checked before the plain lookup so a cached failure is thrown into the catch
                // below and reported again, rather than cast to String.
                if (receivedEvents.get(method + (String)event.get("TIMESTAMP")) instanceof RemoteException)
                    throw (RemoteException) receivedEvents.get(method + (String)event.get("TIMESTAMP"));
                if (receivedEvents.get(method +
                      (String)event.get("TIMESTAMP")) != null) {
                    // A cached RemoteException was thrown again above, so a retry after a
                    // failure replays the exception.
                    result = (String) receivedEvents.get(method +
                            (String)event.get("TIMESTAMP"));
                } else {
                    // First time this key is seen: the subclass's merge runs once and its result
                    // is cached, so later retransmissions with the same TIMESTAMP get this same
                    // String.
                    result = merge((Integer)p.elementAt(0),
                          (String)p.elementAt(1),(Integer)p.elementAt(2));
                    receivedEvents.put(method + (String)event.get("TIMESTAMP"),
                            result);
                }
                // Shadows the msg field; the reply echoes the request's TIMESTAMP so the stub can
                // match it to the call it is waiting on.
                Hashtable msg = new Hashtable();
                msg.put("OBJ", uid + ":" + "RESULT");
                msg.put("TYPE", "DISPATCH");
                msg.put("METHOD", "merge");
                if (event.get("SOURCE_NHANDLE") != null)
                    msg.put("SOURCE_NHANDLE",
                      (NodeHandle) event.get("SOURCE_NHANDLE"));
                msg.put("TIMESTAMP", (String)event.get("TIMESTAMP"));
                try {
                    // SimpleStub always sets SOURCE_NHANDLE, so its calls are answered directly on
                    // that node; a request without it is published to every subscriber of
                    // uid:RESULT.
                    if (event.get("SOURCE_NHANDLE") == null) {
                        dispatchEvent(msg, result);
                    } else {
                        dispatchDirectEvent(msg, result);
                    }
                } catch (RemoteException re) {
                    // A failed send is only printed; the caller sees no reply and either
                    // retransmits or times out.
                    re.printStackTrace();
                }

            } catch (RemoteException rex) {
                Hashtable msg = new Hashtable();
                msg.put("OBJ", uid + ":" + "RESULT");
                msg.put("TYPE", "EXCEPTION");
                msg.put("METHOD", "merge");
                if (event.get("SOURCE_NHANDLE") != null)
                    msg.put("SOURCE_NHANDLE",
                      (NodeHandle) event.get("SOURCE_NHANDLE"));
                msg.put("TIMESTAMP", (String)event.get("TIMESTAMP"));
                // The exception is stored so that the cache key stays taken and a retry gets it
                // again without re-running the method.
                receivedEvents.put(method + (String)event.get("TIMESTAMP"),
                        rex);
                try {
                    if (event.get("SOURCE_NHANDLE") == null) {
                        // The RemoteException itself is the payload; the stub throws it when it
                        // finds one in the reply.
                        dispatchEvent(msg, rex);
                    } else {
                        dispatchDirectEvent(msg, rex);
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        } else


        // Server-Side SetAge
        if (method.equals("setAge")) {
            Vector p;
            try {
                p = (Vector)event.get("object");
                if (receivedEvents.get(method + (String)event.get("TIMESTAMP")) instanceof RemoteException)
                    throw (RemoteException) receivedEvents.get(method + (String)event.get("TIMESTAMP"));
                if (receivedEvents.get(method +
                      (String)event.get("TIMESTAMP")) == null) {
                    // setAge returns nothing, so the Integer -1 stored after it serves only as a
                    // marker that this TIMESTAMP has run; a retransmission skips the call and just
                    // sends the reply again.
                    setAge((String)p.elementAt(0));
                    receivedEvents.put(method + (String)event.get("TIMESTAMP"),
                            new Integer(-1));
                }
                Hashtable msg = new Hashtable();
                msg.put("OBJ", uid + ":" + "RESULT");
                msg.put("TYPE", "DISPATCH");
                msg.put("METHOD", "setAge");
                // The reply carries the marker RESULT VOID and no payload.
                msg.put("RESULT", "VOID");
                if (event.get("SOURCE_NHANDLE") != null)
                    msg.put("SOURCE_NHANDLE",
                      (NodeHandle) event.get("SOURCE_NHANDLE"));
                msg.put("TIMESTAMP", (String)event.get("TIMESTAMP"));
                try {
                    if (event.get("SOURCE_NHANDLE") == null) {
                        dispatchEvent(msg);
                    } else {
                        dispatchDirectEvent(msg);
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            } catch (RemoteException rex) {
                Hashtable msg = new Hashtable();
                msg.put("OBJ", uid + ":" + "RESULT");
                msg.put("TYPE", "EXCEPTION");
                msg.put("METHOD", "setAge");
                if (event.get("SOURCE_NHANDLE") != null)
                    msg.put("SOURCE_NHANDLE",
                      (NodeHandle) event.get("SOURCE_NHANDLE"));
                msg.put("TIMESTAMP", (String)event.get("TIMESTAMP"));
                receivedEvents.put(method + (String)event.get("TIMESTAMP"),
                       rex);
                try {
                    if (event.get("SOURCE_NHANDLE") == null) {
                        dispatchEvent(msg, rex);
                    } else {
                        dispatchDirectEvent(msg, rex);
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }
        } else


        // Server-Side GetAge
        if (method.equals("getAge")) {
            String result = null;
            try {
                if (receivedEvents.get(method + (String)event.get("TIMESTAMP")) instanceof RemoteException)
                    throw (RemoteException) receivedEvents.get(method + (String)event.get("TIMESTAMP"));
                if (receivedEvents.get(method +
                      (String)event.get("TIMESTAMP")) != null) {
                    result = (String) receivedEvents.get(method +
                            (String)event.get("TIMESTAMP"));
                } else {
                    // getAge runs once per TIMESTAMP, so a retransmission gets the value from the
                    // first run even if the age has changed since.
                    result = getAge();
                    receivedEvents.put(method + (String)event.get("TIMESTAMP"),
                            result);
                }
                Hashtable msg = new Hashtable();
                msg.put("OBJ", uid + ":" + "RESULT");
                msg.put("TYPE", "DISPATCH");
                msg.put("METHOD", "getAge");
                msg.put("TIMESTAMP",(String)event.get("TIMESTAMP"));
                if (event.get("SOURCE_NHANDLE") != null)
                    msg.put("SOURCE_NHANDLE",
                      (NodeHandle) event.get("SOURCE_NHANDLE"));
                try {
                    if (event.get("SOURCE_NHANDLE") == null) {
                        dispatchEvent(msg, result);
                    } else {
                        dispatchDirectEvent(msg, result);
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            } catch (RemoteException rex) {
                Hashtable msg = new Hashtable();
                msg.put("OBJ", uid + ":" + "RESULT");
                msg.put("TYPE", "EXCEPTION");
                msg.put("METHOD", "getAge");
                msg.put("TIMESTAMP",(String)event.get("TIMESTAMP"));
                if (event.get("SOURCE_NHANDLE") != null)
                    msg.put("SOURCE_NHANDLE",
                      (NodeHandle) event.get("SOURCE_NHANDLE"));
                receivedEvents.put(method + (String)event.get("TIMESTAMP"),
                        rex);
                try {
                    if (event.get("SOURCE_NHANDLE") == null) {
                        dispatchEvent(msg, rex);
                    } else {
                        dispatchDirectEvent(msg, rex);
                    }
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            }

         // Get the stub .class bytes
         } else


        if (method.equals("getBytes")) {
            // getBytes is neither cached nor sent directly: it reads the stub's .class file from
            // classStore and publishes it on uid:RESULTDYNAMIC, a channel separate from method
            // results.
            try {

                String stubname = Bus.getClassName(className);

                byte[] bytes = getBytes(classStore + stubname + "Stub.class");

                Hashtable msg = new Hashtable();
                msg.put("OBJ", uid + ":" + "RESULTDYNAMIC");
                msg.put("TYPE", "DISPATCH");
                msg.put("METHOD", "getBytes");
                msg.put("TIMESTAMP", (String)event.get("TIMESTAMP"));
                dispatchEvent(msg, bytes);

            } catch (IOException e) {
                Hashtable msg = new Hashtable();
                msg.put("OBJ", uid + ":" + "RESULTDYNAMIC");
                msg.put("TYPE", "EXCEPTION");
                msg.put("METHOD", "getBytes");
                msg.put("TIMESTAMP", (String)event.get("TIMESTAMP"));

                try {
                    // An IOException, such as one from reading the class file, is sent as the
                    // payload of an EXCEPTION reply.
                    dispatchEvent(msg, e);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            } catch (RemoteException re) {
                // A failed publish of the bytes is only printed.
                re.printStackTrace();
            }

        }

    }


    public void close() throws RemoteException {
        try {

            // Unsubscribes with the same subs used at construction, then closes the bus.
            conn.unsubscribe(this, subs);
            Bus.close();
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    // Reconnects to the bus for this object's reference and subscribes again
    public void init() throws RemoteException {

        // Because subs is kept, close followed by init restores listening for the same uid.
        conn = Bus.getBus(eref);

        try {
            conn.subscribe(this, subs);
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }


    public ERemote copy() throws RemoteException {
        // Returns a stub, not a skeleton, loaded from the file registry for this object's ERef, so
        // calls on the copy go over the bus.
        return FileRegistry.loadStub(getERef());
    }






}
