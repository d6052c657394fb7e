package lannovo.samples.listener;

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
 * Abstract server side of Sprite; a subclass supplies getX and setX. It answers requests whose
 * OBJECT equals uid.
 */
public abstract class SpriteSkel extends EventServer implements RemoteEventListener, Sprite{

	String method;

	Hashtable msg = new Hashtable();

	/**
	 * The same filter subscribes in the constructor and in init and unsubscribes in close, so it
	 * must stay unchanged.
	 */
	Hashtable subs = new Hashtable();

	/**
	 * Replies cached per method+TIMESTAMP, e.g. "getX" and "42" give "getX42". Values are a
	 * result, -1 for a completed setX, or the thrown exception. Entries are never removed.
	 */
	private Hashtable receivedEvents = new Hashtable();

    /**
     * Skeleton class for creating LANNOVO objects or to get hybrid
     * functionality to existing RMI classes.
     * <p>
     * A LANNOVO skeleton takes care of LANNOVO initialization (i.e. connecting
     * to the LANNOVO bus, subscribing the object, and so on). The stub loads
     * itself with these details so that when the stub makes a remote call, the
     * skeleton must be subscribed already.
     * <p>
     * A class must extend the skeleton to create a LANNOVO object. A LANNOVO object
     * class is defined by implementing a java interface and extending the skeleton.
     * <p>
     * When extending this skeleton, a LANNOVO class must access the LANNOVO bus
     * subscribed for that class. To do this the LANNOVO class has to get the
     * protected variable <code>conn</code> from the skeleton.
     *
     * @param properties A set of options used to create the skeleton.
     * @see Context
     * @throws RemoteException Represents any exception that may occur during the
     * remote call. In this constructor, for instance, servers may fail at bootstrap
     * and network exceptions may occur.
     */
    public SpriteSkel(Properties properties) throws RemoteException{

		super(properties);

		// The superclass name is used because the concrete class extends this skeleton, e.g.
		// lannovo.samples.listener.SpriteSkel gives lannovo.samples.listener.Sprite.
		className = this.getClass().getSuperclass().getName().replaceAll("Skel","");
		// A fresh ID is used unless the properties describe this class's stub together with an
		// existing ID.
		uid = UID.getUID();

		//load existing ID
		if((this.className+"Stub").equals(properties.getProperty("lannovo.className")) && properties.getProperty("lannovo.classID") != null){
			uid = properties.getProperty("lannovo.classID");
		}

		// Matches the OBJECT field that SpriteStub puts in its requests.
		subs.put("OBJECT", uid);

        try{
            conn.subscribe(this,subs);
        }
        catch(SessionException se){
            // Session failures surface as ConnectionException, so construction fails if the
            // subscription fails.
            throw new ConnectionException(se.getMessage());
        }
    }

