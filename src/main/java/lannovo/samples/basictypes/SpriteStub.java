/*
 * Client-side proxy for Sprite. Each call publishes a DISPATCH event addressed to the object's
 * uid, then polls a volatile flag until eventArrived stores a reply with the same method and
 * timestamp, resending up to Context.RETRANSMISSIONS times. Replies arrive through a subscription
 * on OBJ = uid + ":RESULT". The subscribing constructor is ready to use at once. The other
 * constructor defers the subscription to init, which readObject also calls after deserialization.
 */
package lannovo.samples.basictypes;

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

public class SpriteStub extends EventServer implements RemoteEventListener, Sprite, ERemote
{

    /**
     * Subscription filter used for subscribing and for unsubscribing, so close removes what the
     * constructor or init added.
     */
    private Hashtable subs = new Hashtable<>();

    /**
     * Each method has its own arrived flag, timestamp and result, so a setX reply never completes
     * a waiting getX; they are volatile because eventArrived writes them while the caller sleeps
     * in its wait loop.
     */
    private volatile boolean setXResultArrived = false;
    private volatile String setXTimestamp;
    private volatile boolean getXResultArrived = false;
    private volatile String getXTimestamp;
    private volatile boolean exception = false;
    private volatile Object setXResult;
    private volatile Object getXResult;

    private int listenerCount = 0;
    private Vector listeners = new Vector<>();
    /**
     * Keys are method + timestamp; the set only grows, and it lets later copies of an already seen
     * reply be ignored.
     */
    private HashSet receivedEvents = new HashSet<>();
    private String method;

    public SpriteStub (Properties env) throws RemoteException
    {
	super(env);
	// The same uid addresses requests (OBJECT) and names the reply channel (OBJ uid + ":RESULT").
	uid = env.getProperty("lannovo.classID");
	// replaceAll removes every "Stub", so "lannovo.samples.basictypes.SpriteStub" becomes
	// "lannovo.samples.basictypes.Sprite".
	className = this.getClass().getName().replaceAll("Stub", "");

	// The skeleton publishes replies under OBJ = uid + ":RESULT", so this is the only subscription
	// needed.
	subs.put("OBJ", uid+":RESULT");
	try {
	    conn.subscribe(this, subs);
	} catch (SessionException e) {
	    throw new ConnectionException(e.getMessage());
	}
    }

    // Builds the stub without subscribing to results

    public SpriteStub (Properties env, String x) throws RemoteException
    {
	// No subscription is made here; init must do it before replies can be received.
	super(env);
	uid = env.getProperty("lannovo.classID");
	className = this.getClass().getName().replaceAll("Stub", "");

	subs.put("OBJ", uid+":RESULT");
    }

    public void eventArrived(Hashtable event) 
    {
	method = (String) event.get("METHOD");
	// A reply is taken only if its timestamp equals the call now waiting; for example, if getX
	// waits on "T2", a late reply stamped "T1" is dropped.
	if (!receivedEvents.contains(method + (String) event.get("TIMESTAMP"))) {
	    if (method.equals("getX") && event.get("TIMESTAMP").equals(getXTimestamp)) {
		getXResult = event.get("object");
		if (((String) event.get("TYPE")).equals("EXCEPTION")) exception = true;
		getXResultArrived = true;
	    } else if (method.equals("setX") && event.get("TIMESTAMP").equals(setXTimestamp)) {
		setXResult = event.get("object");
		if (((String) event.get("TYPE")).equals("EXCEPTION")) exception = true;
		setXResultArrived = true;
	    }
	}
	// Recorded even when it did not match, so any further copy with the same method and timestamp
	// is skipped.
	receivedEvents.add(method + (String) event.get("TIMESTAMP"));
    }

