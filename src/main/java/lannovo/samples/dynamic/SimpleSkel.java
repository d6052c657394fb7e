/*
 * Server-side skeleton that subscribes to requests addressed to this object's uid, unpacks each
 * request event, calls the matching abstract Simple method in a subclass and sends the result or
 * exception back. Replies go straight to the caller's node handle when the request carries one,
 * otherwise they are broadcast on the bus. Outcomes are cached by method + timestamp, so a
 * retransmitted request gets the same answer without the method running again. A further
 * "getBytes" request returns the bytes of the stub class file from classStore.
 */
package lannovo.samples.dynamic;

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
 * Simple server skeleton.
 */
public abstract class SimpleSkel extends EventServer implements RemoteEventListener, Simple {
    
    /**
     * Set on every event and read within the same eventArrived call.
     */
    String method;
    Hashtable msg = new Hashtable();
    Hashtable subs = new Hashtable();
    /**
     * Maps method + timestamp to the String result, an Integer(-1) marker for a finished setAge,
     * or the RemoteException that was thrown.
     */
    private Hashtable receivedEvents = new Hashtable();

    /** Creates a new instance of SimpleSkel */
    public SimpleSkel(Properties props) throws RemoteException {
        super(props);
        
        // Uses the superclass name because the object is a subclass: for SimpleImpl, SimpleSkel
        // becomes lannovo.samples.dynamic.Simple.
        className = getClass().getSuperclass().getName().replaceAll("Skel", "");
        uid = UID.getUID();
        
        // A caller-supplied classID is used only when lannovo.className names this object's stub
        // class, e.g. lannovo.samples.dynamic.SimpleStub; otherwise the random UID stays.
        if ((className + "Stub").equals(props.getProperty("lannovo.className"))) {
            if (props.getProperty("lannovo.classID") != null)
                uid = props.getProperty("lannovo.classID");
        }
                
        // Requests are matched on "OBJECT" = uid, the same field that stubs set on their dispatch
        // events.
        subs.put("OBJECT", uid);
        
        try {
            conn.subscribe(this, subs);
        } catch (SessionException se) {
            throw new ConnectionException(se.getMessage());
        }
    }   
    
