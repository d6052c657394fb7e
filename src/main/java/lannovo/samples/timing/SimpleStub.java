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
	private boolean mergeResultArrived = false;
	private boolean setAgeResultArrived = false;
	private boolean getAgeResultArrived = false;
	private boolean exception = false;

	/**
	 * Result of merge invocation.
	 */
	private Object mergeResult;
	private Object setAgeResult;
	private Object getAgeResult;
	private String method;

	private int timeout;

	private HashSet receivedEvents = new HashSet();

	/**
	 * @param props
	 * @throws RemoteException
	 */
	public SimpleStub(Properties props) throws RemoteException {

		super(props);
		uid = props.getProperty("lannovo.classID");
		className = getClass().getName().replaceAll("Stub", "");

		// Only replies addressed to uid + ":RESULT" reach this stub, the channel the skeleton
		// answers on.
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
		subs.put("OBJ", uid + ":RESULT");
	}

	public void eventArrived(Hashtable msg) {

		method = (String) msg.get("METHOD");
		// Method name plus timestamp identifies one call, so duplicate replies to retransmissions
		// are dropped after the first.
		if (!(receivedEvents.contains(method + (String) msg.get("TIMESTAMP")))) {
			if (method.equals("merge")) {
				mergeResult = msg.get("object");
				// The shared exception flag tells the waiting caller that the object field holds a
				// RemoteException to throw rather than a result.
				if (((String) msg.get("TYPE")).equals("EXCEPTION"))
					exception = true;
				mergeResultArrived = true;
			} else if (method.equals("setAge")) {
				setAgeResult = msg.get("object");
				if (((String) msg.get("TYPE")).equals("EXCEPTION"))
					exception = true;
				setAgeResultArrived = true;
			} else if (method.equals("getAge")) {
				getAgeResult = msg.get("object");
				if (((String) msg.get("TYPE")).equals("EXCEPTION"))
					exception = true;
				getAgeResultArrived = true;
			}

			receivedEvents.add(method + (String) msg.get("TIMESTAMP"));
		}

	}

	public String merge(java.lang.Integer x, java.lang.String y,
			java.lang.Integer z) throws RemoteException {

		// One timestamp for all retransmissions lets the skeleton recognise repeats and return its
		// cached result. Two calls in the same millisecond share it.
		String timestamp = "" + System.currentTimeMillis();
		for (int retrans = 0; retrans < Context.RETRANSMISSIONS; retrans++) {
			Hashtable msg = new Hashtable();
			msg.put("OBJECT", uid);
			msg.put("TYPE", "DISPATCH");
			msg.put("METHOD", "merge");
			msg.put("TIMESTAMP", timestamp);
			msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
			mergeResultArrived = false;
			Vector params = new Vector();
			params.add(x);
			params.add(y);
			params.add(z);
			dispatchEvent(msg, params);
			timeout = 0;
			// Polls every Context.DELAY ms for at most Context.TIMEOUT rounds; for example a delay
			// of 100 and a timeout of 50 waits about 5 s per attempt.
			while (!mergeResultArrived && timeout < Context.TIMEOUT) {
				try {
					Thread.currentThread();
					Thread.sleep(Context.DELAY);
				} catch (InterruptedException iexc) {
					iexc.printStackTrace();
				}
				timeout++;
			}

			if (exception) {
				exception = false;
				throw ((RemoteException) mergeResult);
			}
			// A reply arrived before the limit, so no further retransmission is sent.
			if (timeout != Context.TIMEOUT)
				break;
		}

		// Reached only when every one of Context.RETRANSMISSIONS attempts ran out the full wait.
		if (timeout == Context.TIMEOUT)
			throw new TimeoutException("Object seems to be down.");

		return (String) mergeResult;
	}

	public void setAge(java.lang.String age) throws RemoteException {

		String timestamp = "" + System.currentTimeMillis();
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
			dispatchEvent(msg, params);
			timeout = 0;
			while (!setAgeResultArrived && timeout < Context.TIMEOUT) {
				try {
					Thread.currentThread();
					Thread.sleep(Context.DELAY);
				} catch (InterruptedException iexc) {
					iexc.printStackTrace();
				}
				timeout++;
			}

			if (exception) {
				exception = false;
				throw ((RemoteException) setAgeResult);
			}
			if (timeout != Context.TIMEOUT)
				break;
		}

		if (timeout == Context.TIMEOUT)
			throw new TimeoutException("Object seems to be down.");
	}

	public String getAge() throws RemoteException {

		String timestamp = "" + System.currentTimeMillis();
		for (int retrans = 0; retrans < Context.RETRANSMISSIONS; retrans++) {
			Hashtable msg = new Hashtable();
			msg.put("OBJECT", uid);
			msg.put("TYPE", "DISPATCH");
			msg.put("METHOD", "getAge");
			msg.put("TIMESTAMP", timestamp);
			msg.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
			getAgeResultArrived = false;
			dispatchEvent(msg);
			timeout = 0;
			while (!getAgeResultArrived && timeout < Context.TIMEOUT) {
				try {
					Thread.currentThread();
					Thread.sleep(Context.DELAY);
				} catch (InterruptedException iexc) {
					iexc.printStackTrace();
				}
				timeout++;
			}

			if (exception) {
				exception = false;
				throw ((RemoteException) getAgeResult);
			}
			if (timeout != Context.TIMEOUT)
				break;
		}

		if (timeout == Context.TIMEOUT)
			throw new TimeoutException("Object seems to be down.");

		return (String) getAgeResult;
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
			// Deserialisation skips the constructor, so the bus connection and subscription are
			// set up again here.
			init();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean equals(Object obj) {
		// Stubs compare equal when they refer to the same remote reference; obj must be an
		// ERemote, or the cast fails.
		return ((ERemote) obj).getERef().equals(getERef());
	}

	public ERemote copy() throws RemoteException {

		return FileRegistry.loadStub(getERef());

	}
}
