/*
 * Serves one remote object on the event bus: the constructor subscribes to events whose OBJECT
 * equals this skeleton's uid, and eventArrived picks the abstract merge, setAge or getAge
 * (implemented by a subclass) from the event's METHOD. Each outcome, a result or a
 * RemoteException, is cached under method plus the caller's TIMESTAMP, so a retransmitted request
 * is answered again without running the method twice. Replies carry OBJ uid + ":RESULT" and the
 * same TIMESTAMP, so the waiting stub can match them. The getBytes request instead serves the
 * stub's class file, and close and init drop and restore the bus subscription.
 */
package lannovo.samples.timing;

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
 * Contains all method dispatching functionality for the
 * Remote object.
 *  
 */
public abstract class SimpleSkel extends EventServer implements
		RemoteEventListener, Simple {

	String method;
	Hashtable msg = new Hashtable();
	/**
	 * Subscription filter built in the constructor; close and init pass this same map, so
	 * unsubscribing removes exactly what was subscribed.
	 */
	Hashtable subs = new Hashtable();
	/**
	 * Maps method name plus request TIMESTAMP to the cached outcome: the String result, an
	 * Integer(-1) marker for the void setAge, or the RemoteException thrown.
	 */
	private Hashtable receivedEvents = new Hashtable();

	public SimpleSkel(Properties props) throws RemoteException {
		super(props);
		// For a concrete subclass whose superclass is SimpleSkel this yields
		// "lannovo.samples.timing.Simple".
		className = getClass().getSuperclass().getName().replaceAll("Skel", "");
		uid = UID.getUID();

		// Reuse the class ID given for this object's stub
		if ((className + "Stub").equals(props.getProperty("lannovo.className"))
				&& props.getProperty("lannovo.classID") != null) {
			// Taking the stub's ID makes uid equal to the OBJECT value the stub puts on its
			// requests, so they reach this skeleton.
			uid = props.getProperty("lannovo.classID");
		}

		subs.put("OBJECT", uid);
		try {
			conn.subscribe(this, subs);
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}

	}

	public void eventArrived(Hashtable event) {

		method = (String) event.get("METHOD");
		if (method.equals("merge")) {
			Vector params = (Vector) event.get("object");
			String result = null;
			try {
				// A cached exception is rethrown into the exception branch below, so a repeated
				// request gets the same EXCEPTION reply rather than a new run.
				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method + (String) event.get("TIMESTAMP"));
				if (receivedEvents.get(method
						+ (String) event.get("TIMESTAMP")) != null) {
					result = (String) receivedEvents.get(method
							+ (String) event.get("TIMESTAMP"));
				} else {
					// The parameter order x, y, z matches the order in which the stub fills its
					// Vector.
					result = merge((Integer) params.elementAt(0),
							(String) params.elementAt(1), (Integer) params
									.elementAt(2));
					receivedEvents.put(method
							+ (String) event.get("TIMESTAMP"), result);
				}
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid + ":RESULT");
				msg.put("TYPE", "DISPATCH");
				msg.put("METHOD", "merge");
				// When the request names its source node, the reply goes back through
				// dispatchDirectEvent with that handle; otherwise it is sent with dispatchEvent.
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle) event
						.get("SOURCE_NHANDLE"));
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, result);
					else
						dispatchDirectEvent(msg, result);
				} catch (RemoteException rexc) {
					// A failed reply is only printed; the caller's retransmission is what
					// recovers, and it finds the result in the cache.
					rexc.printStackTrace();
				}
			} catch (RemoteException rexc) {
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid + ":RESULT");
				msg.put("TYPE", "EXCEPTION");
				msg.put("METHOD", "merge");
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle) event
						.get("SOURCE_NHANDLE"));
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				// The exception is cached too, and a repeat of the request finds it under the key
				// and gets it again.
				receivedEvents.put(method + (String) event.get("TIMESTAMP"),
						rexc);
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, rexc);
					else
						dispatchDirectEvent(msg, rexc);
				} catch (RemoteException rexc1) {
					rexc1.printStackTrace();
				}
			}
		} else if (method.equals("setAge")) {
			try {
				Vector params = (Vector) event.get("object");
				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method + (String) event.get("TIMESTAMP"));
				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) == null) {
					// setAge is run at most once per TIMESTAMP; the Integer(-1) marker exists only
					// to make the cache entry non-null.
					setAge((String) params.elementAt(0));
					receivedEvents.put(method
							+ (String) event.get("TIMESTAMP"), new Integer(-1));
				}
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid + ":RESULT");
				msg.put("TYPE", "DISPATCH");
				msg.put("METHOD", "setAge");
				// No "object" payload is sent for the void method; this marker stands in the
				// RESULT field instead.
				msg.put("RESULT", "VOID");
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle) event
						.get("SOURCE_NHANDLE"));
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg);
					else
						dispatchDirectEvent(msg);
				} catch (RemoteException rexc) {
					rexc.printStackTrace();
				}
			} catch (RemoteException rexc) {
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid + ":RESULT");
				msg.put("TYPE", "EXCEPTION");
				msg.put("METHOD", "setAge");
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle) event
						.get("SOURCE_NHANDLE"));
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				receivedEvents.put(method + (String) event.get("TIMESTAMP"),
						rexc);
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, rexc);
					else
						dispatchDirectEvent(msg, rexc);
				} catch (RemoteException rexc1) {
					rexc1.printStackTrace();
				}
			}
		} else if (method.equals("getAge")) {

			String result = null;
			try {
				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method + (String) event.get("TIMESTAMP"));
				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) != null) {
					result = (String) receivedEvents.get(method
							+ (String) event.get("TIMESTAMP"));
				} else {
					result = getAge();
					receivedEvents.put(method
							+ (String) event.get("TIMESTAMP"), result);
				}
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid + ":RESULT");
				msg.put("TYPE", "DISPATCH");
				msg.put("METHOD", "getAge");
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle) event
						.get("SOURCE_NHANDLE"));
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, result);
					else
						dispatchDirectEvent(msg, result);
				} catch (RemoteException rexc) {
					rexc.printStackTrace();
				}
			} catch (RemoteException rexc) {
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid + ":RESULT");
				msg.put("TYPE", "EXCEPTION");
				msg.put("METHOD", "getAge");
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle) event
						.get("SOURCE_NHANDLE"));
				receivedEvents.put(method + (String) event.get("TIMESTAMP"),
						rexc);
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, rexc);
					else
						dispatchDirectEvent(msg, rexc);
				} catch (RemoteException rexc1) {
					rexc1.printStackTrace();
				}
			}
		} else if (method.equals("getBytes")) {
			try {
				// Reads the stub class file from classStore on every request; nothing is cached,
				// and the reply uses OBJ uid + ":RESULTDYNAMIC", kept apart from the method
				// replies.
				String tclassName = Bus.getClassName(className);
				byte[] result = getBytes(classStore + tclassName
						+ "Stub.class");
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid + ":RESULTDYNAMIC");
				msg.put("TYPE", "DISPATCH");
				msg.put("METHOD", "getBytes");
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				dispatchEvent(msg, result);
			} catch (IOException ioexc) {
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid + ":RESULTDYNAMIC");
				msg.put("TYPE", "EXCEPTION");
				msg.put("METHOD", "getBytes");
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				try {
					dispatchEvent(msg, ioexc);
				} catch (RemoteException rexc1) {
					rexc1.printStackTrace();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void close() throws RemoteException {
		try {
			conn.unsubscribe(this, subs);
			Bus.close();
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	public void init() throws RemoteException {
		// Fetches the bus again from eref before subscribing, so init can follow a close, which
		// calls Bus.close.
		conn = Bus.getBus(eref);
		try {
			conn.subscribe(this, subs);
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	public ERemote copy() throws RemoteException {

		// The copy is loaded by this object's ERef from FileRegistry, so it is a stub pointing at
		// this object rather than a second skeleton.
		return FileRegistry.loadStub(getERef());

	}
}
