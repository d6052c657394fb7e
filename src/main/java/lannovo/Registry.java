/*
 * Static front for a distributed naming and storage backend: every lookup, bind, remove, listener,
 * link and query call is forwarded unchanged to one shared Naming instance. That instance is
 * either built by loadRegistry, which reads an XML properties file and picks a backend class by
 * reflection, or installed directly through setInstance. Apart from getEnvironment,
 * getConnectionProperties, setInstance and isConnected, each method dereferences naming, so
 * calling one before either setup step throws NullPointerException. getEnvironment keeps the last
 * loaded properties table in a static field, and SessionFactory reads that table back once the
 * registry is connected.
 */
package lannovo;

import bunshin.RemoteListener;
import bunshin.util.ResultSortedQueue;

import lannovo.core.LannovoConnection;
import lannovo.core.Id;
import lannovo.dht.DHTGetClient;
import lannovo.dht.DHTPutClient;
import lannovo.dht.DHTRemoveClient;
import lannovo.exception.RemoteException;
import lannovo.registry.Naming;

import java.io.FileInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

public class Registry {

	/**
	 * Shared by every static method; null until loadRegistry or setInstance assigns it.
	 */
	private static Naming naming;
	/**
	 * Only getEnvironment assigns this; loadRegistry reads its own file into a local table and
	 * leaves this field untouched.
	 */
	private static Properties connectionProperties = null;

	/**
	 * Loads the connection properties from the given XML config file
	 * 
	 * @return A properties table
	 */
	public static Properties getEnvironment(String filename)
			throws RemoteException {
		try {
			FileInputStream fis = new FileInputStream(filename);
			// The field is replaced before loading, so if loadFromXML fails it keeps a new empty
			// or partly filled table rather than the previous one.
			connectionProperties = new Properties();
			connectionProperties.loadFromXML(fis);
			// Records the source path inside the table itself under the key lannovo-config.xml, so
			// holders of the properties can find the file again.
			connectionProperties.setProperty("lannovo-config.xml", filename);

			return connectionProperties;
		} catch (Exception e) {
			// Any failure, such as a missing file or malformed XML, becomes this fixed message,
			// and the original exception is not passed on.
			throw new RemoteException("Impossible to get object properties.");
		}
	}// end getEnvironment

	public static Properties getConnectionProperties() {
		return connectionProperties;
	}

	public static void loadRegistry(String ref) throws RemoteException {
		try {

			FileInputStream fis = new FileInputStream(ref);

			Properties env = new Properties();
			env.loadFromXML(fis);

			// The parsed value is discarded; the call only makes a missing or non-numeric
			// lannovo.port fail here, and the catch below turns that failure into a
			// RemoteException.
			Integer.parseInt(env.getProperty("lannovo.port"));

			// The Naming implementation is picked by the underlying DHT name
			String className = "lannovo.registry."
					+ env.getProperty("lannovo.underlyingDHT") + ".Naming";

			// With lannovo.underlyingDHT set to foo, this resolves lannovo.registry.foo.Naming;
			// that class needs a public static no-argument getInstance, since it is invoked with a
			// null receiver.
			Class cls = Class.forName(className);
			Method meth = cls.getMethod("getInstance");
			naming = (Naming) meth.invoke(null);

			// naming is already assigned at this point, so if the backend's own loadRegistry
			// throws, the field still holds the new instance. The backend receives the path, not
			// the parsed table.
			naming.loadRegistry(ref);

		} catch (Exception e) {
			e.printStackTrace();
			// Only the message is carried over, so the stack trace printed just above is where the
			// cause stays visible.
			throw new RemoteException(e.getMessage());
		}
	}

	public static Hashtable getStorageInfo() throws RemoteException {
		return naming.getStorageInfo();
	}

	public static Hashtable getReplicaInfo() throws RemoteException {
		return naming.getReplicaInfo();
	}

	public static void setInfoContext(String context, String path, String url,
			URL[] URLsList) throws RemoteException {
		naming.setInfoContext(context, path, url, URLsList);

	}

	public static void leave() throws RemoteException {
		naming.leave();

	}

	public static ERemote lookup(String name) throws RemoteException {
		return naming.lookup(name);
	}

	public static ERemote lookup(String name, String communityId,
			String className) throws RemoteException {
		return naming.lookup(name, communityId, className);
	}

	public static Serializable lookupSer(String context, Id id)
			throws RemoteException {
		return naming.lookupSer(context, id);
	}

	public static Serializable lookupSer(String context, Id id, String field)
			throws RemoteException {
		return naming.lookupSer(context, id, field);
	}

	/**
	 * Unlike the other lookupSer overloads this returns nothing; the listener is handed to naming
	 * along with the context, id and field.
	 */
	public static void lookupSer(String context, Id id, String field,
			DHTGetClient listener) throws RemoteException {
		naming.lookupSer(context, id, field, listener);
	}

