/*
 * Client side of Voting: vote sends an anycall to the skeleton's uid and then polls a volatile
 * flag that eventArrived sets when a reply with the current timestamp arrives on uid + ":RESULT".
 * Each attempt waits up to Context.TIMEOUT polls of Context.DELAY milliseconds. The call is resent
 * up to Context.RETRANSMISSIONS times with the same timestamp, so the skeleton's reply cache
 * answers repeats. The second constructor does not subscribe, so init must connect that stub.
 * readObject calls init for a deserialized stub.
 */
package lannovo.samples.manycall;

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

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Client side of Voting: sends vote as an anycall and polls for the reply that arrives on uid
 * + ":RESULT".
 */
public class VotingStub extends EventServer implements RemoteEventListener, Voting, ERemote {
   
    
    private Hashtable subs = new Hashtable();
    /**
     * These fields are volatile because eventArrived writes them on the event thread while vote
     * reads them in its polling loop.
     */
    private volatile boolean voteResultArrived = false;
    private volatile String voteTimestamp;
    private volatile boolean exception = false;
    private volatile Object voteResult;
    private String method;
    private int listenerCount = 0;
    
    private Vector v = new Vector();
    /**
     * Holds method + TIMESTAMP for every event seen, so a duplicate reply is processed only once.
     */
    private HashSet received = new HashSet();
    
    public VotingStub(Properties p) throws RemoteException{
        super(p);
        className = this.getClass().getName().replaceAll("Stub", "");
        // lannovo.classID must equal the uid of the target skeleton.
        uid = p.getProperty("lannovo.classID");
        subs.put("OBJ", uid + ":RESULT");
        
        try {
            conn.subscribe(this, subs);	  
        } catch (SessionException e) {
            throw new ConnectionException(e.getMessage());
        }
    }
    
    /**
     * Builds the same subscription filter as the main constructor but does not subscribe; init has
     * to be called before replies can arrive.
     */
    public VotingStub(Properties p, String x) throws RemoteException{
        super(p);
        className = this.getClass().getName().replaceAll("Stub", "");
        uid = p.getProperty("lannovo.classID");
        subs.put("OBJ", uid + ":RESULT");
        
    }

    public void eventArrived(Hashtable props) {
        method = (String)props.get("METHOD");
        
        if (!(received.contains(method + (String)props.get("TIMESTAMP")))) {
	        // Only a vote reply whose timestamp matches the call in progress is recorded; replies
	        // to earlier calls are ignored.
	        if (method.equals("vote") && props.get("TIMESTAMP").equals(voteTimestamp)) {
	            voteResult = props.get("object");
	            if (((String)props.get("TYPE")).equals("EXCEPTION"))
	                exception = true;
	            
	            voteResultArrived = true;
	        }
		}
		// The key is recorded even for replies that did not match, so a late copy of a stale reply
		// is also skipped later.
		received.add(method + (String)props.get("TIMESTAMP"));        
    }
    
    public Integer vote(Integer value, Integer threshold, String group) throws RemoteException {
        // The timestamp stays the same across retransmissions, which lets the skeleton return its
        // cached reply instead of voting again.
        String timestamp = System.currentTimeMillis() + "-" + UID.getUID();
        voteTimestamp = timestamp;
        
        for (int i = 0; i < Context.RETRANSMISSIONS; i++) {
            Hashtable event = new Hashtable();
            event.put("OBJECT", uid);
            event.put("TYPE", "DISPATCH");
            event.put("METHOD", "vote");
            event.put("TIMESTAMP", timestamp);
            event.put("SOURCE_NHANDLE", conn.getLocalNodeHandle());
            // The flag is cleared before each send so that the loop below waits for a reply to
            // this call.
            voteResultArrived = false;
            
            Vector v = new Vector();
            v.add(value);
            v.add(threshold);
            v.add(group);
            event.put("object", v);
            
            try {
                conn.anycall(event);
            } catch (SessionException e) {
                throw new RemoteException(e.getMessage());
            }
            
            // Counts polls, not milliseconds. With TIMEOUT 50 and DELAY 100, for example, one
            // attempt waits about 5 seconds.
            int timeout = 0;
            
            while (!voteResultArrived && (timeout < Context.TIMEOUT)) {
                try {
                    Thread.currentThread().sleep(Context.DELAY);
                } catch (InterruptedException ie) {
                    // The interrupt status is restored before the call is abandoned.
                    Thread.currentThread().interrupt();
                    throw new RemoteException("Call interrupted.");
                }
                
                timeout++;
            }
            
            // An exception reply to this call is thrown at once, without a retry.
            if (voteResultArrived && voteResult instanceof RemoteException) {
                exception = false;
                throw (RemoteException)voteResult;
            }
            
            // The reply arrived, so retransmission stops.
            if (voteResultArrived)
                break;
        }
        
        // Reached only when every retransmission ran out its wait without a reply.
        if (!voteResultArrived)
            throw new TimeoutException("Object seems to be down.");
        
        // A final reply from the skeleton carries vote's Integer result under "object".
        return (Integer)voteResult;
    }
    
    public boolean voteCondition(Integer value, Integer threshold, String group) throws RemoteException {
        // The conditions are evaluated by the objects that take the call, not by their stub.
        throw new RemoteException("voteCondition is evaluated by the object.");
    }
    
    public boolean voteGlobalCondition(Integer value, Integer threshold, String group) throws RemoteException {
        throw new RemoteException("voteGlobalCondition is evaluated by the object.");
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
    
    private void writeObject(java.io.ObjectOutputStream s) throws java.io.IOException {
        s.defaultWriteObject();
    }
    
    private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
        try {
            s.defaultReadObject();
            // Deserialization restores only the fields, so init gets the connection and subscribes
            // again. A failure here is printed, not thrown.
            init();
            
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }
    
    public boolean equals(Object o) {
        // Two stubs are equal when they hold equal ERefs.
        return ((ERemote)o).getERef().equals(getERef());
    }
    
    public ERemote copy() throws RemoteException {
        return FileRegistry.loadStub(getERef());
    }
}
