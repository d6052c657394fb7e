/*
 * Turns incoming vote anycalls into calls to a subclass's voteCondition, vote and
 * voteGlobalCondition, and answers each call with a reply Hashtable. The constructor subscribes to
 * events whose OBJECT is this object's uid. anycallEventArrived then picks one of three replies: a
 * final result addressed to uid + ":RESULT", a rewritten copy of the call marked MANYCALL, or a
 * VOID reply that passes the parameters back unchanged. Every reply is cached by METHOD and
 * TIMESTAMP, so a retransmitted call gets the same answer without voting again. eventArrived
 * separately serves "getBytes" requests by dispatching the stub class file to uid +
 * ":RESULTDYNAMIC".
 */
package lannovo.samples.manycall;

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

/**
 * Abstract server side of Voting: a subclass supplies vote, voteCondition and
 * voteGlobalCondition, and this class turns anycall events addressed to its uid into calls to
 * them.
 */
public abstract class VotingSkel extends EventServer implements RemoteAnycallEventListener, Voting {

    /**
     * Written by both event handlers on every event, so it holds the METHOD of whichever event
     * arrived last.
     */
    String method;
   
    Hashtable msg = new Hashtable();
    /**
     * The same filter is used for subscribe in the constructor and init and for unsubscribe in
     * close.
     */
    Hashtable subs = new Hashtable();
    /**
     * Maps "vote" + TIMESTAMP to the reply built for that call; this class adds entries but never
     * removes them.
     */
    private Hashtable receivedEvents = new Hashtable();
    
