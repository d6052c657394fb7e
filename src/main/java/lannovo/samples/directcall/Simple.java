/*
 * Remote interface for the direct-call sample: read and write a string age, and merge two integers
 * and a string into one string.
 */
package lannovo.samples.directcall;

import lannovo.ERemote;
import lannovo.exception.RemoteException;

public interface Simple extends ERemote 
{
    public void setAge(String s) throws RemoteException;
    public String getAge() throws RemoteException;
    public String merge(Integer a, String s, Integer b) throws RemoteException;
}
