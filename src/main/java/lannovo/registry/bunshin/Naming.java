/*
 * Implements the registry naming on a Bunshin DHT taken from the session that loadRegistry opens,
 * so loadRegistry must run before any other call. Every entry is addressed by a context, a key and
 * a field. String keys are hashed by HashGenerator, Id keys are cast to Pastry ids, and plain
 * values live in the value field. Each bound name is kept twice: as its reference under the name's
 * own key, and in the list under the lannovo.names key that list reads. Secure values, URL links
 * and a two-key index are built from further fields on the same entries.
 */
package lannovo.registry.bunshin;

import bunshin.Bunshin;
import bunshin.RemoteListener;
import bunshin.util.ResultSortedQueue;

import lannovo.ERemote;
import lannovo.Registry;
import lannovo.core.Id;
import lannovo.core.LannovoConnection;
import lannovo.dht.DHTGetClient;
import lannovo.dht.DHTPutClient;
import lannovo.dht.DHTRemoveClient;
import lannovo.exception.NotBoundException;
import lannovo.exception.RemoteException;
import lannovo.registry.FileRegistry;
import lannovo.util.Bus;
import lannovo.util.HashGenerator;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The registry's naming over the Bunshin DHT of the process's session.
 */
public class Naming implements lannovo.registry.Naming {

	/**
	 * The context used for bound names and by the overloads that take no context.
	 */
	private static final String DEFAULT_CONTEXT = "lannovo";
	private static final String VALUE = "value";
	private static final String SECURE = "secure";
	/**
	 * Key of the entry whose value field lists every bound name.
	 */
	private static final String NAMES = "lannovo.names";

	private LannovoConnection conn = null;
	private Bunshin dht = null;

	public static Naming getInstance() {
		return new Naming();
	}

	public void loadRegistry(String ref) throws RemoteException {
		conn = (LannovoConnection) Bus.getBus(Registry.getEnvironment(ref));
		// Works only when the session is a Pastry LannovoConnection; otherwise the cast throws
		// ClassCastException.
		dht = ((lannovo.core.pastry.LannovoConnection) conn).getDHT();
	}

	private static rice.p2p.commonapi.Id key(String s) {
		return HashGenerator.generateHash(s);
	}

	private static rice.p2p.commonapi.Id key(Id id) {
		// The cast holds only for Id objects that are also Pastry ids.
		return (rice.p2p.commonapi.Id) id;
	}

	private Collection collection(String context, rice.p2p.commonapi.Id key, String field) {
		Collection c = (Collection) dht.get(context, key, field);
		// An absent field reads as a fresh empty list, so callers can iterate without a null
		// check; adding to that list changes nothing stored.
		return c == null ? new ArrayList() : c;
	}

	// ------------------------------------------------------------ naming

	public void bind(String name, ERemote ref) throws RemoteException {
		bind(name, ref.getERef());
	}

	public void bind(String name, Hashtable env) throws RemoteException {
		// A name whose value field is set is refused; rebind skips this check and overwrites.
		if (dht.get(DEFAULT_CONTEXT, key(name), VALUE) != null)
			throw new RemoteException("Name already bound: " + name);
		store(name, env);
	}

	public void rebind(String name, ERemote ref) throws RemoteException {
		store(name, ref.getERef());
	}

	private void store(String name, Hashtable env) {
		dht.put(DEFAULT_CONTEXT, key(name), VALUE, env);
		// The name list is updated by a separate modify after the reference is put.
		dht.modify(DEFAULT_CONTEXT, key(NAMES), VALUE, Collections.singleton(name), true);
	}

	public void unbind(String name) throws RemoteException {
		// Throws NotBoundException when remove reports that nothing was removed, and then leaves
		// the name list untouched.
		if (!dht.remove(DEFAULT_CONTEXT, key(name), VALUE))
			throw new NotBoundException(name);
		dht.modify(DEFAULT_CONTEXT, key(NAMES), VALUE, Collections.singleton(name), false);
	}

	public void bindRoot() throws RemoteException {
		// Creates the empty name list only when none exists, so repeat calls keep the names
		// already bound.
		if (dht.get(DEFAULT_CONTEXT, key(NAMES), VALUE) == null)
			dht.put(DEFAULT_CONTEXT, key(NAMES), VALUE, new ArrayList());
	}

	public Collection list(String root) throws RemoteException {
		Collection names = new ArrayList();
		// Filters by prefix: with names a/x, a/y and b, root a/ gives a/x and a/y.
		for (Object name : collection(DEFAULT_CONTEXT, key(NAMES), VALUE))
			if (((String) name).startsWith(root))
				names.add(name);
		return names;
	}

