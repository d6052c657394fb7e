package lannovo.samples.interception;

import lannovo.LannovoRemoteInterceptorObject;
import lannovo.exception.RemoteException;

import java.util.Properties;
import java.util.Vector;

/**
 * This sample interceptor only prints out messages on the server's standard output, as a proof 
 * of concept.
 */
public class LogInterceptorImpl extends LannovoRemoteInterceptorObject 
	implements LogInterceptor
{
	/**
	 * Empty constructor for loading the object from file.
	 */
	public LogInterceptorImpl() {
		super();
	}
	
	/**
	 * Only this constructor announces creation; the no-argument one is for loading from file and
	 * prints nothing.
	 */
	public LogInterceptorImpl(Properties env) throws RemoteException {
		super(env);
		System.out.println("[LogInterceptor] object created.");
	}
	/**
	 * This fake interception adds two more years to the original age.
	 */
	public Vector setAge(String age) throws RemoteException {
		System.out.println("[LogInterceptor - setAge: adding two more years] " + age);
		Vector v = new Vector();
		// Parses the age as a decimal int and returns it plus two as text, e.g. "30" becomes "32";
		// a non-numeric age throws NumberFormatException.
		v.add(new String((Integer.parseInt(age)+2) + ""));
		return v;
	}
	
	public void getAge() throws RemoteException {
		System.out.println("[LogInterceptor - getAge]");
	}
	
	/**
	 * The returned vector keeps first and last but replaces text with a fixed string, e.g. (1,
	 * "a", 2) gives [1, "merge intercepted ;-)", 2].
	 */
	public Vector merge(Integer first, String text, Integer last) throws RemoteException {
		System.out.println("[LogInterceptor - merge] " + first + " " + text + " " + last);
		Vector v = new Vector();
		v.add(first);
		v.add(new String("merge intercepted ;-)"));
		v.add(last);
		return v;
		
	}
}