    public int getX () throws RemoteException
    {
	Hashtable msg;
	// One timestamp per call, reused by every retransmission, so the skeleton's method + timestamp
	// cache answers repeats without running the method again.
	String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
	getXTimestamp = timestamp;

	for (int j=0; j<Context.RETRANSMISSIONS; j++)
	    {
		msg = new Hashtable();
		msg.put("OBJECT", uid);
		msg.put("TYPE", "DISPATCH");
		msg.put("METHOD", "getX");
		msg.put("TIMESTAMP", timestamp);
		msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
		// Cleared before each send so only a reply to this attempt ends the wait.
		getXResultArrived = false;
		dispatchEvent(msg);
		
		int timeout = 0;
		
		// Each attempt waits at most Context.TIMEOUT sleeps of Context.DELAY ms, so a call can
		// take up to RETRANSMISSIONS × TIMEOUT × DELAY ms before timing out.
		while (!getXResultArrived && (timeout < Context.TIMEOUT)) {
		    try {
			Thread.currentThread().sleep(Context.DELAY);
		    } catch (InterruptedException e) {
			// Restores the interrupt status before turning the interrupt into a RemoteException.
			Thread.currentThread().interrupt();
			throw new RemoteException("Call interrupted.");
		    }
		    timeout ++;
		}

		// A remote exception in this call's reply is rethrown at once without retransmitting.
		if (getXResultArrived && getXResult instanceof RemoteException) 
		    {
			exception = false;
			throw (RemoteException) getXResult;
		    }

		if (getXResultArrived) break;
	    }

	if (!getXResultArrived) throw new TimeoutException ("Object seems to be down.");
	
	// The reply payload is unboxed as an Integer.
	return ((Integer) getXResult).intValue();
    }
        
    public void setX (int x) throws RemoteException
    {
	Hashtable msg;
	String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
	setXTimestamp = timestamp;

	for (int j=0; j<Context.RETRANSMISSIONS; j++)
	    {
		msg = new Hashtable();
		msg.put("OBJECT", uid);
		msg.put("TYPE", "DISPATCH");
		msg.put("METHOD", "setX");
		msg.put("TIMESTAMP", timestamp);
		msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
		setXResultArrived = false;
		// Arguments travel as a Vector in parameter order; the skeleton reads them by position.
		Vector v = new Vector();
		v.add(new Integer(x));
		dispatchEvent(msg, v);
		int timeout = 0;
		
		while (!setXResultArrived && (timeout < Context.TIMEOUT)) {   
		    try {
			Thread.currentThread().sleep(Context.DELAY);
		    } catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RemoteException("Call interrupted.");
		    }
		    timeout ++;
		}

		if (setXResultArrived && setXResult instanceof RemoteException)
		    {
			exception = false;
			throw (RemoteException) setXResult;
		    }

		if (setXResultArrived) break;
	    }

	// Nothing is returned; arrival of the reply only confirms the call.
	if (!setXResultArrived) throw new TimeoutException ("Object seems to be down.");

    }

    // Systems Method

    public void close() throws RemoteException
    {
	try {
	    // Unsubscribes before the bus is closed.
	    conn.unsubscribe(this, subs);
	    Bus.close();
	} catch (SessionException e) {
	    throw new ConnectionException(e.getMessage());
	}
    }

    public void init() throws RemoteException
    {
	// Fetches the bus for this stub's reference and resubscribes with the stored filter.
	this.conn = Bus.getBus(this.eref);
	try {
	    conn.subscribe(this, subs);
	} catch (SessionException e) {
	    throw new ConnectionException(e.getMessage());
	}
    }

    // --- Custom serialization
    /**
     * The overided version doesn't add anything
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
	out.defaultWriteObject();
    }

    /**
     * The overided version add connection procedure
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
	try {
	    in.defaultReadObject();
	    // Reconnects the deserialized stub; a failure is only printed, so the stub may come back
	    // without a connection.
	    this.init();
	} catch (RemoteException e) {
	    e.printStackTrace();
	}
    }

    public boolean equals (Object o) {
        ERemote s = (ERemote) o;
        return (s.getERef().equals(this.getERef()));
    }

    public ERemote copy () throws RemoteException
    {
        // Builds a new stub from the registry for the same reference.
        return FileRegistry.loadStub(getERef());
    }

}
