/*
 * Client-side proxy for the Simple interface that turns each call to merge, setAge or getAge into
 * a direct event sent to a server node handle, then blocks until the matching reply comes back on
 * the bus. Each call stores a fresh timestamp in a per-method field and resends up to
 * Context.RETRANSMISSIONS times. Each attempt sleep-polls a volatile "arrived" flag for up to
 * Context.TIMEOUT ticks of Context.DELAY milliseconds. eventArrived runs on the bus side and sets
 * the result and flag only when both method name and timestamp match the pending call.
 */
package lannovo.samples.directcall;

import lannovo.Context;
import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.RemoteEventListener;
import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.exception.TimeoutException;
import lannovo.registry.FileRegistry;
import lannovo.util.Bus;
import lannovo.util.UID;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import rice.p2p.commonapi.NodeHandle;
import rice.pastry.PastryNode;

/**
 * Simple stub object.
 */
public class SimpleStub extends EventServer implements RemoteEventListener, Simple, ERemote {

    /**
     * Subscription filter: replies are addressed to "OBJ" = "<uid>:RESULT", which the skeleton
     * side puts on every reply it sends.
     */
    private Hashtable subs = new Hashtable();
    /**
     * The flag, timestamp and result fields are shared between the calling thread and
     * eventArrived, hence volatile; one slot per method means one pending call per method at a
     * time.
     */
    private volatile boolean mergeResultArrived = false;
    private volatile String mergeTimestamp;
    private volatile boolean setAgeResultArrived = false;
    private volatile String setAgeTimestamp;
    private volatile boolean getAgeResultArrived = false;
    private volatile String getAgeTimestamp;
    private volatile boolean exception = false;
    private volatile Object mergeResult;
    private volatile Object setAgeResult;
    private volatile Object getAgeResult;
    private String method;
    /**
     * Keys of the form method + timestamp, so a reply that arrives twice after retransmission is
     * applied only once.
     */
    private HashSet receivedEvents = new HashSet();
    /**
     * Destination for every direct call; loaded once by the one-argument constructor.
     */
    private NodeHandle serverNh;
     
    /** Creates a new instance of SimpleStub */
    public SimpleStub(Properties props) throws RemoteException {
        // With "lannovo.classID" unset, uid is null and the filter becomes "null:RESULT".
        super(props);
        
        uid = props.getProperty("lannovo.classID");
        // Removes "Stub" from the class name, e.g. lannovo.samples.directcall.SimpleStub becomes
        // lannovo.samples.directcall.Simple.
        className = this.getClass().getName().replaceAll("Stub", "");
        
        // register in the bus
        subs.put("OBJ", uid+":RESULT");
        
        try {
            // The subscription must be in place before any call, or replies would be missed and
            // every call would end in a TimeoutException.
            conn.subscribe(this, subs);
        } catch (SessionException se) {
            throw new ConnectionException(se.getMessage());
        }
        
        try {
            // The server's node handle is read from nodehandle.data in the working directory; any
            // read or cast failure, closing included, is turned into a RemoteException.
            FileInputStream fin = new FileInputStream("nodehandle.data");
            ObjectInputStream ois = new ObjectInputStream(fin);
            
            // Rebinding the deserialized handle to the local Pastry node lets it be used as a
            // routing destination from this node.
            serverNh = (NodeHandle) ois.readObject();
            ((rice.pastry.NodeHandle) serverNh).setLocalNode((PastryNode) conn.getLocalNode());
            ois.close();
        } catch (Exception e) {
            throw new RemoteException("Impossible to read the server node handle: " + e);
        }
    }
    
    /**
     * Builds the filter but neither subscribes nor loads serverNh; init() must be called before
     * results can be received.
     */
    public SimpleStub(Properties props, String str) throws RemoteException {
        super(props);
        
        uid = props.getProperty("lannovo.classID");
        className = this.getClass().getName().replaceAll("Stub", "");
        
        subs.put("OBJ", uid+":RESULT");
    }

    /**
     * Runs once per incoming event; a reply whose timestamp is not the current one for its method
     * is dropped but still recorded as seen.
     */
    public void eventArrived(Hashtable msg) {
        method = (String) msg.get("METHOD");

        // Duplicate check comes first, so a second copy of a reply to a retransmitted request
        // cannot overwrite a result already taken.
        if (!receivedEvents.contains(method + (String) msg.get("TIMESTAMP") )) {
            if ( method.equals("merge") && msg.get("TIMESTAMP").equals(mergeTimestamp) ) {
                mergeResult = msg.get("object");

                // The TYPE field sets the exception flag, but the calling method decides whether
                // to throw by testing whether the result object is a RemoteException.
                if (((String)msg.get("TYPE")).equals("EXCEPTION"))
                    exception = true;

                mergeResultArrived = true;            
            } else if ( method.equals("setAge") && msg.get("TIMESTAMP").equals(setAgeTimestamp) ) {
                setAgeResult = msg.get("object");

                if (((String)msg.get("TYPE")).equals("EXCEPTION"))
                    exception = true;

                setAgeResultArrived = true;            
            } else if ( method.equals("getAge") && msg.get("TIMESTAMP").equals(getAgeTimestamp) ) {
                getAgeResult = msg.get("object");

                if (((String)msg.get("TYPE")).equals("EXCEPTION"))
                    exception = true;

                getAgeResultArrived = true;            
            }
            
            // add message id to the set of already received events
            receivedEvents.add(method + (String) msg.get("TIMESTAMP"));
        }
    }
    
