/*
 * Client-side proxy for Simple: each call packs its arguments into an event addressed to the
 * object's uid, sends it, and then blocks, polling a volatile flag until eventArrived records a
 * reply with the call's id. A call makes up to Context.RETRANSMISSIONS sends that share one id,
 * waits at most Context.TIMEOUT sleeps of Context.DELAY ms after each send, and throws
 * TimeoutException if no reply comes. A reply carrying a RemoteException is rethrown to the
 * caller. Each method keeps its own flag, id and result fields, so a stub tracks only one pending
 * call per method.
 */
package lannovo.samples.exception;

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

public class SimpleStub extends EventServer implements RemoteEventListener,
		Simple, ERemote {

	/**
	 * Listens on uid + ":RESULT", the channel the skeleton answers on.
	 */
	private Hashtable subs = new Hashtable();

	/**
	 * Set by the event thread and read by the caller's polling loop; volatile makes the write
	 * visible to that loop.
	 */
	private volatile boolean mergeResultArrived = false;
	/**
	 * Id of the current merge call; replies with any other id are ignored.
	 */
	private volatile String mergeTimestamp;

	private volatile boolean setAgeResultArrived = false;
	private volatile String setAgeTimestamp;

	private volatile boolean getAgeResultArrived = false;
	private volatile String getAgeTimestamp;

	/**
	 * Set when a reply has TYPE EXCEPTION and cleared before the throw; the decision to throw uses
	 * instanceof on the result.
	 */
	private volatile boolean exception = false;

	private volatile Object mergeResult;

	private volatile Object setAgeResult;

	private volatile Object getAgeResult;

	private String method;

	/**
	 * Method plus TIMESTAMP keys already handled, so a duplicate reply is dropped.
	 */
	private HashSet receivedEvents = new HashSet();

	/**
	 * Reuses the skeleton's id from "lannovo.classID" and subscribes at once.
	 */
	public SimpleStub(Properties p) throws RemoteException {
		super(p);
		uid = p.getProperty("lannovo.classID");
		className = getClass().getName().replaceAll("Stub", "");

		subs.put("OBJ", uid + ":RESULT");

		try {
			conn.subscribe(this, subs);
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	/**
	 * Subscribes to nothing here, so replies reach this stub only after init is called.
	 */
	public SimpleStub(Properties p, String m) throws RemoteException {
		super(p);
		uid = p.getProperty("lannovo.classID");
		className = getClass().getName().replaceAll("Stub", "");

		subs.put("OBJ", uid + ":RESULT");
	}

	public void eventArrived(Hashtable event) {
		method = (String) event.get("METHOD");

		// A reply counts only when its id is the one of the call its method is making, so a late
		// reply to an earlier call cannot complete the current one.
		if (!receivedEvents.contains(method + ((String) event.get("TIMESTAMP")))) {
			if (method.equals("merge") && event.get("TIMESTAMP").equals(mergeTimestamp)) {
				// The payload is either the return value or the RemoteException the skeleton sent.
				mergeResult = event.get("object");

				if (((String) event.get("TYPE")).equals("EXCEPTION")) {
					exception = true;
				}

				mergeResultArrived = true;
			} else if (method.equals("setAge") && event.get("TIMESTAMP").equals(setAgeTimestamp)) {
				setAgeResult = event.get("object");

				if (((String) event.get("TYPE")).equals("EXCEPTION")) {
					exception = true;
				}

				setAgeResultArrived = true;
			} else if (method.equals("getAge") && event.get("TIMESTAMP").equals(getAgeTimestamp)) {
				getAgeResult = event.get("object");

				if (((String) event.get("TYPE")).equals("EXCEPTION")) {
					exception = true;
				}

				getAgeResultArrived = true;
			}

			// The key is recorded even when no branch matched, so any id seen once is ignored
			// afterwards.
			receivedEvents.add(method + ((String) event.get("TIMESTAMP")));
		}
	}

	public String merge(Integer arg0, String arg1, Integer arg2)
			throws RemoteException {
		String r = null;

		// One id is shared by all retransmissions so the skeleton treats them as the same call.
		// Its random part keeps two calls in the same millisecond apart.
		String id = System.currentTimeMillis() + "-" + UID.getUID();
		mergeTimestamp = id;

		// Each pass resends with the same id; the skeleton answers repeats from its cache instead
		// of running merge again.
		for (int i = 0; i < Context.RETRANSMISSIONS; i++) {

			Hashtable newEvent = new Hashtable();
			newEvent.put("OBJECT", uid);
			newEvent.put("TYPE", "DISPATCH");
			newEvent.put("METHOD", "merge");
			newEvent.put("TIMESTAMP", id);
			// Lets the skeleton reply through dispatchDirectEvent instead of broadcasting.
			newEvent.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());

			// Reset before each send so that only a reply arriving after this send ends the wait.
			mergeResultArrived = false;
			Vector p = new Vector();
			p.add(arg0);
			p.add(arg1);
			p.add(arg2);

			dispatchEvent(newEvent, p);

			// Counts sleeps, so each attempt waits at most Context.TIMEOUT times Context.DELAY ms.
			int timeout = 0;

			// Actuacion ante un RPC sincrono.
			while (!mergeResultArrived && timeout < Context.TIMEOUT) {
				try {
					Thread.currentThread().sleep(Context.DELAY);
				} catch (InterruptedException e) {
					// Restores the interrupt status before the call gives up.
					Thread.currentThread().interrupt();
					throw new RemoteException("Call interrupted.");
				}
				timeout++;
			}

			// Only an error reply to this call is thrown here.
			if (mergeResultArrived && mergeResult instanceof RemoteException) {
				exception = false;
				throw (RemoteException) mergeResult;
			}

			// If the reply arrived, no retransmission is needed.
			if (mergeResultArrived)
				break;
		}

		// No reply arrived in any of the RETRANSMISSIONS attempts.
		if (!mergeResultArrived) {
			TimeoutException re = new TimeoutException(
					"Object seems to be down.");
			throw re;
		}

		// Reached only when a non-exception reply arrived; the payload is cast to merge's String
		// return type.
		r = (String) mergeResult;

		return r;
	}

	/**
	 * Same send, wait and retry steps as merge; with no return value, only an error reply or a
	 * timeout is seen by the caller.
	 */
	public void setAge(String arg0) throws RemoteException {
		String id = System.currentTimeMillis() + "-" + UID.getUID();
		setAgeTimestamp = id;

		for (int i = 0; i < Context.RETRANSMISSIONS; i++) {

			Hashtable newEvent = new Hashtable();
			newEvent.put("OBJECT", uid);
			newEvent.put("TYPE", "DISPATCH");
			newEvent.put("METHOD", "setAge");
			newEvent.put("TIMESTAMP", id);
			newEvent.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());

			setAgeResultArrived = false;
			Vector p = new Vector();
			p.add(arg0);

			dispatchEvent(newEvent, p);

			int timeout = 0;

			// Actuacion ante un RPC sincrono.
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
				throw (RemoteException) setAgeResult;
			}

			if (setAgeResultArrived)
				break;
		}

		if (!setAgeResultArrived) {
			TimeoutException re = new TimeoutException(
					"Object seems to be down.");
			throw re;
		}
	}

	public String getAge() throws RemoteException {
		String r = null;

		String id = System.currentTimeMillis() + "-" + UID.getUID();
		getAgeTimestamp = id;

		for (int i = 0; i < Context.RETRANSMISSIONS; i++) {

			Hashtable newEvent = new Hashtable();
			newEvent.put("OBJECT", uid);
			newEvent.put("TYPE", "DISPATCH");
			newEvent.put("METHOD", "getAge");
			newEvent.put("TIMESTAMP", id);
			newEvent.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());

			getAgeResultArrived = false;

			// getAge takes no arguments, so no payload vector is sent.
			dispatchEvent(newEvent);

			int timeout = 0;

			// Actuacion ante un RPC sincrono.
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
				throw (RemoteException) getAgeResult;
			}

			if (getAgeResultArrived)
				break;
		}

		if (!getAgeResultArrived) {
			TimeoutException re = new TimeoutException(
					"Object seems to be down.");
			throw re;
		}

		r = (String) getAgeResult;

		return r;
	}

	/**
	 * Unsubscribes with the same filter used at subscription, then closes the Bus.
	 */
	public void close() throws RemoteException {
		try {
			conn.unsubscribe(this, subs);
			Bus.close();
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	/**
	 * Gets a connection from eref and subscribes; readObject also calls it after deserialization.
	 */
	public void init() throws RemoteException {
		conn = Bus.getBus(eref);

		try {
			conn.subscribe(this, subs);
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}

	/**
	 * After the fields are restored, init reconnects; a RemoteException is only printed, leaving
	 * the stub without a subscription.
	 */
	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		try {
			ois.defaultReadObject();
			init();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two stubs are equal when their references are equal; o is cast to ERemote.
	 */
	public boolean equals(Object o) {
		return ((ERemote) o).getERef().equals(getERef());
	}

	/**
	 * Builds a fresh stub from the registry using this stub's reference.
	 */
	public ERemote copy() throws RemoteException {
		return FileRegistry.loadStub(getERef());
	}
}
