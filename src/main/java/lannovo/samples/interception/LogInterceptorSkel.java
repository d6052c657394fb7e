package lannovo.samples.interception;

import lannovo.EInterceptor;
import lannovo.ERemote;
import lannovo.EventServer;
import lannovo.RemoteInterceptorListener;
import lannovo.exception.RemoteException;
import lannovo.exception.SessionException;
import lannovo.registry.FileRegistry;
import lannovo.util.Bus;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import rice.p2p.commonapi.NodeHandle;

/**
 * Interceptor skeleton for LogInterceptor. It registers for requests whose OBJECT equals uid,
 * passes each one to LogInterceptorImpl and then continues that method's interceptor chain.
 */
public class LogInterceptorSkel extends EventServer implements RemoteInterceptorListener, EInterceptor, LogInterceptor{

	private String method;

	private LogInterceptorImpl intercept;

	/**
	 * One chain per method. Each interception of that method overwrites its chain, and the
	 * matching continuation method passes on whichever chain was stored last.
	 */
	private ArrayList mergeInterceptors;
	private ArrayList setAgeInterceptors;
	private ArrayList getAgeInterceptors;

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
     * remote call.
     */
    public LogInterceptorSkel(Properties properties) throws RemoteException{

		super(properties);

		// uid must be set before addInterceptor, because the filter is keyed on it. Properties
		// returns null for a missing lannovo.classID, and Hashtable rejects null values, so the
		// filter put would throw NullPointerException.
		uid = properties.getProperty("lannovo.classID");
		// replaceAll removes every "Skel" in the qualified name, e.g.
		// lannovo.samples.interception.LogInterceptorSkel becomes
		// lannovo.samples.interception.LogInterceptor.
		className = this.getClass().getName().replaceAll("Skel","");

        // Runs after uid is assigned so the registered filter carries this object's ID.
        addInterceptor();

		//create the actual object
        this.intercept = new LogInterceptorImpl();
    }

