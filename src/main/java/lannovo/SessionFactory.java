/*
 * Builds an open Session from a configuration table: the class named by lannovo.sessionClass is
 * loaded by reflection, created through its no-argument constructor and opened with that same
 * table. The overloads differ only in where the table comes from: a caller's Hashtable, an XML
 * file or the registry's stored properties, or a key=value stream at a URL. Reflection and I/O
 * failures are wrapped in SessionException, but a class that is not a Session fails with
 * ClassCastException, and a missing sessionClass entry fails with NullPointerException from
 * Class.forName.
 */
package lannovo;

import lannovo.exception.SessionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

public class SessionFactory {

	public static Session createSession(Hashtable connEnv)
			throws SessionException {
		try {
			Session ses = (Session) Class.forName(
					(String) connEnv.get("lannovo.sessionClass")).newInstance();
			ses.open(connEnv);
			return ses;
		} catch (ClassNotFoundException e1) {
			throw new SessionException(e1);
		} catch (InstantiationException e2) {
			throw new SessionException(e2);
		} catch (IllegalAccessException e3) {
			throw new SessionException(e3);
		}
	}

	public static Session createSession(String filename)
			throws SessionException {
		try {

			Properties connEnv;

			// Once the registry is connected, the filename is ignored and the table last loaded by
			// Registry.getEnvironment is reused.
			if (!Registry.isConnected()) {
				FileInputStream fis = new FileInputStream(filename);
				connEnv = new Properties();
				connEnv.loadFromXML(fis);
			} else {
				connEnv = Registry.getConnectionProperties();
			}

			Session ses = (Session) Class.forName(
					(String) connEnv.get("lannovo.sessionClass")).newInstance();
			ses.open(connEnv);
			return ses;

		} catch (ClassNotFoundException e1) {
			throw new SessionException(e1);
		} catch (InstantiationException e2) {
			throw new SessionException(e2);
		} catch (IllegalAccessException e3) {
			throw new SessionException(e3);
		} catch (FileNotFoundException e4) {
			throw new SessionException(e4);
		} catch (IOException e5) {
			throw new SessionException(e5);
		}
	}

	public static Session createSession(URL fileURL) throws SessionException {
		try {

			Properties connEnv = new Properties();
			// Uses load, not loadFromXML, so this file must be in key=value form rather than the
			// XML form that the filename overload reads.
			connEnv.load(fileURL.openStream());

			Session ses = (Session) Class.forName(
					(String) connEnv.get("lannovo.sessionClass")).newInstance();


			ses.open(connEnv);
			return ses;

		} catch (ClassNotFoundException e1) {
			throw new SessionException(e1);
		} catch (InstantiationException e2) {
			throw new SessionException(e2);
		} catch (IllegalAccessException e3) {
			throw new SessionException(e3);
		} catch (IOException e5) {
			throw new SessionException(e5);
		}
	}

}
