/*
 * Client proxy for Seti. anyGetDataUnit sends an anycall with OBJECT uid, a fresh TIMESTAMP and
 * the caller's node handle, then polls volatile fields until eventArrived records the reply
 * carrying that timestamp. Up to Context.RETRANSMISSIONS attempts reuse the same timestamp, so the
 * skeleton's per-timestamp cache answers repeats without recomputing. Replies arrive through the
 * subscription to OBJ uid:RESULT, the value the skeleton puts in its replies. The two-argument
 * constructor does not subscribe; init does, and readObject calls init after deserialization.
 */
package lannovo.samples.anycall;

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

public class SetiStub extends EventServer implements RemoteEventListener, Seti, ERemote{

	private Hashtable subs = new Hashtable();
	/**
	 * Written by the event thread and polled by the calling thread, so these fields are volatile.
	 */
	private volatile boolean anyGetDataUnitResultArrived = false;
	private volatile String anyGetDataUnitTimestamp;
	private volatile boolean exception = false;
	private volatile Object anyGetDataUnitResult;
	private String method;
	private int listenerCount=0;
	private Vector listeners = new Vector();
	/**
	 * Holds each method plus TIMESTAMP key already delivered, so that duplicate replies are
	 * ignored.
	 */
	private HashSet receivedEvents = new HashSet();
	
	public SetiStub(Properties args) throws RemoteException{
		super(args);
		// Must match the skeleton's uid, because both sides build the OBJECT and OBJ values from
		// it.
		uid =args.getProperty("lannovo.classID");
		className = this.getClass().getName().replaceAll("Stub","");
		subs.put("OBJ",uid + ":RESULT");
		try{
			conn.subscribe(this,subs);
		}
		catch(SessionException e){
			throw new ConnectionException(e.getMessage());
		}
	}

	/**
	 * Same setup without subscribing; init must be called before a reply can arrive.
	 */
	public SetiStub(Properties args,String x) throws RemoteException{
		super(args);
		uid =args.getProperty("lannovo.classID");
		className = this.getClass().getName().replaceAll("Stub","");
		subs.put("OBJ",uid + ":RESULT");
	}


	// handles incoming result events
	public void eventArrived(Hashtable msg){
		
		method = (String)msg.get("METHOD");
	
		
		// skip events already seen
		if(!receivedEvents.contains(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString())){ 
			// Only a reply whose timestamp matches the call in progress is taken; a late reply to
			// an earlier call is dropped.
			if(method.equals("anyGetDataUnit") && msg.get("TIMESTAMP").equals(anyGetDataUnitTimestamp)){
				anyGetDataUnitResult = msg.get("object");
			if(((String)msg.get("TYPE")).equals("EXCEPTION"))
				exception = true;
			// The flag is written after the result, so the polling thread reads the result only
			// once it is already set.
			anyGetDataUnitResultArrived = true;
			}
		}
		// The key is recorded even for unmatched replies, so a second copy of the same reply is
		// skipped.
		receivedEvents.add(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString());
	}
	
 public String anyGetDataUnit(String name) throws RemoteException{
	// For example, 1000 ms followed by UID u gives 1000-u; every retransmission of this call
	// reuses it.
	String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
	anyGetDataUnitTimestamp = timestamp;
	for(int i=0;i<Context.RETRANSMISSIONS;i++){
		Hashtable msg = new Hashtable();
		msg.put("OBJECT",uid);
		msg.put("TYPE","DISPATCH");
		msg.put("METHOD","anyGetDataUnit");
		msg.put("TIMESTAMP",timestamp);
		msg.put("SOURCE_NHANDLE",conn.getLocalNodeHandle());
		
		// The flag is reset before each send, so a reply left over from a previous call does not
		// end the wait.
		anyGetDataUnitResultArrived = false;
		Vector params = new Vector();
		params.add(name);
		msg.put("object",params);
		try {
			conn.anycall(msg);
		} catch (SessionException e) {throw new RemoteException(e.getMessage());}
		
		int timeout = 0;
		// Each attempt waits at most Context.TIMEOUT sleeps of Context.DELAY; with 50 and 100 ms,
		// that is about five seconds.
		while(!anyGetDataUnitResultArrived && timeout < Context.TIMEOUT){
			try {
				Thread.currentThread().sleep(Context.DELAY);
			} catch (InterruptedException e) {
				// Restores the interrupt status before turning the interruption into a
				// RemoteException.
				Thread.currentThread().interrupt();
				throw new RemoteException("Call interrupted.");
			}
			timeout++;
		}
		// The skeleton sends a RemoteException as the reply object, and it is rethrown here.
		if (anyGetDataUnitResultArrived && anyGetDataUnitResult instanceof RemoteException){
			exception = false;
		 	throw (RemoteException)anyGetDataUnitResult;
		 }
		 // A reply arrived, so no retransmission is needed.
		 if(anyGetDataUnitResultArrived)
		 	 break;
	}
	// If no attempt got a reply, the call fails with a TimeoutException.
	if(!anyGetDataUnitResultArrived)
	 	throw new TimeoutException("Object seems to be down.");
	 else
	 	 return (String) anyGetDataUnitResult;
}

    public boolean anyGetDataUnitCondition(String s) throws RemoteException{
		// The condition is evaluated by the object that takes the anycall, not by its stub.
		throw new RemoteException("anyGetDataUnitCondition is evaluated by the object.");
	}

	public void close() throws RemoteException{
		try{
			conn.unsubscribe(this,subs);
			Bus.close();
		}
		catch(SessionException e){
			throw new ConnectionException(e.getMessage());
		}
	}

	
	public void init() throws RemoteException{
		conn = Bus.getBus(eref);
		try{
			conn.subscribe(this,subs);
		}
		catch(SessionException e){
			throw new ConnectionException(e.getMessage());
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();
	}


	/**
	 * Reconnects to the bus after deserialization; a RemoteException from init is printed, not
	 * thrown.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		try{
			in.defaultReadObject();
			init();		
		}
		catch(RemoteException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Two proxies are equal when their ERefs are equal.
	 */
	public boolean equals(Object obj){
		return ((ERemote) obj).getERef().equals(this.getERef());
	}


	public ERemote copy() throws RemoteException{
		return FileRegistry.loadStub(getERef());
	}
	

}
