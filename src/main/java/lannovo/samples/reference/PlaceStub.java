/*
 * Client-side proxy for a remote Place. Each call builds a DISPATCH message addressed by
 * OBJECT=uid, sends it, and then polls a per-method arrival flag. That flag is set by eventArrived
 * once it stores the reply whose METHOD and TIMESTAMP match the call in flight. A call resends
 * with the same timestamp up to RETRANSMISSIONS times. It rethrows a RemoteException that comes
 * back as the result, and throws TimeoutException when no attempt gets a reply. Replies are only
 * delivered on the OBJ=uid:RESULT subscription made by the constructor or by init; close removes
 * it.
 */
package lannovo.samples.reference;

import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.RemoteEventListener;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ERemote lets this stub itself be sent as an argument; equality and copying both go by its ERef.
 */
public class PlaceStub extends EventServer implements RemoteEventListener, Place, ERemote {

	// Table of remote subscriptions
	private Hashtable subs = new Hashtable ();

	// Variables for return values
	private volatile boolean joinResultArrived = false;
	/**
	 * Timestamp of the join call in flight; eventArrived accepts a join reply only when its
	 * TIMESTAMP equals this, so a late reply to an earlier call is dropped.
	 */
	private volatile String joinTimestamp;
	private volatile boolean leaveResultArrived = false;
	private volatile String leaveTimestamp;
	private volatile boolean getUsersResultArrived = false;
	private volatile String getUsersTimestamp;
	private volatile boolean exception = false;
	/**
	 * Payload ("object") of the matching reply: a return value, or a RemoteException that the
	 * waiting call rethrows.
	 */
	private volatile Object joinResult;
	private volatile Object leaveResult;
	private volatile Object getUsersResult;
	/**
	 * Last METHOD seen by eventArrived, overwritten by every reply.
	 */
	private String method;
	private int listenerCount = 0;
	private Vector listeners = new Vector ();
	/**
	 * Holds METHOD plus TIMESTAMP of every reply seen, so a duplicate of an already handled reply
	 * is ignored.
	 */
	private HashSet receivedEvents = new HashSet ();

	// Generated Stub constructors.
	public PlaceStub(java.util.Properties props) throws lannovo.exception.RemoteException {
		super (props);

		// The stub addresses the remote object by lannovo.classID; UserSkel adopts the same
		// property as its uid when the class names match, so both ends use one id.
		uid = props.getProperty("lannovo.classID");
		// Strips "Stub" from the class name, e.g. lannovo.samples.reference.PlaceStub becomes
		// lannovo.samples.reference.Place.
		className = this.getClass().getName().replaceAll("Stub", "");

		// Subscriptions settings
		subs.put (new String ("OBJ"), uid+":RESULT");

		try {
			// Subscribes to the OBJ=uid:RESULT key that skeletons such as UserSkel put on every
			// reply.
			conn.subscribe (this, subs);
		} catch (lannovo.exception.SessionException e) {
			throw new lannovo.exception.ConnectionException (e.getMessage());
		}
	}
	/**
	 * Same setup, but it does not subscribe; init() performs the subscription.
	 */
	public PlaceStub(java.util.Properties props, String s) throws lannovo.exception.RemoteException {
		super (props);

		uid = props.getProperty("lannovo.classID");
		className = this.getClass().getName().replaceAll("Stub", "");

		// Subscriptions settings
		subs.put (new String ("OBJ"), uid+":RESULT");
	}

