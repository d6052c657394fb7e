/*
 * Server-side dispatcher for Simple. It subscribes to requests whose OBJECT is its uid.
 * eventArrived picks the METHOD, calls the subclass's implementation and replies on OBJ uid +
 * ":RESULT" with the request's TIMESTAMP so the stub can match it. Results, a void marker or
 * exceptions are cached under method + timestamp, so a retransmitted request gets the first answer
 * without running the method again. Replies go directly to SOURCE_NHANDLE when the request carries
 * one and are published otherwise; getBytes serves the stub's class file on uid +
 * ":RESULTDYNAMIC".
 */
package lannovo.samples.directcall;

import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.RemoteEventListener;
import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.registry.FileRegistry;
import lannovo.util.Bus;
import lannovo.util.UID;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import rice.p2p.commonapi.NodeHandle;

public abstract class SimpleSkel extends EventServer implements RemoteEventListener, Simple
{
    /**
     * Overwritten by every incoming event.
     */
    String method;
    Hashtable msg = new Hashtable();
    Hashtable subs = new Hashtable();;
    /**
     * Maps method + timestamp to a String result, Integer -1 for a finished setAge, or the
     * RemoteException raised; entries are never removed.
     */
    private Hashtable receivedEvents = new Hashtable();
    
    public SimpleSkel (Properties env) throws RemoteException
    {
    	super(env);
    	// The superclass name minus "Skel". For SimpleImpl this gives
    	// "lannovo.samples.directcall.Simple".
    	className = this.getClass().getSuperclass().getName().replaceAll("Skel", "");
    	// A fresh id by default.
    	uid = UID.getUID();
    	// Reuses lannovo.classID only when lannovo.className names this object's stub, e.g.
    	// "lannovo.samples.directcall.SimpleStub".
    	if (((className+"Stub").equals(env.getProperty("lannovo.className"))) && (env.getProperty("lannovo.classID") != null)) uid = env.getProperty("lannovo.classID");
    	// Requests are matched on the key OBJECT, while replies use OBJ.
    	subs.put("OBJECT", uid); 
    	try {
	    	conn.subscribe(this, subs);
		} catch (SessionException e) {
	    	throw new ConnectionException(e.getMessage());
		}

    	this.storeNodeHandle();
    }

    private void storeNodeHandle() throws RemoteException
    {
		try {
			// Written to nodehandle.data in the working directory and replaced on each
			// construction; any failure aborts the constructor as a RemoteException.
			FileOutputStream regFile = new FileOutputStream("nodehandle.data");
			ObjectOutputStream oos = new ObjectOutputStream(regFile);
			System.out.println("Server NodeHandle = "+conn.getLocalNodeHandle());
			oos.writeObject(conn.getLocalNodeHandle());
			oos.close();
		}
		catch (Exception e) 
		{
			throw new RemoteException("Impossible to store node handle in the File Registry.");
		}
    }

