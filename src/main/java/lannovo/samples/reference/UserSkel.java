/*
 * Server-side dispatcher for a User. It subscribes to messages with OBJECT=uid, runs getName or
 * setName on the concrete subclass, and replies with OBJ=uid:RESULT, the key UserStub listens on.
 * Outcomes are cached under method plus TIMESTAMP, so a retransmitted request replays the first
 * result or exception rather than running the method again. A reply goes straight to the caller's
 * SOURCE_NHANDLE when the request has one, and otherwise through dispatchEvent. getBytes serves
 * the stub class file on uid:RESULTDYNAMIC.
 */
package lannovo.samples.reference;

import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.RemoteEventListener;

import java.util.Hashtable;
import java.util.Vector;

import rice.p2p.commonapi.NodeHandle;

/**
 * Abstract: a subclass supplies the actual getName and setName.
 */
public abstract class UserSkel extends EventServer implements RemoteEventListener, User {

	// Variable for event received
	String method;

	// Table of remote event messages
	Hashtable msg = new Hashtable ();

	// Table of remote subscriptions
	Hashtable subs = new Hashtable ();

	// Receieved events control filter
	private Hashtable receivedEvents = new Hashtable ();


	// Generated Skel constructors.
	public UserSkel(java.util.Properties props) throws lannovo.exception.RemoteException {
		super (props);

		// For a class that directly extends UserSkel, the superclass name
		// lannovo.samples.reference.UserSkel becomes lannovo.samples.reference.User.
		className = this.getClass().getSuperclass().getName().replaceAll("Skel", "");
		uid = lannovo.util.UID.getUID();

		// Takes the stub's classID when the props name this class's stub (e.g.
		// lannovo.samples.reference.UserStub) and an id is given; otherwise the random uid stays.
		if ((className+"Stub").equals(props.getProperty("lannovo.className")) && props.getProperty("lannovo.classID") != null)
			uid = props.getProperty("lannovo.classID");

		// Subscriptions settings
		subs.put (new String ("OBJECT"), uid);

		try {
			// Receives every message whose OBJECT is this uid, as sent by UserStub.
			conn.subscribe (this, subs);
		} catch (lannovo.exception.SessionException e) {
			throw new lannovo.exception.ConnectionException (e.getMessage());
		}
	}

