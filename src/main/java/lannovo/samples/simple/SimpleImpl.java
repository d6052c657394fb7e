/*
 * Holds one age string, starting at 12, behind the SimpleSkel base, which takes the reference
 * Properties; each method logs its call to standard output.
 */
package lannovo.samples.simple;

import lannovo.exception.RemoteException;

import java.util.Properties;

public class SimpleImpl extends SimpleSkel
{
    String age = "12";

    public SimpleImpl(Properties p) throws RemoteException
    {
    	super(p);
    	System.out.println("[Simple] object created.");
    }

    public void setAge(String s) throws RemoteException
    {
    	System.out.println("[setAge] called.");
		this.age = s;
    }

    public String getAge() throws RemoteException
    {
    	System.out.println("[getAge] called.");
		return this.age;
    }

    public String merge(Integer a, String s, Integer b) throws RemoteException
    {
    	System.out.println("[merge] called.");
		// Joins age, then s, a and b: with age 12, merge(1, x, 2) returns 12 + x + 1 + 2.
		return this.age + " + " + s + " + " + a + " + " + b;
    }
}
