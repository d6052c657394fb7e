/*
 * Client-side proxy that turns each call to merge, setAge or getAge into a DISPATCH event
 * addressed to OBJECT uid, then polls until eventArrived delivers the matching reply. Each call
 * takes a timestamp of the current time plus a random UID and stores it in that method's timestamp
 * field; eventArrived only accepts a reply whose METHOD and TIMESTAMP match, then sets that
 * method's volatile result and arrival flag. The same request is retransmitted up to
 * Context.RETRANSMISSIONS times. A returned RemoteException is rethrown, and no reply at all ends
 * in a TimeoutException. Deserialization calls init to obtain the bus again.
 */
package lannovo.samples.timing;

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
 * Contains all proxy functionality for the Remote Interface.
 */

public class SimpleStub extends EventServer implements RemoteEventListener,
		Simple, ERemote {

	private Hashtable subs = new Hashtable();
	/**
	 * Each method has one flag, timestamp and result slot, holding only the state of its latest
	 * call; replies bearing any other timestamp are ignored.
	 */
	private volatile boolean mergeResultArrived = false;
	private volatile String mergeTimestamp;
	private volatile boolean setAgeResultArrived = false;
	private volatile String setAgeTimestamp;
	private volatile boolean getAgeResultArrived = false;
	private volatile String getAgeTimestamp;
	/**
	 * Set when an EXCEPTION reply arrives and cleared by the caller before it rethrows; the
	 * callers choose the throw by instanceof on the result, not by this flag.
	 */
	private volatile boolean exception = false;

	/**
	 * Result of merge invocation.
	 */
	private volatile Object mergeResult;
	private volatile Object setAgeResult;
	private volatile Object getAgeResult;
	private String method;

	/**
	 * Keys of method plus TIMESTAMP for replies already handled; the skeleton answers every
	 * retransmitted copy, so later copies are dropped here.
	 */
	private HashSet receivedEvents = new HashSet();

	/**
	 * @param props
	 * @throws RemoteException
	 */
	public SimpleStub(Properties props) throws RemoteException {

		super(props);
		// The same classID the skeleton reuses as its uid, so this stub's OBJECT value reaches it.
		uid = props.getProperty("lannovo.classID");
		className = getClass().getName().replaceAll("Stub", "");

		// Matches the OBJ value uid + ":RESULT" that the skeleton puts on every method reply.
		subs.put("OBJ", uid + ":RESULT");
		try {
			conn.subscribe(this, subs);
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}

	}

	/**
	 * Constructor that does not subscribe to the connection.
	 * 
	 * @param props
	 * @param test
	 * @throws RemoteException
	 */
	public SimpleStub(Properties props, String test) throws RemoteException {

		super(props);
		uid = props.getProperty("lannovo.classID");
		className = getClass().getName().replaceAll("Stub", "");
		// The filter is still prepared, so a later init can subscribe with it and close can remove
		// it.
		subs.put("OBJ", uid + ":RESULT");
	}

	public void eventArrived(Hashtable msg) {

		method = (String) msg.get("METHOD");
		if (!(receivedEvents.contains(method + (String) msg.get("TIMESTAMP")))) {
			if (method.equals("merge") && msg.get("TIMESTAMP").equals(mergeTimestamp)) {
				mergeResult = msg.get("object");
				// The object field then holds a RemoteException for the waiting caller to throw
				// rather than a result.
				if (((String) msg.get("TYPE")).equals("EXCEPTION"))
					exception = true;
				mergeResultArrived = true;
			} else if (method.equals("setAge") && msg.get("TIMESTAMP").equals(setAgeTimestamp)) {
				setAgeResult = msg.get("object");
				if (((String) msg.get("TYPE")).equals("EXCEPTION"))
					exception = true;
				setAgeResultArrived = true;
			} else if (method.equals("getAge") && msg.get("TIMESTAMP").equals(getAgeTimestamp)) {
				getAgeResult = msg.get("object");
				if (((String) msg.get("TYPE")).equals("EXCEPTION"))
					exception = true;
				getAgeResultArrived = true;
			}

			// Recorded even when no timestamp matched, so a stale reply is ignored from then on.
			receivedEvents.add(method + (String) msg.get("TIMESTAMP"));
		}

	}

	public String merge(java.lang.Integer x, java.lang.String y,
			java.lang.Integer z) throws RemoteException {

		// One timestamp for all retransmissions lets the skeleton recognise repeats and return its
		// cached result. Its random part keeps two calls in the same millisecond apart.
		String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
		mergeTimestamp = timestamp;
		// Each attempt waits up to Context.TIMEOUT sleeps of Context.DELAY milliseconds; with
		// TIMEOUT 10, DELAY 100 and RETRANSMISSIONS 3, a silent object fails after about 3
		// seconds.
		for (int retrans = 0; retrans < Context.RETRANSMISSIONS; retrans++) {
			Hashtable msg = new Hashtable();
			msg.put("OBJECT", uid);
			msg.put("TYPE", "DISPATCH");
			msg.put("METHOD", "merge");
			msg.put("TIMESTAMP", timestamp);
			// The local node handle lets the skeleton answer this node directly instead of
			// broadcasting.
			msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
			// Without this reset, a flag left true by the previous call would end the wait at once
			// and return that call's result.
			mergeResultArrived = false;
			Vector params = new Vector();
			params.add(x);
			params.add(y);
			params.add(z);
			dispatchEvent(msg, params);
			int timeout = 0;
			while (!mergeResultArrived && timeout < Context.TIMEOUT) {
				try {
					Thread.currentThread();
					Thread.sleep(Context.DELAY);
				} catch (InterruptedException iexc) {
					Thread.currentThread().interrupt();
					throw new RemoteException("Call interrupted.");
				}
				timeout++;
			}

			// The skeleton sends a thrown RemoteException as the reply payload, so it is rethrown
			// here to the caller.
			if (mergeResultArrived && mergeResult instanceof RemoteException) {
				exception = false;
				throw ((RemoteException) mergeResult);
			}
			// A reply arrived, so no further retransmission is sent.
			if (mergeResultArrived)
				break;
		}

		// Reached only when every one of Context.RETRANSMISSIONS attempts got no reply.
		if (!mergeResultArrived)
			throw new TimeoutException("Object seems to be down.");

		// Casts whatever the skeleton put in the reply's object field.
		return (String) mergeResult;
	}

	public void setAge(java.lang.String age) throws RemoteException {

		String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
		setAgeTimestamp = timestamp;
		for (int retrans = 0; retrans < Context.RETRANSMISSIONS; retrans++) {
			Hashtable msg = new Hashtable();
			msg.put("OBJECT", uid);
			msg.put("TYPE", "DISPATCH");
			msg.put("METHOD", "setAge");
			msg.put("TIMESTAMP", timestamp);
			msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
			setAgeResultArrived = false;
			Vector params = new Vector();
			params.add(age);
			// setAge sends a single parameter, read by the skeleton at index 0.
			dispatchEvent(msg, params);
			int timeout = 0;
			while (!setAgeResultArrived && timeout < Context.TIMEOUT) {
				try {
					Thread.currentThread();
					Thread.sleep(Context.DELAY);
				} catch (InterruptedException iexc) {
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

		// A setAge reply that arrived with no exception means success, and nothing is returned.
		if (!setAgeResultArrived)
			throw new TimeoutException("Object seems to be down.");
	}

	public String getAge() throws RemoteException {

		String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
		getAgeTimestamp = timestamp;
		for (int retrans = 0; retrans < Context.RETRANSMISSIONS; retrans++) {
			Hashtable msg = new Hashtable();
			msg.put("OBJECT", uid);
			msg.put("TYPE", "DISPATCH");
			msg.put("METHOD", "getAge");
			msg.put("TIMESTAMP", timestamp);
			msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
			getAgeResultArrived = false;
			// getAge has no parameters, so the request is sent without a payload.
			dispatchEvent(msg);
			int timeout = 0;
			while (!getAgeResultArrived && timeout < Context.TIMEOUT) {
				try {
					Thread.currentThread();
					Thread.sleep(Context.DELAY);
				} catch (InterruptedException iexc) {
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

		if (!getAgeResultArrived)
			throw new TimeoutException("Object seems to be down.");

		return (String) getAgeResult;
	}

	public void close() throws RemoteException {
		try {
			conn.unsubscribe(this, subs);
			// Bus.close runs only if the unsubscribe did not throw.
			Bus.close();
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	public void init() throws RemoteException {
		conn = Bus.getBus(eref);
		try {
			conn.subscribe(this, subs);
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		try {
			stream.defaultReadObject();
			// conn is fetched again after deserialization; if that fails the error is only printed
			// and the stub comes back without a subscription.
			init();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean equals(Object obj) {
		// Two stubs are equal when their ERefs are equal, regardless of their local state.
		return ((ERemote) obj).getERef().equals(getERef());
	}

	public ERemote copy() throws RemoteException {

		// Loads a fresh stub for the same ERef rather than copying this one's pending-call state.
		return FileRegistry.loadStub(getERef());

	}
}
