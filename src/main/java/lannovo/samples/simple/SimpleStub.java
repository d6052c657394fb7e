/*
 * Acts as the caller's proxy for a remote Simple object: each method publishes a request keyed by
 * the object's ID, then polls until eventArrived records the matching reply or the wait runs out.
 * A call picks one TIMESTAMP and reuses it on every retransmission, which lets the server answer
 * repeats from its cache and lets eventArrived ignore replies meant for older calls. The calling
 * thread and the thread delivering events share the volatile per-method flag, timestamp and result
 * fields. The object subscribes to uid:RESULT either in its first constructor or through init,
 * which readObject also runs after deserialization.
 */
package lannovo.samples.simple;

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

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Client-side stub for Simple objects.
 **/


public class SimpleStub extends EventServer
          implements RemoteEventListener, Simple, ERemote  {

    /** Global attributes **/
    private Hashtable subs = new Hashtable();
    /**
     * Each method has its own arrival flag, result and call id. They share one exception flag,
     * so each call tells its own failure by its result.
     */
    private volatile boolean mergeResultArrived = false;
    /**
     * Timestamp of the merge call now pending; merge replies with any other TIMESTAMP are ignored.
     */
    private volatile String mergeTimestamp;
    private volatile boolean setAgeResultArrived = false;
    private volatile String setAgeTimestamp;
    private volatile boolean getAgeResultArrived = false;
    private volatile String getAgeTimestamp;
    private volatile boolean exception = false; // exception occurred in a remote method
    /**
     * Holds the reply payload: the String result, or a RemoteException when the server reported a
     * failure.
     */
    private volatile Object mergeResult;
    private volatile Object setAgeResult;
    private volatile Object getAgeResult;
    private String method;
    /**
     * Method name plus TIMESTAMP of each reply already handled, so a duplicate reply to a
     * retransmitted request is dropped.
     */
    private HashSet receivedEvents = new HashSet();

    /**
     * constructor
     *
     @param props  Lannovo internal parameters
     **/
    public SimpleStub(Properties props) throws RemoteException  {
        super(props);
        // Must match the ID the skeleton subscribed with, since requests go out under OBJECT = uid
        // and replies come back on uid:RESULT.
        uid = props.getProperty("lannovo.classID");
        // Strips "Stub" from the fully qualified name, e.g. lannovo.samples.simple.SimpleStub gives
        // lannovo.samples.simple.Simple.
        className = this.getClass().getName().replaceAll("Stub", "");

        // specify what to subscribe
        subs.put("OBJ", uid + ":" + "RESULT");
        try {
            // Without this subscription replies never reach eventArrived and every call ends in
            // TimeoutException.
            conn.subscribe(this, subs);
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * constructor that does not subscribe automatically
     *
     @param props  Lannovo internal parameters
     **/
    public SimpleStub(Properties props, String regSimulator) throws RemoteException  {
        super(props);
        // Leaves subs ready but not subscribed; init has to run before any call, or replies are
        // not received.
        uid = props.getProperty("lannovo.classID");
        className = this.getClass().getName().replaceAll("Stub", "");

        // specify what to subscribe
        subs.put("OBJ", uid + ":" + "RESULT");
    }

    // REDEFINED
    public void eventArrived(Hashtable event){
        // Runs while the calling thread polls; in each branch the arrival flag is set last, after
        // the result and exception flag are written.
        method = (String)event.get("METHOD");

        // verify that not already received
        if (!receivedEvents.contains(method + (String)event.get("TIMESTAMP"))) {
            // The TIMESTAMP must equal the pending call's, so a late reply to an earlier call is
            // not taken as this call's result.
            if (method.equals("merge") && event.get("TIMESTAMP").equals(mergeTimestamp)) {
                this.mergeResult = event.get("object");
                if (((String)event.get("TYPE")).equals("EXCEPTION")) {
                    this.exception = true;
                }
                this.mergeResultArrived = true;
            } else

            if (method.equals("setAge") && event.get("TIMESTAMP").equals(setAgeTimestamp)) {
                this.setAgeResult = event.get("object");
                if (((String)event.get("TYPE")).equals("EXCEPTION")) {
                    this.exception = true;
                }
                this.setAgeResultArrived = true;
            } else

            if (method.equals("getAge") && event.get("TIMESTAMP").equals(getAgeTimestamp)) {
                this.getAgeResult = event.get("object");
                if (((String)event.get("TYPE")).equals("EXCEPTION")) {
                    this.exception = true;
                }
                this.getAgeResultArrived = true;
            }
        
            // Recorded even when no branch matched, so a stale reply stays ignored if it arrives
            // again.
            receivedEvents.add(method + (String)event.get("TIMESTAMP"));
        }
    }

    // Stub-Side merge implementation
    public String merge(Integer in1, String in2, Integer in3)
            throws RemoteException {
        int i;
        // The same timestamp goes out on every retransmission, so the server runs merge at most
        // once and replays the cached reply.
        String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
        // Set before the first send so eventArrived can accept a reply as soon as it arrives.
        mergeTimestamp = timestamp;
        for (i=0;i<Context.RETRANSMISSIONS;i++) {
            Hashtable msg = new Hashtable();
            msg.put("OBJECT", uid);
            msg.put("TYPE", "DISPATCH");
            msg.put("METHOD", "merge");
            msg.put("TIMESTAMP", timestamp);
            // Lets the server reply straight to this node instead of broadcasting.
            msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
            // Cleared before each send so a fresh wait starts for this attempt.
            mergeResultArrived = false;
            Vector p = new Vector();
            p.add(in1);
            p.add(in2);
            p.add(in3);
            dispatchEvent(msg, p);
            // Each attempt polls at most Context.TIMEOUT times, sleeping Context.DELAY ms each;
            // e.g. TIMEOUT 50 and DELAY 100 give about 5 s per attempt, so with RETRANSMISSIONS 3
            // a silent server costs about 15 s.
            int timeout = 0;
            // wait for the answer
            while (!mergeResultArrived && timeout < Context.TIMEOUT) {
                try {
                    Thread.currentThread().sleep(Context.DELAY);
                } catch (InterruptedException e) {
                    // Restores the interrupt status before failing the call.
                    Thread.currentThread().interrupt();
                    throw new RemoteException("Call interrupted.");
                }
                timeout++;
            }

            // The exception is checked first, so a failure reported late in an attempt is still
            // thrown.
            if (mergeResultArrived && mergeResult instanceof RemoteException) {
                // The shared flag is cleared so it does not carry over into the next call.
                exception = false;
                throw (RemoteException)mergeResult;
            }
            // Only an attempt that used up every poll without a reply sends the request again.
            if (mergeResultArrived) {
                break;
            }
        }
        // Reached without a reply only when every retransmission timed out.
        if (!mergeResultArrived) {
            throw new TimeoutException("Object seems to be down.");
        }
        return (String)mergeResult;
    }


    // Stub-Side setAge implementation
    public void setAge(String in1)
            throws RemoteException {
        int i;
        String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
        // Same pattern as merge: one timestamp across all retransmissions, so the server runs
        // setAge once and then replays VOID.
        setAgeTimestamp = timestamp;
        for (i=0;i<Context.RETRANSMISSIONS;i++) {
            Hashtable msg = new Hashtable();
            msg.put("OBJECT", uid);
            msg.put("TYPE", "DISPATCH");
            msg.put("METHOD", "setAge");
            msg.put("TIMESTAMP", timestamp);
            msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
            setAgeResultArrived = false;
            Vector p = new Vector();
            p.add(in1);
            // The single argument goes in a one-element Vector, read by the skeleton as element 0.
            dispatchEvent(msg, p);
            int timeout = 0;
            // wait for the answer
            while (!setAgeResultArrived && timeout < Context.TIMEOUT) {
                try {
                    Thread.currentThread().sleep(Context.DELAY);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RemoteException("Call interrupted.");
                }
                timeout++;
            }

            if (setAgeResultArrived && setAgeResult instanceof RemoteException) {
                exception = false;
                throw (RemoteException)setAgeResult;
            }
            if (setAgeResultArrived) {
                break;
            }
        }
        if (!setAgeResultArrived) {
            // A successful reply carries no payload; its arrival alone completes the call.
            throw new TimeoutException("Object seems to be down.");
        }
    }


    // Stub-Side getAge implementation
    public String getAge()
            throws RemoteException {
        int i;
        String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
        getAgeTimestamp = timestamp;
        for (i=0;i<Context.RETRANSMISSIONS;i++) {
            Hashtable msg = new Hashtable();
            msg.put("OBJECT", uid);
            msg.put("TYPE", "DISPATCH");
            msg.put("METHOD", "getAge");
            msg.put("TIMESTAMP", timestamp);
            msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
            getAgeResultArrived = false;
            // getAge takes no arguments, so the request has no payload.
            dispatchEvent(msg);
            int timeout = 0;
            // wait for the answer
            while (!getAgeResultArrived && timeout < Context.TIMEOUT) {
                try {
                    Thread.currentThread().sleep(Context.DELAY);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RemoteException("Call interrupted.");
                }
                timeout++;
            }

            if (getAgeResultArrived && getAgeResult instanceof RemoteException) {
                exception = false;
                throw (RemoteException)getAgeResult;
            }
            if (getAgeResultArrived) {
                break;
            }
        }
        if (!getAgeResultArrived) {
            throw new TimeoutException("Object seems to be down.");
        }
        return (String)getAgeResult;
    }


    // standard methods for stub objects

    public void close() throws RemoteException {
        try {
            // Uses the same subs as the constructor, so this stub stops receiving uid:RESULT
            // replies.
            conn.unsubscribe(this, subs);
            Bus.close();
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    public void init() throws RemoteException {
        // Rebinds conn from the stored ERef and subscribes again; readObject relies on this to
        // make a deserialized stub usable.
        conn = Bus.getBus(eref);
        try {
            conn.subscribe(this, subs);
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }


    // custom serialisation hook
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Writes only the default serialized form, which is all readObject reads back.
        oos.defaultWriteObject();
    }

    // custom deserialisation hook: reconnects to the bus after reading
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        try {
            ois.defaultReadObject();
            // A failure to reconnect is printed, not thrown, so the stub is still returned, but
            // its calls may then time out.
            init();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean equals(Object obj) {
        // Two stubs are equal when their ERefs are equal, whatever their pending calls.
        return ((ERemote)obj).getERef().equals(this.getERef());
    }
    
    public ERemote copy() throws RemoteException {
        // Loads a fresh stub for the same ERef from the file registry.
        return FileRegistry.loadStub(getERef());
    }


}
