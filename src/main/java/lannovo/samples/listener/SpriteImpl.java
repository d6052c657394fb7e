package lannovo.samples.listener;

import lannovo.LannovoRemoteObject;
import lannovo.exception.RemoteException;
import lannovo.listener.BasicListener;

import java.util.Properties;

/**
 * This example shows the usage of the "listener" granularity.
 * This granularity is the one used to indicate that the defined method is an event listener method
 * (i.e. addEventListener or removeEventListener).
 */
public class SpriteImpl extends LannovoRemoteObject 
	implements Sprite 
{	
	
	private SpriteEvent sEvent;
	
    private String x;
	
    public SpriteImpl() {
	super();
	// Both constructors create the event object, so setX can reuse it whichever constructor was
	// used.
	sEvent = new SpriteEvent("2");
    }
    
    public SpriteImpl(String s, Properties env) throws RemoteException {
    	super(env);
    	x = s; 		
		sEvent = new SpriteEvent("2");
		System.out.println("[Sprite] object created.");
    }
    
    public void addSpriteListener(Class eL, BasicListener sL) 
    										throws RemoteException {
    	super.addListener(eL, sL);    	
    }
    
    public void removeSpriteListener(Class eL, BasicListener sL) 
    										throws RemoteException {
    	super.removeListener(eL, sL);
    }
    
    public String getX() throws RemoteException {
	System.out.println("[getX] called.");
	return x;
    }
    
    public void setX(String place) throws RemoteException {
	System.out.println("[setX] called.");
	x = place;
	// The same event instance is updated and triggered on every setX, so listeners see the newest
	// x.
	sEvent.setX(x);
	triggerEvent(sEvent);
    }
}
