/*
 * Declares what the registry needs from a DHT. That covers naming remote objects, storing
 * serializable values by string or Id key in named contexts and fields, password-guarded values,
 * URL links, a two-key index and node storage info. In the Bunshin implementation, loadRegistry
 * must run first because it opens the connection every other call uses. Several operations have a
 * variant that takes a DHTGetClient, DHTPutClient or DHTRemoveClient and reports its result
 * through that listener instead of returning it.
 */
package lannovo.registry;

import bunshin.RemoteListener;
import bunshin.util.ResultSortedQueue;

import lannovo.ERemote;
import lannovo.core.Id;
import lannovo.core.LannovoConnection;
import lannovo.dht.DHTGetClient;
import lannovo.dht.DHTPutClient;
import lannovo.dht.DHTRemoveClient;
import lannovo.exception.RemoteException;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;

/**
 * The naming service behind Registry; an implementation is chosen by lannovo.underlyingDHT and
 * gives its instance through a static getInstance().
 */
public interface Naming {

	/**
	 * Connects to the session that the reference names; the other methods rely on this having run.
	 */
	public void loadRegistry(String ref) throws RemoteException;

	public Hashtable getStorageInfo() throws RemoteException;

	public Hashtable getReplicaInfo() throws RemoteException;

	public void setInfoContext(String context, String path, String url, URL[] URLsList) throws RemoteException;

	public void leave() throws RemoteException;

	/**
	 * The Bunshin implementation looks the name up in the default context and builds its stub
	 * through FileRegistry.
	 */
	public ERemote lookup(String name) throws RemoteException;

	/**
	 * Looks the name up in the community's context and loads it as the given stub class.
	 */
	public ERemote lookup(String name, String communityId, String className) throws RemoteException;

	public Serializable lookupSer(String context, Id id) throws RemoteException;

	public Serializable lookupSer(String context, Id id, String field) throws RemoteException;

	public void lookupSer(String context, Id id, String field, DHTGetClient listener) throws RemoteException;

	public URL lookupURL(String context, Id id, String field) throws RemoteException;

	public Serializable lookupSer(String url) throws RemoteException;

	public Serializable lookupSer(String context, String url) throws RemoteException;

	public boolean isConnected();

	public LannovoConnection getConnection();

	/**
	 * bind refuses a name that is already bound, while rebind overwrites it.
	 */
	public void bind(String name, ERemote ref) throws RemoteException;

	public void bind(String name, Hashtable env) throws RemoteException;

	public void unbind(String name) throws RemoteException;

	public void bindRoot() throws RemoteException;

	public void rebind(String name, ERemote ref) throws RemoteException;

	/**
	 * Returns the names that start with root; an empty root gives them all.
	 */
	public Collection list(String root) throws RemoteException;

	public boolean bindSer(Id key, Serializable value) throws RemoteException;

	public boolean bindSer(String key, Serializable value) throws RemoteException;

	public boolean bindSer(String context, Id key, Serializable value) throws RemoteException;

	public void bindSer(String context, Id key, Serializable value, String field, DHTPutClient listener) throws RemoteException;

	public boolean bindSer(String context, String key, Serializable value) throws RemoteException;

	public void removeSer(Id key) throws RemoteException;

	public void removeSer(String key) throws RemoteException;

	public void removeSer(String context, Id key, String field) throws RemoteException;

	public void removeSer(String context, Id key, String field, DHTRemoveClient listener) throws RemoteException;

	/**
	 * Returns false when the key already holds a value kept under another password.
	 */
	public boolean bindSecure(String context, Id key, Serializable value, String pass) throws RemoteException;

	public boolean bindSecure(String context, Id key, Serializable value, String pass, boolean getcheck) throws RemoteException;

	public Serializable lookupSecure(String context, Id key, String pass) throws RemoteException;

	public void insertURL(String context, Id key, URL url, String field) throws RemoteException;

	/**
	 * Adds values to the collection in field, or removes them from it when add is false.
	 */
	public void modify(String context, Id id, Object value, String field, boolean add) throws RemoteException;

	public void modify(String context, Id id, Collection values, String field, boolean add) throws RemoteException;

	public void setRemoteListener(String context, Id key, RemoteListener remoteListener, String field) throws RemoteException;

	public void removeRemoteListener(String context, Id key, String field) throws RemoteException;

	public Collection getIncomingLinks(String context, Id key) throws RemoteException;

	public Collection getOutgoingLinks(String context, Id key) throws RemoteException;

	/**
	 * Stores value under k2 inside the entry of k1; query then lists every such value of k1.
	 */
	public void insert(String context, String k1, String k2, Serializable value) throws RemoteException;

	public ResultSortedQueue query(String context, String k1) throws RemoteException;

	public void remove(String context, String k1, String k2) throws RemoteException;
}
