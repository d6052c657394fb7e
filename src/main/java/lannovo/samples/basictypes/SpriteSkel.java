/*
 * Server side of Sprite, answering getX, setX and getBytes events sent to OBJECT uid. getX and
 * setX key receivedEvents by method plus TIMESTAMP. The first request runs the method and stores
 * the outcome: the Integer from getX, the marker -1 for setX, or the RemoteException thrown.
 * Repeats with the same key reuse the stored outcome, so the method runs once per timestamp.
 * Replies go to OBJ uid:RESULT, through dispatchDirectEvent with the handle copied in when the
 * request has SOURCE_NHANDLE, and through dispatchEvent otherwise.
 */
package lannovo.samples.basictypes;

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

public abstract class SpriteSkel extends EventServer implements RemoteEventListener, Sprite{

	Hashtable msg;
	Hashtable subs;
	String method;
	/**
	 * Each value is an Integer result, the -1 setX marker or a RemoteException, and this decides
	 * how a repeat is answered.
	 */
	private Hashtable receivedEvents;

	
	
	public SpriteSkel(Properties args) throws RemoteException{
		super(args);
		msg = new Hashtable();
		subs = new Hashtable();
		receivedEvents = new Hashtable();
		
		//register interface dispatcher
		className = this.getClass().getSuperclass().getName().replaceAll("Skel","");
		uid = UID.getUID();
		if(((className + "Stub").equals(args.getProperty("lannovo.className")))&&
		(args.getProperty("lannovo.classID")!=null)){
			// The configured id is taken only when the properties name SpriteStub, so requests
			// from that stub match this uid.
			uid = args.getProperty("lannovo.classID");
		}
		subs.put("OBJECT",uid);	
		try{
			conn.subscribe(this,subs);
		}
		catch(SessionException e){
			throw new ConnectionException(e.getMessage());
		}

	}

	public void eventArrived(Hashtable msg){
		//extract type of event
		method = (String)msg.get("METHOD");

		// process event and dispatch solution
		if(method.equals("getX")){
			try{
				Object obj = msg.get("object");
				Vector v;
				Integer args;
				if(obj==null){
					v = null;
				}
				else{
					v = (Vector) obj;
				}
				// A stored RemoteException for this key is thrown again, so a repeat gets the
				// same EXCEPTION reply.
				if (receivedEvents.get(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString()) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString());
				// A stored Integer means getX has already run for this timestamp, so its value is
				// returned again.
				if(receivedEvents.get(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString()) != null) {
					args = (Integer) receivedEvents.get(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString());
				}	
				else {
					// On the first sighting the result is stored before the reply is sent, so a
					// retransmission after a lost reply gets the same value.
					int result = getX();
					args = new Integer(result);
					receivedEvents.put(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString(),args);	
				}
			Hashtable reply = new Hashtable();
			reply.put("OBJ",uid+":RESULT");
			reply.put("TYPE","DISPATCH");
			reply.put("METHOD","getX");
			if (msg.get("SOURCE_NHANDLE") != null)
				reply.put("SOURCE_NHANDLE",(NodeHandle) msg.get("SOURCE_NHANDLE"));
			reply.put("TIMESTAMP",(String)msg.get("TIMESTAMP"));
			try{
				// A request with a node handle is answered directly to that node, and one without
				// is published on the bus.
				if(msg.get("SOURCE_NHANDLE")==null)
					dispatchEvent(reply,args);
				else
					dispatchDirectEvent(reply,args);
			}catch(RemoteException e){e.printStackTrace();}
			
			}catch (RemoteException e){
			Hashtable reply = new Hashtable();
			reply.put("OBJ",uid+":RESULT");
			reply.put("TYPE","EXCEPTION");
			reply.put("METHOD","getX");
			if (msg.get("SOURCE_NHANDLE") != null)
				reply.put("SOURCE_NHANDLE",(NodeHandle) msg.get("SOURCE_NHANDLE"));
			reply.put("TIMESTAMP",(String)msg.get("TIMESTAMP"));
			 receivedEvents.put(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString(),e);
			try{
				if(msg.get("SOURCE_NHANDLE")==null)
					dispatchEvent(reply,e);
				else
					dispatchDirectEvent(reply,e);
			}catch(RemoteException e1){e1.printStackTrace();}
			}
		}
		else if(method.equals("setX")){
			try{
				Object obj = msg.get("object");
				Vector v;
				if(obj==null){
					v = null;
				}
				else{
					v = (Vector) obj;
				}
			if (receivedEvents.get(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString()) instanceof RemoteException)
				throw (RemoteException) receivedEvents.get(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString());
			// A null entry means this timestamp is new; for example, argument [5] with timestamp t
			// calls setX(5) once and stores -1, and a repeat with t replies VOID without setting
			// again.
			if(receivedEvents.get(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString()) == null) {
				setX((java.lang.Integer ) ((Vector)obj).elementAt(0));
				receivedEvents.put(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString(),new Integer(-1));
				}	
				Hashtable reply = new Hashtable();
			reply.put("OBJ",uid+":RESULT");
			reply.put("TYPE","DISPATCH");
			reply.put("METHOD","setX");
			// setX returns nothing, so the reply marks RESULT VOID and carries no payload.
			reply.put("RESULT","VOID");
			if (msg.get("SOURCE_NHANDLE") != null)
				reply.put("SOURCE_NHANDLE",(NodeHandle) msg.get("SOURCE_NHANDLE"));
			reply.put("TIMESTAMP",(String)msg.get("TIMESTAMP"));
			try{
				if(msg.get("SOURCE_NHANDLE")==null)
					dispatchEvent(reply);
				else
					dispatchDirectEvent(reply);
			}catch(RemoteException e){e.printStackTrace();}
			
			}catch (RemoteException e){
			Hashtable reply = new Hashtable();
			reply.put("OBJ",uid+":RESULT");
			reply.put("TYPE","EXCEPTION");
			reply.put("METHOD","setX");
			if (msg.get("SOURCE_NHANDLE") != null)
				reply.put("SOURCE_NHANDLE",(NodeHandle) msg.get("SOURCE_NHANDLE"));
			reply.put("TIMESTAMP",(String)msg.get("TIMESTAMP"));
			 // The exception is stored under the request key, so a repeat gets it again.
			 receivedEvents.put(new StringBuffer().append(method).append((String)msg.get("TIMESTAMP")).toString(),e);
			try{
				if(msg.get("SOURCE_NHANDLE")==null)
					dispatchEvent(reply,e);
				else
					dispatchDirectEvent(reply,e);
			}catch(RemoteException e1){e1.printStackTrace();}
			}
		}
		else if(method.equals("getBytes")){
				// getBytes is not cached and is answered through dispatchEvent in both the success
				// and the IOException case, sending the stub class file bytes to
				// uid:RESULTDYNAMIC.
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
	 * Looks up the bus again from eref and restores the OBJECT subscription that close removed.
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