    public VotingSkel(Properties p) throws RemoteException {
        super(p);
        
        // For a concrete class that directly extends VotingSkel, the superclass name
        // "lannovo.samples.manycall.VotingSkel" becomes "lannovo.samples.manycall.Voting".
        className = this.getClass().getSuperclass().getName().replaceAll("Skel", "");
        // A fresh uid is drawn first and then replaced below only when the properties carry a
        // matching classID.
        uid = UID.getUID();
        
        // When the lannovo.className property names this class's stub and carries a
        // classID, that id is reused, so stubs built with the same properties address this object.
        if ((className + "Stub").equals(p.getProperty("lannovo.className")) && p.getProperty("lannovo.classID") != null)
        		uid = p.getProperty("lannovo.classID");
        
        // Stubs put OBJECT=uid on their vote events, so this filter picks them up.
        subs.put("OBJECT", uid);
       
        try {
            // A SessionException from the bus is rethrown as ConnectionException, so construction
            // fails if the subscription fails.
            conn.subscribe(this, subs);	  
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }
    
    /**
     * Only vote is handled; any other METHOD ends in UnmatchedAnycallMethodException. Every
     * reply is cached under method + TIMESTAMP.
     */
    public Hashtable anycallEventArrived(Hashtable msg) throws UnmatchedAnycallMethodException {
        method = (String)msg.get("METHOD");
        
        try {
            if (method.equals("vote")) {
                // The stub packs the parameters in this order: element 0 is value, 1 is threshold,
                // 2 is group.
                Vector params = (Vector)msg.get("object");
                
                Integer rc = null;
                // a retransmitted call gets the reply cached for its timestamp
                Hashtable m = (Hashtable)receivedEvents.get(method + (String)msg.get("TIMESTAMP"));
                
                if (m != null) {
                    return m;
                }
                
                // When the local condition fails, vote is not called and the reply at the else
                // branch carries the original parameters.
                if (voteCondition(((Integer)params.elementAt(0)), ((Integer)params.elementAt(1)), ((String)params.elementAt(2)))) {
                    rc = vote(((Integer)params.elementAt(0)), ((Integer)params.elementAt(1)), ((String)params.elementAt(2)));
                    
                    // A true global condition ends the anycall: the reply has ANYCALL_RESULT false
                    // and goes to uid + ":RESULT", where the stub listens.
                    if (voteGlobalCondition(rc, ((Integer)params.elementAt(1)), ((String)params.elementAt(2)))) {
                        Hashtable m1 = new Hashtable();
                        m1.put("OBJ", uid+":RESULT");
                        m1.put("TYPE", "DISPATCH");
                        m1.put("METHOD", "vote");
                        m1.put("object", rc);
                        m1.put("ANYCALL_RESULT", new Boolean(false));
                        m1.put("TIMESTAMP", (String)msg.get("TIMESTAMP"));
                        m1.put("SOURCE_NHANDLE", msg.get("SOURCE_NHANDLE"));
                        
                        receivedEvents.put(method+(String)msg.get("TIMESTAMP"), m1);
                        
                        return m1;
                    } else {
                        // Cloning keeps the call's own keys such as OBJECT and METHOD and replaces
                        // only the parameters. For example, value 3, threshold 5 and group "g",
                        // with vote returning 4, become [4, 5, "g"].
                        Hashtable m1 = (Hashtable)msg.clone();
                        Vector v = new Vector();
                        v.add(rc);
                        v.add(params.elementAt(1));
                        v.add(params.elementAt(2));
                        m1.put("STATUS", "MANYCALL");
                        m1.put("ANYCALL_RESULT", new Boolean(true));
                        m1.put("object", v);
                        m1.put("TIMESTAMP", (String)msg.get("TIMESTAMP"));
                        m1.put("SOURCE_NHANDLE", msg.get("SOURCE_NHANDLE"));
                        
                        receivedEvents.put(method+(String)msg.get("TIMESTAMP"), m1);
                        
                        return m1;
                    }
                } else {
                    Hashtable m1 = new Hashtable();
                    m1.put("OBJ", uid+":RESULT");
                    m1.put("TYPE", "DISPATCH");
                    m1.put("METHOD", "vote");
                    m1.put("RESULT", "VOID");
                    m1.put("object", params);
                    m1.put("ANYCALL_RESULT", new Boolean(true));
                    m1.put("TIMESTAMP", (String)msg.get("TIMESTAMP"));
                    m1.put("SOURCE_NHANDLE", msg.get("SOURCE_NHANDLE"));
                    
                    receivedEvents.put(method+(String)msg.get("TIMESTAMP"), m1);
                    
                    return m1;
                }
            }
        } catch (RemoteException re) {
            // A RemoteException from any of the three subclass methods becomes a TYPE EXCEPTION
            // reply carrying the exception. It is cached too, so a retransmission gets the same
            // exception back.
            Hashtable m1 = new Hashtable();
            m1.put("OBJ", uid+":RESULT");
            m1.put("TYPE", "EXCEPTION");
            m1.put("METHOD", "vote");
            m1.put("object", re);
            m1.put("TIMESTAMP", (String)msg.get("TIMESTAMP"));
            m1.put("SOURCE_NHANDLE", msg.get("SOURCE_NHANDLE"));
            
            receivedEvents.put(method+(String)msg.get("TIMESTAMP"), m1);
            
            return m1;
        }
        
        // Reached for any METHOD other than "vote".
        throw new UnmatchedAnycallMethodException(method);
    }
    
    public void eventArrived(Hashtable msg) {
        method = (String)msg.get("METHOD");
        
        // Events with any other METHOD are ignored here.
        if (method.equals("getBytes")) {
            try {
                String f = Bus.getClassName(className);
                // The path is classStore followed by the name from Bus.getClassName(className) and
                // "Stub.class". The bytes are sent as the payload of the dispatch below.
                byte[] b = getBytes(classStore + f + "Stub.class");
                
                Hashtable m = new Hashtable();
                m.put("OBJ", uid+":RESULTDYNAMIC");
                m.put("TYPE", "DISPATCH");
                m.put("METHOD", "getBytes");
                m.put("TIMESTAMP", (String)msg.get("TIMESTAMP"));
                
                dispatchEvent(m, b);
            } catch (IOException re) {
                // A failed file read is dispatched to the requester as an EXCEPTION reply instead
                // of being thrown.
                Hashtable m = new Hashtable();
                m.put("OBJ", uid+":RESULTDYNAMIC");
                m.put("TYPE", "EXCEPTION");
                m.put("METHOD", "getBytes");
                m.put("TIMESTAMP", (String)msg.get("TIMESTAMP"));
                
                try {
                    dispatchEvent(m, re);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            }
        }
    }

	public void close() throws RemoteException {
	    try {
            // The bus is closed only after the unsubscribe succeeds.
            conn.unsubscribe(this, subs);
            
            Bus.close();
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }
	
	public void init() throws RemoteException {
		// Gets the connection again from the bus for eref before subscribing with the same filter.
		conn = Bus.getBus(eref);
	try {
            conn.subscribe(this, subs);
           
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }
	
    /**
     * Returns a stub loaded from the FileRegistry for this object's ERef.
     */
    public ERemote copy() throws RemoteException {
        return FileRegistry.loadStub(getERef());
    }
    
 
}
