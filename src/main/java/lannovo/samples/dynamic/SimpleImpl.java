/*
 * Server object for the Simple interface that keeps one age string, initially "12", logs each call
 * to standard output and relies on its skeleton superclass for the bus wiring.
 */
package lannovo.samples.dynamic;

import lannovo.exception.RemoteException;

import java.util.Properties;

/**
 * Simple server implementation.
 */
public class SimpleImpl extends SimpleSkel {
    
    /**
     * Shared by all three methods: setAge replaces it, getAge returns it, and merge embeds it.
     */
    String age = "12";
    
    /** Creates a new instance of SimpleImpl */
    public SimpleImpl(Properties props) throws RemoteException {
        super(props);
        System.out.println("[Simple] object created.");
    }
    
    public void setAge(String age) throws RemoteException {
        System.out.println("[setAge] called.");
        this.age = age;
    }
    
    public String getAge() throws RemoteException {
        System.out.println("[getAge] called.");
        return age;
    }
    
    public String merge(Integer p1, String p2, Integer p3) throws RemoteException {
        System.out.println("[merge] called.");
        // The second argument comes before the first, e.g. age "12" with (1, "a", 2) gives "12 + a
        // + 1 + 2".
        return age + " + " + p2 + " + " + p1 + " + " + p3;
    }
}