    public void eventArrived(Hashtable event) 
    {
		method = (String) event.get("METHOD");

		///////////////////////////////////////////////////////
		if (method.equals("merge")) {
			Vector params = (Vector) event.get("object");
			Object o = null;
			String result = null;

	    	try {

				// A cached exception is rethrown so the catch below sends it again.
				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method + (String) event.get("TIMESTAMP"));
				// A cached result is resent without calling merge again.
				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) != null) {
			    	result = (String) receivedEvents.get(method + (String) event.get("TIMESTAMP"));
				} else {
			    	result = this.merge((Integer) params.elementAt(0), (String) params.elementAt(1),
						(Integer) params.elementAt(2));
			    	receivedEvents.put(method + (String) event.get("TIMESTAMP"), result);
				}


				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid+":RESULT");
				msg.put("TYPE", "DISPATCH");
				msg.put("METHOD", "merge");
				// Kept so the reply can be routed straight back to the caller's node.
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle)event.get("SOURCE_NHANDLE"));
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, result);
					else
						dispatchDirectEvent(msg, result);
		    	} catch (RemoteException e) {
					// A send failure is only printed; the stub's retransmission will hit the
					// cache.
					e.printStackTrace();
		    	}
	    	} catch (RemoteException e) {
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid+":RESULT");
				msg.put("TYPE", "EXCEPTION");
				msg.put("METHOD", "merge");
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle)event.get("SOURCE_NHANDLE"));
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				// Cached so a retransmitted request gets the same exception.
				receivedEvents.put(method + (String) event.get("TIMESTAMP"), e);
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, e);
					else
						dispatchDirectEvent(msg, e);
		    	} catch (RemoteException ee) {
					ee.printStackTrace();
		    	}
			 }
		}
		///////////////////////////////////////////////////////
		else if (method.equals("setAge")) {
			try {
				Vector params = (Vector) event.get("object"); 

				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method + (String) event.get("TIMESTAMP"));
				// setAge returns nothing, so -1 only marks that it ran; a late copy of an earlier
				// setAge("30") will not undo a later setAge("99").
				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) == null) {
			    	this.setAge((String) params.elementAt(0));
			    	receivedEvents.put(method + (String) event.get("TIMESTAMP"),new Integer(-1));
				}

				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid+":RESULT");
				msg.put("TYPE", "DISPATCH");
				msg.put("METHOD", "setAge");
				// A void call sends no payload, only this marker.
				msg.put("RESULT", "VOID");
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle)event.get("SOURCE_NHANDLE"));
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg);
					else
						dispatchDirectEvent(msg);
		    	} catch (RemoteException e) {
					e.printStackTrace();
		    	}
	    	} catch (RemoteException e) {
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid+":RESULT");
				msg.put("TYPE", "EXCEPTION");
				msg.put("METHOD", "setAge");
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle)event.get("SOURCE_NHANDLE"));
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				receivedEvents.put(method + (String) event.get("TIMESTAMP"), e);
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, e);
					else
						dispatchDirectEvent(msg, e);
		    	} catch (RemoteException ee) {
					ee.printStackTrace();
		    	}
			}
		}
		///////////////////////////////////////////////////////
		else if (method.equals("getAge")) {
	    	String result = null;

	    	Object o = null;



	    	try {

				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method + (String) event.get("TIMESTAMP"));
				if (receivedEvents.get(method + (String) event.get("TIMESTAMP")) != null) {
			    	result = (String) receivedEvents.get(method + (String) event.get("TIMESTAMP"));
				} else {
			    	// Cached, so a retransmit gets the value read the first time even if age
			    	// changed in between.
			    	result = this.getAge();
			    	receivedEvents.put(method + (String) event.get("TIMESTAMP"), result);
				}

				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid+":RESULT");
				msg.put("TYPE", "DISPATCH");
				msg.put("METHOD", "getAge");
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle)event.get("SOURCE_NHANDLE"));
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, result);
					else
						dispatchDirectEvent(msg, result);
		    	} catch (RemoteException e) {
					e.printStackTrace();
		    	}
	    	} catch (RemoteException e) {
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid+":RESULT");
				msg.put("TYPE", "EXCEPTION");
				msg.put("METHOD", "getAge");
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				if (event.get("SOURCE_NHANDLE") != null)
					msg.put("SOURCE_NHANDLE", (NodeHandle)event.get("SOURCE_NHANDLE"));
				receivedEvents.put(method + (String) event.get("TIMESTAMP"), e);
				try {
					if (event.get("SOURCE_NHANDLE") == null)
						dispatchEvent(msg, e);
					else
						dispatchDirectEvent(msg, e);
		    	} catch (RemoteException ee) {
					ee.printStackTrace();
		    	}
			}
		}
		///////////////////////////////////////////////////////
		else if (method.equals("getBytes")) {
	    	byte[] bytes;

	    	try {
				// Reads classStore + resolved class name + "Stub.class" and publishes the raw
				// bytes; this reply is neither cached nor sent directly.
				String className = Bus.getClassName(this.className);
				bytes = getBytes(classStore+className+"Stub.class");
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid+":RESULTDYNAMIC");
				msg.put("TYPE", "DISPATCH");
				msg.put("METHOD", "getBytes");
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				dispatchEvent(msg, bytes);
		    } catch (IOException e) {
				// An unreadable class file is reported as an EXCEPTION reply; a failure to send is
				// only printed.
				Hashtable msg = new Hashtable();
				msg.put("OBJ", uid+":RESULTDYNAMIC");
				msg.put("TYPE", "EXCEPTION");
				msg.put("METHOD", "getBytes");
				msg.put("TIMESTAMP", (String) event.get("TIMESTAMP"));
				try {
					dispatchEvent(msg, e);
				} catch (RemoteException ee) {
					ee.printStackTrace();
		    	}
			 } catch (RemoteException e) {
				e.printStackTrace();
			} 
		}
    }

    // Systems Method

    public void close() throws RemoteException
    {
		try {
			// Removes the same subscription the constructor made.
			conn.unsubscribe(this, subs);
			Bus.close();
		} catch (SessionException e) {
			throw new ConnectionException(e.getMessage());
		}
    }

    public void init() throws RemoteException
    {
		// Reconnects through the stored reference and subscribes again.
		this.conn = Bus.getBus(this.eref);
		try {
	    	conn.subscribe(this, subs);
		} catch (SessionException e) {
	    	throw new ConnectionException(e.getMessage());
		}
    }

    public ERemote copy () throws RemoteException
    {
		// Returns a stub for this object loaded from the registry.
		return FileRegistry.loadStub(getERef());
    }

}
