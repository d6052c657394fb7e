/*
 * Contract for a per-node session over the overlay: opening and closing, topic-based subscribe and
 * publish, interceptors on messages in transit, anycast listeners, and queries on replicas,
 * neighbours, topic trees and locally active objects. SessionFactory creates implementations
 * through a no-argument constructor and calls open before handing them out, so callers normally
 * receive a session that is already open.
 */
package lannovo;

import lannovo.activation.ActivatorClient;
import lannovo.core.Id;
import lannovo.core.Node;
import lannovo.exception.SessionException;
import lannovo.listener.RemoteEventListener;
import lannovo.listener.RemoteInterceptorListener;
import lannovo.util.PriorityList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.scribe.Topic;

public interface Session {

	/**
	 * Receives the whole connection table; SessionFactory passes the same table whose
	 * lannovo.sessionClass entry named this implementation.
	 */
	public void open(Hashtable connEnv) throws SessionException;

	public void close() throws SessionException;

	// ############################## SCRIBE ##################################
	public void subscribe(RemoteEventListener listener, String topic)
			throws SessionException;

	
	public void subscribe(RemoteEventListener listener, Hashtable env)
	throws SessionException;
	
	public void unsubscribe(RemoteEventListener listener, String eventId)
	throws SessionException;
	
	public void unsubscribe(RemoteEventListener listener, Hashtable env)
			throws SessionException;

	/**
	 * Each of publish and publishDirect comes with and without a Serializable payload; the
	 * remaining parameters travel in env.
	 */
	public void publish(Hashtable env) throws SessionException;
	
	public void publish(Hashtable env, Serializable m) throws SessionException;

	public void publishDirect(Hashtable env) throws SessionException;

	public void publishDirect(Hashtable env, Serializable m) throws SessionException;
	// ##################################################################
	
	// ############################# INTERCEPTOR ##########################
	
	public void addInterceptor(RemoteInterceptorListener listener, Hashtable env)
			throws SessionException;
	
	public void removeInterceptor(Hashtable env) throws SessionException;
	
	/**
	 * Unlike the other interceptor calls this declares no SessionException; omittedNextHops is
	 * passed alongside env.
	 */
	public void continueInterception(Hashtable env, ArrayList omittedNextHops);	
	// ###################################################################
	
	// ############################# ANYCAST #############################
	
	public void addRemoteAnycallEventListener(RemoteEventListener listener, Hashtable env) throws SessionException;


	public void removeRemoteAnycallEventListener(RemoteEventListener listener, Hashtable env) throws SessionException;

	public void anycall(Hashtable env) throws SessionException;
	
	// ##################################################################
	
	
	public Collection getReplicaSet(Id id, int k);
	
	public Collection getNeighbourSet(int max);

	/**
	 * These tree queries take rice.p2p.scribe.Topic and return a rice NodeHandle, while
	 * getAllTopics and getLocalNodeHandle use the lannovo.core types of the same simple names.
	 */
	public Collection getChildren(Topic topic);
	
	public NodeHandle getParent(Topic topic);

	public boolean isRoot(Topic topic);
	
	public lannovo.core.Topic[] getAllTopics();

	public long getNetworkTime();

	public lannovo.core.NodeHandle getLocalNodeHandle();

	public Node getLocalNode();
	
	public Id getLocalNodeId();

	public ActivatorClient getActivator();

	/**
	 * Active objects are keyed by their string id, and add, remove and contains all use that same
	 * key.
	 */
	public void addActiveObject(String objectId, ERemote obj);
	
	public void removeActiveObject(String objectId);

	public boolean containsActiveObject(String objectId);
	
	public Collection listActiveObjects();
	
	public PriorityList getComponentHops(String componentHops);

	
}
