/*
 * Server side of the Seti anycall: it subscribes to bus events whose OBJECT field equals its uid
 * and answers anyGetDataUnit anycalls and getBytes requests. anycallEventArrived takes the single
 * String argument, asks anyGetDataUnitCondition whether this instance serves the call, and returns
 * a reply Hashtable. The reply either carries the result, with ANYCALL_RESULT false, or echoes the
 * request, with ANYCALL_RESULT true. Every reply is cached in receivedEvents under the method name
 * plus TIMESTAMP, so a retransmitted request gets the same reply without running the method again.
 * close and init drop and restore the subscription using the same subs filter.
 */
package lannovo.samples.anycall;

import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.RemoteAnycallEventListener;
import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.exception.UnmatchedAnycallMethodException;
import lannovo.registry.FileRegistry;
import lannovo.util.Bus;
import lannovo.util.UID;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public abstract class SetiSkel 
	extends EventServer
	implements RemoteAnycallEventListener, Seti{

	Hashtable msg;
	Hashtable subs;
	/**
	 * Shared by all events and overwritten by each one; it holds the METHOD of the latest event.
	 */
	String method;
	/**
	 * Maps method name plus request TIMESTAMP to the reply already built; for example, TIMESTAMP
	 * 1000-u gives the key anyGetDataUnit1000-u. Entries are never removed.
	 */
	private Hashtable receivedEvents;
	
	
	public SetiSkel(Properties args) throws RemoteException{
		super(args);
		msg = new Hashtable();
		subs = new Hashtable();
		receivedEvents = new Hashtable();
		
		//register interface dispatcher
		className = this.getClass().getSuperclass().getName().replaceAll("Skel","");
		uid = UID.getUID();
		// Without a lannovo.className property the fresh UID stays.
		if(((className + "Stub").equals(args.getProperty("lannovo.className")))&&
			(args.getProperty("lannovo.classID")!=null)){
			// The configured id is taken only when the properties name this class's stub, so a
			// stub built from the same properties sends OBJECT equal to this uid.
			uid = args.getProperty("lannovo.classID");
		}
		// The stub sends OBJECT = uid, so this filter selects the requests addressed to this
		// object.
		subs.put("OBJECT",uid);		
		try{
			conn.subscribe(this,subs);
		}
		catch(SessionException e){
			// A failed subscription makes construction fail with a ConnectionException.
			throw new ConnectionException(e.getMessage());
		}

	}

    public Hashtable anycallEventArrived(Hashtable msg) throws UnmatchedAnycallMethodException{
		// extract type of event
		method = (String)msg.get("METHOD");
		// process event and return the reply
		try{
			// Only anyGetDataUnit is served here; any other METHOD reaches the
			// UnmatchedAnycallMethodException at the end.
			if(method.equals("anyGetDataUnit")){
				Object obj = msg.get("object");
				Vector v;
				v=(Vector)obj;
				// The cache is checked before the condition, so a retransmission returns the
				// stored reply even if the condition has changed since.
				Hashtable any = (Hashtable)receivedEvents.get(new StringBuffer().append(method)
					.append((String)msg.get("TIMESTAMP")).toString());
				if (any != null) return any;
					else
				if(anyGetDataUnitCondition((String) ((Vector)obj).elementAt(0))){
					String result = anyGetDataUnit((String) ((Vector)obj).elementAt(0));
					Hashtable tosend = new Hashtable();
					// The stub subscribes to OBJ uid:RESULT, so replies must use this value to
					// reach it.
					tosend.put("OBJ",uid+":RESULT");
					tosend.put("TYPE","DISPATCH");
					tosend.put("METHOD","anyGetDataUnit");
					tosend.put("object",result);
					
					tosend.put("ANYCALL_RESULT",new Boolean(false));
					tosend.put("TIMESTAMP",(String)msg.get("TIMESTAMP"));
					tosend.put("SOURCE_NHANDLE",msg.get("SOURCE_NHANDLE"));
					receivedEvents.put(new StringBuffer().append(method)
						.append((String)msg.get("TIMESTAMP")).toString(),tosend);
					return tosend;
				}
				else{
					// When the condition declines, the reply keeps the original argument vector
					// and marks RESULT VOID.
					Hashtable tosend = new Hashtable();
					tosend.put("OBJ",uid+":RESULT");
					tosend.put("TYPE","DISPATCH");
					tosend.put("METHOD","anyGetDataUnit");
					tosend.put("object",msg.get("object"));
					tosend.put("RESULT","VOID");
					tosend.put("ANYCALL_RESULT",new Boolean(true));
					tosend.put("TIMESTAMP",(String)msg.get("TIMESTAMP"));
					tosend.put("SOURCE_NHANDLE",msg.get("SOURCE_NHANDLE"));
					receivedEvents.put(new StringBuffer().append(method)
						.append((String)msg.get("TIMESTAMP")).toString(),tosend);
					return tosend;
				}
	 		}
		}catch (RemoteException e){
			// A RemoteException thrown by the condition or by the method becomes the reply object;
			// the stub rethrows it to the caller. The exception reply is cached as well.
			Hashtable tosend = new Hashtable();
			tosend.put("OBJ",uid+":RESULT");
			tosend.put("TYPE","EXCEPTION");
			tosend.put("METHOD","anyGetDataUnit");
			tosend.put("object", e);
			tosend.put("TIMESTAMP",(String)msg.get("TIMESTAMP"));
			tosend.put("SOURCE_NHANDLE",msg.get("SOURCE_NHANDLE"));
			receivedEvents.put(new StringBuffer().append(method)
				.append((String)msg.get("TIMESTAMP")).toString(),tosend);	
			return tosend;
		}
		throw new UnmatchedAnycallMethodException(method);

}


	/**
	 * Serves getBytes by sending the bytes of the class file at classStore plus the
	 * Bus.getClassName name plus Stub.class to uid:RESULTDYNAMIC; an IOException is sent back as
	 * an EXCEPTION reply instead.
	 */
	public void eventArrived(Hashtable msg){
		//extract type of event
		method = (String)msg.get("METHOD");

		// process event and dispatch result
		if(method.equals("getBytes")){
				try{
					String cr = Bus.getClassName(this.className);
					byte result[] = getBytes(classStore + cr + "Stub.class");
					Hashtable tosend = new Hashtable();
					tosend.put("OBJ",uid+":RESULTDYNAMIC");
					tosend.put("TYPE","DISPATCH");
					tosend.put("METHOD","getBytes");
					tosend.put("TIMESTAMP",(String)msg.get("TIMESTAMP"));
					dispatchEvent(tosend,result);	
				}catch(IOException e){
					Hashtable tosend = new Hashtable();
					tosend.put("OBJ",uid+":RESULTDYNAMIC");
					tosend.put("TYPE","EXCEPTION");
					tosend.put("METHOD","getBytes");
					tosend.put("TIMESTAMP",(String)msg.get("TIMESTAMP"));
					try{
						dispatchEvent(tosend,e);	
					}catch(RemoteException e1){e1.printStackTrace();}
				}
				catch(RemoteException e){
					e.printStackTrace();
				}
		}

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

	
	/**
	 * Looks up the bus again from eref and restores the subscription that close removed.
	 */
	public void init() throws RemoteException{
		conn = Bus.getBus(eref);
		try{
			conn.subscribe(this,subs);
		}
		catch(SessionException e){
			throw new ConnectionException(e.getMessage());
		}
	}

	
        
    /**
     * Builds a fresh stub for this object from the registry by its ERef.
     */
    public ERemote copy() throws RemoteException{
      return FileRegistry.loadStub(getERef());
    }



}