	//Process RemoteObjects events
	public void eventArrived (Hashtable msg) {

		method = (String) msg.get ("METHOD");

		// registering duplicated events
		if (!receivedEvents.contains(method+(String) msg.get("TIMESTAMP"))) {

			// A reply whose TIMESTAMP differs from the pending call matches no branch and is only
			// recorded.
			if (method.equals("join") && msg.get("TIMESTAMP").equals(joinTimestamp))
			{
				// The result is stored before the flag is set, so a caller that sees the flag
				// reads this reply's payload.
				joinResult = msg.get ("object");
				if (((String) msg.get ("TYPE")).equals ("EXCEPTION"))
					exception = true;
				joinResultArrived = true;
			}
			else if (method.equals("leave") && msg.get("TIMESTAMP").equals(leaveTimestamp))
			{
				leaveResult = msg.get ("object");
				if (((String) msg.get ("TYPE")).equals ("EXCEPTION"))
					exception = true;
				leaveResultArrived = true;
			}
			else if (method.equals("getUsers") && msg.get("TIMESTAMP").equals(getUsersTimestamp))
			{
				getUsersResult = msg.get ("object");
				if (((String) msg.get ("TYPE")).equals ("EXCEPTION"))
					exception = true;
				getUsersResultArrived = true;
			}
		}

		// Recorded even when no branch matched, so a repeat of the same reply is skipped.
		receivedEvents.add(method+(String) msg.get("TIMESTAMP"));
	}

	///////////////////////////
	// Remote object methods //
	///////////////////////////

	// Starting method join from Place
	public void join (lannovo.samples.reference.User arg0) throws lannovo.exception.RemoteException {

		// Getting timestamp...
		String ts = System.currentTimeMillis() + "-" + lannovo.util.UID.getUID();
		// Published before sending so that eventArrived can match the reply; every retransmission
		// reuses ts, so a reply to any attempt completes the call.
		joinTimestamp = ts;

		// Getting the default number of retransmissions...
		for (int rtr = 0; rtr < lannovo.Context.RETRANSMISSIONS; rtr++) {

			Hashtable msgs = new Hashtable ();
			msgs.put (new String ("OBJECT"), uid);
			msgs.put (new String ("TYPE"), "DISPATCH");
			msgs.put (new String ("METHOD"), "join");
			msgs.put (new String ("TIMESTAMP"), ts);
			// Gives the skeleton this node's handle, so it can answer directly instead of
			// broadcasting.
			msgs.put (new String ("SOURCE_NHANDLE"), conn.getLocalNodeHandle());

			// Event sending
			joinResultArrived = false;
			Vector vargs = new Vector ();
			// For UserStub and UserSkel, copy() loads a stub from the registry by the object's
			// ERef, so the argument sent is a stub.
			vargs.add (arg0.copy());
			dispatchEvent (msgs, vargs);

			// Waiting return values
			int timeout = 0;
			// Each attempt polls up to TIMEOUT times with a DELAY ms sleep; e.g. TIMEOUT 10 and
			// DELAY 100 wait about one second before resending.
			while (!joinResultArrived && timeout < lannovo.Context.TIMEOUT) {
				try { Thread.currentThread().sleep(lannovo.Context.DELAY); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new lannovo.exception.RemoteException("Call interrupted."); }
				timeout++;
			}

			// Checking possible exceptions...
			if (joinResultArrived && joinResult instanceof lannovo.exception.RemoteException) {
				// The flag is shared by all methods of this stub; each call tells its own error
				// reply by its result.
				exception = false;
				throw (lannovo.exception.RemoteException) joinResult;
			}

			// Checking if timeout expired...
			if (!joinResultArrived)
				continue;
			else
				break;
		}

		// Checking if timeout expired again...
		if (!joinResultArrived)
			throw new lannovo.exception.TimeoutException ("Object seems to be down.");

	}