	// Process local events
	public void eventArrived (Hashtable msgs) {

		// Processing a message
		method = (String) msgs.get ("METHOD");
		if (method.equals ("getName"))
		{
			Object o = null;
			try {
				
				String result;
				// A cached exception for the same method and timestamp is rethrown, so a retry
				// gets the same EXCEPTION reply.
				if (receivedEvents.get(method+((String)msgs.get("TIMESTAMP"))) instanceof lannovo.exception.RemoteException)
					throw (lannovo.exception.RemoteException) receivedEvents.get(method+((String)msgs.get("TIMESTAMP")));
				// A retry reuses the cached name instead of calling getName again.
				if (receivedEvents.get(method+((String)msgs.get("TIMESTAMP"))) != null)
					result = (String) receivedEvents.get(method+((String)msgs.get("TIMESTAMP")));
				else {
					result = getName();
					receivedEvents.put(method+((String)msgs.get("TIMESTAMP")), result);
				}
				
				Hashtable msg = new Hashtable ();
				msg.put ("OBJ", uid+":RESULT");
				msg.put ("TYPE", "DISPATCH");
				msg.put ("METHOD", "getName");
				// When the caller sent its node handle, the reply is sent directly to it.
				if (msgs.get("SOURCE_NHANDLE") != null)
					msg.put ("SOURCE_NHANDLE", (NodeHandle) msgs.get ("SOURCE_NHANDLE"));
				msg.put (new String ("TIMESTAMP"), (String) msgs.get("TIMESTAMP"));
				try {
					if (msgs.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, result);
					else
						dispatchDirectEvent(msg, result);
				} catch (lannovo.exception.RemoteException e1) {
					e1.printStackTrace();
				}
			} catch (lannovo.exception.RemoteException e) {

				Hashtable msg = new Hashtable ();
				msg.put ("OBJ", uid+":RESULT");
				msg.put ("TYPE", "EXCEPTION");
				msg.put ("METHOD", "getName");
				if (msgs.get("SOURCE_NHANDLE") != null)
					msg.put ("SOURCE_NHANDLE", (NodeHandle) msgs.get ("SOURCE_NHANDLE"));
				msg.put (new String ("TIMESTAMP"), (String) msgs.get("TIMESTAMP"));
				// Caches the exception so that retries with this timestamp fail the same way.
				receivedEvents.put(method+((String)msgs.get("TIMESTAMP")), e);
				try {
					if (msgs.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, e);
					else
						dispatchDirectEvent(msg, e);
				} catch (lannovo.exception.RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}
		else if (method.equals ("setName"))
		{
			try {
				
				// Remote method execution...
				Vector arg_setName = (Vector) msgs.get ("object");
				if (receivedEvents.get(method+((String)msgs.get("TIMESTAMP"))) instanceof lannovo.exception.RemoteException)
					throw (lannovo.exception.RemoteException) receivedEvents.get(method+((String)msgs.get("TIMESTAMP")));
				if (receivedEvents.get(method+((String)msgs.get("TIMESTAMP"))) == null) {
					setName ((String) arg_setName.elementAt(0));
					// Integer(-1) marks that setName already ran; the reply message stored below
					// replaces it, and either non-null value stops a retry from calling setName
					// again.
					receivedEvents.put(method+((String)msgs.get("TIMESTAMP")), new Integer(-1));
				}
				
				Hashtable msg = new Hashtable ();
				msg.put ("OBJ", uid+":RESULT");
				msg.put ("TYPE", "DISPATCH");
				msg.put ("METHOD", "setName");
				// Void methods signal completion with RESULT VOID; UserStub only needs the reply
				// to arrive.
				msg.put ("RESULT", "VOID");
				if (msgs.get("SOURCE_NHANDLE") != null)
					msg.put ("SOURCE_NHANDLE", (NodeHandle) msgs.get ("SOURCE_NHANDLE"));
				msg.put (new String ("TIMESTAMP"), (String) msgs.get("TIMESTAMP"));
				receivedEvents.put(method+((String)msgs.get("TIMESTAMP")), msg);
				try {
					if (msgs.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg);
					else
						dispatchDirectEvent(msg);
				} catch (lannovo.exception.RemoteException e1) {
					e1.printStackTrace();
				}
			} catch (lannovo.exception.RemoteException e) {

				Hashtable msg = new Hashtable ();
				msg.put ("OBJ", uid+":RESULT");
				msg.put ("TYPE", "EXCEPTION");
				msg.put ("METHOD", "setName");
				if (msgs.get("SOURCE_NHANDLE") != null)
					msg.put ("SOURCE_NHANDLE", (NodeHandle) msgs.get ("SOURCE_NHANDLE"));
				msg.put (new String ("TIMESTAMP"), (String) msgs.get("TIMESTAMP"));
				receivedEvents.put(method+((String)msgs.get("TIMESTAMP")), e);
				try {
					if (msgs.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, e);
					else
						dispatchDirectEvent(msg, e);
				} catch (lannovo.exception.RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}
		else if (method.equals("getBytes"))
		{
			try {
				String className_getBytes = lannovo.util.Bus.getClassName(className);
				// Reads classStore plus the resolved class name plus "Stub.class"; this path has
				// no cache and always broadcasts.
				byte[] b_getBytes = getBytes (classStore+className_getBytes+"Stub.class");
				Hashtable msg = new Hashtable ();
				msg.put ("OBJ", uid+":RESULTDYNAMIC");
				msg.put ("TYPE", "DISPATCH");
				msg.put ("METHOD", "getBytes");
				msg.put ("TIMESTAMP", (String) msgs.get("TIMESTAMP"));
				dispatchEvent(msg, b_getBytes);
			} catch (java.io.IOException e) {
				Hashtable msg = new Hashtable ();
				msg.put ("OBJ", uid+":RESULTDYNAMIC");
				msg.put ("TYPE", "EXCEPTION");
				msg.put ("METHOD", "getBytes");
				msg.put ("TIMESTAMP", (String) msgs.get("TIMESTAMP"));
				try {
					dispatchEvent(msg, e);
				} catch (lannovo.exception.RemoteException e1) {
					e1.printStackTrace();
				}
			} catch (lannovo.exception.RemoteException e2) {
				// A failed send is only printed; the requester gets no reply.
				e2.printStackTrace();
			}
		}
	}

	// Closing skeleton session
	public void close () throws lannovo.exception.RemoteException {
		// Removing subscriptions
		try {	
			conn.unsubscribe (this, subs);
			lannovo.util.Bus.close ();
		} catch (lannovo.exception.SessionException e) {
			throw new lannovo.exception.ConnectionException (e.getMessage());
		}
	}

	// Starting skeleton session
	public void init () throws lannovo.exception.RemoteException {
		conn = lannovo.util.Bus.getBus (eref);
		try {	
			conn.subscribe (this, subs);
		} catch (lannovo.exception.SessionException e) {
			throw new lannovo.exception.ConnectionException (e.getMessage());
		}
	}

	// Starting copy method
	public ERemote copy () throws lannovo.exception.RemoteException {
		return (ERemote) lannovo.registry.FileRegistry.loadStub (getERef());
	}

}
