/*
 * Receives call events addressed to one object id, runs the matching method that a subclass
 * implements, and sends back either the result or the RemoteException on the id's ":RESULT"
 * channel. Each outcome is cached under the method name plus the request's TIMESTAMP, so a
 * retransmitted request with the same id gets the stored result or exception without the method
 * running again. A reply goes through dispatchDirectEvent when the request carried a
 * SOURCE_NHANDLE, and through dispatchEvent otherwise. A "getBytes" request is answered on
 * ":RESULTDYNAMIC" with the bytes of a stub class file read from classStore.
 */
package lannovo.samples.exception;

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
 * Abstract: merge, setAge and getAge come from a concrete subclass, and eventArrived calls them.
 */
public abstract class SimpleSkel extends EventServer implements
		RemoteEventListener, Simple {

	/**
	 * Holds the METHOD of the event being handled and is overwritten by every event.
	 */
	String method;

	Hashtable msg = new Hashtable();

	/**
	 * Subscription filter with one entry, OBJECT mapped to uid; close passes the same table to
	 * unsubscribe.
	 */
	Hashtable subs = new Hashtable();

	/**
	 * Maps method name plus TIMESTAMP to the call's outcome: the returned String, an Integer -1
	 * marker for setAge, or the RemoteException it threw.
	 */
	private Hashtable receivedEvents = new Hashtable();

	public SimpleSkel(Properties eref) throws RemoteException {
		super(eref);

		// getClass() is the concrete subclass, so its superclass is SimpleSkel; for example
		// "lannovo.samples.exception.SimpleSkel" becomes "lannovo.samples.exception.Simple".
		className = getClass().getSuperclass().getName().replaceAll("Skel", "");
		uid = UID.getUID();
		
		// A stub reference carrying a classID makes the skeleton reuse that id, so existing stubs
		// keep reaching this object. Otherwise, or without a "lannovo.className" property, a
		// fresh UID is used.
		if((className+"Stub").equals(eref.getProperty("lannovo.className"))) {
			if(eref.getProperty("lannovo.classID") != null) {
				uid = eref.getProperty("lannovo.classID");
			}
		}

		// Set only after uid is final, so this object receives events sent to the reused or the
		// new id.
		subs.put("OBJECT", uid);

		try {
			conn.subscribe(this, subs);
		} catch (SessionException e) {
			// A SessionException from the connection reaches the caller as a ConnectionException.
			throw new ConnectionException(e.getMessage());
		}
	}

	/**
	 * Picks the branch by METHOD; an event whose METHOD matches no branch is ignored.
	 */
	public void eventArrived(Hashtable event) {
		method = (String) event.get("METHOD");

		if (method.equals("merge")) {
			// Arguments arrive in the order the stub packed them: Integer, String, Integer.
			Vector tmp = (Vector) event.get("object");

			String r = null;
			try {

				// A cached failure is thrown into the catch below, so a repeat of this id gets the
				// same error reply.
				if (receivedEvents.get(method + ((String) event.get("TIMESTAMP"))) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method + ((String) event.get("TIMESTAMP")));
				// No entry means this id is new, so only here does merge actually run.
				if (receivedEvents.get(method
						+ ((String) event.get("TIMESTAMP"))) == null) {

					r = merge((Integer) tmp.elementAt(0), (String) tmp
							.elementAt(1), (Integer) tmp.elementAt(2));

					receivedEvents.put(method + ((String) event.get("TIMESTAMP")), r);
				} else {
					r = (String) receivedEvents.get(method
							+ ((String) event.get("TIMESTAMP")));
				}

				// The reply echoes the request's TIMESTAMP, which is how the stub matches it to
				// its pending call.
				Hashtable newEvent = new Hashtable();
				newEvent.put("OBJ", uid + ":RESULT");
				newEvent.put("TYPE", "DISPATCH");
				newEvent.put("METHOD", "merge");
				if (event.get("SOURCE_NHANDLE") != null)
					newEvent.put("SOURCE_NHANDLE", (NodeHandle) event.get("SOURCE_NHANDLE"));
				newEvent.put("TIMESTAMP", (String) event.get("TIMESTAMP"));

				try {
					if(event.get("SOURCE_NHANDLE") == null) {
						dispatchEvent(newEvent, r);	
					} else {
						dispatchDirectEvent(newEvent, r);
					}
				} catch (RemoteException e) {
					// A failed send is only printed; the cached result stays, so a retransmission
					// of the same id is answered from the cache.
					e.printStackTrace();
				}
			} catch (RemoteException re) {
				// Error reply: TYPE EXCEPTION with the exception itself as payload.
				Hashtable newEvent = new Hashtable();
				newEvent.put("OBJ", uid + ":RESULT");
				newEvent.put("TYPE", "EXCEPTION");
				newEvent.put("METHOD", "merge");
				if (event.get("SOURCE_NHANDLE") != null)
					newEvent.put("SOURCE_NHANDLE", (NodeHandle) event.get("SOURCE_NHANDLE"));
				newEvent.put("TIMESTAMP", (String) event.get("TIMESTAMP"));

				// The exception is cached so a retry of a failed call also fails: the lookup above
				// throws it again.
				receivedEvents.put(method + ((String) event.get("TIMESTAMP")), re);
				
				try {
					if(event.get("SOURCE_NHANDLE") == null) {
						dispatchEvent(newEvent, re);	
					} else {
						dispatchDirectEvent(newEvent, re);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		} else if (method.equals("setAge")) {
			try {
				Vector tmp = (Vector) event.get("object");

				if (receivedEvents.get(method + ((String) event.get("TIMESTAMP"))) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method + ((String) event.get("TIMESTAMP")));
				if (receivedEvents.get(method
						+ ((String) event.get("TIMESTAMP"))) == null) {

					// setAge returns nothing, so the Integer -1 stored below only marks the id as
					// done; a repeat skips setAge and resends the VOID reply.
					setAge((String) tmp.elementAt(0));

					receivedEvents.put(method + ((String) event.get("TIMESTAMP")),
							new Integer(-1));
				}

				Hashtable newEvent = new Hashtable();
				newEvent.put("OBJ", uid + ":RESULT");
				newEvent.put("TYPE", "DISPATCH");
				newEvent.put("METHOD", "setAge");
				// No payload is sent; RESULT "VOID" stands in for a return value.
				newEvent.put("RESULT", "VOID");
				if (event.get("SOURCE_NHANDLE") != null)
					newEvent.put("SOURCE_NHANDLE", (NodeHandle) event.get("SOURCE_NHANDLE"));
				newEvent.put("TIMESTAMP", (String) event.get("TIMESTAMP"));

				try {
					if(event.get("SOURCE_NHANDLE") == null) {
						dispatchEvent(newEvent);
					} else {
						dispatchDirectEvent(newEvent);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} catch (RemoteException re) {
				Hashtable newEvent = new Hashtable();
				newEvent.put("OBJ", uid + ":RESULT");
				newEvent.put("TYPE", "EXCEPTION");
				newEvent.put("METHOD", "setAge");
				if (event.get("SOURCE_NHANDLE") != null)
					newEvent.put("SOURCE_NHANDLE", (NodeHandle) event.get("SOURCE_NHANDLE"));
				newEvent.put("TIMESTAMP", (String) event.get("TIMESTAMP"));

				receivedEvents.put(method + ((String) event.get("TIMESTAMP")), re);

				try {
					if(event.get("SOURCE_NHANDLE") == null) {
						dispatchEvent(newEvent, re);	
					} else {
						dispatchDirectEvent(newEvent, re);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else if (method.equals("getAge")) {
			String r = null;
			try {

				if (receivedEvents.get(method + ((String) event.get("TIMESTAMP"))) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method + ((String) event.get("TIMESTAMP")));
				if (receivedEvents.get(method
						+ ((String) event.get("TIMESTAMP"))) == null) {

					// Runs only for a new id; a repeat takes the cached String in the else branch.
					r = getAge();

					receivedEvents
							.put(method + ((String) event.get("TIMESTAMP")), r);
				} else {
					r = (String) receivedEvents.get(method
							+ ((String) event.get("TIMESTAMP")));

				}

				Hashtable newEvent = new Hashtable();
				newEvent.put("OBJ", uid + ":RESULT");
				newEvent.put("TYPE", "DISPATCH");
				newEvent.put("METHOD", "getAge");
				newEvent.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				if (event.get("SOURCE_NHANDLE") != null)
					newEvent.put("SOURCE_NHANDLE", (NodeHandle) event.get("SOURCE_NHANDLE"));

				try {
					if(event.get("SOURCE_NHANDLE") == null) {
						dispatchEvent(newEvent, r);	
					} else {
						dispatchDirectEvent(newEvent, r);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} catch (RemoteException re) {
				Hashtable newEvent = new Hashtable();
				newEvent.put("OBJ", uid + ":RESULT");
				newEvent.put("TYPE", "EXCEPTION");
				newEvent.put("METHOD", "getAge");
				newEvent.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				if (event.get("SOURCE_NHANDLE") != null)
					newEvent.put("SOURCE_NHANDLE", (NodeHandle) event.get("SOURCE_NHANDLE"));

				receivedEvents.put(method + ((String) event.get("TIMESTAMP")), re);
				
				try {
					if(event.get("SOURCE_NHANDLE") == null) {
						dispatchEvent(newEvent, re);	
					} else {
						dispatchDirectEvent(newEvent, re);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else if(method.equals("getBytes")) {
			
			try {
				// Not cached and always sent with dispatchEvent, even when the request carries a
				// node handle.
				String stubName = Bus.getClassName(className);
				byte[] r = getBytes(classStore+stubName+"Stub.class");
				
				Hashtable newEvent = new Hashtable();
				newEvent.put("OBJ", uid + ":RESULTDYNAMIC");
				newEvent.put("TYPE", "DISPATCH");
				newEvent.put("METHOD", "getBytes");
				newEvent.put("TIMESTAMP", (String) event.get("TIMESTAMP"));

				dispatchEvent(newEvent, r);
			} catch(IOException e) {
				// A failure to read the class file is sent back as an EXCEPTION event carrying the
				// IOException.
				Hashtable newEvent = new Hashtable();
				newEvent.put("OBJ", uid + ":RESULTDYNAMIC");
				newEvent.put("TYPE", "EXCEPTION");
				newEvent.put("METHOD", "getBytes");
				newEvent.put("TIMESTAMP", (String) event.get("TIMESTAMP"));

				try {
					dispatchEvent(newEvent, e);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			} catch(RemoteException e) {
				e.printStackTrace();
			}
			
		}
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
	 * Gets a connection from eref again and resubscribes with the existing filter.
	 */
	public void init() throws RemoteException {
		conn = Bus.getBus(eref);

		try {
			conn.subscribe(this, subs);
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
	
	/**
	 * Builds a stub from the registry using this object's reference.
	 */
	public ERemote copy() throws RemoteException {
		return FileRegistry.loadStub(getERef());	
	}
}
