package lannovo.samples.reference;

import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.RemoteEventListener;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client-side proxy for a remote User that sends each call as a bus event and polls for the reply,
 * retrying up to RETRANSMISSIONS times.
 */
public class UserStub extends EventServer implements RemoteEventListener, User, ERemote {

	// Table of remote subscriptions
	private Hashtable subs = new Hashtable ();

	// Variables for return values
	private volatile boolean getNameResultArrived = false;
	private volatile String getNameTimestamp;
	private volatile boolean setNameResultArrived = false;
	private volatile String setNameTimestamp;
	private volatile boolean exception = false;
	private volatile Object getNameResult;
	private volatile Object setNameResult;
	private String method;
	private int listenerCount = 0;
	private Vector listeners = new Vector ();
	private HashSet receivedEvents = new HashSet ();

	// Generated Stub constructors.
	public UserStub(java.util.Properties props) throws lannovo.exception.RemoteException {
		super (props);

		// The id comes from the properties, and replies are expected on "<uid>:RESULT".
		uid = props.getProperty("lannovo.classID");
		className = this.getClass().getName().replaceAll("Stub", "");

		// Subscriptions settings
		subs.put (new String ("OBJ"), uid+":RESULT");

		try {
			conn.subscribe (this, subs);
		} catch (lannovo.exception.SessionException e) {
			throw new lannovo.exception.ConnectionException (e.getMessage());
		}
	}
	/**
	 * Does not subscribe; init() has to run before calls can receive replies.
	 */
	public UserStub(java.util.Properties props, String s) throws lannovo.exception.RemoteException {
		super (props);

		uid = props.getProperty("lannovo.classID");
		className = this.getClass().getName().replaceAll("Stub", "");

		// Subscriptions settings
		subs.put (new String ("OBJ"), uid+":RESULT");
	}

	//Process RemoteObjects events
	public void eventArrived (Hashtable msg) {

		// A reply whose method and timestamp were already seen is ignored, which discards the
		// repeated answers caused by retransmission.
		method = (String) msg.get ("METHOD");

		// registering duplicated events
		if (!receivedEvents.contains(method+(String) msg.get("TIMESTAMP"))) {

			if (method.equals("getName") && msg.get("TIMESTAMP").equals(getNameTimestamp))
			{
				getNameResult = msg.get ("object");
				if (((String) msg.get ("TYPE")).equals ("EXCEPTION"))
					exception = true;
				getNameResultArrived = true;
			}
			else if (method.equals("setName") && msg.get("TIMESTAMP").equals(setNameTimestamp))
			{
				setNameResult = msg.get ("object");
				if (((String) msg.get ("TYPE")).equals ("EXCEPTION"))
					exception = true;
				setNameResultArrived = true;
			}
		}

		// Every key is kept for the life of the stub.
		receivedEvents.add(method+(String) msg.get("TIMESTAMP"));
	}

	///////////////////////////
	// Remote object methods //
	///////////////////////////

	// Starting method getName from User
	public String getName () throws lannovo.exception.RemoteException {

		// Getting timestamp...
		String ts = System.currentTimeMillis() + "-" + lannovo.util.UID.getUID();
		getNameTimestamp = ts;

		// Getting the default number of retransmissions...
		for (int rtr = 0; rtr < lannovo.Context.RETRANSMISSIONS; rtr++) {

			// The timestamp is fixed before the loop so all retransmissions share one identity on
			// the skeleton side.
			Hashtable msgs = new Hashtable ();
			msgs.put (new String ("OBJECT"), uid);
			msgs.put (new String ("TYPE"), "DISPATCH");
			msgs.put (new String ("METHOD"), "getName");
			msgs.put (new String ("TIMESTAMP"), ts);
			msgs.put (new String ("SOURCE_NHANDLE"), conn.getLocalNodeHandle());

			// Event sending
			getNameResultArrived = false;
			dispatchEvent (msgs);

			// Waiting return values
			int timeout = 0;
			// Each attempt polls up to TIMEOUT times, sleeping DELAY between polls; an interrupt
			// ends the call, and the thread stays interrupted.
			while (!getNameResultArrived && timeout < lannovo.Context.TIMEOUT) {
				try { Thread.currentThread().sleep(lannovo.Context.DELAY); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new lannovo.exception.RemoteException("Call interrupted."); }
				timeout++;
			}

			// Checking possible exceptions...
			if (getNameResultArrived && getNameResult instanceof lannovo.exception.RemoteException) {
				// All methods of this stub share the one flag; this call's error is its result.
				exception = false;
				throw (lannovo.exception.RemoteException) getNameResult;
			}

			// Checking if timeout expired...
			if (!getNameResultArrived)
				continue;
			else
				break;
		}

		// Checking if timeout expired again...
		if (!getNameResultArrived)
			throw new lannovo.exception.TimeoutException ("Object seems to be down.");

		// Reached only when a reply arrived on some attempt.
		return (String) getNameResult;

	}