	// Starting method leave from Place
	public void leave (lannovo.samples.reference.User arg0) throws lannovo.exception.RemoteException {

		// Getting timestamp...
		String ts = System.currentTimeMillis() + "-" + lannovo.util.UID.getUID();
		leaveTimestamp = ts;

		// Getting the default number of retransmissions...
		for (int rtr = 0; rtr < lannovo.Context.RETRANSMISSIONS; rtr++) {

			Hashtable msgs = new Hashtable ();
			msgs.put (new String ("OBJECT"), uid);
			msgs.put (new String ("TYPE"), "DISPATCH");
			msgs.put (new String ("METHOD"), "leave");
			msgs.put (new String ("TIMESTAMP"), ts);
			msgs.put (new String ("SOURCE_NHANDLE"), conn.getLocalNodeHandle());

			// Event sending
			leaveResultArrived = false;
			Vector vargs = new Vector ();
			vargs.add (arg0.copy());
			dispatchEvent (msgs, vargs);

			// Waiting return values
			int timeout = 0;
			while (!leaveResultArrived && timeout < lannovo.Context.TIMEOUT) {
				try { Thread.currentThread().sleep(lannovo.Context.DELAY); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new lannovo.exception.RemoteException("Call interrupted."); }
				timeout++;
			}

			// Checking possible exceptions...
			if (leaveResultArrived && leaveResult instanceof lannovo.exception.RemoteException) {
				exception = false;
				throw (lannovo.exception.RemoteException) leaveResult;
			}

			// Checking if timeout expired...
			if (!leaveResultArrived)
				continue;
			else
				break;
		}

		// Checking if timeout expired again...
		if (!leaveResultArrived)
			throw new lannovo.exception.TimeoutException ("Object seems to be down.");

	}

	// Starting method getUsers from Place
	public Vector getUsers () throws lannovo.exception.RemoteException {

		// Getting timestamp...
		String ts = System.currentTimeMillis() + "-" + lannovo.util.UID.getUID();
		getUsersTimestamp = ts;

		// Getting the default number of retransmissions...
		for (int rtr = 0; rtr < lannovo.Context.RETRANSMISSIONS; rtr++) {

			Hashtable msgs = new Hashtable ();
			msgs.put (new String ("OBJECT"), uid);
			msgs.put (new String ("TYPE"), "DISPATCH");
			msgs.put (new String ("METHOD"), "getUsers");
			msgs.put (new String ("TIMESTAMP"), ts);
			msgs.put (new String ("SOURCE_NHANDLE"), conn.getLocalNodeHandle());

			// Event sending
			getUsersResultArrived = false;
			// getUsers takes no arguments, so no Vector payload is sent.
			dispatchEvent (msgs);

			// Waiting return values
			int timeout = 0;
			while (!getUsersResultArrived && timeout < lannovo.Context.TIMEOUT) {
				try { Thread.currentThread().sleep(lannovo.Context.DELAY); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new lannovo.exception.RemoteException("Call interrupted."); }
				timeout++;
			}

			// Checking possible exceptions...
			if (getUsersResultArrived && getUsersResult instanceof lannovo.exception.RemoteException) {
				exception = false;
				throw (lannovo.exception.RemoteException) getUsersResult;
			}

			// Checking if timeout expired...
			if (!getUsersResultArrived)
				continue;
			else
				break;
		}

		// Checking if timeout expired again...
		if (!getUsersResultArrived)
			throw new lannovo.exception.TimeoutException ("Object seems to be down.");

		// Reached only after a matching, non-exception reply arrived.
		return (Vector) getUsersResult;

	}

	// Closing stub session
	public void close () throws lannovo.exception.RemoteException {
		// Removing subscriptions
		try {	
			// Unsubscribes with the same table used to subscribe, then closes the bus.
			conn.unsubscribe (this, subs);
			lannovo.util.Bus.close ();
		} catch (lannovo.exception.SessionException e) {
			throw new lannovo.exception.ConnectionException (e.getMessage());
		}
	}

	// Starting stub session
	public void init () throws lannovo.exception.RemoteException {
		// Fetches the connection for eref again and resubscribes; readObject relies on this after
		// deserializing.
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

	private void readObject (java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		try {
			in.defaultReadObject();
			// Restores the subscription on the receiving side; a failure is only printed, and the
			// stub is still returned.
			init();
		} catch (lannovo.exception.RemoteException e2) {
			e2.printStackTrace();
		}
    }

	public boolean equals (Object obj) {
		// Two stubs are equal when they hold the same ERef.
		return ((ERemote) obj).getERef().equals (getERef());
	}

	// Starting copy method
	public ERemote copy () throws lannovo.exception.RemoteException {
		// Returns a new stub loaded by ERef rather than this instance.
		return (ERemote) lannovo.registry.FileRegistry.loadStub (getERef());
	}

}