    public void eventArrived(Hashtable msg){
        method = (String) msg.get("METHOD");
                
        // Parameters arrive as a Vector in the event's "object" field, in call order.
        if (method.equals("merge") ) {
            // unmarshall msg object - get params for the method
            Vector params = (Vector) msg.get("object");
            
            String result = null;
            
            try {
                // A cached exception is rethrown into the catch block below, so a retry gets the
                // same exception reply as the first attempt.
                if (receivedEvents.get(method + (String) msg.get("TIMESTAMP")) instanceof RemoteException)
                    throw (RemoteException) receivedEvents.get(method + (String) msg.get("TIMESTAMP"));
                if (receivedEvents.get(method + (String) msg.get("TIMESTAMP")) != null) {
                    result = (String) receivedEvents.get(method + (String) msg.get("TIMESTAMP"));
                } else {
                    result = merge((Integer) params.elementAt(0),
                                   (String) params.elementAt(1),
                                   (Integer) params.elementAt(2));

                    // Stored only after merge returns, so a request whose call threw is retried
                    // from the cache as an exception instead.
                    receivedEvents.put(method + (String) msg.get("TIMESTAMP"), result);
                }

                Hashtable ret = new Hashtable();
                ret.put("OBJ", uid+":RESULT");
                ret.put("TYPE", "DISPATCH");
                ret.put("METHOD", "merge");
                // Copying the caller's handle into the reply lets the reply be sent directly back
                // to that node.
                if (msg.get("SOURCE_NHANDLE") != null)
                    ret.put("SOURCE_NHANDLE", (NodeHandle) msg.get("SOURCE_NHANDLE"));
                ret.put("TIMESTAMP", (String) msg.get("TIMESTAMP"));
                
                try {
                    if (msg.get("SOURCE_NHANDLE") == null)
                        dispatchEvent(ret, result);
                    else
                        dispatchDirectEvent(ret, result);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            } catch (RemoteException re) {
                // Exception replies are marked with TYPE "EXCEPTION" and carry the RemoteException
                // itself as the payload.
                Hashtable ret = new Hashtable();
                ret.put("OBJ",    uid+":RESULT");
                ret.put("TYPE",   "EXCEPTION");
                ret.put("METHOD", "merge");
                if (msg.get("SOURCE_NHANDLE") != null)
                    ret.put("SOURCE_NHANDLE", (NodeHandle) msg.get("SOURCE_NHANDLE"));
                ret.put("TIMESTAMP", (String) msg.get("TIMESTAMP"));
                
                // Caching the exception means a repeated request skips the method and gets this
                // exception again.
                receivedEvents.put(method + (String) msg.get("TIMESTAMP"), re);
                
                try {
                    if (msg.get("SOURCE_NHANDLE") == null)
                        dispatchEvent(ret, re);
                    else
                        dispatchDirectEvent(ret, re);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }            
        } else if ( method.equals("setAge") ) {
            try {
                // call remote method
                Vector params = (Vector) msg.get("object");
                
                if (receivedEvents.get(method + (String) msg.get("TIMESTAMP")) instanceof RemoteException)
                    throw (RemoteException) receivedEvents.get(method + (String) msg.get("TIMESTAMP"));
                // setAge has no return value, so a non-null entry only records that the call
                // already ran and the call is skipped on a retry.
                if (receivedEvents.get(method + (String) msg.get("TIMESTAMP")) == null) {
                    setAge((String) params.elementAt(0));
                    
                    receivedEvents.put(method + (String) msg.get("TIMESTAMP"), new Integer(-1));
                }
                
                Hashtable ret = new Hashtable();
                ret.put("OBJ", uid+":RESULT");
                ret.put("TYPE", "DISPATCH");
                ret.put("METHOD", "setAge");
                // The reply has no payload; the caller only waits for the reply to arrive.
                ret.put("RESULT", "VOID");
                if (msg.get("SOURCE_NHANDLE") != null)
                    ret.put("SOURCE_NHANDLE", (NodeHandle) msg.get("SOURCE_NHANDLE"));
                ret.put("TIMESTAMP", (String) msg.get("TIMESTAMP"));

                try {
                    if (msg.get("SOURCE_NHANDLE") == null)
                        dispatchEvent(ret);
                    else
                        dispatchDirectEvent(ret);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            } catch (RemoteException re) {
                Hashtable ret = new Hashtable();
                ret.put("OBJ",    uid+":RESULT");
                ret.put("TYPE",   "EXCEPTION");
                ret.put("METHOD", "setAge");
                if (msg.get("SOURCE_NHANDLE") != null)
                    ret.put("SOURCE_NHANDLE", (NodeHandle) msg.get("SOURCE_NHANDLE"));
                ret.put("TIMESTAMP", (String) msg.get("TIMESTAMP"));
                
                receivedEvents.put(method + (String) msg.get("TIMESTAMP"), re);
                
                try {
                    if (msg.get("SOURCE_NHANDLE") == null)
                        dispatchEvent(ret, re);
                    else
                        dispatchDirectEvent(ret, re);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if ( method.equals("getAge") ) {
            // Same cache-then-call flow as merge, with no parameters to unpack.
            String result = null;
            
            try {
                if (receivedEvents.get(method + (String) msg.get("TIMESTAMP")) instanceof RemoteException)
                    throw (RemoteException) receivedEvents.get(method + (String) msg.get("TIMESTAMP"));
                if (receivedEvents.get(method + (String) msg.get("TIMESTAMP")) != null) {
                    result = (String) receivedEvents.get(method + (String) msg.get("TIMESTAMP"));
                } else {
                    // call remote method
                    result = getAge();
                    
                    receivedEvents.put(method + (String) msg.get("TIMESTAMP"), result);
                }
                
                Hashtable ret = new Hashtable();
                ret.put("OBJ", uid+":RESULT");
                ret.put("TYPE", "DISPATCH");
                ret.put("METHOD", "getAge");
                ret.put("TIMESTAMP", (String) msg.get("TIMESTAMP"));
                if (msg.get("SOURCE_NHANDLE") != null)
                    ret.put("SOURCE_NHANDLE", (NodeHandle) msg.get("SOURCE_NHANDLE"));
                
                try {
                    if (msg.get("SOURCE_NHANDLE") == null)
                        dispatchEvent(ret, result);
                    else
                        dispatchDirectEvent(ret, result);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            } catch (RemoteException re) {
                Hashtable ret = new Hashtable();
                ret.put("OBJ",    uid+":RESULT");
                ret.put("TYPE",   "EXCEPTION");
                ret.put("METHOD", "getAge");   
                ret.put("TIMESTAMP", (String) msg.get("TIMESTAMP"));
                if (msg.get("SOURCE_NHANDLE") != null)
                    ret.put("SOURCE_NHANDLE", (NodeHandle) msg.get("SOURCE_NHANDLE"));
                
                receivedEvents.put(method + (String) msg.get("TIMESTAMP"), re);
                
                try {
                    if (msg.get("SOURCE_NHANDLE") == null)
                        dispatchEvent(ret, re);
                    else
                        dispatchDirectEvent(ret, re);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if (method.equals("getBytes")) {
            try {
                // get bytes of the stub class
                String name = Bus.getClassName(className);
                
                // get class bytes
                byte[] stubBytes = getBytes(classStore + name + "Stub.class");

                Hashtable ret = new Hashtable();
                // Replies go to the separate "<uid>:RESULTDYNAMIC" channel, apart from normal call
                // results.
                ret.put("OBJ", uid+":RESULTDYNAMIC");
                ret.put("TYPE", "DISPATCH");
                ret.put("METHOD", "getBytes");
                ret.put("TIMESTAMP", (String) msg.get("TIMESTAMP"));
                
                dispatchEvent(ret, stubBytes);
            } catch (IOException ioe) {
                // A failure to read the class file is sent back as an exception reply on the same
                // channel.
                Hashtable ret = new Hashtable();
                ret.put("OBJ", uid+":RESULTDYNAMIC");
                ret.put("TYPE", "EXCEPTION");
                ret.put("METHOD", "getBytes");   
                ret.put("TIMESTAMP", (String) msg.get("TIMESTAMP"));
                
                try {
                    dispatchEvent(ret, ioe);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

    /**
     * Removes the request subscription and then closes the bus.
     */
    public void close() throws RemoteException {
        try {
            conn.unsubscribe(this, subs);
            Bus.close();
        } catch (SessionException se) {
            throw new ConnectionException(se.getMessage());
        }
    }
    
    /**
     * Gets the bus for this object's eref and subscribes to requests again with the same filter.
     */
    public void init() throws RemoteException {
        conn = Bus.getBus(eref);
        
        try {
            conn.subscribe(this, subs);
        } catch (SessionException se) {
            throw new ConnectionException(se.getMessage());
        }
    }
    
    /**
     * Returns a stub loaded from the file registry under this object's ERef.
     */
    public ERemote copy() throws RemoteException {
       return FileRegistry.loadStub(getERef());
    }
}
