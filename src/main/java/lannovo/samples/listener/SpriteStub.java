package lannovo.samples.listener;

import lannovo.Context;
import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.RemoteEventListener;
import lannovo.exception.ConnectionException;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.exception.TimeoutException;
import lannovo.listener.BasicListener;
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

/**
 * Client proxy for Sprite. Each call dispatches a request and blocks, polling a flag that
 * eventArrived sets when the reply arrives.
 */
public class SpriteStub extends EventServer implements RemoteEventListener, Sprite, ERemote{

	private Hashtable subs = new Hashtable();

	private volatile boolean getXResultArrived = false;
	private volatile String getXTimestamp;
	private volatile boolean setXResultArrived = false;
	private volatile String setXTimestamp;

	/**
	 * Set by an error reply to getX or setX; it is cleared just before the stored exception is
	 * thrown. Each call tells its own error reply by its result.
	 */
	private volatile boolean exception = false;

	private volatile Object getXResult;
  private volatile Object setXResult;

	private String method;

    private int listenerCount = 0;

    private Vector listeners = new Vector();

    /** The subscription that hands SpriteEvents to the listeners while there are any. */
    private transient RemoteEventListener eventListener;

    /**
     * Keys of processed replies as method+TIMESTAMP; entries are never removed.
     */
    private HashSet receivedEvents = new HashSet();