	public static URL lookupURL(String context, Id id, String field)
			throws RemoteException {
		return naming.lookupURL(context, id, field);
	}

	public static Serializable lookupSer(String url) throws RemoteException {
		return naming.lookupSer(url);
	}

	public static Serializable lookupSer(String context, String url)
			throws RemoteException {
		return naming.lookupSer(context, url);
	}

	/**
	 * The only delegate that tolerates an unset naming, reporting false instead of throwing.
	 */
	public static boolean isConnected() {
		if (naming == null)
			return false;
		return naming.isConnected();
	}

	public static LannovoConnection getConnection() {
		// Has no null check, unlike isConnected, so it throws NullPointerException before setup.
		return naming.getConnection();
	}

	public static void bind(String name, ERemote ref) throws RemoteException {
		naming.bind(name, ref);
	}

	public static void bind(String name, Hashtable env) throws RemoteException {
		naming.bind(name, env);
	}

	public static void unbind(String name) throws RemoteException {
		naming.unbind(name);
	}

	public static void bindRoot() throws RemoteException {
		naming.bindRoot();
	}

	public static void rebind(String name, ERemote ref) throws RemoteException {
		naming.rebind(name, ref);
	}

	public static Collection list(String root) throws RemoteException {
		return naming.list(root);
	}

	/**
	 * Installs a backend without reading any file; passing null makes isConnected report false
	 * again.
	 */
	public static void setInstance(Naming reg) {
		naming = reg;
	}

	public static boolean bindSer(Id key, Serializable value)
			throws RemoteException {
		return naming.bindSer(key, value);
	}

	public static boolean bindSer(String key, Serializable value)
			throws RemoteException {
		return naming.bindSer(key, value);
	}

	public static boolean bindSer(String context, Id key, Serializable value)
			throws RemoteException {
		return naming.bindSer(context, key, value);
	}

	public static void bindSer(String context, Id key, Serializable value,
			String field, DHTPutClient listener) throws RemoteException {
		naming.bindSer(context, key, value, field, listener);
	}

	public static boolean bindSer(String context, String key, Serializable value)
			throws RemoteException {
		return naming.bindSer(context, key, value);
	}

	public static void removeSer(Id key) throws RemoteException {
		naming.removeSer(key);
	}

	public static void removeSer(String key) throws RemoteException {
		naming.removeSer(key);
	}

	public static void removeSer(String context, Id key, String field)
			throws RemoteException {
		naming.removeSer(context, key, field);
	}

	public static void removeSer(String context, Id key, String field,
			DHTRemoveClient listener) throws RemoteException {
		naming.removeSer(context, key, field, listener);
	}
	public static boolean bindSecure(String context, Id key, Serializable value,
			String pass) throws RemoteException {
		return naming.bindSecure(context, key, value, pass);
	}

	public static boolean bindSecure(String context, Id key,
			Serializable value, String pass, boolean getcheck)
			throws RemoteException {
		return naming.bindSecure(context, key, value, pass, getcheck);
	}

	public static Serializable lookupSecure(String context, Id key,
			String pass) throws RemoteException {
		return naming.lookupSecure(context, key, pass);
	}

	public static void insertURL(String context, Id key, URL url, String field)
			throws RemoteException {
		naming.insertURL(context, key, url, field);
	}

	public static void modify(String context, Id id, Object value,
			String field, boolean add) throws RemoteException {
		naming.modify(context, id, value, field, add);
	}

	/**
	 * Overload choice is by static type: an argument declared as Collection comes here, while one
	 * declared as Object goes to the overload above, even if it holds a list.
	 */
	@SuppressWarnings("unchecked")
	public static void modify(String context, Id id, Collection values,
			String field, boolean add) throws RemoteException {
		naming.modify(context, id, values, field, add);
	}

	public static void setRemoteListener(String context, Id key,
			RemoteListener remoteListener, String field)
			throws RemoteException {
		naming.setRemoteListener(context, key, remoteListener, field);
	}

	public static void removeRemoteListener(String context, Id key, String field)
			throws RemoteException {
		naming.removeRemoteListener(context, key, field);
	}

	public static Collection getIncomingLinks(String context, Id key)
			throws RemoteException {
		return naming.getIncomingLinks(context, key);
	}
	
	public static Collection getOutgoingLinks(String context, Id key)
			throws RemoteException {
		return naming.getOutgoingLinks(context, key);
	}

	/**
	 * insert, query and remove work on two-part keys: insert and remove name both k1 and k2, while
	 * query takes only k1 and returns a ResultSortedQueue.
	 */
	public static void insert(String context, String k1, String k2,
			Serializable value) throws RemoteException {
		naming.insert(context, k1, k2, value);

	}

	public static ResultSortedQueue query(String context, String k1)
			throws RemoteException {
		return naming.query(context, k1);

	}

	public static void remove(String context, String k1, String k2)
			throws RemoteException {
		naming.remove(context, k1, k2);

	}

}