	public ERemote lookup(String name) throws RemoteException {
		// The stored value must be reference Properties, or the cast fails; an unbound name throws
		// NotBoundException from lookupSer.
		return FileRegistry.loadStub((Properties) lookupSer(name));
	}

	public ERemote lookup(String name, String communityId, String className)
			throws RemoteException {
		Properties eref = (Properties) dht.get(communityId, key(name), VALUE);
		if (eref == null)
			throw new NotBoundException(name);
		// Overrides lannovo.className on a clone, so the stub class comes from the caller's
		// className instead of the stored reference.
		eref = (Properties) eref.clone();
		eref.setProperty("lannovo.className", className);
		return FileRegistry.loadStub(eref);
	}

	public Serializable lookupSer(String url) throws RemoteException {
		return lookupSer(DEFAULT_CONTEXT, url);
	}

	public Serializable lookupSer(String context, String url) throws RemoteException {
		// The url string is hashed like a name, so this reads what bind or bindSer stored under
		// the same string.
		Serializable value = dht.get(context, key(url), VALUE);
		if (value == null)
			throw new NotBoundException(url);
		return value;
	}

	// ------------------------------------------------------------ serializable values

	public boolean bindSer(Id key, Serializable value) throws RemoteException {
		return bindSer(DEFAULT_CONTEXT, key, value);
	}

	public boolean bindSer(String key, Serializable value) throws RemoteException {
		return bindSer(DEFAULT_CONTEXT, key, value);
	}

	public boolean bindSer(String context, String key, Serializable value) throws RemoteException {
		dht.put(context, key(key), VALUE, value);
		// Returns true whenever put returns, since put gives no result here.
		return true;
	}

	public boolean bindSer(String context, Id key, Serializable value) throws RemoteException {
		dht.put(context, key(key), VALUE, value);
		return true;
	}

	public void bindSer(final String context, final Id key, final Serializable value,
			final String field, final DHTPutClient listener) throws RemoteException {
		// Runs the put on a new thread and then calls putResult(true); the caller returns before
		// the value is stored.
		new Thread(() -> {
			dht.put(context, key(key), field, value);
			listener.putResult(true);
		}).start();
	}

	public Serializable lookupSer(String context, Id id) throws RemoteException {
		return lookupSer(context, id, VALUE);
	}

	public Serializable lookupSer(String context, Id id, String field) throws RemoteException {
		return dht.get(context, key(id), field);
	}

	public void lookupSer(final String context, final Id id, final String field,
			final DHTGetClient listener) throws RemoteException {
		// Each asynchronous call starts its own thread, which passes the raw field value, possibly
		// null, to the listener.
		new Thread(() -> listener.getResult(dht.get(context, key(id), field))).start();
	}

	public void removeSer(Id key) throws RemoteException {
		removeSer(DEFAULT_CONTEXT, key, VALUE);
	}

	public void removeSer(String key) throws RemoteException {
		dht.remove(DEFAULT_CONTEXT, key(key), VALUE);
	}

	public void removeSer(String context, Id key, String field) throws RemoteException {
		dht.remove(context, key(key), field);
	}

	public void removeSer(final String context, final Id key, final String field,
			final DHTRemoveClient listener) throws RemoteException {
		new Thread(() -> listener.removeResult(dht.remove(context, key(key), field))).start();
	}

	// ------------------------------------------------------------ secure values

	/** A value kept with its password; getcheck false lets reads skip the password. */
	private static class Secure implements Serializable {
		final Serializable value;
		final String pass;
		/**
		 * When false, lookupSecure returns the value without checking the password; bindSecure
		 * still checks it.
		 */
		final boolean getcheck;

		Secure(Serializable value, String pass, boolean getcheck) {
			this.value = value;
			this.pass = pass;
			this.getcheck = getcheck;
		}
	}

	public boolean bindSecure(String context, Id key, Serializable value, String pass)
			throws RemoteException {
		return bindSecure(context, key, value, pass, true);
	}

	/** Stores value; false when the key holds a value kept under another password. */
	public boolean bindSecure(String context, Id key, Serializable value, String pass,
			boolean getcheck) throws RemoteException {
		Secure old = (Secure) dht.get(context, key(key), SECURE);
		// The first bind under a key sets the password. Later binds must repeat it, and a matching
		// bind may also replace getcheck.
		if (old != null && !old.pass.equals(pass))
			return false;
		dht.put(context, key(key), SECURE, new Secure(value, pass, getcheck));
		return true;
	}