    /**
     * Stub class for creating LANNOVO objects or to get hybrid
     * functionality to existing RMI classes.
     * <p>
     * A LANNOVO stub takes takes care of managing the details of the
     * remote object (i.e. finding the LANNOVO bus subscribed by the object
     * given an object reference, connecting to the LANNOVO bus, and so on).
     *<p>
     * The client must make a remote call only after receiving the stub (which
     * itself is an LANNOVO reference) of the remote object. This constructor
     * subscribes the result end-point of the stub, so that when the remote
     * call is issued, the <code>conn</code> variable points to a connection
     * that represents the remote object and the stub implementation can issue
     * the remote call directly.
     *
     * @param properties A set of options used to create the skeleton.
     * @see Context
     * @throws RemoteException Represents any exception that may occur during the
     * remote call. In this constructor, for instance, servers may fail at bootstrap
     * and network exceptions may occur.
     */
    public SpriteStub(Properties properties) throws RemoteException{

		super(properties);

		uid = properties.getProperty("lannovo.classID");
		className = this.getClass().getName().replaceAll("Stub","");

		// SpriteSkel sends its replies to uid+":RESULT", so this subscription receives them.
		subs.put("OBJ", uid+":RESULT");

        try{
            conn.subscribe(this,subs);
        }
        catch(SessionException e){
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * Creates the stub without subscribing its result end-point to the
     * LANNOVO bus.
     *
     * @param properties A set of options used to create the skeleton.
     * @see Properties
     * @throws RemoteException Represents any exception that may occur during the
     * remote call. In this constructor, for instance, servers may fail at bootstrap
     * and network exceptions may occur.
     */
    public SpriteStub(Properties properties,String implName) throws RemoteException{

	    super(properties);

	    uid = properties.getProperty("lannovo.classID");
	    className = this.getClass().getName().replaceAll("Stub","");

	    // The filter is only prepared here; init subscribes it.
	    subs.put("OBJ", uid+":RESULT");

    }

    /**
     * This method is automatically called by LANNOVO so that the stub object can
     * process the incoming response.
     *
     * @param response The response: a hashtable containing the response
     * to process from the skeleton.
     */
	public void eventArrived(Hashtable response){

		method = (String)response.get("METHOD");

		// The skeleton answers every retransmission, so later copies of the same reply are
		// ignored. The key is recorded in both cases.
		if(receivedEvents.contains(method+(String)response.get("TIMESTAMP"))){
			//same result already processed
		}
		else{

			if(method.equals("getX") && response.get("TIMESTAMP").equals(getXTimestamp)){

				//allow stub to continue
				getXResult = response.get("object");
				// For EXCEPTION replies the object is the RemoteException that the caller
				// rethrows.
				if(((String)response.get("TYPE")).equals("EXCEPTION")){
					exception = true;
				}

				getXResultArrived = true;
			}
			else if(method.equals("setX") && response.get("TIMESTAMP").equals(setXTimestamp)){

				//allow stub to continue
				setXResult = response.get("object");
				if(((String)response.get("TYPE")).equals("EXCEPTION")){
					exception = true;
				}

				setXResultArrived = true;
			}
		}

		receivedEvents.add(method+(String)response.get("TIMESTAMP"));
	}

	/**
	 * Remote call: dispatches the request and waits for the skeleton's
	 * response, retransmitting on timeout.
	 */
	public String getX() throws RemoteException{

		// One TIMESTAMP covers all retransmissions so the skeleton can detect duplicates. Its
		// random part keeps two calls in the same millisecond apart.
		String timeID = System.currentTimeMillis() + "-" + UID.getUID();
		getXTimestamp = timeID;

		// Each attempt polls up to TIMEOUT times, DELAY ms apart; with TIMEOUT 10 and DELAY 100
		// that is about one second per attempt.
		for(int i= 0; i<Context.RETRANSMISSIONS; i++){

			Hashtable request = new Hashtable();
			request.put("OBJECT",uid);
			request.put("TYPE","DISPATCH");
			request.put("METHOD","getX");
			request.put("TIMESTAMP",timeID);
			request.put("SOURCE_NHANDLE",conn.getLocalNodeHandle());

			// Reset before each send so an earlier reply does not end this wait.
			getXResultArrived = false;

			dispatchEvent(request);

			//wait for response
			int timeout = 0;
			while(!getXResultArrived && timeout < Context.TIMEOUT){
				try{
					// An interrupt ends the call, and the thread stays interrupted.
					Thread.currentThread().sleep(Context.DELAY);
				}
				catch(InterruptedException e){
					Thread.currentThread().interrupt();
					throw new RemoteException("Call interrupted.");
				}

				timeout = timeout+1;
			}

			if (getXResultArrived && getXResult instanceof RemoteException){
				exception = false;
				throw (RemoteException)getXResult;
			}

			// The reply arrived, so no more attempts are made.
			if(getXResultArrived){
				break;
			}
		}

		// Reached without a reply only when every attempt expired.
		if(!getXResultArrived){
				throw new TimeoutException("Object seems to be down.");
		}

		return (String)getXResult;
	}

	/**
	 * Remote call: dispatches the request and waits for the skeleton's
	 * response, retransmitting on timeout.
	 */
	public void setX(String j) throws RemoteException{

		String timeID = System.currentTimeMillis() + "-" + UID.getUID();
		setXTimestamp = timeID;

		for(int i= 0; i<Context.RETRANSMISSIONS; i++){

			Hashtable request = new Hashtable();
			request.put("OBJECT",uid);
			request.put("TYPE","DISPATCH");
			request.put("METHOD","setX");
			request.put("TIMESTAMP",timeID);
			request.put("SOURCE_NHANDLE",conn.getLocalNodeHandle());

			setXResultArrived =false;

			Vector args = new Vector();
        	args.add(j);

        	dispatchEvent(request,args);

        	//wait for response
        	int timeout = 0;
        	while(!setXResultArrived && timeout < Context.TIMEOUT){
        		try{
        			Thread.currentThread().sleep(Context.DELAY);
        		}
        		catch(InterruptedException e){
        			Thread.currentThread().interrupt();
        			throw new RemoteException("Call interrupted.");
        		}
        		timeout = timeout+1;
        	}

        	if (setXResultArrived && setXResult instanceof RemoteException){
        		exception = false;
        		throw (RemoteException)setXResult;
        	}

        	if(setXResultArrived){
        		break;
        	}
		}

		if(!setXResultArrived){
			throw new TimeoutException("Object seems to be down.");
		}
	}

	/**
	 * Contract method that must be implemented to use listeners
	 * with the remote object.
	 */
	public void addSpriteListener(Class eL, BasicListener listener) throws RemoteException{

		//when there are no listeners, we start listening for events
		if(listenerCount == 0){
			//start by creating a filter
			Hashtable filter = new Hashtable();
			// Only the first listener subscribes the event channel, so all listeners share one bus
			// subscription.
			filter.put("OBJ",uid+":RESULT:SpriteEvent");

			try{
				//attach the listener to the bus
				conn.subscribe(
					eventListener = new RemoteEventListener(){
						public void eventArrived(Hashtable response){
							SpriteEvent event = (SpriteEvent)response.get("object");
							// Iterates over a copy, so listeners added or removed inside onEvent
							// do not disturb the loop.
							for(BasicListener l: (Vector<BasicListener>)SpriteStub.this.listeners.clone()){
								l.onEvent(event);
							}
						}

					},
					filter
				);
			}
    		catch(SessionException e){
    			throw new ConnectionException("Problem subscribing listener.");
    		}

		}

		//remember that someone is listening
		listeners.add(listener);

		//remember how many listeners are listening
		listenerCount = listenerCount+1;

	}

	/**
	 * Contract method that must be implemented to use listeners
	 * with the remote object.
	 */
	public void removeSpriteListener(Class eL, BasicListener listener) throws RemoteException{

		//forget listener; one that was never added changes nothing
		if (!listeners.remove(listener))
			return;

		//one less listener
		listenerCount = listenerCount-1;

		//if it was the last listener, we stop listening for
		//object events
		if(listenerCount == 0){
			//start by creating a filter
			Hashtable filter = new Hashtable();
			// Removing the last listener unsubscribes from the event channel.
			filter.put("OBJ",uid+":RESULT:SpriteEvent");

			try{
				//detach the listener from the bus
				conn.unsubscribe(eventListener,filter);
			}
    		catch(SessionException e){
    			throw new ConnectionException("Problem unsubscribing listener.");
    		}
		}

	}

	/**
	 * Closes connections to the LANNOVO bus.
	 * <p>
	 * Unsubscribes the result end-point of the LANNOVO object and
	 * disconnects from the LANNOVO bus.
	 */
	public void close() throws RemoteException{
		try{
			//unsubscribe result end-point
            conn.unsubscribe(this, subs);

            // close the connection from the bus
            Bus.close();
        }
        catch (SessionException e){
            throw new ConnectionException(e.getMessage());
        }
    }

	/**
	 * Function used by the service in case of disconnection from the
	 * LANNOVO bus.
	 * <p>
	 * When this function is called, the stub reconnects to the LANNOVO
	 * bus.
	 */
	public void init() throws RemoteException{

		//connect to the LANNOVO bus
		conn = Bus.getBus(eref);

		//re-subscribe
        try{
            conn.subscribe(this,subs);
        }
        catch(SessionException e){
            throw new ConnectionException(e.getMessage());
        }
	}

	/**
	 * Function used by the serialization mechanism for
	 * serializing the object.
	 * <p>
	 * A transient value is assumed by the connection.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException{

		s.defaultWriteObject();
	}

	/**
	 * Function used by the serialization mechanism for
	 * deserializing an LANNOVO object.
	 * <p>
	 * A transient connection must be attached to the deserialized
	 * object by using the <code>init</code> call.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException{

		try{

			//deserialize object content
			s.defaultReadObject();

			//connect to the LANNOVO bus
			init();
	    }
	    catch(RemoteException e){
			e.printStackTrace();
	    }
	}

	/** {@inheritDoc} */
	public boolean equals(Object obj){

		// Stubs are equal when their ERefs are equal; obj must be an ERemote.
		return ((ERemote)obj).getERef().equals(getERef());
	}

	/*
	 * (non-Javadoc)
	 * @see lannovo.ERemote#copy()
	 */
	public ERemote copy() throws RemoteException {
		// Returns a fresh stub loaded from the file registry for the same ERef.
		return FileRegistry.loadStub(this.getERef());
	}

}