    /**
     * Returns the server's String result or rethrows the server's RemoteException; a
     * TimeoutException is thrown once every attempt has waited out its full timeout.
     */
    public String merge(Integer p1, String p2, Integer p3) throws RemoteException {

        // Wall-clock milliseconds plus a UID gives a per-call key; every retransmission reuses it
        // so the server can answer repeats from its cache.
        String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
        mergeTimestamp = timestamp;

        for (int r = 0; r < Context.RETRANSMISSIONS; r++) {
            Hashtable msg = new Hashtable();
            
            msg.put("OBJECT", uid);
            msg.put("TYPE", "DISPATCH");
            msg.put("METHOD", "merge");
            msg.put("TIMESTAMP", timestamp);
            msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
            msg.put("DEST_NHANDLE", serverNh);
            // Cleared before the send, not after, so a reply that arrives quickly is not wiped
            // out.
            mergeResultArrived = false;
            
            Vector params = new Vector();
            params.add(p1);
            params.add(p2);
            params.add(p3);
            
            dispatchDirectEvent(msg, params);
            
            // waiting for the result to arrive
            int timeout = 0;
        
            // Each attempt waits at most Context.TIMEOUT × Context.DELAY milliseconds before
            // resending.
            while (!mergeResultArrived && timeout < Context.TIMEOUT) {
                try {
                    Thread.currentThread().sleep(Context.DELAY);
                } catch (InterruptedException ie) {
                    // Restores the interrupt status before aborting, so callers higher up can
                    // still see it.
                    Thread.currentThread().interrupt();
                    throw new RemoteException("Call interrupted.");
                }
                timeout++;
            }

            // A server-side failure travels back as the result object and is rethrown here as is.
            if (mergeResultArrived && mergeResult instanceof RemoteException) {
                exception = false;
                throw ((RemoteException) mergeResult);
            }
            
            if (mergeResultArrived)
                break;
        }
        
        if (!mergeResultArrived) {
            throw new TimeoutException("Object seems to be down.");
        }
        
        return (String) mergeResult;
    }
    
    /**
     * Same send-and-wait cycle as merge; success is signalled by the flag alone, since the
     * server's reply carries no result object.
     */
    public void setAge(String p1) throws RemoteException {

        String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
        setAgeTimestamp = timestamp;

        for (int r = 0; r < Context.RETRANSMISSIONS; r++) {
            Hashtable msg = new Hashtable();
            
            msg.put("OBJECT", uid);
            msg.put("TYPE", "DISPATCH");
            msg.put("METHOD", "setAge");
            msg.put("TIMESTAMP", timestamp);
            msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
            msg.put("DEST_NHANDLE", serverNh);
            setAgeResultArrived = false;
            
            Vector params = new Vector();
            params.add(p1);
            
            dispatchDirectEvent(msg, params);

            // waiting for the result to arrive
            int timeout = 0;
        
            while (!setAgeResultArrived && timeout < Context.TIMEOUT) {
                try {
                    Thread.currentThread().sleep(Context.DELAY);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new RemoteException("Call interrupted.");
                }
                timeout++;
            }

            if (setAgeResultArrived && setAgeResult instanceof RemoteException) {
                exception = false;
                throw ((RemoteException) setAgeResult);
            }
            
            if (setAgeResultArrived)
                break;
        }
        
        if (!setAgeResultArrived) {
            throw new TimeoutException("Object seems to be down.");
        }
    }
    
    /**
     * Same cycle as merge with no parameters, so the event is sent without a parameter vector.
     */
    public String getAge() throws RemoteException {

        String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
        getAgeTimestamp = timestamp;

        for (int r = 0; r < Context.RETRANSMISSIONS; r++) {
            Hashtable msg = new Hashtable();
            
            msg.put("OBJECT", uid);
            msg.put("TYPE", "DISPATCH");
            msg.put("METHOD", "getAge");
            msg.put("TIMESTAMP", timestamp);
            msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
            msg.put("DEST_NHANDLE", serverNh);
            getAgeResultArrived = false;
            
            dispatchDirectEvent(msg);

            // waiting for the result to arrive
            int timeout = 0;
        
            while (!getAgeResultArrived && timeout < Context.TIMEOUT) {
                try {
                    Thread.currentThread().sleep(Context.DELAY);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new RemoteException("Call interrupted.");
                }
                timeout++;
            }

            if (getAgeResultArrived && getAgeResult instanceof RemoteException) {
                exception = false;
                throw ((RemoteException) getAgeResult);
            }

            if (getAgeResultArrived)
                break;
       }
        
        if (!getAgeResultArrived) {
            throw new TimeoutException("Object seems to be down.");
        }
        
        return (String) getAgeResult;
    }
    
    /**
     * Drops the reply subscription and then closes the bus.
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
     * Gets the bus for this stub's eref and subscribes again; also used after deserialization.
     */
    public void init() throws RemoteException {
        conn = Bus.getBus(eref);
        
        try {
            conn.subscribe(this, subs);
        } catch (SessionException se) {
            throw new ConnectionException(se.getMessage());
        }
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

   /**
    * A deserialized stub is reconnected straight away; a failure is only printed, leaving a stub
    * that cannot receive replies.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            in.defaultReadObject();
            init();
        } catch (RemoteException re) {
            re.printStackTrace();
        }
   }

    /**
     * The argument must be an ERemote; two stubs are equal when their ERefs are equal.
     */
    public boolean equals(Object obj) {
        return ((ERemote) obj).getERef().equals(this.getERef());
    }
    
    /**
     * Returns a new stub loaded from the file registry under this stub's ERef, with its own
     * subscription and state.
     */
    public ERemote copy() throws RemoteException {
       return FileRegistry.loadStub(getERef());
    }
}