	// Starting method setName from User
	public void setName (String arg0) throws lannovo.exception.RemoteException {

		// Getting timestamp...
		String ts = System.currentTimeMillis() + "-" + lannovo.util.UID.getUID();
		setNameTimestamp = ts;

		// Getting the default number of retransmissions...
		for (int rtr = 0; rtr < lannovo.Context.RETRANSMISSIONS; rtr++) {

			Hashtable msgs = new Hashtable ();
			msgs.put (new String ("OBJECT"), uid);
			msgs.put (new String ("TYPE"), "DISPATCH");
			msgs.put (new String ("METHOD"), "setName");
			msgs.put (new String ("TIMESTAMP"), ts);
			msgs.put (new String ("SOURCE_NHANDLE"), conn.getLocalNodeHandle());

			// Event sending
			setNameResultArrived = false;
			Vector vargs = new Vector ();
			// The string is sent as given, unlike join, which sends a copy of its argument.
			vargs.add (arg0);
			dispatchEvent (msgs, vargs);

			// Waiting return values
			int timeout = 0;
			while (!setNameResultArrived && timeout < lannovo.Context.TIMEOUT) {
				try { Thread.currentThread().sleep(lannovo.Context.DELAY); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new lannovo.exception.RemoteException("Call interrupted."); }
				timeout++;
			}

			// Checking possible exceptions...
			if (setNameResultArrived && setNameResult instanceof lannovo.exception.RemoteException) {
				exception = false;
				throw (lannovo.exception.RemoteException) setNameResult;
			}

			// Checking if timeout expired...
			if (!setNameResultArrived)
				continue;
			else
				break;
		}

		// Checking if timeout expired again...
		if (!setNameResultArrived)
			throw new lannovo.exception.TimeoutException ("Object seems to be down.");

	}

	// Closing stub session
	public void close () throws lannovo.exception.RemoteException {
		// Removing subscriptions
		try {	
			// Also closes the shared bus for this process.
			conn.unsubscribe (this, subs);
			lannovo.util.Bus.close ();
		} catch (lannovo.exception.SessionException e) {
			throw new lannovo.exception.ConnectionException (e.getMessage());
		}
	}

	// Starting stub session
	public void init () throws lannovo.exception.RemoteException {
		conn = lannovo.util.Bus.getBus (eref);
		try {	
			conn.subscribe (this, subs);
		} catch (lannovo.exception.SessionException e) {
			throw new lannovo.exception.ConnectionException (e.getMessage());
		}
	}

	private void writeObject (java.io.ObjectOutputStream out) throws java.io.IOException {
		out.defaultWriteObject();
    }

	/**
	 * Re-subscribes after deserialization; a failure is only printed.
	 */
	private void readObject (java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		try {
			in.defaultReadObject();
			init();
		} catch (lannovo.exception.RemoteException e2) {
			e2.printStackTrace();
		}
    }

	/**
	 * Equality depends only on the remote reference; obj must be an ERemote.
	 */
	public boolean equals (Object obj) {
		return ((ERemote) obj).getERef().equals (getERef());
	}

	// Starting copy method
	public ERemote copy () throws lannovo.exception.RemoteException {
		return (ERemote) lannovo.registry.FileRegistry.loadStub (getERef());
	}

}