	/**
	 * This method is automatically called by LANNOVO so that the stub object can
	 * add service interceptors. The method decides which interceptor calls
	 * to make based on the remote call. Therefore the user of the skeleton
	 * must program his/her interceptor methods accordingly.
	 *
	 * @param request The intercepted request.
	 * @param interceptors Service interceptor callbacks.
	 *
	 * @throws RemoteException
	 */
	public void interceptorEventArrived(Hashtable request, ArrayList interceptors) throws RemoteException{

		// METHOD must be present: a null name throws NullPointerException at the first equals. Any
		// name other than merge, setAge or getAge ends in the RemoteException below.
		method = (String)request.get("METHOD");

		Vector args;

		if(method.equals("merge")){

			//keep the interceptor chain
			mergeInterceptors = interceptors;

			try{
				// Only requests carrying OBJECT are forwarded; without it the method returns and
				// the chain is not continued. The arguments are read from the lowercase "object"
				// key, which is a separate entry.
				if((String)request.get("OBJECT") != null){

					//read arguments
					args = (Vector)request.get("object");

					//dispatch modified result
					merge(request,intercept.merge((Integer)args.elementAt(0),(String)args.elementAt(1),(Integer)args.elementAt(2)));
				}
			}
			catch(RemoteException e){

				//create exception
				Hashtable exception = new Hashtable();
				// The error goes to uid+":RESULT" and carries the request's TIMESTAMP so the
				// waiting caller can match it to its call.
				exception.put("OBJ",uid+":RESULT");
				exception.put("TYPE","EXCEPTION");
				exception.put("METHOD","merge");
				if (request.get("SOURCE_NHANDLE") != null)
					exception.put("SOURCE_NHANDLE",(NodeHandle)request.get("SOURCE_NHANDLE"));
                exception.put("TIMESTAMP",(String)request.get("TIMESTAMP"));

				try{
					// Without a source node handle the error is broadcast on the bus; otherwise it
					// is sent directly to the calling node.
					if(request.get("SOURCE_NHANDLE") == null){
						dispatchEvent(exception,e);
					}
					else{
						dispatchDirectEvent(exception,e);
					}
				}
				catch(RemoteException re){
					// A failure while reporting the error is only printed, never rethrown.
					re.printStackTrace();
				}
			}
		}
		else if(method.equals("setAge")){

			//keep the interceptor chain
			setAgeInterceptors = interceptors;

			try{
				if((String)request.get("OBJECT") != null){

					//read arguments
					args = (Vector)request.get("object");

					//dispatch modified result
					setAge(request,intercept.setAge((String)args.elementAt(0)));
				}
			}
			catch(RemoteException e){

				//create exception
				Hashtable exception = new Hashtable();
				exception.put("OBJ",uid+":RESULT");
				exception.put("TYPE","EXCEPTION");
				exception.put("METHOD","setAge");
				if (request.get("SOURCE_NHANDLE") != null)
					exception.put("SOURCE_NHANDLE",(NodeHandle)request.get("SOURCE_NHANDLE"));
                exception.put("TIMESTAMP",(String)request.get("TIMESTAMP"));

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
		else if(method.equals("getAge")){

			//keep the interceptor chain
			getAgeInterceptors = interceptors;

			try{
				if((String)request.get("OBJECT") != null){

					//let the interceptor see the call
					intercept.getAge();

					//continue with the rest of the interceptors
					getAge(request);
				}
			}
			catch(RemoteException e){

				//create exception
				Hashtable exception = new Hashtable();
				exception.put("OBJ",uid+":RESULT");
				exception.put("TYPE","EXCEPTION");
				exception.put("METHOD","getAge");
				if (request.get("SOURCE_NHANDLE") != null)
					exception.put("SOURCE_NHANDLE",(NodeHandle)request.get("SOURCE_NHANDLE"));
                exception.put("TIMESTAMP",(String)request.get("TIMESTAMP"));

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
		else{
			// Requests for methods this skeleton does not intercept are rejected.
			throw new RemoteException("Unable to intercept requested method ("+method+")");
		}
	}

	/**
	 * This method dispatches an event to modify the intercepted message in case
	 * the interceptor had something to say on the matter. When it modifies the message,
	 * it also automatically continues with the interception procedure (calls the
	 * rest of the interceptors).
	 *
	 * @param messageContent The original message content (request). As before: placed
	 * in a hashtable.
	 * @param results The modified arguments. See explanation in the interceptor
	 * skeleton for further details.
	 *
	 * @throws RemoteException
	 */
	public void merge(Hashtable messageContent, Vector results) throws RemoteException{

		// Rebuilds the request as a DISPATCH to uid, keeping the caller's node handle and
		// TIMESTAMP so the reply still reaches the original caller.
		Hashtable request = new Hashtable();

		request.put("OBJECT",uid);
		request.put("TYPE", "DISPATCH");
		request.put("METHOD","merge");
		if (messageContent.get("SOURCE_NHANDLE") != null)
			request.put("SOURCE_NHANDLE",(NodeHandle)messageContent.get("SOURCE_NHANDLE"));
        request.put("TIMESTAMP",(String)messageContent.get("TIMESTAMP"));

		Vector args = new Vector();

		// results must hold at least three elements in the order (Integer, String, Integer), else
		// Vector.get throws ArrayIndexOutOfBoundsException.
		args.add(results.get(0));

		args.add(results.get(1));

		args.add(results.get(2));

		request.put("object",args);

		//continue interception
		conn.continueInterception(request,mergeInterceptors);

	}

	/**
	 * This method dispatches an event to modify the intercepted message in case
	 * the interceptor had something to say on the matter. When it modifies the message,
	 * it also automatically continues with the interception procedure (calls the
	 * rest of the interceptors).
	 *
	 * @param messageContent The original message content (request). As before: placed
	 * in a hashtable.
	 * @param results The modified arguments. See explanation in the interceptor
	 * skeleton for further details.
	 *
	 * @throws RemoteException
	 */
	public void setAge(Hashtable messageContent, Vector results) throws RemoteException{

		Hashtable request = new Hashtable();

		request.put("OBJECT",uid);
		request.put("TYPE", "DISPATCH");
		request.put("METHOD","setAge");
		if (messageContent.get("SOURCE_NHANDLE") != null)
			request.put("SOURCE_NHANDLE",(NodeHandle)messageContent.get("SOURCE_NHANDLE"));
        request.put("TIMESTAMP",(String)messageContent.get("TIMESTAMP"));

		Vector args = new Vector();

		// Only the first element of results is forwarded.
		args.add(results.get(0));

		request.put("object",args);

		//continue interception
		conn.continueInterception(request,setAgeInterceptors);

	}

	/**
	 * This method continues the interception procedure (calls the rest of the
	 * interceptors) with the original message.
	 *
	 * @param messageContent The original message content (request). As before: placed
	 * in a hashtable.
	 *
	 * @throws RemoteException
	 */
	public void getAge(Hashtable messageContent) throws RemoteException{

		Hashtable request = new Hashtable();

		request.put("OBJECT",uid);
		request.put("TYPE", "DISPATCH");
		request.put("METHOD","getAge");
		if (messageContent.get("SOURCE_NHANDLE") != null)
			request.put("SOURCE_NHANDLE",(NodeHandle)messageContent.get("SOURCE_NHANDLE"));
        request.put("TIMESTAMP",(String)messageContent.get("TIMESTAMP"));

		//continue interception
		conn.continueInterception(messageContent,getAgeInterceptors);

	}

	/**
	 * Registers this object for requests addressed to uid. A SessionException is only printed, so
	 * construction still succeeds without registration.
	 */
	public void addInterceptor() throws RemoteException{

        try{

            //create filter hashtable
            Hashtable filter = new Hashtable();

            filter.put("OBJECT",uid);

            conn.addInterceptor(this,filter);
        }
        catch(SessionException se){
            se.printStackTrace();
        }

	}

    public void removeInterceptor() throws RemoteException{

        try{

            //create filter hashtable
            Hashtable filter = new Hashtable();

            filter.put("OBJECT",uid);

            conn.removeInterceptor(filter);
        }
        catch(SessionException se){
            se.printStackTrace();
        }

    }


	/**
	 * Closes the shared bus through the static Bus call.
	 */
	public void close() throws RemoteException{

		Bus.close();
	}

	public void init() throws RemoteException{

		//connect to the LANNOVO bus
		conn = Bus.getBus(eref);
	}

	public ERemote copy() throws RemoteException{

		return FileRegistry.loadStub(this.getERef());
	}

	/**
	 * The local LogInterceptor methods return empty values; intercepted calls go through
	 * interceptorEventArrived instead.
	 */
	public String merge(Integer i, String s, Integer j){

		return "";

	}

	public void setAge(String age){

	}

	public String getAge(){

		return "";

	}

}