	public Serializable lookupSecure(String context, Id key, String pass) throws RemoteException {
		Secure s = (Secure) dht.get(context, key(key), SECURE);
		// An absent secure value reads as null, not as the NotBoundException that lookupSer
		// throws.
		if (s == null)
			return null;
		if (s.getcheck && !s.pass.equals(pass))
			throw new RemoteException("Wrong password.");
		return s.value;
	}

	// ------------------------------------------------------------ URLs and links

	public void insertURL(String context, Id key, URL url, String field) throws RemoteException {
		// Adds the URL to the named field and to links, and records the key in the incoming field
		// of the entry that the URL string hashes to; getIncomingLinks on that hash then finds it.
		dht.modify(context, key(key), field, Collections.singleton(url), true);
		dht.modify(context, key(key), "links", Collections.singleton(url), true);
		dht.modify(context, key(url.toString()), "incoming", Collections.singleton(key), true);
	}

	public URL lookupURL(String context, Id id, String field) throws RemoteException {
		Serializable v = dht.get(context, key(id), field);
		// A collection field yields its first URL, or null when it is empty; a single stored value
		// is cast directly.
		if (v instanceof Collection)
			return ((Collection) v).isEmpty() ? null : (URL) ((Collection) v).iterator().next();
		return (URL) v;
	}

	/** The URLs the entry holds. */
	public Collection getOutgoingLinks(String context, Id key) throws RemoteException {
		return collection(context, key(key), "links");
	}

	/** The keys of the entries holding a URL that hashes to key. */
	public Collection getIncomingLinks(String context, Id key) throws RemoteException {
		return collection(context, key(key), "incoming");
	}

	public void modify(String context, Id id, Object value, String field, boolean add)
			throws RemoteException {
		dht.modify(context, key(id), field, Collections.singleton(value), add);
	}

	public void modify(String context, Id id, Collection values, String field, boolean add)
			throws RemoteException {
		dht.modify(context, key(id), field, values, add);
	}

	public void setRemoteListener(String context, Id key, RemoteListener remoteListener,
			String field) throws RemoteException {
		dht.setListener(context, key(key), field, remoteListener);
	}

	public void removeRemoteListener(String context, Id key, String field)
			throws RemoteException {
		dht.removeListener(context, key(key), field);
	}

	// ------------------------------------------------------------ k1/k2 index

	public void insert(String context, String k1, String k2, Serializable value)
			throws RemoteException {
		// Each k2 gets its own field, index:k2, and the index field lists the k2 names; for
		// example, k2 price is stored in field index:price.
		dht.put(context, key(k1), "index:" + k2, value);
		dht.modify(context, key(k1), "index", Collections.singleton(k2), true);
	}

	public ResultSortedQueue query(String context, String k1) throws RemoteException {
		ResultSortedQueue q = new ResultSortedQueue();
		for (Object k2 : collection(context, key(k1), "index")) {
			// A k2 listed in index whose own field has gone is skipped.
			Serializable v = dht.get(context, key(k1), "index:" + k2);
			if (v != null)
				q.put((String) k2, v);
		}
		return q;
	}

	public void remove(String context, String k1, String k2) throws RemoteException {
		dht.remove(context, key(k1), "index:" + k2);
		dht.modify(context, key(k1), "index", Collections.singleton(k2), false);
	}

	// ------------------------------------------------------------ node info

	public Hashtable getStorageInfo() throws RemoteException {
		// Storage and replica info differ only in the flag passed to localStore.
		return dht.localStore(true);
	}

	public Hashtable getReplicaInfo() throws RemoteException {
		return dht.localStore(false);
	}

	public void setInfoContext(String context, String path, String url, URL[] URLsList)
			throws RemoteException {
		// The info lives in the entry keyed by the hash of the context name, in three fields.
		rice.p2p.commonapi.Id k = key(context);
		dht.put(context, k, "path", path);
		dht.put(context, k, "url", url);
		dht.put(context, k, "urls", new Vector(java.util.Arrays.asList(URLsList)));
	}

	public void leave() throws RemoteException {
		// Closes the shared bus and clears conn, which isConnected reads; dht is kept.
		Bus.close();
		conn = null;
	}

	public boolean isConnected() {
		return conn != null;
	}

	public LannovoConnection getConnection() {
		return conn;
	}
}