	/**
	 * This method is automatically called by LANNOVO so that the skeleton
	 * object can process the incoming request. The method decides which call
	 * to make based on the remote call. Therefore the user of the skeleton
	 * must program these decisions accordingly.
	 *
	 * @param request The request: a hashtable containing the request
	 * to process.
	 */
	public void eventArrived(Hashtable request){

		//extract method
		method = (String)request.get("METHOD");

		Vector args;

		String result;

		if(method.equals("getX")){
			Object obj = null;
			try{

				// A retransmission with the same TIMESTAMP gets the cached reply, and getX is not
				// run again.
				if (receivedEvents.get(method+(String)request.get("TIMESTAMP")) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method+(String)request.get("TIMESTAMP"));
				if(receivedEvents.get(method+(String)request.get("TIMESTAMP")) != null){
					result = (String)receivedEvents.get(method+(String)request.get("TIMESTAMP"));
				}
				else{
					//execute operation on mirror object
					result = getX();

					//store result
					receivedEvents.put(method+(String)request.get("TIMESTAMP"),result);
				}

				Hashtable resultHash = new Hashtable();
                resultHash.put("OBJ",uid+":RESULT");
                resultHash.put("TYPE", "DISPATCH");
                resultHash.put("METHOD","getX");
                if (request.get("SOURCE_NHANDLE") != null)
                    resultHash.put("SOURCE_NHANDLE",(NodeHandle)request.get("SOURCE_NHANDLE"));
                resultHash.put("TIMESTAMP",(String)request.get("TIMESTAMP"));

                try{
                	// Without a source node handle the reply is broadcast; otherwise it goes
                	// straight to the caller's node.
                	if(request.get("SOURCE_NHANDLE") == null){
                		dispatchEvent(resultHash,result);
                	}
                	else{
                		dispatchDirectEvent(resultHash,result);
                	}
                }
                catch(RemoteException re){
                    re.printStackTrace();
                }

			}
			catch(RemoteException e){

				//create exception
				Hashtable exception = new Hashtable();
				exception.put("OBJ",uid+":RESULT");
				exception.put("TYPE","EXCEPTION");
				exception.put("METHOD","getX");
				if (request.get("SOURCE_NHANDLE") != null)
					exception.put("SOURCE_NHANDLE",(NodeHandle)request.get("SOURCE_NHANDLE"));
				exception.put("TIMESTAMP",(String)request.get("TIMESTAMP"));

				//remember result
				receivedEvents.put(method+(String)request.get("TIMESTAMP"),e);

				try{
					if(request.get("SOURCE_NHANDLE") == null){
						dispatchEvent(exception,e);
					}
					else{
						dispatchDirectEvent(exception,e);
					}
				}
				catch(RemoteException re){
					re.printStackTrace();
				}

			}
		}
		else if(method.equals("setX")){
			try{

				args = (Vector)request.get("object");

				//do not execute the same request twice
				if (receivedEvents.get(method+(String)request.get("TIMESTAMP")) instanceof RemoteException)
					throw (RemoteException) receivedEvents.get(method+(String)request.get("TIMESTAMP"));
				if(receivedEvents.get(method+(String)request.get("TIMESTAMP")) == null){
					setX((String)args.elementAt(0));

					//remember
					receivedEvents.put(method+(String)request.get("TIMESTAMP"),Integer.valueOf(-1));
				}

				Hashtable resultHash = new Hashtable();
                resultHash.put("OBJ",uid+":RESULT");
                resultHash.put("TYPE", "DISPATCH");
                resultHash.put("METHOD","setX");
                resultHash.put("RESULT", "VOID");
                if (request.get("SOURCE_NHANDLE") != null)
                    resultHash.put("SOURCE_NHANDLE",(NodeHandle)request.get("SOURCE_NHANDLE"));
                resultHash.put("TIMESTAMP",(String)request.get("TIMESTAMP"));

                try{
                	if(request.get("SOURCE_NHANDLE") == null){
                		dispatchEvent(resultHash);
                	}
                	else{
                		dispatchDirectEvent(resultHash);
                	}
                }
                catch(RemoteException re){
                    re.printStackTrace();
                }

			}
			catch(RemoteException e){

				//create exception
				Hashtable exception = new Hashtable();
				exception.put("OBJ",uid+":RESULT");
				exception.put("TYPE","EXCEPTION");
				exception.put("METHOD","setX");
				if (request.get("SOURCE_NHANDLE") != null)
					exception.put("SOURCE_NHANDLE",(NodeHandle)request.get("SOURCE_NHANDLE"));
				exception.put("TIMESTAMP",(String)request.get("TIMESTAMP"));

				//remember result
				receivedEvents.put(method+(String)request.get("TIMESTAMP"),e);

				try{
					if(request.get("SOURCE_NHANDLE") == null){
						dispatchEvent(exception,e);
					}
					else{
						dispatchDirectEvent(exception,e);
					}
				}
				catch(RemoteException re){
					re.printStackTrace();
				}

			}
		}

		else if(method.equals("getBytes")){
				//getting stub class from stub dependencies

				try{
					// getBytes reads the stub class file from classStore and replies on
					// uid+":RESULTDYNAMIC". It is always broadcast and never cached.
					String cn = Bus.getClassName(this.className);

					byte[] stub = getBytes(classStore+cn+"Stub.class");

					Hashtable resultHash = new Hashtable();
					resultHash.put("OBJ",uid+":RESULTDYNAMIC");
					resultHash.put("TYPE", "DISPATCH");
					resultHash.put("METHOD","getBytes");
					resultHash.put("TIMESTAMP",(String)request.get("TIMESTAMP"));

					dispatchEvent(resultHash,stub);
			    }
			    catch(IOException e){

			    	Hashtable resultHash = new Hashtable();
					resultHash.put("OBJ",uid+":RESULTDYNAMIC");
					resultHash.put("TYPE", "EXCEPTION");
					resultHash.put("METHOD","getBytes");
					resultHash.put("TIMESTAMP",(String)request.get("TIMESTAMP"));

					try{
						// Read failures are reported to the requester as EXCEPTION replies.
						dispatchEvent(resultHash,e);
					}
				    catch(RemoteException re){
						re.printStackTrace();
					}
			    }
			    catch(RemoteException e){
			    	e.printStackTrace();
			    }
		}

	}

	/**
	 * Contract method that must be implemented to use listeners
	 * with the remote object.
	 */
	public void addSpriteListener(SpriteListener listener) throws RemoteException{

	}

	/**
	 * Contract method that must be implemented to use listeners
	 * with the remote object.
	 */
	public void removeSpriteListener(SpriteListener listener) throws RemoteException{

	}

	/**
	 * Contract method that must be implemented to use listeners
	 * with the remote object.
	 */
	public void triggerSpriteEvent(SpriteEvent event) throws RemoteException{

		Hashtable msg = new Hashtable();
		// This channel must match the filter that SpriteStub.addSpriteListener subscribes to.
		msg.put("OBJ",uid+":RESULT:SpriteEvent");
		msg.put("TYPE","DISPATCH");
		msg.put("METHOD","SpriteEvent");

		try{
			dispatchEvent(msg,event);
		}
		catch(RemoteException re){
			re.printStackTrace();
		}
	}

    public void close() throws RemoteException{

        try{
            // Unsubscribes before the shared bus is closed.
            conn.unsubscribe(this, subs);
            Bus.close();
        }
        catch(SessionException e){
            throw new ConnectionException(e.getMessage());
        }
    }

	/**
	 * Reconnects and resubscribes with the same filter, e.g. after deserialization.
	 */
	public void init() throws RemoteException{

		//connect to the LANNOVO bus
		conn = Bus.getBus(eref);

        try{
            conn.subscribe(this,subs);
        }
        catch(SessionException e){
            throw new ConnectionException(e.getMessage());
        }
	}

	public ERemote copy() throws RemoteException{

		return FileRegistry.loadStub(this.getERef());
	}

}
